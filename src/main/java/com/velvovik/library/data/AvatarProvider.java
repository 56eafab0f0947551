/*
 * Adds nothing to Avatar; implementers supply getAvatarUrl and getAvatarType.
 */
package com.velvovik.library.data;

public interface AvatarProvider extends Avatar {
}
