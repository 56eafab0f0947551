/*
 * Builds the dialog's whole view at construction from the state gathered in a BaseDialogBuilder,
 * and keeps that builder so clicks can read its autoDismiss flag and item callback. The title,
 * message, custom view, list and each of the three buttons are shown only when the builder
 * supplied them and are set to GONE otherwise. getActionButton hands back the buttons found here,
 * chosen by DialogAction.
 */
package com.velvovik.library.dialog;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.library.R;

/**
 * The dialog the builders make: title, message, a custom view or a list, and up to three buttons.
 */
class ActionDialog extends MaterialDialog {

    /**
     * Read again on each click, so changes to the builder's autoDismiss or itemCallback made after
     * construction still take effect.
     */
    private final BaseDialogBuilder builder;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;

    ActionDialog(BaseDialogBuilder builder) {
        super(builder.context);
        this.builder = builder;
        setCancelable(builder.cancelable);
        if (builder.showListener != null) {
            setOnShowListener(builder.showListener);
        }
        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }
        if (builder.keyListener != null) {
            setOnKeyListener(builder.keyListener);
        }
        // Drops the platform title bar, which has to be requested before setContentView; the
        // layout has its own title view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.library_action_dialog);

        TextView titleView = (TextView) findViewById(R.id.library_dialog_title);
        if (TextUtils.isEmpty(builder.title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(builder.title);
        }
        TextView messageView = (TextView) findViewById(R.id.library_dialog_message);
        if (TextUtils.isEmpty(builder.message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(builder.message);
        }
        FrameLayout customLayout = (FrameLayout) findViewById(R.id.library_dialog_custom);
        if (builder.view != null) {
            // A view can have only one parent and addView throws when it already has one, so a
            // view still attached elsewhere, such as to an earlier dialog from the same builder,
            // is detached first.
            if (builder.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) builder.view.getParent()).removeView(builder.view);
            }
            customLayout.addView(builder.view);
        } else {
            customLayout.setVisibility(View.GONE);
        }
        ListView listView = (ListView) findViewById(R.id.library_dialog_list);
        // A custom adapter wins over plain items; with only items, each becomes a row of
        // library_dialog_list_item through an ArrayAdapter.
        if (builder.adapter != null || builder.items != null) {
            listView.setAdapter(builder.adapter != null ? builder.adapter
                    : new ArrayAdapter<CharSequence>(getContext(), R.layout.library_dialog_list_item, builder.items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (ActionDialog.this.builder.itemCallback != null) {
                        ActionDialog.this.builder.itemCallback.onItem(position);
                    }
                    // A tapped row closes the dialog only when autoDismiss is set, and only after
                    // the item callback has run.
                    if (ActionDialog.this.builder.autoDismiss) {
                        dismiss();
                    }
                }
            });
        } else {
            listView.setVisibility(View.GONE);
        }

        // Buttons without their own text fall back to the platform OK and Cancel strings; the
        // neutral one also falls back to OK.
        positiveButton = setupButton(R.id.library_dialog_positive, builder.positive, android.R.string.ok);
        negativeButton = setupButton(R.id.library_dialog_negative, builder.negative, android.R.string.cancel);
        neutralButton = setupButton(R.id.library_dialog_neutral, builder.neutral, android.R.string.ok);
        // With none of the three shown, the whole button bar is hidden, so no empty strip remains.
        if (!builder.positive.shown && !builder.negative.shown && !builder.neutral.shown) {
            findViewById(R.id.library_dialog_buttons).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the view even when it is hidden, so each button field holds the layout's button
     * either way.
     */
    private Button setupButton(int id, final BaseDialogBuilder.Button spec, int defaultText) {
        Button button = (Button) findViewById(id);
        if (!spec.shown) {
            button.setVisibility(View.GONE);
            return button;
        }
        button.setText(spec.text != null ? spec.text : getContext().getText(defaultText));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the button only closes the dialog.
                if (spec.listener == null) {
                    dismiss();
                    return;
                }
                // The listener runs before any dismiss, so it can still read the dialog's views;
                // with autoDismiss off, the dialog stays open until it is closed elsewhere.
                spec.listener.onClick(ActionDialog.this);
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
        return button;
    }

    @Override
    public View getActionButton(DialogAction which) {
        // Anything other than NEGATIVE or NEUTRAL, POSITIVE included, gives the positive button.
        if (which == DialogAction.NEGATIVE) {
            return negativeButton;
        } else if (which == DialogAction.NEUTRAL) {
            return neutralButton;
        }
        return positiveButton;
    }
}
