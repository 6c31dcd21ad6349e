package divers.alarums.lardcave.net;

import android.content.Context;
import android.os.PowerManager;

// Keeps the device awake from the alarm's broadcast until the ringing screen is done
public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// Releases any lock left by an earlier ring, whose reference would otherwise be lost while
		// it is still held.
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE keeps it on briefly after
		// release.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP |
				PowerManager.ON_AFTER_RELEASE, "DiversAlarums:alarm");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Nulled, so calling release again does nothing.
		wakeLock = null;
	}
}
