/*
 * Ties the soft keyboard to one EditText: attach installs a focus listener that shows the
 * keyboard, and release removes it, hides the keyboard and forgets the field.
 */
package com.velvovik.library.util;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Opens the soft keyboard when the attached field gains focus, and closes it on release.
 */
public class InputHelper {
    private final Context context;
    private EditText editText;

    public InputHelper(Context context) {
        this.context = context;
    }

    public void attach(EditText editText) {
        this.editText = editText;
        // This replaces any focus listener the field already had; attaching a second field without
        // release first leaves the first field's listener in place.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    DateUtil.showSoftInput(context, view);
                }
            }
        });
    }

    public void release() {
        // Does nothing when no field is attached, so a second call has no effect.
        if (editText != null) {
            editText.setOnFocusChangeListener(null);
            DateUtil.hideSoftInput(context, editText);
            editText = null;
        }
    }
}
