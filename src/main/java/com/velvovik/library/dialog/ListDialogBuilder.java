/*
 * Builder for a list dialog: it sets a title, the adapter that supplies the rows and a row-click
 * listener, and build makes the dialog through makeDialog. The items array and the buttons of the
 * base builder are left unset here.
 */
package com.velvovik.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListAdapter;

/**
 * A dialog showing the rows of an adapter; a click on a row reports its position and closes it.
 */
public class ListDialogBuilder extends BaseDialogBuilder {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private ListDialogBuilder(Context context) {
        super(context);
    }

    public static ListDialogBuilder from(Context context) {
        return new ListDialogBuilder(context);
    }

    public ListDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public ListDialogBuilder setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public ListDialogBuilder setOnItemClickListener(final OnItemClickListener listener) {
        // Adapts the public listener to the package's ItemCallback; null leaves the callback null
        // instead of making a wrapper that would throw on a click.
        this.itemCallback = listener == null ? null : new ItemCallback() {
            @Override
            public void onItem(int position) {
                listener.onItemClick(position);
            }
        };
        return this;
    }

    public Dialog build() {
        return makeDialog();
    }
}
