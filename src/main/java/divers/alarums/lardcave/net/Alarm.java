/*
 * Models one alarm: its set time, its repeat days as a bit mask, an enabled flag, the chosen sound
 * and the time it rings next, and works out how long remains until that ring. The set time (hour,
 * minute) and the ring time (the sleepTo fields) start equal through updateTime. Any caller that
 * moves the sleepTo fields should call fixTimes afterwards so that the values carry over.
 * timeToAlarmMillis reads the device clock and feeds getActivationTimeString. The alarm travels
 * between Android components as a Parcelable and can also be serialized.
 */
package divers.alarums.lardcave.net;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import java.io.Serializable;
import java.util.Calendar;
import java.util.UUID;

public class Alarm implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	/**
	 * 86400; used both to add whole days and to split a delay into days.
	 */
	private static final int SECONDS_PER_DAY = 24 * 60 * 60;

	/**
	 * Random identity set at construction; the Parcel constructor restores it instead of making a
	 * new one.
	 */
	public String uuid;
	public String name;
	public int hour;
	public int minute;
	// 1 Monday, 2 Tuesday ... 64 Sunday; no day set means any day
	public int daysOfWeek;
	public boolean enabled;
	public String musicName;
	public String musicUriString;
	// When it rings next: differs from hour:minute:00 after a snooze or a test
	public int sleepToHour;
	/**
	 * With sleepToHour and sleepToSecond, read as seconds since midnight by timeToAlarmMillis; can
	 * go past 59 until fixTimes runs.
	 */
	public int sleepToMinute;
	public int sleepToSecond;

	/**
	 * Holds a delay from now in milliseconds, not an absolute clock time.
	 */
	public static class NextAlarmInfo {
		public long timeInMillis;
	}

	public Alarm() {
		// Defaults: enabled, no days in the mask (so any day), the system's default alarm sound,
		// and a 07:00 ring.
		uuid = UUID.randomUUID().toString();
		name = "";
		enabled = true;
		musicName = "Alarm";
		musicUriString = Settings.System.DEFAULT_ALARM_ALERT_URI.toString();
		updateTime(7, 0);
	}

	// Calendar's SUNDAY (1) ... SATURDAY (7) to ours: 0 Monday ... 6 Sunday
	public static int calDayToMyDay(int calDay) {
		// SUNDAY 1 gives (1+5)%7 = 6, MONDAY 2 gives 0, SATURDAY 7 gives 12%7 = 5.
		return (calDay + 5) % 7;
	}

	public NextAlarmInfo timeToAlarmMillis() {
		Calendar cal = Calendar.getInstance();
		NextAlarmInfo info = timeToAlarmMillis(calDayToMyDay(cal.get(Calendar.DAY_OF_WEEK)),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		// The overload works in whole seconds, so taking off the current milliseconds makes the
		// delay end on a whole second: at 06:59:59.300 a 07:00 ring gives 1000 - 300 = 700 ms.
		info.timeInMillis -= cal.get(Calendar.MILLISECOND);
		return info;
	}

	public NextAlarmInfo timeToAlarmMillis(int day, int hour, int minute, int second) {
		// Both times become seconds since midnight, so a ring at 07:00 is 25200.
		int now = (hour * 60 + minute) * 60 + second;
		int ring = (sleepToHour * 60 + sleepToMinute) * 60 + sleepToSecond;
		// A ring equal to now counts as passed, so it moves to the next day: at 07:00 a 07:00
		// alarm with no days gives 24 h.
		int days = (ring > now) ? 0 : 1;

		// When the ring time differs from the set time, the day mask is skipped, so a snooze or a
		// test rings at its time even on a day outside the mask.
		boolean sleeping = sleepToHour != this.hour || sleepToMinute != this.minute || sleepToSecond != 0;
		if (!sleeping && daysOfWeek != 0) {
			// Day index d matches bit 1<<d. The loop ends once a day in the mask is reached, so
			// the mask needs one of bits 1..64. Example: mask 5 (Mon, Wed), Monday 08:00, alarm
			// 07:00: days starts at 1, Tuesday's bit is clear, so days is 2 and the delay is
			// 2*86400 + 25200 - 28800 = 169200 s = 47 h.
			while ((daysOfWeek & (1 << ((day + days) % 7))) == 0) {
				days++;
			}
		}

		NextAlarmInfo info = new NextAlarmInfo();
		// Casting days to long makes the sum and the *1000 use long arithmetic.
		info.timeInMillis = ((long) days * SECONDS_PER_DAY + ring - now) * 1000;
		return info;
	}

	public void fixTimes() {
		// Carries seconds into minutes and minutes into hours, then wraps hours at 24; assumes
		// non-negative fields. Example: 23:59:65 becomes 23:60:05, then 24:00:05, then 00:00:05.
		sleepToMinute += sleepToSecond / 60;
		sleepToSecond %= 60;
		sleepToHour += sleepToMinute / 60;
		sleepToMinute %= 60;
		sleepToHour %= 24;
	}

	/**
	 * Also sets the ring time back to the set time with zero seconds, which clears any snooze for
	 * timeToAlarmMillis.
	 */
	public void updateTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		sleepToHour = hour;
		sleepToMinute = minute;
		sleepToSecond = 0;
	}

	public String timeAsString() {
		return String.format("%02d:%02d", hour, minute);
	}

	public String getActivationTimeString() {
		// Whole seconds only: 90061 s prints as "1d 01h 01m 01s".
		long seconds = timeToAlarmMillis().timeInMillis / 1000;
		return String.format("%dd %02dh %02dm %02ds",
				seconds / SECONDS_PER_DAY, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Takes a mask bit (1, 2 ... 64), not a day index; several bits can be passed at once.
	 */
	public void toggleDOW(int bit, boolean on) {
		if (on) {
			daysOfWeek |= bit;
		}
		else {
			daysOfWeek &= ~bit;
		}
	}

	// Parcelable

	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		public Alarm createFromParcel(Parcel in) {
			return new Alarm(in);
		}

		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
	 * made in the other.
	 */
	private Alarm(Parcel in) {
		uuid = in.readString();
		name = in.readString();
		hour = in.readInt();
		minute = in.readInt();
		daysOfWeek = in.readInt();
		// enabled goes through the Parcel as 1 or 0.
		enabled = in.readInt() != 0;
		musicName = in.readString();
		musicUriString = in.readString();
		sleepToHour = in.readInt();
		sleepToMinute = in.readInt();
		sleepToSecond = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uuid);
		out.writeString(name);
		out.writeInt(hour);
		out.writeInt(minute);
		out.writeInt(daysOfWeek);
		out.writeInt(enabled ? 1 : 0);
		out.writeString(musicName);
		out.writeString(musicUriString);
		out.writeInt(sleepToHour);
		out.writeInt(sleepToMinute);
		out.writeInt(sleepToSecond);
	}
}
