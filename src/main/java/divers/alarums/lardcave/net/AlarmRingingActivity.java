/*
 * Shows the ringing screen for the alarm that AlarmStore reports as next, plays its music and lets
 * the user snooze or dismiss it. onCreate looks up the alarm, wires the two buttons, sets window
 * flags so the screen turns on above the lock screen, then picks an image and starts the
 * MusicPlayer. Snooze and dismiss both write new sleepTo values through AlarmStore.update, which
 * saves and reschedules, then stop the player and finish. onDestroy relies on the player still
 * playing to tell whether neither button was used.
 */
package divers.alarums.lardcave.net;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Random;

public class AlarmRingingActivity extends Activity {
	private static final String TAG = "DiversAlarums";

	private MusicPlayer player;

	private TextView uiCurrentTime;
	private TextView uiAlarmName;
	private ImageView uiAlarmPic;
	private Button uiSleep;
	private Button uiDismiss;
	private boolean wasOff;
	private Alarm alarm;
	private AlarmStore store;

	private static final int SLEEP_TIME_MINUTES = 10;
	private static final int SLEEP_TIME_SECONDS = 0;
	private static final float ALARM_START_VOLUME = 0.2f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_ringing);

		store = AlarmStore.get(getApplicationContext());
		// The alarm is looked up again rather than read from the intent; passing true shifts the
		// reference time back 3 seconds, so an activity starting a moment after its alarm's time
		// still measures from before it.
		alarm = store.getNext(true);

		uiCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
		uiAlarmName = (TextView) findViewById(R.id.tvAlarmName);
		uiAlarmPic = (ImageView) findViewById(R.id.ivAlarmPic);
		uiSleep = (Button) findViewById(R.id.bSleep);
		uiDismiss = (Button) findViewById(R.id.bDismiss);

		setCurrentTime();

		uiSleep.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sleepAlarm();
			}
		});
		uiDismiss.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissAlarm();
			}
		});

		uiAlarmName.setText(alarm.name);

		Window window = getWindow();
		// These flags make the activity turn the display on and appear over the keyguard when it
		// is launched while the device sleeps.
		window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON |
				LayoutParams.FLAG_TURN_SCREEN_ON |
				LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				LayoutParams.FLAG_DISMISS_KEYGUARD);

		wasOff = getIntent().getBooleanExtra("wasOff", false);
		
		setRandomAlarmImage();
		startPlayingMusic();
	}

	private void setRandomAlarmImage() {
		Random rng = new Random();
		// Each of the three cases is equally likely; case 0 leaves whatever image the layout
		// already sets.
		switch (rng.nextInt(3)) {
		case 0:
			break;
		case 1:
			uiAlarmPic.setImageResource(R.drawable.bell2);
			break;
		case 2:
			uiAlarmPic.setImageResource(R.drawable.bell3);
			break;
		}
	}
	
	private void startPlayingMusic() {
		player = new MusicPlayer(getApplicationContext(), Uri.parse(alarm.musicUriString), ALARM_START_VOLUME);
		player.start();
	}

	@Override
	protected void onDestroy() {
		// Left by the back key or by the system, not by sleep or dismiss
		if (player.isPlaying()) {
			player.stop();
			store.alarmsWereChanged(getApplicationContext());
		}
		mainScreenTurnOff();
		super.onDestroy();
	}

	private void setCurrentTime() {
		Calendar c = Calendar.getInstance();
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		// Zero-padded 24-hour time, e.g. 7:05 in the evening shows "19:05"; it is set once and
		// does not tick.
		uiCurrentTime.setText(String.format("%02d:%02d", hours, minutes));
	}
	
	private void mainScreenTurnOff() {
		Window window = getWindow();
		window.clearFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
		WakeLocker.release();
	}
	
	private void sleepAlarm() {
		Calendar cal = Calendar.getInstance();
		alarm.sleepToHour = cal.get(Calendar.HOUR_OF_DAY);
		// The raw sums can pass 59, e.g. snoozing at 8:55:40 stores 8:65:40 before fixTimes is
		// called on it.
		alarm.sleepToMinute = cal.get(Calendar.MINUTE) + SLEEP_TIME_MINUTES;
		alarm.sleepToSecond = cal.get(Calendar.SECOND) + SLEEP_TIME_SECONDS;
		alarm.fixTimes();
		// update saves the list and reschedules, so it must follow the new sleepTo values.
		store.update(alarm, getApplicationContext());

		Toast toast = Toast.makeText(getApplicationContext(),
				"Alarm snoozed",
				Toast.LENGTH_SHORT);
		toast.show();

		player.stop();

		mainScreenTurnOff();
		finish();
	}

	private void dismissAlarm() {
		// set it to a reasonable state for the next round
		alarm.sleepToHour = alarm.hour;
		alarm.sleepToMinute = alarm.minute;
		alarm.sleepToSecond = 0;
		store.update(alarm, getApplicationContext());

		player.stop();

		mainScreenTurnOff();
		finish();
	}

}
