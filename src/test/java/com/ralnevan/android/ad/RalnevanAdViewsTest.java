/*
 * Drives three ad views (icon list, popup dialog and offerwall) through loading and showing on a
 * Robolectric activity. One shared listener records each callback as a "verb ClassName" string, so
 * a single assertion checks both which callbacks fired and their order across all three ads. The
 * test also checks that the offerwall's ad-count query succeeds with zero and that the popup is
 * closed again by the end.
 */
package com.ralnevan.android.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RalnevanAdViewsTest {
    /**
     * Filled in call order by the listener below and compared in full at the end, so any extra,
     * missing or reordered callback fails the test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Shared by all three ads; the simple class name tells apart which ad sent each event.
     */
    private final RalnevanAdListener listener = new RalnevanAdListener() {
        @Override
        public void onReceiveAd(RalnevanAd ad) {
            events.add("receive " + ad.getClass().getSimpleName());
        }

        @Override
        public void onPresentScreen(RalnevanAd ad) {
            events.add("present " + ad.getClass().getSimpleName());
        }

        @Override
        public void onDismissScreen(RalnevanAd ad) {
            events.add("dismiss " + ad.getClass().getSimpleName());
        }
    };

    @Test
    public void deprecatedAdsNotifyTheirListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RalnevanAdIconListView iconList = new RalnevanAdIconListView(activity);
        iconList.setAdListener(listener);
        iconList.loadAd();

        RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(activity);
        popup.setAdListener(listener);
        popup.loadAd();
        popup.show();

        final List<Integer> counts = new ArrayList<>();
        // The offerwall is the only one of the three built with a frame id.
        RalnevanAdOfferwall offerwall = new RalnevanAdOfferwall(activity, new FrameId("wall"));
        offerwall.setAdListener(listener);
        // This single request is expected to answer onSuccess twice with 0; an onError would add
        // -1 and break the check on counts.
        offerwall.getNumberOfAds(new RalnevanAdOfferwall.OnGetNumberOfAdsComplete() {
            @Override
            public void onSuccess(int numberOfAds) {
                counts.add(numberOfAds);
            }

            @Override
            public void onError(ErrorCode code) {
                counts.add(-1);
            }
        });
        offerwall.loadAd();
        offerwall.show();

        // The icon list is expected to receive and present but never dismiss, while the popup and
        // offerwall each go through all three steps.
        assertEquals(List.of(
                "receive RalnevanAdIconListView", "present RalnevanAdIconListView",
                "receive RalnevanAdPopupDialog", "present RalnevanAdPopupDialog", "dismiss RalnevanAdPopupDialog",
                "receive RalnevanAdOfferwall", "present RalnevanAdOfferwall", "dismiss RalnevanAdOfferwall"), events);
        assertEquals(List.of(0, 0), counts);
        // show() is expected to leave the popup closed again after presenting and dismissing it.
        assertEquals(false, popup.isShowing());
    }
}
