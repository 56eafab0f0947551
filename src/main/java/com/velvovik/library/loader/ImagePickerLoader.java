/*
 * Loads a local file through Picasso, resized to width by height and center-cropped so that it
 * fills the view, then sets it on the ImageView.
 */
package com.velvovik.library.loader;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows the picker's local images, scaled and cropped to the cell.
 */
public class ImagePickerLoader {

    public void displayImage(Context context, String path, ImageView imageView, int width, int height) {
        Picasso.with(context).load(new File(path)).resize(width, height).centerCrop().into(imageView);
    }
}
