/*
 * Holds the state that the dialog builders fill in through their setters: texts, a custom view,
 * list rows or an adapter with a row callback, three buttons, two flags and the dialog listeners.
 * The fields are package-private, so the subclasses in this package write them directly instead of
 * going through accessors. makeDialog hands the whole builder to ActionDialog, which makes the
 * dialog from it. Each Button records its text, its listener and whether either was set.
 */
package com.velvovik.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

/**
 * What the dialog builders share: the parts of the dialog they collect and the dialog they make
 * from them. A button shows when its text or its listener was set (a null listener still shows it:
 * the button then only closes the dialog).
 */
public abstract class BaseDialogBuilder {

    /**
     * Called with the position of a list row that was clicked.
     */
    interface ItemCallback {
        void onItem(int position);
    }

    final Context context;
    CharSequence title;
    CharSequence message;
    View view;
    CharSequence[] items;
    ListAdapter adapter;
    ItemCallback itemCallback;
    /**
     * Both flags start true, so a builder that never sets them gets a cancelable dialog that
     * closes after a button click.
     */
    boolean cancelable = true;
    boolean autoDismiss = true;
    final Button positive = new Button();
    final Button negative = new Button();
    final Button neutral = new Button();
    DialogInterface.OnShowListener showListener;
    DialogInterface.OnDismissListener dismissListener;
    DialogInterface.OnKeyListener keyListener;
    Dialog dialog;

    BaseDialogBuilder(Context context) {
        this.context = context;
    }

    static class Button {
        boolean shown;
        CharSequence text;
        DialogBuilder.OnDialogClickListener listener;

        void set(DialogBuilder.OnDialogClickListener listener) {
            this.shown = true;
            this.listener = listener;
        }

        void setText(CharSequence text) {
            this.shown = true;
            this.text = text;
        }
    }

    /**
     * Resolves a string resource through the builder's context as styled text when the setter
     * runs, not when the dialog is made.
     */
    CharSequence text(int resId) {
        return context.getText(resId);
    }

    /**
     * Makes the dialog from what was set so far; the last one made is kept.
     */
    Dialog makeDialog() {
        // Each call makes a new dialog from the current fields.
        dialog = new ActionDialog(this);
        return dialog;
    }

    /**
     * The dialog made last, or null before one is made.
     */
    public Dialog getDialog() {
        return dialog;
    }
}
