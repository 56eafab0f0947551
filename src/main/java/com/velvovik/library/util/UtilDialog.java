/*
 * Another name for ToastUtils, reached by inheritance; it adds nothing.
 */
package com.velvovik.library.util;

public class UtilDialog extends ToastUtils {
}
