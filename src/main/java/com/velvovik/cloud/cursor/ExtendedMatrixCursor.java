/*
 * Keeps one Bundle for the cursor's life. setLoading and setErrorMessage write into it, and
 * getExtras returns that same bundle, so flags set at any time are seen by whoever reads the
 * extras afterwards.
 */
package com.velvovik.cloud.cursor;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.DocumentsContract;

/**
 * A MatrixCursor that also tells the documents UI that more rows are loading or that the folder
 * cannot be shown, through the cursor extras.
 */
public class ExtendedMatrixCursor extends MatrixCursor {
    private final Bundle extras = new Bundle();

    public ExtendedMatrixCursor(String[] columnNames) {
        super(columnNames);
    }

    public void setLoading(boolean loading) {
        extras.putBoolean(DocumentsContract.EXTRA_LOADING, loading);
    }

    public void setErrorMessage(String message) {
        extras.putString(DocumentsContract.EXTRA_ERROR, message);
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }
}
