/*
 * Exposes Logger's static logging methods under another class name, adding nothing of its own.
 */
package com.velvovik.library.util;

public class DebugLog extends Logger {
}
