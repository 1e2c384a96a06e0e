/*
 * When the run alarm fires, passes it to RunAlarmService through
 * WakefulIntentService.sendWakefulWork.
 */
package net.bralaria.runwalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnRunAlarmReceiver extends BroadcastReceiver {
	
   @Override
   public void onReceive(Context context, Intent intent) {
       WakefulIntentService.sendWakefulWork(context, RunAlarmService.class);
   }
}
