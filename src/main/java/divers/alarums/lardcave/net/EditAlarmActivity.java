/*
 * Edits one alarm received as a Parcelable extra and reports the outcome to the launching
 * activity. Every widget change writes straight into that copy; Finished, Test and Back save it
 * through AlarmStore.update, and Delete removes it, both matched by uuid, then return it with a
 * "cmd" extra of "update" or "delete". Day toggles use ClickableTextView, which flips its own
 * highlight before calling the listener given here. A MusicPlayer previews the chosen sound and is
 * stopped when the activity pauses. The time picker dialog reads and writes the alarm through its
 * host activity.
 */
package divers.alarums.lardcave.net;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class EditAlarmActivity extends Activity {
	private static final String TAG = "DiversAlarums";

	private Alarm alarm;
	private EditText alarmName;
	private TextView editTime;
	private TextView musicChoice;
	private ClickableTextView monday;
	private ClickableTextView tuesday;
	private ClickableTextView wednesday;
	private ClickableTextView thursday;
	private ClickableTextView friday;
	private ClickableTextView saturday;
	private ClickableTextView sunday;
	private ImageButton musicButton;
	private MusicPlayer musicPlayer;
	private CheckBox cbEnabled;

	// Enable them to choose music
	private static final int REQUEST_SELECT_MUSIC = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_alarm);

		alarmName = (EditText) findViewById(R.id.alarmName);
		editTime = (TextView) findViewById(R.id.editTime);
		musicChoice = (TextView) findViewById(R.id.tvMusicChoice);
		monday = (ClickableTextView) findViewById(R.id.monday);
		tuesday = (ClickableTextView) findViewById(R.id.tuesday);
		wednesday = (ClickableTextView) findViewById(R.id.wednesday);
		thursday = (ClickableTextView) findViewById(R.id.thursday);
		friday = (ClickableTextView) findViewById(R.id.friday);
		saturday = (ClickableTextView) findViewById(R.id.saturday);
		sunday = (ClickableTextView) findViewById(R.id.sunday);

		// Each tag is the day's bit in the alarm's day-of-week mask
		DayOfWeekClickListener dowClick = new DayOfWeekClickListener();
		// ClickableTextView already has its own listener from construction, so setOnClickListener
		// stores dowClick as the extra listener that runs after the highlight toggles; the tag is
		// read back as an Integer.
		monday.setTag(1);
		monday.setOnClickListener(dowClick);
		tuesday.setTag(2);
		tuesday.setOnClickListener(dowClick);
		wednesday.setTag(4);
		wednesday.setOnClickListener(dowClick);
		thursday.setTag(8);
		thursday.setOnClickListener(dowClick);
		friday.setTag(16);
		friday.setOnClickListener(dowClick);
		saturday.setTag(32);
		saturday.setOnClickListener(dowClick);
		sunday.setTag(64);
		sunday.setOnClickListener(dowClick);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Requires the launching intent to carry an "alarm" extra; the result is a copy, which is
		// why saving goes through the store's uuid lookup.
		alarm = extras.getParcelable("alarm");

		// Runs before the TextWatcher below is attached, so filling in the name field does not
		// write back to the alarm.
		initGUI();

		editTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DialogFragment frag = new TimePickerFragment();
				frag.show(getFragmentManager(), "timePicker");
			}
		});

		Button buttonFinished = (Button) findViewById(R.id.buttonFinished);
		buttonFinished.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finishWithUpdate(true);
			}
		});

		Button buttonDelete = (Button) findViewById(R.id.buttonDeleteAlarm);
		buttonDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finishWithDelete();
			}
		});

		// The name is copied into the alarm on every edit, so no separate save step reads the
		// field.
		alarmName.addTextChangedListener(new TextWatcher() {
			public void	afterTextChanged(Editable s) {
				alarm.name = s.toString();
			}
			public void	beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void	onTextChanged(CharSequence s, int start, int before, int count) { }
		});

		musicChoice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent_upload = new Intent();
				intent_upload.setType("audio/*");
				intent_upload.setAction(Intent.ACTION_GET_CONTENT);
				// Any app handling audio content can answer; its URI comes back in
				// onActivityResult.
				startActivityForResult(intent_upload, REQUEST_SELECT_MUSIC);
			}
		});

		musicButton = (ImageButton) findViewById(R.id.ibMusicProgress);
		musicButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleMusicPlayback();
			}
		});


		// Names shorter than 7 characters get a hint appended, e.g. "Bells" shows "Bells (touch to
		// change)"; longer names are shown alone.
		if (alarm.musicName == null) {
			musicChoice.setText("Unknown name");
		}
		else if (alarm.musicName.length() < 7) {
			musicChoice.setText(alarm.musicName + " " + "(touch to change)");
		}
		else {
			musicChoice.setText(alarm.musicName);
		}

		Button buttonTest = (Button) findViewById(R.id.bTestAlarm);
		buttonTest.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finishWithTest();
			}
		});

		cbEnabled = (CheckBox) findViewById(R.id.cbEnabled);
		cbEnabled.setChecked(alarm.enabled);
		// Only the in-memory alarm changes here; it reaches the store when the activity finishes.
		cbEnabled.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				alarm.enabled = cb.isChecked();
			}
		});
	}
	
	@Override
	protected void onPause() {
		// Stops a preview still playing when the user leaves, and playbackDidComplete resets the
		// button to its play icon.
		if (musicPlayer != null &&
				musicPlayer.isPlaying()) {
			musicPlayer.stop();
			playbackDidComplete();
		}
		super.onPause();
	}

	/**
	 * Called from TimePickerFragment.onTimeSet once the user confirms a time.
	 */
	protected void updateTimeFromPicker(int hourOfDay, int minute) {
		alarm.updateTime(hourOfDay, minute);
		editTime.setText(alarm.timeAsString());
	}

	private void initGUI() {
		alarmName.setHint("Untitled alarm");
		alarmName.setText(alarm.name);
		editTime.setText(alarm.timeAsString());

		initGUI_DOW();
	}

	private void initGUI_DOW() {
		// Could initialize this as an array with a TextView in each slot ...
		monday.extSetWasClicked((alarm.daysOfWeek & 1) != 0);
		tuesday.extSetWasClicked((alarm.daysOfWeek & 2) != 0);
		wednesday.extSetWasClicked((alarm.daysOfWeek & 4) != 0);
		thursday.extSetWasClicked((alarm.daysOfWeek & 8) != 0);
		friday.extSetWasClicked((alarm.daysOfWeek & 0x10) != 0);
		saturday.extSetWasClicked((alarm.daysOfWeek & 0x20) != 0);
		sunday.extSetWasClicked((alarm.daysOfWeek & 0x40) != 0);
	}

	private void finishWithUpdate(boolean showToast) {
		AlarmStore store = AlarmStore.get(getApplicationContext());
		// update saves the file and reschedules the wakeup before the result is returned.
		store.update(alarm, getApplicationContext());

		if (showToast) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"Alarm activates in " + alarm.getActivationTimeString(),
					Toast.LENGTH_SHORT);
			toast.show();			
		}

		Intent intent = getIntent();
		intent.putExtra("cmd", "update");
		// The cast selects the Parcelable overload of putExtra; the caller receives the edited
		// alarm under the same key it sent.
		intent.putExtra("alarm", (Parcelable) alarm);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void finishWithDelete() {
		AlarmStore store = AlarmStore.get(getApplicationContext());
		// Removes the stored alarm with the same uuid and reschedules the wakeup without it.
		store.delete(alarm, getApplicationContext());
		Intent intent = getIntent();
		intent.putExtra("cmd", "delete");
		intent.putExtra("alarm", (Parcelable) alarm);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	private void finishWithTest() {
		Calendar cal = Calendar.getInstance();
		alarm.sleepToHour = cal.get(Calendar.HOUR_OF_DAY);
		alarm.sleepToMinute = cal.get(Calendar.MINUTE);
		// Sets a snooze time 5 seconds from now, e.g. 7:30:58 becomes second 63 before fixTimes;
		// saving then schedules the wakeup for it.
		alarm.sleepToSecond = cal.get(Calendar.SECOND) + 5;
		alarm.fixTimes();
		finishWithUpdate(true);
	}

	@Override 
	public void onBackPressed() {
		// In this case, let's treat this like "finished"
		finishWithUpdate(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or any other request code leaves the music choice unchanged.
		if (requestCode == REQUEST_SELECT_MUSIC && 
				resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			updateSongDetailsFromURI(uri);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateSongDetailsFromURI(Uri uri) {
		String filename = MusicPlayer.getSongNameFromURI(getApplicationContext(), uri);
		if (filename == null) {
			// When no song name can be found, the full URI string is shown and stored as the name.
			filename = uri.toString();
		}
		musicChoice.setText(filename);

		alarm.musicName = filename;
		alarm.musicUriString = uri.toString();
	}

	private void toggleMusicPlayback() {
		if (musicPlayer != null &&
				musicPlayer.isPlaying()) {
			musicPlayer.stop();
			playbackDidComplete();
		}
		else {
			// A new player is built for each preview from the stored URI, so a sound just picked
			// is what plays.
			Uri uri = Uri.parse(alarm.musicUriString);
			musicPlayer = new MusicPlayer(getApplicationContext(), uri);
			musicPlayer.start();
			musicButton.setImageResource(R.drawable.ic_stop);
		}
	}

	private void playbackDidComplete() {
		// Dropping the reference makes the next toggle start a new player instead of reusing the
		// stopped one.
		musicPlayer = null;
		musicButton.setImageResource(R.drawable.ic_play);
	}

	private class DayOfWeekClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			ClickableTextView ctv = (ClickableTextView) v;
			Integer tag = (Integer) ctv.getTag();
			// Runs after ClickableTextView has flipped its highlight, so extWasClicked is the new
			// on/off state for this day's bit.
			alarm.toggleDOW(tag, ctv.extWasClicked());
		}

	}

	/**
	 * Static, so it reaches the alarm only through its host EditAlarmActivity; the dialog opens at
	 * the alarm's time and uses the device's 24-hour setting.
	 */
	public static final class TimePickerFragment extends DialogFragment
	implements TimePickerDialog.OnTimeSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Create a new instance of TimePickerDialog and return it
			Alarm alarm = ((EditAlarmActivity) getActivity()).alarm;
			return new TimePickerDialog(getActivity(), this, 
					alarm.hour,
					alarm.minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			((EditAlarmActivity) getActivity()).updateTimeFromPicker(hourOfDay, minute);
		}
	}

}
