/*
 * Reduces a name's first character to an upper-case letter A to Z through an ICU transliterator,
 * falling back to "#".
 */
package com.velvovik.library.util;

import android.icu.text.Transliterator;
import android.text.TextUtils;

/**
 * Latin letters of names, for sorting and searching. Chinese characters are taken by their
 * pinyin.
 */
public class LetterHelper {
    private static Transliterator transliterator;

    /**
     * The transliterator is built on first use and then shared; synchronized keeps two threads
     * from building it twice or using it at the same time.
     */
    static synchronized String toLatin(String text) {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator.transliterate(text);
    }

    /**
     * The upper-case first letter of the name, or "#" when it does not start with a letter.
     */
    public static String getFirstLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        // offsetByCodePoints takes the whole first code point, so a character outside the BMP is
        // not cut into half a surrogate pair.
        String first = name.substring(0, name.offsetByCodePoints(0, 1));
        String latin = toLatin(first).trim();
        if (latin.length() > 0) {
            char c = Character.toUpperCase(latin.charAt(0));
            // Digits and symbols fail this test: "3D" gives "#".
            if (c >= 'A' && c <= 'Z') {
                return String.valueOf(c);
            }
        }
        return "#";
    }
}
