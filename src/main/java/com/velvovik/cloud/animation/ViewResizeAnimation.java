/*
 * Animates a view's layout width and height linearly from start to end values over 300 ms. On each
 * frame it writes the new sizes into the view's LayoutParams and requests layout. The mEnded flag
 * is toggled by the wrapping listener installed in setAnimationListener, and it stops frame
 * updates once the animation has ended.
 */
package com.velvovik.cloud.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewResizeAnimation extends Animation {
	
	final float	mStartHeight;
	final float	mStartWidth;
	final float	mEndHeight;
	final float	mEndWidth;
	private View mView;
	/**
	 * True after the end callback; it is only updated when setAnimationListener has been called.
	 */
	private boolean mEnded;

	public ViewResizeAnimation(View contentView, float start_width,
			float start_height, float end_width, float end_height) {

		this.mEndHeight = end_height;
		this.mEndWidth = end_width;
		this.mStartHeight = start_height;
		this.mStartWidth = start_width;
		this.mView = contentView;
		this.setDuration(300);
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		if (!mEnded) {
			// Linear interpolation: a start of 120 and an end of 240 at interpolatedTime 0.5 gives
			// 180; values are truncated to int when stored.
			float newHeight = mStartHeight + ((mEndHeight - mStartHeight) * interpolatedTime);
			float newWidth = mStartWidth + ((mEndWidth - mStartWidth) * interpolatedTime);

			ViewGroup.LayoutParams p = mView.getLayoutParams();
			p.height = (int) newHeight;
			// Width is written too, so callers pass the current width as both start and end to
			// keep it unchanged.
			p.width = (int) newWidth;
			mView.requestLayout();
		}
	}

	@Override
	public void setAnimationListener(final AnimationListener listener) {
        // Wraps the caller's listener so that mEnded tracks start and end before each event is
        // forwarded.
        super.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
                mEnded = false;
                listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                mEnded = true;
                listener.onAnimationEnd(animation);

            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
                listener.onAnimationRepeat(animation);
            }
        });
    }

}
