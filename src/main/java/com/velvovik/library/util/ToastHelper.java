/*
 * Another name for ToastUtils; it inherits everything and adds nothing.
 */
package com.velvovik.library.util;

public class ToastHelper extends ToastUtils {
}
