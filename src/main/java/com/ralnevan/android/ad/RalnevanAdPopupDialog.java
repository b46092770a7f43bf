/*
 * A deprecated popup ad dialog that shows nothing and keeps its listener, frame id and extra
 * param. loadAd reports only a received ad, and show opens and dismisses the dialog at once, then
 * reports present followed by dismiss.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

@Deprecated
public class RalnevanAdPopupDialog extends Dialog implements RalnevanAd {
    
    private RalnevanAdListener listener;
    private FrameId frameId;
    private String extraParam;

    @Deprecated
    public RalnevanAdPopupDialog(final Activity context) {
        super(context);
        // Without a frame id argument, FrameId.INVALID is stored.
        setFrameId(FrameId.INVALID);
    }

    @Deprecated
    public RalnevanAdPopupDialog(final Activity context, final FrameId frameId) {
        super(context);
        setFrameId(frameId);
    }

    @Deprecated
    public void setFrameId(final FrameId frameId) {
        this.frameId = frameId;
    }
    
    @Deprecated
    public void setExtraParam(final String params) {
        this.extraParam = params;
    }
    
    @Deprecated
    public FrameId getFrameId() {
        return frameId;
    }
    
    @Deprecated
    public String getExtraParam() {
        return extraParam;
    }

    @Override
    @Deprecated
    public boolean isReady() {
        return true;
    }

    @Override
    @Deprecated
    public void loadAd() {
        if(listener != null) {
            // Unlike the offerwall, this reports no ad count, only receipt.
            listener.onReceiveAd(this);
        }
    }

    @Override
    @Deprecated
    public void show() {
        super.show();
        // Dismissed straight after showing; the listener events come after the dismiss call, in
        // the order present then dismiss.
        this.dismiss();
        
        if (listener != null) {
            listener.onPresentScreen(this);
            listener.onDismissScreen(this);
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

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
