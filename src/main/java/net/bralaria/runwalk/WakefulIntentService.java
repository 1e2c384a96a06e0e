/*
 * Runs each queued intent's work while one process-wide partial wake lock is held. sendWakefulWork
 * acquires the lock and then starts the service. onHandleIntent calls the subclass's doWakefulWork
 * on the worker thread and releases one hold in a finally block, so the hold is released even when
 * the work throws.
 */
package net.bralaria.runwalk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock, taken in sendWakefulWork before the
 * service starts and released once doWakefulWork returns.
 */
abstract public class WakefulIntentService extends IntentService {
	private static final String LOCK_NAME = "net.bralaria.runwalk:WakefulIntentService";
	private static PowerManager.WakeLock lockStatic = null;

	abstract protected void doWakefulWork(Intent intent);

	public WakefulIntentService(String name) {
		super(name);
	}

	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			// The lock is reference counted, so two sends before the work runs leave two holds,
			// and each handled intent releases one.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void sendWakefulWork(Context context, Class<?> serviceClass) {
		// The lock is acquired before startService, so the device stays awake between the start
		// request and the work.
		getLock(context).acquire();
		context.startService(new Intent(context, serviceClass));
	}

	@Override
	final protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld())
				lock.release();
		}
	}
}
