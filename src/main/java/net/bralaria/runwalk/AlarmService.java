package net.bralaria.runwalk;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shows the workout's state (the "State" extra) as an ongoing notification that opens
 * RunWalkController; stopping the service removes it, as it does any foreground notification.
 */
public class AlarmService extends Service {
	private static final int NOTIFICATION_ID = 1;

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String state = intent.getStringExtra("State");
		Intent open = new Intent(this, RunWalkController.class);
		open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(state)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
				.getNotification();
		startForeground(NOTIFICATION_ID, notification);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
