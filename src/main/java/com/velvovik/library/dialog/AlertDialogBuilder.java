/*
 * Fluent front end over BaseDialogBuilder's shared fields: every setter stores into those fields
 * and returns this, and create or build hands them to makeDialog. Several setters are aliases of
 * one another; setButtonText, setPositiveButton and setButtonListener, for example, all reach the
 * positive button. Item clicks are reduced to a single ItemCallback, so whichever of
 * setOnItemClickListener and setOnItemSelectListener was called last is the one that runs.
 */
package com.velvovik.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds an alert: a message, a custom view or a list of items, with positive and negative
 * buttons.
 */
public class AlertDialogBuilder extends BaseDialogBuilder {

    public interface OnDialogClickListener extends DialogBuilder.OnDialogClickListener {
    }

    public interface OnItemClickListener {
        void onItemClick(int which);
    }

    public interface OnItemSelectListener {
        void onItemSelected(int which);
    }

    /**
     * Private, so builders come only from the static factories below.
     */
    private AlertDialogBuilder(Context context) {
        super(context);
    }

    /**
     * with, from, create and getInstance behave the same, and each returns a new builder.
     */
    public static AlertDialogBuilder with(Context context) {
        return new AlertDialogBuilder(context);
    }

    public static AlertDialogBuilder from(Context context) {
        return new AlertDialogBuilder(context);
    }

    public static AlertDialogBuilder create(Context context) {
        return new AlertDialogBuilder(context);
    }

    public static AlertDialogBuilder getInstance(Context context) {
        return new AlertDialogBuilder(context);
    }

    public AlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    /**
     * A resource id goes through text() and then the CharSequence setter, so both paths end in the
     * same field.
     */
    public AlertDialogBuilder setTitle(int titleRes) {
        return setTitle(text(titleRes));
    }

    public AlertDialogBuilder setTitleRes(int titleRes) {
        return setTitle(text(titleRes));
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder setMessage(int messageRes) {
        return setMessage(text(messageRes));
    }

    public AlertDialogBuilder setView(View view) {
        this.view = view;
        return this;
    }

    /**
     * These items are shown only when no adapter is set, because ActionDialog prefers an adapter.
     */
    public AlertDialogBuilder setItems(CharSequence[] items) {
        this.items = items;
        return this;
    }

    public AlertDialogBuilder setItems(int itemsRes) {
        // Reads a string-array resource as CharSequence values, which keeps any styling defined in
        // the resource.
        return setItems(context.getResources().getTextArray(itemsRes));
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Changes only the label; when the text is null, ActionDialog uses OK.
     */
    public AlertDialogBuilder setPositiveText(CharSequence text) {
        positive.setText(text);
        return this;
    }

    public AlertDialogBuilder setButtonText(CharSequence text) {
        return setPositiveText(text);
    }

    /**
     * With a null listener, a shown button only closes the dialog.
     */
    public AlertDialogBuilder setPositiveListener(OnDialogClickListener listener) {
        positive.set(listener);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(OnDialogClickListener listener) {
        return setPositiveListener(listener);
    }

    public AlertDialogBuilder setOnPositiveClickListener(OnDialogClickListener listener) {
        return setPositiveListener(listener);
    }

    public AlertDialogBuilder setButtonListener(OnDialogClickListener listener) {
        return setPositiveListener(listener);
    }

    public AlertDialogBuilder setNegativeListener(OnDialogClickListener listener) {
        negative.set(listener);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(OnDialogClickListener listener) {
        return setNegativeListener(listener);
    }

    public AlertDialogBuilder setOnNegativeClickListener(OnDialogClickListener listener) {
        return setNegativeListener(listener);
    }

    public AlertDialogBuilder setOnItemClickListener(final OnItemClickListener listener) {
        // A null listener clears itemCallback, so a row tap then only dismisses the dialog, and
        // only when autoDismiss is set.
        this.itemCallback = listener == null ? null : new ItemCallback() {
            @Override
            public void onItem(int position) {
                listener.onItemClick(position);
            }
        };
        return this;
    }

    public AlertDialogBuilder setOnItemSelectListener(final OnItemSelectListener listener) {
        // Writes the same itemCallback as setOnItemClickListener, replacing whichever was set
        // before.
        this.itemCallback = listener == null ? null : new ItemCallback() {
            @Override
            public void onItem(int position) {
                listener.onItemSelected(position);
            }
        };
        return this;
    }

    public AlertDialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
        this.showListener = listener;
        return this;
    }

    /**
     * create and build are the same; both return what makeDialog gives.
     */
    public Dialog create() {
        return makeDialog();
    }

    public Dialog build() {
        return makeDialog();
    }
}
