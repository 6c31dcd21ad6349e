/*
 * Checks Alarm's time arithmetic by calling timeToAlarmMillis with a fixed day and time, so
 * results never depend on the clock. It covers the Calendar day mapping, the search through the
 * day mask, wrapping from Sunday night into Monday, the no-day case, a snooze that ignores the
 * mask, and the carries in fixTimes.
 */
package divers.alarums.lardcave.net;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * Day indexes as timeToAlarmMillis takes them, not mask bits.
	 */
	private static final int MONDAY = 0, TUESDAY = 1, SUNDAY = 6;
	private static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE;

	private static Alarm alarm(int hour, int minute, int daysOfWeek) {
		Alarm alarm = new Alarm();
		alarm.updateTime(hour, minute);
		alarm.daysOfWeek = daysOfWeek;
		return alarm;
	}

	private static long next(Alarm alarm, int day, int hour, int minute) {
		// Seconds are always 0 here.
		return alarm.timeToAlarmMillis(day, hour, minute, 0).timeInMillis;
	}

	@Test
	public void nextRingFollowsDaysMidnightSnoozeAndNoDay() {
		assertEquals(MONDAY, Alarm.calDayToMyDay(Calendar.MONDAY));
		assertEquals(SUNDAY, Alarm.calDayToMyDay(Calendar.SUNDAY));

		Alarm mondayWednesday = alarm(7, 0, 1 | 4);
		assertEquals(HOUR, next(mondayWednesday, MONDAY, 6, 0));
		assertEquals(47 * HOUR, next(mondayWednesday, MONDAY, 8, 0));
		assertEquals(48 * HOUR, next(mondayWednesday, MONDAY, 7, 0));

		// Sunday 23:00 with a Monday-only 00:30 alarm: 1800 < 82800, so days is 1, and (6+1)%7 = 0
		// is Monday; 86400 + 1800 - 82800 = 5400 s = 90 min.
		assertEquals(90 * MINUTE, next(alarm(0, 30, 1), SUNDAY, 23, 0));
		assertEquals(24 * HOUR, next(alarm(7, 0, 0), TUESDAY, 7, 0));

		Alarm snoozed = alarm(7, 0, 1);
		snoozed.sleepToMinute = 10;
		assertEquals(5 * MINUTE, next(snoozed, TUESDAY, 7, 5));
		// At 07:15 the 07:10 snooze has passed, so days is 1 and the mask is skipped: 86400 +
		// 26100... rather 86400 + 25800 - 26100 = 86100 s, 24 h minus 5 min.
		assertEquals(24 * HOUR - 5 * MINUTE, next(snoozed, TUESDAY, 7, 15));
	}

	@Test
	public void fixTimesCarriesAndWraps() {
		Alarm alarm = alarm(23, 59, 0);
		alarm.sleepToSecond = 65;
		alarm.fixTimes();
		assertEquals(0, alarm.sleepToHour);
		assertEquals(0, alarm.sleepToMinute);
		assertEquals(5, alarm.sleepToSecond);
	}
}
