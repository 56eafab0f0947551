/*
 * Another name for StringUtil; it adds and overrides nothing.
 */
package com.velvovik.library.util;

public class UrlUtils extends StringUtil {
}
