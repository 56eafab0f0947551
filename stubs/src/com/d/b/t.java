// Stands in for Picasso 2.5.2's Picasso under its obfuscated name; hands on to com.squareup.picasso.Picasso.
package com.d.b;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.io.File;

public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /**
     * with(Context)
     */
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /**
     * load(int)
     */
    public y a(int resourceId) {
        return new y(picasso.load(resourceId));
    }

    /**
     * load(String)
     */
    public y a(String path) {
        return new y(picasso.load(path));
    }

    /**
     * load(File)
     */
    public y a(File file) {
        return new y(picasso.load(file));
    }
}
