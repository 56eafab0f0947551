/*
 * Another name for ToastUtils; it adds and overrides nothing.
 */
package com.velvovik.library.util;

public class ToastUtil extends ToastUtils {
}
