package com.ralnevan.android.ad;

/**
 * Told what an ad does.
 */
@Deprecated
public interface RalnevanAdListener {
    void onReceiveAd(RalnevanAd ad);

    void onPresentScreen(RalnevanAd ad);

    void onDismissScreen(RalnevanAd ad);
}
