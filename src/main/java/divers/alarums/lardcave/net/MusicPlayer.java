/*
 * Plays an alarm sound in a loop on the alarm audio stream. It starts at a given volume and raises
 * it step by step on a Handler until the volume is full. The constructor prepares the player
 * synchronously; if the chosen sound throws IOException, it retries with the system default alarm
 * sound. start begins playback and the ramp. stop cancels the ramp and releases the player, after
 * which isPlaying reports false. A static helper looks up a content item's display name.
 */
package divers.alarums.lardcave.net;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

public class MusicPlayer {
	private static final String TAG = "DiversAlarums";

	// The volume rises by this much each second until it is full
	private static final float VOLUME_STEP = 0.05f;
	/**
	 * From a start of 0.2, sixteen steps of 0.05 one second apart bring the volume to full in
	 * about 16 s.
	 */
	private static final long VOLUME_STEP_MILLIS = 1000;

	private MediaPlayer player;
	private float volume;
	/**
	 * new Handler() binds to the looper of the constructing thread, so raiseVolume runs there.
	 */
	private Handler handler = new Handler();

	public MusicPlayer(Context context, Uri uri) {
		this(context, uri, 1.0f);
	}

	public MusicPlayer(Context context, Uri uri, float startVolume) {
		volume = startVolume;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		player.setLooping(true);
		try {
			player.setDataSource(context, uri);
			player.prepare();
		} catch (IOException e) {
			// Ring with the default alarm rather than stay silent
			Log.e(TAG, "Can't play " + uri + ", playing the default alarm", e);
			// reset puts the player back in its idle state so that a new data source can be set;
			// the stream type and looping are then applied again.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setLooping(true);
			try {
				player.setDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI);
				player.prepare();
			} catch (IOException e2) {
				Log.e(TAG, "Can't play the default alarm", e2);
			}
		}
	}

	private Runnable raiseVolume = new Runnable() {
		public void run() {
			// Capped at 1.0 so that the last step doesn't overshoot.
			volume = Math.min(1.0f, volume + VOLUME_STEP);
			player.setVolume(volume, volume);
			if (volume < 1.0f) {
				// The runnable posts itself again until the volume is full.
				handler.postDelayed(this, VOLUME_STEP_MILLIS);
			}
		}
	};

	public void start() {
		player.setVolume(volume, volume);
		player.start();
		if (volume < 1.0f) {
			// At a start volume of 1.0 no ramp is scheduled.
			handler.postDelayed(raiseVolume, VOLUME_STEP_MILLIS);
		}
	}

	public void stop() {
		// The pending step is removed before release, so it never calls setVolume on a released
		// player.
		handler.removeCallbacks(raiseVolume);
		player.stop();
		player.release();
		// null marks the player as released; isPlaying checks for it.
		player = null;
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	// The content's display name, or null when it has none
	public static String getSongNameFromURI(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Column 0 is DISPLAY_NAME, the only column asked for; the finally block closes the
			// cursor on every path.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
