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

    @Test
    public void aLoopCountPlaysTheSourceThatManyExtraTimesThenCompletes() throws Exception {
        Uri uri = Uri.parse("file:///sdcard/bgm.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
        final List<MediaPlayerWrapper> completions = new ArrayList<>();
        wrapper.setOnCompletionListener(completions::add);
        wrapper.setLoopTimes(2);
        wrapper.setDataSource(RuntimeEnvironment.getApplication(), uri);
        wrapper.prepare();
        wrapper.start();

        Field current = MediaPlayerWrapper.class.getDeclaredField("current");
        current.setAccessible(true);
        List<MediaPlayer> played = new ArrayList<>();
        while (completions.isEmpty() && played.size() < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            MediaPlayer playing = (MediaPlayer) current.get(wrapper);
            played.add(playing);
            shadowOf(playing).invokeCompletionListener();
        }
        assertEquals(3, played.size());
        assertEquals(3, new java.util.HashSet<>(played).size());
        assertEquals(List.of(wrapper), completions);
    }

    @Test
    public void showDialogSkipsAFinishingActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        SACDialogController.getInstance().showDialog(dialog, activity);
        assertTrue(dialog.isShowing());
        SACDialogController.getInstance().dismissDialog(dialog);

        activity.finish();
        SACDialogController.getInstance().showDialog(dialog, activity);
        assertFalse(dialog.isShowing());
    }
}
