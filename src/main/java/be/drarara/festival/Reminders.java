/*
 * Schedules and posts reminder notifications for two lectures. The schedule JSON comes from
 * preferences if present, otherwise from a bundled asset, and reschedule turns each lecture's
 * start time into exact alarms whose PendingIntents target ReminderReceiver. Preferences hold the
 * on/off flag and any downloaded schedule. sync fetches a new schedule on a background thread,
 * checks it with valid, stores it only when it differs, then calls reschedule. cancel and
 * reschedule are synchronized statics, so sync's thread and receiver calls don't interleave, and
 * reschedule always cancels first so alarms never pile up.
 */
package be.drarara.festival;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Reminders {

    /**
     * Channel id shared by channel creation, the importance check in mayNotify and the builder in
     * post.
     */
    private static final String CHANNEL = "lecture_reminders";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("drarara_reminders", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    static boolean mayNotify(Context c) {
        // Each check is gated by API level because the runtime permission, the app-wide switch and
        // channels only exist from those versions on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { return false; }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nm.areNotificationsEnabled()) { return false; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null channel, one not yet created, still counts as allowed; only a channel the
            // user set to no importance blocks posting.
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) { return false; }
        }
        return true;
    }

    static boolean maySchedule(Context c) {
        // Below Android 12 exact alarms need no special access, so the check short-circuits to
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }
        // Creating a channel that already exists just updates its name and description, so this
        // can run before every post or reschedule.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Herinneringen voor lezingen", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("10 minuten, 5 minuten en bij de geplande start van de twee lezingen op DraraRa.");
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            // The size is checked after each write, so up to 65536 bytes pass: sixteen full
            // 4096-byte reads reach exactly 65536 and pass, and a seventeenth throws.
            if (out.size() > 64 * 1024) { throw new IOException("Schedule too large"); }
        }
        return out.toString("UTF-8");
    }

    static JSONObject schedule(Context c) throws Exception {
        // A schedule stored by sync takes precedence over the bundled asset.
        String stored = prefs(c).getString("schedule", null);
        if (stored != null) { return new JSONObject(stored); }
        try (InputStream in = c.getAssets().open("lecture-schedule.json")) {
            return new JSONObject(read(in));
        }
    }

    static boolean valid(JSONObject schedule) throws JSONException {
        // A missing lectures array or field throws JSONException rather than returning false; sync
        // catches it.
        if (!"2026-10-17".equals(schedule.optString("date"))) { return false; }
        JSONArray lectures = schedule.getJSONArray("lectures");
        // Exactly two lectures are required, matching the fixed two-lecture loop in cancel.
        if (lectures.length() != 2) { return false; }
        for (int i = 0; i < lectures.length(); i++) {
            JSONObject lecture = lectures.getJSONObject(i);
            if (lecture.getString("id").length() > 40 || lecture.getString("title").length() > 300 || lecture.getLong("endMs") <= lecture.getLong("startMs")) { return false; }
        }
        return true;
    }

    static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("enabled", on).apply();
        if (on) reschedule(c); else cancel(c);
    }

    static PendingIntent pending(Context c, int lecture, int minutes, JSONObject item, int flags) throws JSONException {
        // three request codes per lecture, one per reminder offset
        int code = 1000 + lecture * 3 + (minutes == 10 ? 0 : minutes == 5 ? 1 : 2);
        Intent intent = new Intent(c, ReminderReceiver.class)
            .setAction("be.drarara.festival.REMINDER")
            .setData(Uri.parse("drarara://reminder/" + lecture + "/" + minutes));
        // cancel passes null because extras take no part in PendingIntent matching; only action,
        // data, component and code need to line up.
        if (item != null) {
            intent.putExtra("id", item.getString("id"))
                .putExtra("title", item.getString("title"))
                .putExtra("start", item.getLong("startMs"))
                .putExtra("end", item.getLong("endMs"));
        }
        return PendingIntent.getBroadcast(c, code, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    static synchronized void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        for (int lecture = 0; lecture < 2; lecture++) {
            for (int minutes : ReminderPlan.MINUTES) {
                try {
                    // FLAG_NO_CREATE returns null when no such intent exists, so only alarms
                    // actually registered get cancelled.
                    PendingIntent old = pending(c, lecture, minutes, null, PendingIntent.FLAG_NO_CREATE);
                    if (old != null) { am.cancel(old); old.cancel(); }
                } catch (JSONException impossible) {}
            }
        }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also clears shown notifications whose id is the hash of these keys, the way post derives
        // ids when fixed is false.
        nm.cancel("vrede".hashCode());
        nm.cancel("humanisme".hashCode());
    }

    static synchronized void reschedule(Context c) {
        // Cancelling before the checks means that disabling reminders or losing permission leaves
        // no stale alarms behind.
        cancel(c);
        if (!enabled(c) || !mayNotify(c) || !maySchedule(c)) { return; }
        channel(c);
        // Any failure, such as an unparsable stored schedule, is swallowed; alarms set before it
        // stay armed and later ones are not set.
        try {
            JSONArray lectures = schedule(c).getJSONArray("lectures");
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            long now = System.currentTimeMillis();
            for (int lecture = 0; lecture < lectures.length(); lecture++) {
                JSONObject item = lectures.getJSONObject(lecture);
                for (int minutes : ReminderPlan.MINUTES) {
                    long at = ReminderPlan.trigger(item.getLong("startMs"), minutes);
                    // Offsets already in the past are skipped, so a reschedule during the event
                    // only arms the remaining reminders.
                    if (at <= now) { continue; }
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching intent, so the
                    // receiver sees the current title and times.
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c, lecture, minutes, item, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        } catch (Exception ignored) {}
    }

    static void post(Context c, String key, String title, String body, boolean fixed) {
        if (!mayNotify(c)) { return; }
        channel(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The icon is looked up by name at runtime; getIdentifier returns 0 if no such drawable
        // exists.
        int icon = c.getResources().getIdentifier("notification_power", "drawable", c.getPackageName());
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        b.setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        // Pre-Oreo devices have no channels, so sound, vibration and priority are set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { b.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_DEFAULT); }
        // Fixed posts share id 999, so repeated tests replace each other; other posts use the
        // key's hash, so a repeated key replaces its earlier notification.
        try { nm.notify(fixed ? 999 : key.hashCode(), b.build()); } catch (SecurityException ignored) {}
    }

    static void test(Context c) {
        post(c, "test", "DraraRa · testmelding", "Je meldingen werken. Op 17 oktober ontvang je herinneringen voor de lezingen.", true);
    }

    static void sync(Context context) {
        // The application context is used because the background thread may outlive the calling
        // component.
        Context c = context.getApplicationContext();
        // Network I/O must not run on the main thread, so the fetch runs on a new thread.
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL("https://schedule-host.example/lecture-schedule.json");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setConnectTimeout(7000);
                    connection.setReadTimeout(7000);
                    // Any non-200 response leaves the stored schedule unchanged.
                    if (connection.getResponseCode() != 200) { return; }
                    String body;
                    try (InputStream in = connection.getInputStream()) { body = read(in); }
                    JSONObject remote = new JSONObject(body);
                    // Only valid, changed bodies are stored, which avoids needless reschedules; an
                    // invalid download keeps the previous schedule.
                    if (valid(remote) && !body.equals(prefs(c).getString("schedule", null))) {
                        prefs(c).edit().putString("schedule", body).apply();
                        reschedule(c);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) { connection.disconnect(); }
                }
            }
        }).start();
    }
}
