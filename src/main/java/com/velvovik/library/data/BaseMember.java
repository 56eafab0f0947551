/*
 * Gives only the avatar URL; Avatar adds the kind of avatar.
 */
package com.velvovik.library.data;

/**
 * Anything shown with an avatar picture loaded from its URL.
 */
public interface BaseMember {
    String getAvatarUrl();
}
