/*
 * Restores the pending alarm wakeup and notification after the device boots, since AlarmManager
 * alarms do not survive a reboot.
 */
package divers.alarums.lardcave.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmStore store = AlarmStore.get(context);
		store.alarmsWereChanged(context);
	}

}
