/*
 * Keeps one ongoing notification that names the next alarm from AlarmStore.getNext(false) and
 * opens the alarm list when tapped. It is cancelled when getNext returns null. The fixed id makes
 * each notify replace the earlier notification and lets cancel remove it.
 */
package divers.alarums.lardcave.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Notifications {
	private static final int NOTIFICATION_ID = 1;

	// Shows the next enabled alarm, or nothing when none is enabled
	public static void createNotificationIfNecessary(Context context) {
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Alarm alarm = AlarmStore.get(context).getNext(false);
		if (alarm == null) {
			mgr.cancel(NOTIFICATION_ID);
			return;
		}

		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent open = PendingIntent.getActivity(context, 0, intent, 0);
		// setOngoing keeps the user from swiping the notification away.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
				.setContentTitle("Next alarm: " + alarm.timeAsString())
				.setContentText(alarm.name)
				.setContentIntent(open)
				.setOngoing(true)
				.build();
		mgr.notify(NOTIFICATION_ID, notification);
	}
}
