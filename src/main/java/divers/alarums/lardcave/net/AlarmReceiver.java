/*
 * On the wakeup broadcast, notes whether the screen was off, takes the wake lock through
 * WakeLocker, and opens the ringing screen in a new task with that flag as the "wasOff" extra.
 */
package divers.alarums.lardcave.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean wasOff = !pm.isScreenOn();
		WakeLocker.acquire(context);

		Intent ringing = new Intent(context, AlarmRingingActivity.class);
		ringing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ringing.putExtra("wasOff", wasOff);
		context.startActivity(ringing);
	}

}
