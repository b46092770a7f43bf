package com.ralnevan.android.ad;

/**
 * An ad view or dialog.
 */
@Deprecated
public interface RalnevanAd {
    boolean isReady();

    void loadAd();

    void setAdListener(RalnevanAdListener listener);

    void stopLoading();
}
