/*
 * Offers MenuUtil's icon tinting under a second class name, adding nothing.
 */
package com.velvovik.library.util;

public class MenuUtils extends MenuUtil {
}
