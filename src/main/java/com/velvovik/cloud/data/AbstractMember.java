/*
 * Base member record holding a name and a first-letter sort key that is derived from the name on
 * demand and then cached; other MemberInfo members are left to subclasses.
 */
package com.velvovik.cloud.data;

import android.text.TextUtils;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.LetterSortable;
import com.velvovik.library.data.Nameable;
import com.velvovik.library.util.LetterHelper;

abstract public class AbstractMember extends BaseData implements MemberInfo, LetterSortable, Nameable {

    protected String name;
    protected String memberLetter = "";

    public String getMemberLetter() {

        // The letter is derived only when none is cached and a name exists, so setting a null or
        // empty letter makes the next call derive it again.
        if (TextUtils.isEmpty(memberLetter) && !TextUtils.isEmpty(name)) {
            memberLetter = LetterHelper.getFirstLetter(name);
        }

        return memberLetter;
    }

    public void setMemberLetter(String letter) {
        this.memberLetter = letter;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
