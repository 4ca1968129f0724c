/*
 * Handles two kinds of broadcast. On device boot it reads eight stored task lists from shared
 * preferences and registers an AlarmManager alarm for each task that has an alarm id. On any other
 * broadcast it opens the alarm screen with the time and title it was given. The alarms it
 * registers name this receiver and carry no action, so when one fires it lands in the second
 * branch and starts AlarmActivity.
 */
package com.bridarix.smartreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Set from the context at the start of each boot pass and read only within that pass.
     */
    public SharedPreferences settings;
    private AlarmManager alarmMgr;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarm intents built below name this class directly and carry no action, so getAction()
        // is null for them. The null test keeps that case away from equals and sends it to the
        // else branch.
        if (intent.getAction() != null &&
                intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Re-register the stored alarms after a reboot.
            settings = context.getSharedPreferences(HomeActivity.PREFS_NAME, Context.MODE_PRIVATE);
            try {
                // Without a KEY_VERSION entry nothing is read and no alarm is set.
                if (settings.contains(HomeActivity.KEY_VERSION)) {
                    String jsonList = null;
                    alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Each of the eight passes picks one list key, four plain and four private,
                    // and a missing key reads as an empty array. The done lists are not among
                    // them.
                    for (int i = 0; i < 8; i++) {
                        switch (i) {
                            case 0:
                                jsonList = settings.getString(HomeActivity.KEY_RED_LIST, "[]");
                                break;
                            case 1:
                                jsonList = settings.getString(HomeActivity.KEY_GREEN_LIST, "[]");
                                break;
                            case 2:
                                jsonList = settings.getString(HomeActivity.KEY_YELLOW_LIST, "[]");
                                break;
                            case 3:
                                jsonList = settings.getString(HomeActivity.KEY_BLUE_LIST, "[]");
                                break;
                            case 4:
                                jsonList = settings.getString(HomeActivity.KEY_RED_LIST_PRIVATE, "[]");
                                break;
                            case 5:
                                jsonList = settings.getString(HomeActivity.KEY_GREEN_LIST_PRIVATE, "[]");
                                break;
                            case 6:
                                jsonList = settings.getString(HomeActivity.KEY_BLUE_LIST_PRIVATE, "[]");
                                break;
                            case 7:
                                jsonList = settings.getString(HomeActivity.KEY_YELLOW_LIST_PRIVATE, "[]");
                                break;
                        }
                        // A parse failure here, or in any task below, throws out to the catch at
                        // the end. That ends the whole pass, so later lists are not scheduled.
                        JSONArray jsonArray = new JSONArray(jsonList);
                        Date today = new Date(System.currentTimeMillis());
                        for (int j = 0; j < jsonArray.length(); j++) {
                            TaskObject taskObject = new TaskObject(((JSONObject) jsonArray.get(j)).toString());
                            // Tasks whose alarmID is -1 get no alarm.
                            if (taskObject.alarmID == -1)
                                continue;

                            // Repeating tasks are rescheduled even when reminderTime is already
                            // past, from their next weekly time, as AlarmManager fires a past
                            // trigger time at once.
                            if (taskObject.repeat) {
                                // Example: a weekly task stored for 09:00 ten days ago is moved 7
                                // days, which is still past, then 14 days, landing 4 days ahead at
                                // 09:00. The week length, 604,800,000 ms, fits in an int, and
                                // adding it to the long alarmTime keeps the sum long.
                                long alarmTime = taskObject.reminderTime.getTime();
                                while (alarmTime < today.getTime())
                                    alarmTime += 1000 * 60 * 60 * 24 * 7;
                                Intent alaramIntent = new Intent(context, AlarmReceiver.class);
                                // The extra carries the stored reminderTime, not the advanced
                                // alarmTime.
                                alaramIntent.putExtra(HomeActivity.KEY_ALARM_TIME, taskObject.reminderTime);
                                alaramIntent.putExtra(HomeActivity.KEY_ALARM_TITLE, taskObject.title);
                                // The task's alarmID is the request code, so two tasks sharing an
                                // id would share one PendingIntent, and the later set call
                                // replaces the earlier alarm.
                                PendingIntent displayIntent = PendingIntent.getBroadcast(context, taskObject.alarmID, alaramIntent, 0);
                                // Weekly reminders ring again every 7 days.
                                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, 1000 * 60 * 60 * 24 * 7, displayIntent);

                            } else {
                                // One-off tasks are set only when reminderTime is strictly later
                                // than now; past or equal times are dropped.
                                if (taskObject.reminderTime.after(today)) {
                                    Intent alaramIntent = new Intent(context, AlarmReceiver.class);
                                    alaramIntent.putExtra(HomeActivity.KEY_ALARM_TIME, taskObject.reminderTime);
                                    alaramIntent.putExtra(HomeActivity.KEY_ALARM_TITLE, taskObject.title);
                                    PendingIntent displayIntent = PendingIntent.getBroadcast(context, taskObject.alarmID, alaramIntent, 0);
                                    alarmMgr.set(AlarmManager.RTC_WAKEUP, taskObject.reminderTime.getTime(), displayIntent);
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {

            // Show the alarm screen.
            Intent alaramIntent = new Intent(context, AlarmActivity.class);
            // Time and title are copied across unchanged under the same keys, which AlarmActivity
            // reads and its snooze sends back here.
            alaramIntent.putExtra(HomeActivity.KEY_ALARM_TIME, intent.getSerializableExtra(HomeActivity.KEY_ALARM_TIME));
            alaramIntent.putExtra(HomeActivity.KEY_ALARM_TITLE, intent.getCharSequenceExtra(HomeActivity.KEY_ALARM_TITLE));
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            alaramIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alaramIntent);
            Log.d("AlarmReceiver", "Recieving Alarm");
        }
    }
}
