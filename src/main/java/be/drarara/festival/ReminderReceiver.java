package be.drarara.festival;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data is drarara://reminder/<lecture>/<minutes>.
        int minutes = Integer.parseInt(intent.getData().getLastPathSegment());
        String body = minutes == 0 ? "De lezing begint nu." : "De lezing begint over " + minutes + " minuten.";
        // Keyed by lecture id, so a later reminder replaces the earlier one and cancel() finds it.
        Reminders.post(context, intent.getStringExtra("id"), intent.getStringExtra("title"), body, false);
    }
}
