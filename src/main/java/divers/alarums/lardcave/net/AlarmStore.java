/*
 * Holds the list of alarms, saves it to a private file with Java serialization and keeps one
 * system wakeup set for the nearest enabled alarm. A single instance comes from get; its
 * constructor loads the file, and every add, delete or update rewrites the whole file, then calls
 * alarmsWereChanged to reschedule the wakeup and refresh the notification. Alarms are matched by
 * uuid, so a copy received from another activity replaces the stored object. getNext and
 * scheduleNextWakeup both choose the enabled alarm with the smallest timeToAlarmMillis.
 */
package divers.alarums.lardcave.net;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class AlarmStore {
	/**
	 * Shared, unsynchronized list; every caller reads and changes it in place.
	 */
	public ArrayList<Alarm> alarms;

	/**
	 * The Context from the first get call, used for every later file read and write.
	 */
	private Context ctx;

	private static final String TAG = "DiversAlarums";
	private static final String FILENAME = "alarms.serialized";

	public AlarmStore(Context context) {
		ctx = context;
		readEverything();
	}

	// Save alarms

	private void readEverything() {
		// A missing file is the normal first-run case and leaves the list empty.
		FileInputStream myStream = null;
		try {
			myStream = ctx.openFileInput(FILENAME);
		} catch (FileNotFoundException e) {
		}

		if (myStream == null) {
			alarms = new ArrayList<Alarm>();
		} else {
			try {
				ObjectInputStream anotherViewOfMyStream = new ObjectInputStream(myStream);
				// Any IOException or ClassNotFoundException while reading also starts from an
				// empty list, so a corrupt file loses all alarms.
				alarms = (ArrayList<Alarm>) anotherViewOfMyStream.readObject();	
				anotherViewOfMyStream.close();
			} catch (FileNotFoundException e) {
				alarms = new ArrayList<Alarm>();
			} catch (IOException | ClassNotFoundException e) {
				e.printStackTrace();
				alarms = new ArrayList<Alarm>();
			}
		}
	}

	private void writeEverything() {

		FileOutputStream myStream;
		try {
			// MODE_PRIVATE replaces the previous file, so the whole list is written each time; if
			// opening fails, the in-memory list still holds the change.
			myStream = ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			// Shouldn't happen ...
			e.printStackTrace();
			return;
		}

		try {
			ObjectOutputStream javaIsAnnoying = new ObjectOutputStream(myStream);
			javaIsAnnoying.writeObject(alarms);
			javaIsAnnoying.flush();
			javaIsAnnoying.close();
			myStream.close();
		} catch (IOException e) {
			// Shouldn't happen ...
			e.printStackTrace();
		}
	}

	private int indexForUUID(Alarm alarm) {
		int i;
		for (i = 0; i < alarms.size(); i++) {
			// Compares uuid values, not object identity, and returns the first match or -1.
			if (alarms.get(i).uuid.equals(alarm.uuid)) {
				return i;
			}
		}

		return -1;
	}

	// You should call update after modifying an alarm you got from the store.

	public void add(Alarm alarm, Context context) {
		alarms.add(alarm);
		writeEverything();

		alarmsWereChanged(context);
	}

	public void delete(Alarm alarm, Context context) {
		int i = indexForUUID(alarm);
		if (i >= 0) {
			alarms.remove(i);
		}
		writeEverything();

		alarmsWereChanged(context);
	}

	public void update(Alarm alarm, Context context) {
		// An alarm with no matching uuid is not added, yet the file is still rewritten and the
		// wakeup rescheduled.
		int i = indexForUUID(alarm);
		if (i >= 0) {
			alarms.set(i, alarm);
		}
		writeEverything();

		alarmsWereChanged(context);
	}

	public Alarm getNext(boolean allowSlightTimeFudging) {
		Calendar cal = Calendar.getInstance();
		if (allowSlightTimeFudging) {
			// don't take the second alarm just because it's a little late
			cal.add(Calendar.SECOND, -3);
		}
		int calDay = Alarm.calDayToMyDay(cal.get(Calendar.DAY_OF_WEEK));
		int calHour = cal.get(Calendar.HOUR_OF_DAY);
		int calMinute = cal.get(Calendar.MINUTE);
		int calSecond = cal.get(Calendar.SECOND);

		long timeToNextAlarm = -1;
		Alarm theAlarm = null;

		// Strict < keeps the earliest alarm in list order on a tie; null is returned when no alarm
		// is enabled.
		for (Alarm alarm : alarms) {
			if (alarm.enabled) {
				Alarm.NextAlarmInfo nextInfo = alarm.timeToAlarmMillis(calDay, calHour, calMinute, calSecond);
				if (timeToNextAlarm == -1 ||
						nextInfo.timeInMillis < timeToNextAlarm) {
					timeToNextAlarm = nextInfo.timeInMillis;
					theAlarm = alarm;
				}
			}
		}

		return theAlarm;
	}

	public void alarmsWereChanged(Context context) {
		scheduleNextWakeup(context);
		Notifications.createNotificationIfNecessary(context);
	}

	@SuppressLint("NewApi")
	private void scheduleNextWakeup(Context context) {
		boolean isKitKat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

		// -1 marks that no enabled alarm has been found yet.
		long timeToNextAlarm = -1;

		for (Alarm alarm : alarms) {
			if (alarm.enabled) {
				Alarm.NextAlarmInfo info = alarm.timeToAlarmMillis();
				if (timeToNextAlarm == -1 ||
						info.timeInMillis < timeToNextAlarm) {
					timeToNextAlarm = info.timeInMillis;
				}
			}
		}

		Log.d(TAG, "scheduleNextWakeup: found next alarm time " + timeToNextAlarm);

		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, AlarmReceiver.class);
		// Request code 0 with the same intent every time means there is one pending wakeup: each
		// call replaces the previous one and cancel matches it.
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (timeToNextAlarm != -1) {
			if (isKitKat) {
				// timeToAlarmMillis gives a delay, so it is added to the current wall-clock time;
				// from KitKat on, set may be delivered late, hence setExact there.
				mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeToNextAlarm, operation);
			} 
			else {
				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeToNextAlarm, operation);
			}
			Log.d(TAG, "Alarm set");

		}
		else {
			mgr.cancel(operation);
			Log.d(TAG, "Alarm cancelled");
		}
	}

	// Singleton code

	private static AlarmStore theAlarmStore = null;

	/**
	 * synchronized keeps two threads from building separate instances on first use.
	 */
	public static synchronized AlarmStore get(Context context) {
		if (theAlarmStore == null) {
			theAlarmStore = new AlarmStore(context);
		}

		return theAlarmStore;
	}

}
