/*
 * Message-dialog builder whose setters write the shared fields of BaseDialogBuilder and return
 * this for chaining; build and create both end in makeDialog. Several factory names and listener
 * interfaces lead to the same builder and the same listener type.
 */
package com.velvovik.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds a message dialog with up to three buttons.
 */
public class DialogBuilder extends BaseDialogBuilder {

    /**
     * A button was clicked; dialog is the dialog it belongs to.
     */
    public interface OnDialogClickListener {
        void onClick(DialogInterface dialog);
    }

    /**
     * This interface and the two after it add no methods, so an instance of any of them is also an
     * OnDialogClickListener and fits every listener setter.
     */
    public interface DialogClickListener extends OnDialogClickListener {
    }

    public interface ButtonListener extends OnDialogClickListener {
    }

    public interface ButtonClickListener extends OnDialogClickListener {
    }

    private DialogBuilder(Context context) {
        super(context);
    }

    /**
     * create, from, with and newBuilder are the same factory: each returns a new, empty builder.
     */
    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    public static DialogBuilder from(Context context) {
        return new DialogBuilder(context);
    }

    public static DialogBuilder with(Context context) {
        return new DialogBuilder(context);
    }

    public static DialogBuilder newBuilder(Context context) {
        return new DialogBuilder(context);
    }

    public DialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    /**
     * The resource is resolved right away through text, so the title is fixed at this call.
     */
    public DialogBuilder setTitleRes(int titleRes) {
        return setTitle(text(titleRes));
    }

    public DialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public DialogBuilder setMessageRes(int messageRes) {
        return setMessage(text(messageRes));
    }

    public DialogBuilder setView(View view) {
        this.view = view;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * false keeps the dialog open after a button with a listener is clicked; the listener then
     * dismisses it.
     */
    public DialogBuilder setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /**
     * Marks the button shown even for null text.
     */
    public DialogBuilder setPositiveText(CharSequence text) {
        positive.setText(text);
        return this;
    }

    public DialogBuilder setPositiveTextRes(int textRes) {
        return setPositiveText(text(textRes));
    }

    public DialogBuilder setNegativeText(CharSequence text) {
        negative.setText(text);
        return this;
    }

    /**
     * Unlike the other text setters this one takes only a resource id.
     */
    public DialogBuilder setNeutralText(int textRes) {
        neutral.setText(text(textRes));
        return this;
    }

    /**
     * Setting a listener, even null, also shows the button; calling it again replaces the earlier
     * listener.
     */
    public DialogBuilder setPositiveListener(OnDialogClickListener listener) {
        positive.set(listener);
        return this;
    }

    public DialogBuilder setNegativeListener(OnDialogClickListener listener) {
        negative.set(listener);
        return this;
    }

    /**
     * Same as setNegativeListener.
     */
    public DialogBuilder setNegativeButton(OnDialogClickListener listener) {
        return setNegativeListener(listener);
    }

    public DialogBuilder setNeutralListener(OnDialogClickListener listener) {
        neutral.set(listener);
        return this;
    }

    public DialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
        this.showListener = listener;
        return this;
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * build and create are the same; calling either again makes another dialog, and getDialog
     * returns the newest one.
     */
    public Dialog build() {
        return makeDialog();
    }

    public Dialog create() {
        return makeDialog();
    }
}
