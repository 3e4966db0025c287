/*
 * Rebuilds the reminder alarms from the current schedule and settings whenever this receiver gets
 * a broadcast.
 */
package be.drarara.festival;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RescheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Reminders.reschedule(context);
    }
}
