/*
 * Builder with the most aliases: several factories, title and message setters by text or by
 * resource, and positive and negative listener setters under three names each. It is the only
 * builder here that sets the key listener. Every setter writes a shared field of BaseDialogBuilder
 * and returns this, and create makes the dialog through makeDialog.
 */
package com.velvovik.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds a dialog with a title, a message or a custom view, and positive and negative buttons.
 */
public class DialogHelper extends BaseDialogBuilder {

    /**
     * Extends the DialogBuilder listener so it can be stored in the Button fields. The setters
     * here take only this type or its sub-interfaces, so a plain
     * DialogBuilder.OnDialogClickListener instance can't be passed to them.
     */
    public interface OnDialogClickListener extends DialogBuilder.OnDialogClickListener {
    }

    public interface OnDialogListener extends OnDialogClickListener {
    }

    public interface DialogCallback extends OnDialogClickListener {
    }

    public interface DialogClickListener extends OnDialogClickListener {
    }

    public interface OnDialogActionListener extends OnDialogClickListener {
    }

    private DialogHelper(Context context) {
        super(context);
    }

    /**
     * with, build and create are the same factory, each returning a new, empty builder.
     */
    public static DialogHelper with(Context context) {
        return new DialogHelper(context);
    }

    public static DialogHelper build(Context context) {
        return new DialogHelper(context);
    }

    public static DialogHelper create(Context context) {
        return new DialogHelper(context);
    }

    public DialogHelper setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    /**
     * The int overload treats its argument as a string resource id, just as setTitleRes does.
     */
    public DialogHelper setTitle(int titleRes) {
        return setTitle(text(titleRes));
    }

    public DialogHelper setTitleRes(int titleRes) {
        return setTitle(text(titleRes));
    }

    public DialogHelper setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public DialogHelper setMessage(int messageRes) {
        return setMessage(text(messageRes));
    }

    /**
     * Writes the same field as setMessage, so whichever of them is called last wins.
     */
    public DialogHelper setContent(CharSequence content) {
        return setMessage(content);
    }

    public DialogHelper setView(View view) {
        this.view = view;
        return this;
    }

    public DialogHelper setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * false keeps the dialog open after a button with a listener is clicked; the listener then
     * dismisses it.
     */
    public DialogHelper setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public DialogHelper setPositiveText(CharSequence text) {
        positive.setText(text);
        return this;
    }

    /**
     * Setting a listener, even null, also shows the button.
     */
    public DialogHelper setPositiveListener(OnDialogClickListener listener) {
        positive.set(listener);
        return this;
    }

    /**
     * Both aliases here and the two negative ones below forward to the same setter, so the last
     * call of any of them replaces the listener.
     */
    public DialogHelper setOnPositiveListener(OnDialogClickListener listener) {
        return setPositiveListener(listener);
    }

    public DialogHelper setPositiveCallback(OnDialogClickListener listener) {
        return setPositiveListener(listener);
    }

    public DialogHelper setNegativeListener(OnDialogClickListener listener) {
        negative.set(listener);
        return this;
    }

    public DialogHelper setOnNegativeListener(OnDialogClickListener listener) {
        return setNegativeListener(listener);
    }

    public DialogHelper setNegativeCallback(OnDialogClickListener listener) {
        return setNegativeListener(listener);
    }

    public DialogHelper setOnShowListener(DialogInterface.OnShowListener listener) {
        this.showListener = listener;
        return this;
    }

    public DialogHelper setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * Only this builder writes keyListener; with the others it stays null.
     */
    public DialogHelper setOnKeyListener(DialogInterface.OnKeyListener listener) {
        this.keyListener = listener;
        return this;
    }

    /**
     * Each call makes a new dialog; getDialog returns the newest one.
     */
    public Dialog create() {
        return makeDialog();
    }
}
