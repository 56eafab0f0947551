// Stand-in for com.afollestad.materialdialogs.MaterialDialog (a Dialog whose subclass supplies the action buttons)
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public abstract class MaterialDialog extends Dialog {

    protected MaterialDialog(Context context) {
        super(context);
    }

    /**
     * Abstract here; the library's MaterialDialog implements getActionButton itself.
     */
    public abstract View getActionButton(DialogAction which);
}
