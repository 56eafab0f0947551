// Stands in for Picasso 2.5.2's RequestCreator under its obfuscated name; hands on to com.squareup.picasso.RequestCreator.
package com.d.b;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class y {

    private final RequestCreator creator;

    y(RequestCreator creator) {
        this.creator = creator;
    }

    /**
     * placeholder(int)
     */
    public y a(int placeholderResId) {
        creator.placeholder(placeholderResId);
        return this;
    }

    /**
     * error(int)
     */
    public y b(int errorResId) {
        creator.error(errorResId);
        return this;
    }

    /**
     * resize(int, int), in pixels
     */
    public y a(int targetWidth, int targetHeight) {
        creator.resize(targetWidth, targetHeight);
        return this;
    }

    /**
     * memoryPolicy(MemoryPolicy)
     */
    public y a(q policy) {
        creator.memoryPolicy(policy.policy);
        return this;
    }

    /**
     * transform(Transformation)
     */
    public y a(Transformation transformation) {
        creator.transform(transformation);
        return this;
    }

    /**
     * into(ImageView)
     */
    public void a(ImageView target) {
        creator.into(target);
    }
}
