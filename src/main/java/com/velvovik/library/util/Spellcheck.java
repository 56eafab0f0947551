/*
 * Builds initials from a name by walking it one code point at a time, using LetterHelper for
 * Chinese characters.
 */
package com.velvovik.library.util;

import android.text.TextUtils;

public class Spellcheck {

    /**
     * The upper-case first letter of every word, and of every Chinese character by its pinyin:
     * "Sales Team" gives "ST". Characters without a Latin letter are left out.
     */
    public static String getInitials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean wordStart = true;
        for (int i = 0; i < name.length(); ) {
            int codePoint = name.codePointAt(i);
            int count = Character.charCount(codePoint);
            // Each ideograph gives its own initial and ends the current word, so "张Tom" gives
            // "ZT".
            if (Character.isIdeographic(codePoint)) {
                String letter = LetterHelper.getFirstLetter(name.substring(i, i + count));
                if (!"#".equals(letter)) {
                    builder.append(letter);
                }
                wordStart = true;
            } else if (Character.isLetterOrDigit(codePoint)) {
                if (wordStart) {
                    builder.append(Character.toUpperCase((char) codePoint));
                }
                wordStart = false;
            } else {
                wordStart = true;
            }
            i += count;
        }
        return builder.toString();
    }
}
