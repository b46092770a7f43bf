package jp.obtarel.shellappclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

/**
 * This class is designed to wrap MediaPlayer in Android.
 * It provides following features:
 *  1. Loop :
 *  On API 16 and later it uses 2 media players - current and next.
 *  Each time when onCompletion is called, it switches current to next, and starts to setup next player
 *  while loops remain, otherwise next player is null.
 *  On older versions the current player is rewound and restarted.
 */
public class MediaPlayerWrapper {

	private static final boolean SUPPORTED_GAP_LESS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
	private int loopTimes = 0;
	private float leftVolume = 1.0f,
				  rightVolume = 1.0f;
	private Context context;
	private Uri uri;
	private MediaPlayer current, next;
	private OnCompletionListener onCompletionListener;

	private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if(SUPPORTED_GAP_LESS) {
				if(next != null) {
					current.release();
					current = next;
					// The count drops only after this check, so 2 still builds one more player
					// here. With 2 there are 3 plays in all, and the last completion reaches
					// dispatchCompletion.
					if(loopTimes==-1 || loopTimes > 1)
						setupNextPlayer();
					else
						next = null;
				}
				else {
					dispatchCompletion();
				}
			}
			else {
				if(loopTimes==-1 || loopTimes > 0) {
					current.seekTo(0);
					current.start();
				}
				else {
					dispatchCompletion();
				}
			}
			// Only positive counts drop. -1 never changes, so it loops forever.
			if(loopTimes > 0)
				loopTimes--;
		}
	};

	public MediaPlayerWrapper() {
		current = new MediaPlayer();
		current.setOnCompletionListener(onCompletion);
	}

	public boolean isPlaying() {
		return current.isPlaying();
	}

	/**
	 * Get loop times.
	 *
	 * @return loop times. -1 as forever loop, 0 as no loop.
	 */
	public int getLoopTimes() {
		return loopTimes;
	}

	/**
	 * Set loop times.
	 *
	 * @param loopTimes -1 as forever loop, 0 as no loop, more as loop times.
	 */
	public void setLoopTimes(int loopTimes) {
		this.loopTimes = loopTimes;
		if(SUPPORTED_GAP_LESS) {
			if(context != null && uri != null) {
				boolean shouldContinue = loopTimes == -1 || loopTimes > 0;
				if(shouldContinue && next == null)
					setupNextPlayer();
				else if(!shouldContinue)
					releaseNextPlayer();
			}
		}
		else
			current.setLooping(loopTimes == -1);
	}

	/**
	 * Set volume, when track starts, or is mute, use it.
	 *
	 * @param leftVolume left volume [0.0, 1.0]
	 * @param rightVolume right volume [0.0, 1.0]
	 */
	public void setVolume(float leftVolume, float rightVolume) {
		this.leftVolume = leftVolume;
		this.rightVolume = rightVolume;
		// Stored so players that setupNextPlayer creates later start at the same levels.
		current.setVolume(leftVolume, rightVolume);
		if(next != null)
			next.setVolume(leftVolume, rightVolume);
	}

	/**
	 * Set data source.
	 */
	public void setDataSource(Context context, Uri uri) throws IOException {
		// Clear the old next player and the source first, so a failing setDataSource leaves no
		// next player built from the previous uri.
		releaseNextPlayer();
		this.uri = null;
		this.context = null;
		current.setDataSource(context, uri);
		this.context = context;
		this.uri = uri;
		// Reapply the stored count now that a source exists, building the next player if one
		// is needed.
		setLoopTimes(loopTimes);
	}

	/**
	 * Set on completion listener.
	 */
	public void setOnCompletionListener(OnCompletionListener l) {
		onCompletionListener = l;
	}

	/**
	 * Dispatch on completion event.
	 */
	public void dispatchCompletion() {
		if(onCompletionListener != null)
			onCompletionListener.onCompletion(this);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupNextPlayer() {
		try {
			next = new MediaPlayer();
			next.setDataSource(context, uri);
			next.setVolume(leftVolume, rightVolume);
			next.setOnCompletionListener(onCompletion);
			next.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// A player that became current before it was ready starts now; else it is
					// chained to whichever player is playing then. The listener is cleared so
					// this happens only once.
					if(mp == current)
						mp.start();
					else
						current.setNextMediaPlayer(mp);
					mp.setOnPreparedListener(null);
				}
			});
			next.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// With next left null the chain stops, and the next completion goes to the listener.
			releaseNextPlayer();
		}
	}

	/**
	 * Release next player.
	 */
	public void releaseNextPlayer() {
		if(next != null) {
			next.release();
			next = null;
		}
	}

	/**
	 * Prepare player for playing.
	 */
	public void prepare() throws IOException {
		current.prepare();
	}

	/**
	 * Start playing.
	 */
	public void start() {
		current.start();
	}

	/**
	 * Pause playing.
	 */
	public void pause() {
		current.pause();
	}

	/**
	 * Stop playing.
	 */
	public void stop() {
		current.stop();
	}

	/**
	 * Release all media players.
	 */
	public void release() {
		current.release();
		current = null;
		releaseNextPlayer();
	}

	public interface OnCompletionListener {
		public void onCompletion(MediaPlayerWrapper mp);
	}
}
