/*
 * Robolectric tests of MediaPlayerWrapper's looping and of SACDialogController's showDialog.
 * playing registers a 1000 ms clip with no preparation delay with ShadowMediaPlayer, so the
 * wrapper can prepare and start it. current reads the wrapper's private current field to reach the
 * MediaPlayer playing at that moment. The loop tests end each clip by invoking the shadow's
 * completion listener and run the main looper so the wrapper can move on.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest {

    /** A wrapper playing a one-second clip with the loop count. */
    private static MediaPlayerWrapper playing(int loopTimes) throws Exception {
        Uri uri = Uri.parse("file:///sdcard/bgm.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
        wrapper.setLoopTimes(loopTimes);
        wrapper.setDataSource(RuntimeEnvironment.getApplication(), uri);
        wrapper.prepare();
        wrapper.start();
        return wrapper;
    }

    private static MediaPlayer current(MediaPlayerWrapper wrapper) throws Exception {
        Field current = MediaPlayerWrapper.class.getDeclaredField("current");
        current.setAccessible(true);
        return (MediaPlayer) current.get(wrapper);
    }

    @Test
    public void aLoopCountPlaysTheSourceThatManyExtraTimesThenCompletes() throws Exception {
        MediaPlayerWrapper wrapper = playing(2);
        final List<MediaPlayerWrapper> completions = new ArrayList<>();
        wrapper.setOnCompletionListener(completions::add);

        List<MediaPlayer> played = new ArrayList<>();
        // Capped at five rounds, so a wrapper that never completes fails the assertions instead of
        // looping forever.
        while (completions.isEmpty() && played.size() < 5) {
            // Runs what the wrapper posted, such as switching to the next player, before current
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            MediaPlayer playing = current(wrapper);
            played.add(playing);
            shadowOf(playing).invokeCompletionListener();
        }
        // A loop count of 2 gives the first play plus two more, three in all, each on a different
        // MediaPlayer, then one completion carrying the wrapper.
        assertEquals(3, played.size());
        assertEquals(3, new java.util.HashSet<>(played).size());
        assertEquals(List.of(wrapper), completions);
    }

    @Test
    public void aClipThatEndsBeforeTheNextPlayerIsReadyKeepsLooping() throws Exception {
        MediaPlayerWrapper wrapper = playing(2);
        // The clip ends before the looper has run, so the next player is not ready yet; the
        // wrapper must still report playing after idle.
        shadowOf(current(wrapper)).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wrapper.isPlaying());
    }

    @Test
    public void showDialogSkipsAFinishingActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        SACDialogController.getInstance().showDialog(dialog, activity);
        assertTrue(dialog.isShowing());
        // Dismissed so that the second showDialog starts from a hidden dialog.
        SACDialogController.getInstance().dismissDialog(dialog);

        activity.finish();
        SACDialogController.getInstance().showDialog(dialog, activity);
        assertFalse(dialog.isShowing());
    }
}
