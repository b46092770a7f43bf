/*
 * A deprecated ad view that draws no ad and keeps only its frame id and listener. loadAd at once
 * tells the listener the ad was received and then presented, isReady is always true, and
 * stopLoading does nothing.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@Deprecated
public class RalnevanAdIconListView extends RelativeLayout implements RalnevanAd {
    
    private FrameId frameId;
    private RalnevanAdListener listener;
    
    @Deprecated
    public static int getHeightPixels(final Activity activity) {
        // Always 0, whatever the activity.
        return 0;
    }

    @Deprecated
    public RalnevanAdIconListView(final Context context) {
        super(context);
        // Each constructor without a frame id argument stores FrameId.INVALID.
        setFrameId(FrameId.INVALID);
    }
    
    @Deprecated
    public RalnevanAdIconListView(final Context context, final FrameId frameId) {
        super(context);
        setFrameId(frameId);
    }
    
    @Deprecated
    public RalnevanAdIconListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setFrameId(FrameId.INVALID);
    }
    
    @Deprecated
    public RalnevanAdIconListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setFrameId(FrameId.INVALID);
    }

    @Override
    @Deprecated
    public boolean isReady() {
        return true;
    }

    @Override
    @Deprecated
    public void loadAd() {
        // Both events fire in the same call, received before presented, and only when a listener
        // was set beforehand.
        if(listener != null) {
            listener.onReceiveAd(this);
            listener.onPresentScreen(this);
        }
    }

    @Override
    @Deprecated
    public void setAdListener(final RalnevanAdListener listener) {
        this.listener = listener;
    }

    @Override
    @Deprecated
    public void stopLoading() {
    }
    
    @Deprecated
    public void setFrameId(final FrameId frameId) {
        this.frameId = frameId;
    }

    @Deprecated
    public FrameId getFrameId() {
        return frameId;
    }
}
