/*
 * A deprecated offerwall dialog that reports activity without showing any content. loadAd reports
 * a received ad and zero ads, and show opens the dialog, dismisses it at once, then reports
 * present and dismiss. getNumberOfAds answers 0 right away and remembers its callback, so each
 * later loadAd reports 0 again. The frame id and extra param are only stored and returned.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

@Deprecated
public class RalnevanAdOfferwall extends Dialog implements RalnevanAd {
    @Deprecated
    public interface OnGetNumberOfAdsComplete {
        @Deprecated
        void onSuccess(int numberOfAds);

        @Deprecated
        void onError(final ErrorCode code);
    }

    private FrameId frameId;
    private RalnevanAdListener listener;
    private OnGetNumberOfAdsComplete numberOfAdsListener;
    private String extraParam;

    @Deprecated
    public RalnevanAdOfferwall(final Activity activity) {
        super(activity);
        setFrameId(FrameId.INVALID);
    }

    @Deprecated
    public RalnevanAdOfferwall(final Activity activity, final FrameId frameId) {
        super(activity);
        setFrameId(frameId);
    }

    @Deprecated
    public void setFrameId(final FrameId frameId) {
        this.frameId = frameId;
    }

    @Deprecated
    public void setExtraParam(final String extraProvidedData) {
        this.extraParam = extraProvidedData;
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
            listener.onReceiveAd(this);
        }

        // Reaches only a callback set earlier through getNumberOfAds; the count is always 0.
        if(numberOfAdsListener != null) {
            numberOfAdsListener.onSuccess(0);
        }
    }

    @Override
    @Deprecated
    public void show() {
        // The dialog is dismissed right after it is shown, so the listener's present and dismiss
        // events describe a dialog that never stays on screen.
        super.show();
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

    @Deprecated
    public void getNumberOfAds(final OnGetNumberOfAdsComplete callback) {
        // Stored before answering, so a null callback also clears the one that loadAd would report
        // to.
        numberOfAdsListener = callback;

        if(callback != null) {
            callback.onSuccess(0);
        }
    }

    @Deprecated
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
