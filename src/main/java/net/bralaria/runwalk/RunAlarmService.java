/*
 * Work handed over by the run alarm ends here, with a local broadcast of BROADCAST_ACTION to
 * in-app receivers.
 */
package net.bralaria.runwalk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class RunAlarmService extends WakefulIntentService {

   public RunAlarmService() {
       super("RunAlarmService");
   }
   
   public static final String BROADCAST_ACTION = "net.bralaria.runwalk.displayevent.running";

   @Override
   protected void doWakefulWork(Intent intent) {
	    // The Intent carries no extras; receivers act on the action string alone.
	    Intent newIntent = new Intent(BROADCAST_ACTION);
	    LocalBroadcastManager.getInstance(
	                    getApplicationContext()).sendBroadcast(newIntent);
   }
}
