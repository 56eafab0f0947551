/*
 * Read access to a member's id, ent id, name and email.
 */
package com.velvovik.cloud.data;

public interface MemberInfo {

    int getMemberId();

    int getEntId();

    String getName();

    String getEmail();

}
