/*
 * When the walk alarm fires, passes it to WalkAlarmService through
 * WakefulIntentService.sendWakefulWork.
 */
package net.bralaria.runwalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnWalkAlarmReceiver extends BroadcastReceiver {
	
   @Override
   public void onReceive(Context context, Intent intent) {
       WakefulIntentService.sendWakefulWork(context, WalkAlarmService.class);
   }
}
