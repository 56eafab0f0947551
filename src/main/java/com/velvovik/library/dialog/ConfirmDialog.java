/*
 * Confirmation builder: only a message resource and the two button listeners can be set, and
 * create makes the dialog through the shared makeDialog. Each OnConfirmListener is wrapped in an
 * OnDialogClickListener, so a button click calls onConfirm with that dialog.
 */
package com.velvovik.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks to confirm an action: a message with cancel and confirm buttons.
 */
public class ConfirmDialog extends BaseDialogBuilder {

    public interface OnConfirmListener {
        void onConfirm(DialogInterface dialog);
    }

    private ConfirmDialog(Context context) {
        super(context);
    }

    public static ConfirmDialog with(Context context) {
        return new ConfirmDialog(context);
    }

    public ConfirmDialog setMessage(int messageRes) {
        this.message = text(messageRes);
        return this;
    }

    public ConfirmDialog setPositiveListener(final OnConfirmListener listener) {
        // A null listener is stored as null rather than wrapped, so the button still shows and
        // only closes the dialog; a wrapper around null would throw on click.
        positive.set(listener == null ? null : new DialogBuilder.OnDialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                listener.onConfirm(dialog);
            }
        });
        return this;
    }

    public ConfirmDialog setNegativeListener(final OnConfirmListener listener) {
        negative.set(listener == null ? null : new DialogBuilder.OnDialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                listener.onConfirm(dialog);
            }
        });
        return this;
    }

    public Dialog create() {
        return makeDialog();
    }
}
