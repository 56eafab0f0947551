/*
 * An avatar source that also states its kind through AvatarType, beside the URL from BaseMember.
 */
package com.velvovik.library.data;

public interface Avatar extends BaseMember {

    enum AvatarType {
        MEMBER, FILE, LIBRARY, DIALOG, SYS
    }

    AvatarType getAvatarType();
}
