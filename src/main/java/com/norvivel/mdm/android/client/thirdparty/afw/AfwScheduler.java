/*
 * Keeps a weekly enable/disable schedule in encrypted storage and turns it into WorkManager jobs.
 * setSchedule saves the received day table under one storage key and calls run. When that key
 * exists, run queues two one-time jobs for today: enable at the day's starting time and disable at
 * its ending time. It also queues a daily periodic job under the unique name AFW_SCHEDULER. Times
 * are read through getWeeklySchedule, then getScheduleOfDay, then hours:minutes parsing onto
 * today's date, and a day with no entry yields 0, which triggerDaySchedule treats as already past.
 * removeSchedule deletes the key and cancels both kinds of job.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.receivers.AfwDayScheduleWorker;
import com.norvivel.mdm.android.client.base.receivers.AfwPeriodicScheduleWorker;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AfwScheduler {

    public static final String TAG = Constants.TAG_PREFFIX + "AFWS";
    /**
     * Storage key shared by setSchedule, isScheduled, getWeeklySchedule and removeSchedule; its
     * presence alone marks a schedule as active.
     */
    public static final String AFW_SCHEDULE_DB_KEY = "AFW_SCHEDULE_KEY";


    /**
     * Stores the "days" argument as the weekly_schedule field, so a new schedule overwrites the
     * old one, then reschedules at once through run. A storage exception is only logged, and run
     * is then skipped.
     */
    public static void setSchedule(CallBasicFunctions functions) {
        try {

            JSONCursor cursor = new JSONCursor();
            cursor.put("weekly_schedule", functions.getS("days"));
            Log.d(TAG, "### Schedule saving to database " + cursor);
            ThreadSafeEncryptedNoSQLStorage.getInstance().upsert(AFW_SCHEDULE_DB_KEY, cursor);

            run();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * True as soon as anything is stored under the key, whatever it holds; a stored value that
     * does not parse still counts as scheduled.
     */
    public static boolean isScheduled() {
        return ThreadSafeEncryptedNoSQLStorage.getInstance().find(AFW_SCHEDULE_DB_KEY) != null;
    }

    public static void run() {

        if (isScheduled()) {

            try{
                // get() blocks the calling thread until WorkManager answers; the returned infos
                // are only logged and do not affect what is queued next.
                ListenableFuture<List<WorkInfo>>workInfoListFuture = WorkManager.getInstance(ApplicationContext.getContext()).getWorkInfosForUniqueWork("AFW_SCHEDULER");
                List<WorkInfo>workInfoList = workInfoListFuture.get();

                for (WorkInfo workInfo : workInfoList) {
                    Set<String> tags = workInfo.getTags();
                    Log.d(TAG, "### Work Info Data: " + tags);
                }

            Log.d(TAG, "### Today schedule setting");
            // Both times are looked up under today's day name; if that day has no entry both come
            // back as 0, and triggerDaySchedule then only cancels earlier day jobs.
            triggerDaySchedule(
                    getAfwEnablingTimeOfDay(AfwScheduler.getCurrentDayName()),
                    getAfwDisablingTimeOfDay(AfwScheduler.getCurrentDayName()));
            Log.d(TAG, "### Today schedule is set successfully");
            Log.d(TAG, "### Weekly schedule is setting up");
            // A malformed time string or a failing WorkInfo lookup throws into run's catch, which
            // skips both the day jobs and this periodic job.
            triggerPeriodicSchedule();
            Log.d(TAG, "### Weekly schedule is setting up successfully");
        }
            catch (Exception e){
                    Log.d(TAG,"### Exception Found: " + e.getMessage());
                }

    } else {
            Log.d(TAG, "### No Schedule Found");
        }

}

    public static void triggerPeriodicSchedule() {
        Log.d(TAG, "### Started Periodical Schedule");
        PeriodicWorkRequest afwSchedulePeriodicWork = new PeriodicWorkRequest.Builder(AfwPeriodicScheduleWorker.class, 1, TimeUnit.DAYS)

               .build();
        // Cancelling first and then enqueuing with REPLACE means each call drops any pending
        // periodic run and starts a fresh one-day interval.
        WorkManager.getInstance(ApplicationContext.getContext()).cancelUniqueWork("AFW_SCHEDULER");
        WorkManager.getInstance(ApplicationContext.getContext()).enqueueUniquePeriodicWork("AFW_SCHEDULER", ExistingPeriodicWorkPolicy.REPLACE,afwSchedulePeriodicWork);

        Log.d(TAG, "### Periodical Scheduled Successfully");
    }

    /**
     * Arguments are absolute epoch milliseconds, and each delay is the gap from now. Example:
     * start 09:00 with now 08:30 gives diffStart 1 800 000 ms; a time already past gives a
     * negative delay. Both jobs share one tag so removeSchedule can cancel them together. Jobs
     * queued by earlier calls are cancelled here first, and nothing is queued once both times
     * have passed.
     */
    public static void triggerDaySchedule(long startingTime, long endingTime) {

        try {

            long diffEnd = endingTime - getCurrentTime();
            long diffStart = startingTime - getCurrentTime();

            Log.d(TAG, "Difference of current time and ending time in MS: " + diffEnd);
            Log.d(TAG, "Difference of current time and starting in MS: " + diffStart);

            // Cancelling by tag before the past-time check clears stale jobs even when nothing new
            // is queued, so repeated calls never leave two pairs behind.
            WorkManager.getInstance(ApplicationContext.getContext()).cancelAllWorkByTag("afw_schedule_day_work");
            // Only when both times have passed is nothing queued. If just the start has passed,
            // say now 12:00 with a 09:00–17:00 day, both jobs are still queued, the enable one
            // with diffStart -10 800 000 ms.
            if (diffStart < 0 && diffEnd < 0) {
                Log.d(TAG, "### No day schedule left for today");
                return;
            }

            // The two requests differ only in their delay and in the "mode" input value, enable or
            // disable; they use the same worker class.
            OneTimeWorkRequest afwSchedulerDayWorkStart = new OneTimeWorkRequest.Builder(AfwDayScheduleWorker.class)
                    .setInitialDelay(diffStart, TimeUnit.MILLISECONDS)
                    .setInputData(new Data.Builder().putString("mode", "enable").build())
                    .addTag("afw_schedule_day_work")
                    .build();
            OneTimeWorkRequest afwSchedulerDayWorkEnd = new OneTimeWorkRequest.Builder(AfwDayScheduleWorker.class)
                    .setInitialDelay(diffEnd, TimeUnit.MILLISECONDS)
                    .setInputData(new Data.Builder().putString("mode", "disable").build())
                    .addTag("afw_schedule_day_work")
                    .build();

            WorkManager.getInstance(ApplicationContext.getContext()).enqueue(afwSchedulerDayWorkStart);
            WorkManager.getInstance(ApplicationContext.getContext()).enqueue(afwSchedulerDayWorkEnd);

            Log.d(TAG, "### Day Scheduled Successfully");
        } catch (Exception e) {
            Log.d(TAG, "Exception runTodaySchedule: " + e.getMessage());
        }
    }

    /**
     * Removing the key first makes any later run call log No Schedule Found instead of queuing
     * jobs again.
     */
    public static void removeSchedule() {
        try {
            ThreadSafeEncryptedNoSQLStorage.getInstance().remove(AFW_SCHEDULE_DB_KEY);
            WorkManager.getInstance(ApplicationContext.getContext()).cancelUniqueWork("AFW_SCHEDULER");
            WorkManager.getInstance(ApplicationContext.getContext()).cancelAllWorkByTag("afw_schedule_day_work");
            PackagerHelper.enableAll();
        } catch (Exception e) {
            Log.d(TAG, "### Exception Found: " + e.getMessage());
        }
    }


    /**
     * Parses the stored weekly_schedule text with Gson. Returns null when nothing is stored (the
     * null lookup throws and is caught), when the text is not valid JSON, or when it parses to a
     * non-object such as an array.
     */
    public  static JsonObject getWeeklySchedule() {
        try {
            String data = ThreadSafeEncryptedNoSQLStorage.getInstance().find(AFW_SCHEDULE_DB_KEY).getString("weekly_schedule");
            Log.d(TAG, "Weekly Schedule: " + data);

            JsonElement scheduleData = JsonParser.parseString(data);
            Log.i(TAG, "### Schedule Data: " + scheduleData);

            Log.d(TAG, "### Is Scheduled Data JSON?: " + scheduleData.isJsonObject());

            if (scheduleData.isJsonObject()) {

                return scheduleData.getAsJsonObject();

            } else {
                Log.d(TAG, "scheduleData is null ");
            }
        } catch (Exception e) {
            Log.e(TAG, "### Exception getWeeklySchedule: "+e.getLocalizedMessage(), e.getCause() );
        }

        return null;
    }


    /**
     * Looks up the exact key DAY, which run passes as a lowercased weekday name such as monday. A
     * missing key makes get return null and getAsJsonObject then throws; a non-object value also
     * throws. Both cases are caught and return null.
     */
    public static JsonObject getScheduleOfDay(String DAY) {
        try {
            JsonObject weeklySchedule = getWeeklySchedule();

            if (weeklySchedule != null && !weeklySchedule.isJsonNull()) {

                JsonElement selectedDay = weeklySchedule.get(DAY);
                JsonObject selectedDayData = selectedDay.getAsJsonObject();
                Log.d(TAG, "### AFW Scheduled Data: " + DAY + " " + selectedDayData.toString());
                return selectedDayData;
            }

        } catch (Exception e) {

            Log.d(TAG, "### Exception getScheduleOfDay: " + e.getMessage());
        }

        return null;
    }

    /**
     * Turns the day's starting_time, written as hours:minutes, into epoch milliseconds on today's
     * date in the default time zone. For example, "09:30" sets hour 9, minute 30 and second 0 on a
     * Calendar for now. Returns 0 when the day has no schedule. A missing field, a value without a
     * colon or a non-numeric part throws to the caller.
     */
    public static long getAfwEnablingTimeOfDay(String DAY) {

        JsonObject day = getScheduleOfDay(DAY);
        String starting_time;
        if (day != null) {

            starting_time = day.get("starting_time").getAsString();

            String[] time = starting_time.split(":");
            int hours = Integer.parseInt(time[0]);
            int minutes = Integer.parseInt(time[1]);

            Calendar startTime = Calendar.getInstance();
            startTime.set(Calendar.HOUR_OF_DAY, hours);
            startTime.set(Calendar.MINUTE, minutes);
            startTime.set(Calendar.SECOND, 0);

            Log.d(TAG, "Starting time in MS: " + startTime.getTimeInMillis());

            return startTime.getTimeInMillis();
        }
        return 0L;
    }

    /**
     * Same parsing as getAfwEnablingTimeOfDay, applied to ending_time; an ending time earlier than
     * the starting time still lands on today, not tomorrow.
     */
    public static long getAfwDisablingTimeOfDay(String DAY) {
        JsonObject day = getScheduleOfDay(DAY);
        String ending_time;
        if (day != null) {

            ending_time = day.get("ending_time").getAsString();
            String[] time = ending_time.split(":");
            int hours = Integer.parseInt(time[0]);
            int minutes = Integer.parseInt(time[1]);

            Calendar startTime = Calendar.getInstance();
            startTime.set(Calendar.HOUR_OF_DAY, hours);
            startTime.set(Calendar.MINUTE, minutes);
            startTime.set(Calendar.SECOND, 0);

            Log.d(TAG, "Ending time in MS: " + startTime.getTimeInMillis());

            return startTime.getTimeInMillis();
        }
        return 0L;
    }

    public static long getCurrentTime() {

        Calendar currentTime = Calendar.getInstance();

        Log.d(TAG, "Current time in MS: " + currentTime.getTimeInMillis());

        return currentTime.getTimeInMillis();

    }

    /**
     * getWeekdays is indexed by DAY_OF_WEEK, with element 0 empty. The names come from the default
     * locale, so the lowercased result (monday in an English locale) must match the keys in the
     * stored schedule.
     */
    public static String getCurrentDayName() {
        String dayName;

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getWeekdays();
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);

        // get the day of week (1 is sunday, 2 is monday etc...)

        dayName = weekdays[day];

        System.out.println("Today is " + dayName);
        return dayName.toLowerCase();
    }

    public static String getNextDayName() {
        String dayName;

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getWeekdays();
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);

        // get the day of week (1 is sunday, 2 is monday etc...)

        dayName = weekdays[day];

        System.out.println("Today is " + dayName);
        return dayName.toLowerCase();
    }

}
