package be.drarara.festival;

final class ReminderPlan {

    /** Reminder offsets before a lecture's start, in minutes; pending() maps them to slots 0, 1 and 2. */
    static final int[] MINUTES = {10, 5, 0};

    static long trigger(long startMs, int minutes) {
        return startMs - minutes * 60_000L;
    }
}
