package be.drarara.festival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import schedulehost.ScheduleHost;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;
    static final String NOTIFY = android.Manifest.permission.POST_NOTIFICATIONS;
    final Application app = RuntimeEnvironment.getApplication();
    final long start = System.currentTimeMillis() + HOUR;
    final String stored = schedule(start, start + HOUR);
    final List<Long> storedTimes = reminderTimes(start, start + HOUR);

    static String schedule(long... starts) {
        String[] ids = {"vrede", "humanisme", "extra"};
        String lectures = "";
        for (int i = 0; i < starts.length; i++) {
            lectures += (i == 0 ? "" : ",") + "{\"id\":\"" + ids[i] + "\",\"title\":\"Lezing " + ids[i] + "\",\"startMs\":" + starts[i] + ",\"endMs\":" + (starts[i] + HOUR) + "}";
        }
        return "{\"date\":\"2026-10-17\",\"lectures\":[" + lectures + "]}";
    }

    /** Reminders on, this schedule stored, notifications and exact alarms allowed. */
    void ready(String schedule) {
        Reminders.prefs(app).edit().putBoolean("enabled", true).putString("schedule", schedule).apply();
        shadowOf(app).grantPermissions(NOTIFY);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) { times.add(alarm.getTriggerAtMs()); }
        Collections.sort(times);
        return times;
    }

    static List<Long> reminderTimes(long... starts) {
        List<Long> times = new ArrayList<>();
        for (long start : starts) { times.addAll(List.of(start - 10 * MINUTE, start - 5 * MINUTE, start)); }
        return times;
    }

    /** Starts the app as the launcher does, from the manifest. */
    MainActivity open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static Button control(MainActivity activity, int index) {
        return (Button) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    void fire(long at) throws Exception {
        for (ScheduledAlarm alarm : alarms()) {
            if (alarm.getTriggerAtMs() == at) { alarm.operation.send(); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in host serves the body (null: 404) while the step runs; waits, bounded, for the sync thread. */
    void serve(String body, Runnable step) throws Exception {
        Path file = Path.of("target", "served.json");
        Files.deleteIfExists(file);
        if (body != null) { Files.writeString(file, body); }
        HttpServer host = ScheduleHost.start(file);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        step.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // sync() starts a plain thread; the host's own new threads are daemons.
            if (!before.contains(thread) && !thread.isDaemon()) { thread.join(10_000); }
        }
        host.stop(0);
    }

    @Test
    public void openingShowsStoredStateAndTestButton() throws Exception {
        Reminders.prefs(app).edit().putBoolean("enabled", true).apply();
        MainActivity activity = open();
        assertTrue(Reminders.valid(Reminders.schedule(app)));
        assertTrue(((Switch) control(activity, 0)).isChecked());
        assertEquals("Testmelding sturen", control(activity, 1).getText().toString());
    }

    @Test
    public void turningOnAsksForPermissionsThenSetsAlarms() {
        Reminders.prefs(app).edit().putString("schedule", stored).apply();
        MainActivity activity = open();
        control(activity, 0).performClick();
        assertTrue(Reminders.enabled(app));
        assertEquals(NOTIFY, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, alarms().size());
        shadowOf(app).grantPermissions(NOTIFY);
        activity.onRequestPermissionsResult(1, new String[] {NOTIFY}, new int[] {0});
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, alarms().size());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        broadcast(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        assertEquals(storedTimes, alarmTimes());
    }

    @Test
    public void turningOffCancelsAlarmsAndShownReminders() throws Exception {
        ready(stored);
        MainActivity activity = open();
        Reminders.reschedule(app);
        fire(start);
        assertEquals(1, shown().size());
        control(activity, 0).performClick();
        assertFalse(Reminders.enabled(app));
        assertEquals(0, alarms().size());
        assertEquals(0, shown().size());
    }

    @Test
    public void firedRemindersReplaceEachOtherAndOpenTheApp() throws Exception {
        ready(stored);
        Reminders.setEnabled(app, true);
        String[] texts = {"over 10 minuten.", "over 5 minuten.", "nu."};
        for (int i = 0; i < 3; i++) {
            fire(reminderTimes(start).get(i));
            assertEquals(1, shown().size());
            Notification reminder = shown().get(0);
            assertEquals("Lezing vrede", reminder.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(reminder.getSmallIcon() != null);
            assertEquals("De lezing begint " + texts[i], reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void testButtonPostsOneTestNotificationOnceAllowed() {
        Button test = control(open(), 1);
        test.performClick();
        assertEquals(0, shown().size());
        shadowOf(app).grantPermissions(NOTIFY);
        test.performClick();
        test.performClick();
        assertEquals(1, shown().size());
        assertEquals("DraraRa · testmelding", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void openingTheAppSyncsANewScheduleAndMovesTheAlarms() throws Exception {
        ready(stored);
        String fresh = schedule(start + 2 * HOUR, start + 3 * HOUR);
        serve(fresh, new Runnable() {
            @Override public void run() { open(); }
        });
        assertEquals(fresh, Reminders.prefs(app).getString("schedule", null));
        assertEquals(reminderTimes(start + 2 * HOUR, start + 3 * HOUR), alarmTimes());
    }

    @Test
    public void bootRebuildsAlarmsOnlyWhileEnabled() {
        ready(stored);
        Reminders.prefs(app).edit().putBoolean("enabled", false).apply();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, alarms().size());
        Reminders.prefs(app).edit().putBoolean("enabled", true).apply();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(storedTimes, alarmTimes());
    }

    @Test
    public void alarmsSkipPassedTimesTakeOneCodeEachAndNeedBothPermissions() {
        long soon = start - 53 * MINUTE;
        ready(schedule(soon, start));
        Reminders.reschedule(app);
        assertEquals(reminderTimes(soon, start).subList(1, 6), alarmTimes());
        List<Integer> codes = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) { codes.add(shadowOf(alarm.operation).getRequestCode()); }
        Collections.sort(codes);
        assertEquals(List.of(1001, 1002, 1003, 1004, 1005), codes);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Reminders.reschedule(app);
        assertEquals(0, alarms().size());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).denyPermissions(NOTIFY);
        Reminders.reschedule(app);
        assertEquals(0, alarms().size());
    }

    @Test
    public void missingInvalidOversizedOrUnchangedSchedulesChangeNothing() throws Exception {
        ready(stored);
        Reminders.reschedule(app);
        String later = schedule(start + 2 * HOUR, start + 3 * HOUR);
        String[] answers = {null, later.replace("10-17", "10-18"), schedule(start, start + HOUR, start + 2 * HOUR), later.replace("\"vrede\"", "\"" + "v".repeat(41) + "\""),
            later.replace("Lezing vrede", "L".repeat(301)), later.replace("\"endMs\":" + (start + 3 * HOUR), "\"endMs\":" + (start + 2 * HOUR)), later.replace("\"title\"", "\"naam\""),
            " ".repeat(70_000) + later, stored, "geen schema"};
        for (String answer : answers) {
            serve(answer, new Runnable() {
                @Override public void run() { Reminders.sync(app); }
            });
            assertEquals(stored, Reminders.prefs(app).getString("schedule", null));
            assertEquals(storedTimes, alarmTimes());
        }
    }
}
