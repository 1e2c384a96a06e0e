/*
 * Relays each wakeful start of this service as an in-app local broadcast marking workout
 * completion, for receivers registered on that action.
 */
package net.bralaria.runwalk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class WorkoutCompleteAlarmService extends WakefulIntentService {
    final public static String BROADCAST_ACTION = "net.bralaria.runwalk.displayevent.workout_completed";

    public WorkoutCompleteAlarmService() {
        super("WorkoutCompleteAlarmService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // Only the action is sent; the incoming intent is ignored.
        final Intent newIntent = new Intent(BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(newIntent);
    }
}
