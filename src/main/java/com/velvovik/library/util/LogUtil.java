/*
 * Declares no members of its own, so all it offers comes from Logger.
 */
package com.velvovik.library.util;

public class LogUtil extends Logger {
}
