package com.velvovik.cloud.activitys;

/**
 * Settings of a personal library (type 20): only its name and description; it has no members,
 * roles, quitting or deleting.
 */
public class LibPersonalActivity extends LibSettingActivity {

    @Override
    protected boolean hasMembers() {
        return false;
    }
}
