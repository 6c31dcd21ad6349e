/*
 * Robolectric tests that drive the screens, the shared AlarmStore, the AlarmManager wakeups, the
 * notification, the wake lock and the media player through their shadows. setUp fetches the store
 * through AlarmStore.get. afterwards clears its static field by reflection and releases the wake
 * lock, so state doesn't carry from one test to the next. Helpers build the edit screen either
 * from an alarm or from a click on the list, pass its result back to the launcher, and fire the
 * scheduled wakeup to reach the ringing screen.
 */
package divers.alarums.lardcave.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DiversAlarumsTest {
	private Application app;
	private AlarmStore store;
	/**
	 * Shadow of the most recently created MediaPlayer, set by the create listener; tests read its
	 * state, source and volume.
	 */
	private ShadowMediaPlayer lastPlayer;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		store = AlarmStore.get(app);
		// The shadow player only plays sources registered with media info, so the default alarm
		// sound is registered for every new Alarm.
		playable(new Alarm().musicUriString);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
	}

	@After
	public void forgetStore() throws Exception {
		// The field name must match AlarmStore's static field; once it is null, the next
		// AlarmStore.get builds a new store.
		Field theAlarmStore = AlarmStore.class.getDeclaredField("theAlarmStore");
		theAlarmStore.setAccessible(true);
		theAlarmStore.set(null, null);
		WakeLocker.release();
	}

	private void playable(String uri) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo());
	}

	private Alarm storedAlarm(String name) {
		Alarm alarm = new Alarm();
		alarm.name = name;
		store.add(alarm, app);
		return alarm;
	}

	private ActivityController<EditAlarmActivity> editScreen(Alarm alarm) {
		Intent intent = new Intent(app, EditAlarmActivity.class).putExtra("alarm", (Parcelable) alarm);
		return Robolectric.buildActivity(EditAlarmActivity.class, intent).setup();
	}

	private ScheduledAlarm nextWakeup() {
		// peek leaves the wakeup scheduled, unlike getNextScheduledAlarm in ring().
		return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
	}

	private long millisFromNow(ScheduledAlarm wakeup) {
		// Tests compare this with a tolerance because the clock moves on between scheduling and
		// checking.
		return wakeup.triggerAtTime - System.currentTimeMillis();
	}

	private ListView alarmList(Activity main) {
		return (ListView) main.findViewById(R.id.lvAlarms);
	}

	private ActivityController<EditAlarmActivity> editFromList(Activity main) {
		// Builds the edit screen from the very intent MainActivity started, so the alarm extra
		// arrives as the app sends it.
		shadowOf(alarmList(main)).performItemClick(0);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EditAlarmActivity.class, open).setup();
	}

	// The edit screen's result handed back to the launcher
	private void returnTo(Activity main, EditAlarmActivity edit) {
		// Hands the edit screen's result code and data to the launcher's onActivityResult, as when
		// the screen finishes.
		shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	// The wakeup that the store scheduled goes off, and is gone: the ringing screen that AlarmReceiver starts
	private ActivityController<AlarmRingingActivity> ring() throws Exception {
		shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		// Draining the main looper runs AlarmReceiver's onReceive before the started activity is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmRingingActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.hasExtra("wasOff"));
		return Robolectric.buildActivity(AlarmRingingActivity.class, started).setup();
	}

	@Test
	public void launcherListsAlarmsAndAddOpensEditScreen() {
		storedAlarm("Work");
		// The manifest's launcher entry must be MainActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals(1, alarmList(main).getCount());
		// A new Alarm defaults to 07:00; the row puts two spaces before the name.
		assertEquals("07:00  Work", alarmList(main).getItemAtPosition(0));

		main.findViewById(R.id.bAddAlarm).performClick();
		IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(EditAlarmActivity.class.getName(), edit.intent.getComponent().getClassName());
		Alarm added = edit.intent.getParcelableExtra("alarm");
		assertEquals(2, store.alarms.size());
		// The added alarm is appended to the store before the edit screen opens.
		assertEquals(added.uuid, store.alarms.get(1).uuid);
	}

	@Test
	public void editAndSave() {
		storedAlarm("Work");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<EditAlarmActivity> controller = editFromList(main);

		((EditText) controller.get().findViewById(R.id.alarmName)).setText("Gym");
		controller.get().findViewById(R.id.editTime).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Turned while the time picker is shown
		EditAlarmActivity edit = controller.recreate().get();
		// After the rotation the picker is still the latest dialog, and its answer must reach the
		// recreated screen.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("06:15", ((TextView) edit.findViewById(R.id.editTime)).getText().toString());
		edit.findViewById(R.id.monday).performClick();
		edit.findViewById(R.id.sunday).performClick();
		// Two clicks turn Sunday on and off again, leaving only Monday (mask 1); the same holds
		// for the enabled box.
		edit.findViewById(R.id.sunday).performClick();
		edit.findViewById(R.id.cbEnabled).performClick();
		edit.findViewById(R.id.cbEnabled).performClick();
		edit.findViewById(R.id.buttonFinished).performClick();

		Alarm saved = store.alarms.get(0);
		assertEquals("Gym", saved.name);
		assertEquals(6, saved.hour);
		assertEquals(15, saved.minute);
		assertEquals(1, saved.daysOfWeek);
		assertTrue(saved.enabled);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm activates in "));
		// The scheduled wakeup must match the alarm's own computed delay to within 1 s.
		assertEquals(saved.timeToAlarmMillis().timeInMillis, millisFromNow(nextWakeup()), 1000);
		assertTrue(edit.isFinishing());

		returnTo(main, edit);
		assertEquals("06:15  Gym", alarmList(main).getItemAtPosition(0));
	}

	@Test
	public void deleteCancelsWakeupAndNotification() {
		storedAlarm("Work");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditAlarmActivity edit = editFromList(main).get();
		edit.findViewById(R.id.buttonDeleteAlarm).performClick();

		assertTrue(store.alarms.isEmpty());
		// With the only alarm gone, no wakeup stays scheduled and no notification is shown.
		assertNull(nextWakeup());
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
		returnTo(main, edit);
		assertEquals("delete", shadowOf(edit).getResultIntent().getStringExtra("cmd"));
		assertEquals(0, alarmList(main).getCount());
	}

	@Test
	public void chosenMusicIsNamedSavedAndPreviewed() {
		Uri song = Uri.parse("content://music/song/1");
		playable(song.toString());
		// The fake cursor answers the display-name query that getSongNameFromURI makes.
		shadowOf(app.getContentResolver()).setCursor(song, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public String getString(int column) { return "Morning Song"; }
			public void close() { }
		});
		ActivityController<EditAlarmActivity> controller = editScreen(storedAlarm("Work"));
		EditAlarmActivity edit = controller.get();

		edit.findViewById(R.id.tvMusicChoice).performClick();
		IntentForResult choose = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, choose.intent.getAction());
		// Acts as the content picker returning the song's URI.
		shadowOf(edit).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(song));
		assertEquals("Morning Song", ((TextView) edit.findViewById(R.id.tvMusicChoice)).getText().toString());

		ImageButton button = (ImageButton) edit.findViewById(R.id.ibMusicProgress);
		button.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer.getState());
		assertEquals(DataSource.toDataSource(app, song), lastPlayer.getDataSource());
		assertEquals(R.drawable.ic_stop, shadowOf(button.getDrawable()).getCreatedFromResId());

		// Pausing the screen stops the preview: the player is released (END) and the icon goes
		// back to play.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
		assertEquals(R.drawable.ic_play, shadowOf(button.getDrawable()).getCreatedFromResId());

		edit.findViewById(R.id.buttonFinished).performClick();
		assertEquals("Morning Song", store.alarms.get(0).musicName);
		assertEquals(song.toString(), store.alarms.get(0).musicUriString);
	}

	@Test
	public void testButtonRingsInFiveSeconds() {
		EditAlarmActivity edit = editScreen(storedAlarm("Work")).get();
		edit.findViewById(R.id.bTestAlarm).performClick();
		// The test button schedules a ring about 5 s away.
		assertEquals(5000, millisFromNow(nextWakeup()), 1000);
	}

	@Test
	public void backSavesWithoutToast() {
		EditAlarmActivity edit = editScreen(storedAlarm("Work")).get();
		((EditText) edit.findViewById(R.id.alarmName)).setText("Gym");
		// Back saves and returns "update", but unlike the finish button shows no toast.
		edit.onBackPressed();
		assertEquals("Gym", store.alarms.get(0).name);
		assertEquals("update", shadowOf(edit).getResultIntent().getStringExtra("cmd"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void storeReadsBackWhatWasSaved() {
		Alarm alarm = storedAlarm("Work");
		// 0x41 is Monday (1) plus Sunday (64).
		alarm.daysOfWeek = 0x41;
		store.update(alarm, app);

		// A new AlarmStore, not the cached one, so the values are read back from storage.
		Alarm read = new AlarmStore(app).alarms.get(0);
		assertEquals(alarm.uuid, read.uuid);
		assertEquals("Work", read.name);
		assertEquals(0x41, read.daysOfWeek);
	}

	@Test
	public void dueAlarmRingsWithRisingMusic() throws Exception {
		storedAlarm("Work");
		Alarm nap = storedAlarm("Nap");
		nap.musicUriString = "file:///sdcard/deleted.mp3";
		// Opening the nap's sound fails with IOException, which forces MusicPlayer onto the
		// default alarm.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(nap.musicUriString)), new IOException());
		// The test button makes the nap due in 5 s, so the nap is the one that rings.
		editScreen(nap).get().findViewById(R.id.bTestAlarm).performClick();
		ActivityController<AlarmRingingActivity> controller = ring();
		AlarmRingingActivity ringing = controller.get();
		Calendar now = Calendar.getInstance();
		assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
				((TextView) ringing.findViewById(R.id.tvCurrentTime)).getText().toString());
		assertEquals("Nap", ((TextView) ringing.findViewById(R.id.tvAlarmName)).getText().toString());
		// The music can't be opened: the default alarm rings instead
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer.getState());
		assertEquals(DataSource.toDataSource(app, Uri.parse(new Alarm().musicUriString)), lastPlayer.getDataSource());
		// The ring starts at volume 0.2.
		assertEquals(0.2f, lastPlayer.getLeftVolume(), 0.001f);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five one-second steps give 0.2 + 5*0.05 = 0.45.
		assertTrue(lastPlayer.getLeftVolume() > 0.4f);

		// Left by the back key: silent, the device may sleep, and the alarm will ring again
		ringing.onBackPressed();
		// Ending the screen after back must release the player and the wake lock and leave a
		// wakeup scheduled.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNotNull(nextWakeup());
	}

	@Test
	public void snoozeRingsAgainInTenMinutes() throws Exception {
		storedAlarm("Work");
		ActivityController<AlarmRingingActivity> ringing = ring();
		ringing.get().findViewById(R.id.bSleep).performClick();
		ringing.pause().stop().destroy();
		// A snooze reschedules 10 minutes ahead, allowing 1.5 s of drift.
		assertEquals(10 * 60 * 1000, millisFromNow(nextWakeup()), 1500);
		assertEquals("Alarm snoozed", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void dismissRingsNextDayAtItsOwnTime() throws Exception {
		Alarm alarm = storedAlarm("Work");
		ring().get().findViewById(R.id.bSleep).performClick();
		// Snooze, ring again, then dismiss: the ring time must go back to the set time with no
		// seconds, and the next wakeup falls on hour:minute.
		ring().get().findViewById(R.id.bDismiss).performClick();

		assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
		Alarm saved = store.alarms.get(0);
		assertEquals(alarm.hour, saved.sleepToHour);
		assertEquals(alarm.minute, saved.sleepToMinute);
		assertEquals(0, saved.sleepToSecond);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(nextWakeup().triggerAtTime);
		assertEquals(alarm.hour, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(alarm.minute, next.get(Calendar.MINUTE));
	}

	@Test
	public void bootSchedulesWakeupAgain() {
		storedAlarm("Work");
		PendingIntent wakeup = nextWakeup().operation;
		// The store's wakeup is cancelled so that the boot broadcast alone has to bring it back.
		app.getSystemService(AlarmManager.class).cancel(wakeup);
		assertNull(nextWakeup());

		// setPackage limits the broadcast to this app's receivers.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(nextWakeup());
	}

	@Test
	public void notificationNamesNextEnabledAlarm() {
		Alarm alarm = new Alarm();
		alarm.name = "Work";
		alarm.enabled = false;
		store.add(alarm, app);
		NotificationManager mgr = app.getSystemService(NotificationManager.class);
		// A disabled alarm produces no notification; enabling it and updating the store posts one.
		assertEquals(0, shadowOf(mgr).size());

		alarm.enabled = true;
		store.update(alarm, app);
		Notification posted = shadowOf(mgr).getAllNotifications().get(0);
		assertEquals("Work", posted.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
