/*
 * One-method callback that receives the new state of a sliding-up panel layout from the library.
 */
package com.velvovik.cloud.listener;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Told by the preview screen when its sliding detail panel changes state.
 */
public interface SlidingPanelStateListener {
    void onPanelStateChanged(SlidingUpPanelLayout.PanelState state);
}
