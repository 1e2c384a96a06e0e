/*
 * Relays each wakeful start of this service as an in-app local broadcast with the walking action
 * and no extras.
 */
package net.bralaria.runwalk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class WalkAlarmService extends WakefulIntentService {
    final public static String BROADCAST_ACTION = "net.bralaria.runwalk.displayevent.walking";

    public WalkAlarmService() {
        super("WalkAlarmService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // The incoming intent's extras are dropped; only the action is sent.
        final Intent newIntent = new Intent(BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(newIntent);
    }
}
