/*
 * Keeps the rows and the search keyword for searchable list adapters, and turns a row's text into
 * a CharSequence with the keyword coloured. Subclasses fill list through setList and the keyword
 * through setKeyword, then call formatName, or one of its four wrappers that behave the same,
 * while drawing each row. The highlight flag is fixed at construction and can switch the colouring
 * off.
 */
package com.velvovik.library.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.BaseAdapter;

import com.velvovik.library.R;

import java.util.ArrayList;

/**
 * Base of the lists that can be searched: holds the rows and the search keyword, and marks the
 * keyword in the texts the rows show.
 */
public abstract class ListBaseAdapter<T> extends BaseAdapter {

    /**
     * Stays null until setList is called; getList returns this same reference, not a copy.
     */
    protected ArrayList<T> list;
    protected String keyword;
    private final boolean highlight;

    /**
     * Colouring is on by default.
     */
    public ListBaseAdapter() {
        this(true);
    }

    /**
     * @param highlight false shows the texts without marking the keyword
     */
    public ListBaseAdapter(boolean highlight) {
        this.highlight = highlight;
    }

    public ArrayList<T> getList() {
        return list;
    }

    public void setList(ArrayList<T> list) {
        this.list = list;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * The text with the keyword marked. When the text itself does not hold it, letters (the
     * initials of the text, one per character) are searched, and the matching characters of the
     * text are marked. E.g. keyword "zs" with letters "ZS" marks both characters of a two-character
     * name.
     */
    protected CharSequence formatName(Context context, String text, String letters) {
        if (text == null) {
            return "";
        }
        // With colouring off or no keyword set, the plain String comes back unchanged instead of a
        // span.
        if (!highlight || TextUtils.isEmpty(keyword)) {
            return text;
        }
        String lowerKeyword = keyword.toLowerCase();
        // Matching ignores case: keyword "an" gives start 1 in "Dana".
        int start = text.toLowerCase().indexOf(lowerKeyword);
        // letters is tried only when it has one character for each character of text, so an index
        // found in letters is also a valid index into text.
        if (start < 0 && !TextUtils.isEmpty(letters) && letters.length() == text.length()) {
            start = letters.toLowerCase().indexOf(lowerKeyword);
        }
        if (start < 0) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The span covers keyword.length() characters from start, clamped to the end of the text;
        // "Dana" with "an" colours characters 1 up to 3, end exclusive.
        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.theme_main_color)), start, Math.min(text.length(), start + keyword.length()),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Gives the same result as formatName; this and the next three methods only give it other
     * names.
     */
    protected CharSequence getHighlightText(Context context, String text, String letters) {
        return formatName(context, text, letters);
    }

    protected CharSequence getHighlightedText(Context context, String text, String letters) {
        return formatName(context, text, letters);
    }

    protected CharSequence highlightText(Context context, String text, String letters) {
        return formatName(context, text, letters);
    }

    protected CharSequence getDisplayText(Context context, String text, String letters) {
        return formatName(context, text, letters);
    }
}
