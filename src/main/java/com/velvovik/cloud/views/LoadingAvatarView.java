package com.velvovik.cloud.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.library.views.AvatarTransform;

/**
 * The account's avatar with a progress circle over it while a new avatar is being uploaded.
 */
public class LoadingAvatarView extends FrameLayout {
    private ImageView avatarView;
    private ProgressBar progressBar;

    public LoadingAvatarView(Context context) {
        super(context);
        init(context);
    }

    public LoadingAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        avatarView = new ImageView(context);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarView.setImageResource(R.drawable.person);
        addView(avatarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Loads the member's avatar from the server, without the memory cache so a new one shows.
     */
    public void setAvatar(int memberId, String name) {
        avatarView.setContentDescription(name);
        String url = String.format(AppSettings.syncDir, memberId, 0, 128);
        Picasso.with(getContext()).load(url).error(R.drawable.person).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.person)
                .transform(new AvatarTransform(getContext())).into(avatarView);
    }

    public void setAvatarImage(Bitmap bitmap) {
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }
    }

    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
