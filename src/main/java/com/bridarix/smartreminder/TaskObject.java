/*
 * Holds one reminder task and converts it to and from JSON for preferences and backups. It can
 * also be built from a LegacyTask or copied from another task. A task whose alarmID is -1 has no
 * alarm, and no reminder time is written for it.
 */
package com.bridarix.smartreminder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskObject {
    public String title;
    public String description;
    public Date reminderTime;
    public boolean repeat = false;
    public int alarmID = -1;
    public String jsonString;

    public TaskObject() {

    }

    /**
     * The legacy time string has no year, so the parsed date gets the current year. If parsing
     * fails, reminderTime stays null.
     */
    public TaskObject(LegacyTask legacyTask) {
        this.title = legacyTask._name;
        this.description = legacyTask._desc;
        this.alarmID = legacyTask._al_id;
        this.repeat = false;
        try {
            this.reminderTime = new SimpleDateFormat("EEE MMM dd HH:mm").parse(legacyTask._altime);
            // Date.setYear takes years counted from 1900, so for example a current year of 2000 is
            // passed as 100.
            this.reminderTime.setYear(Calendar.getInstance().get(Calendar.YEAR) - 1900);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.repeat = false;
    }

    /**
     * If a field is missing, parsing stops there: fields already read keep their values and the
     * rest keep their defaults, such as repeat false and alarmID -1.
     */
    public TaskObject(String jsonString) {
        this.jsonString = jsonString;
        try {
            JSONObject task = new JSONObject(jsonString);
            this.title = task.getString("title");
            this.description = task.getString("description");
            this.alarmID = task.getInt("alarmID");
            // reminderTime is read only for tasks that have an alarm and a time, matching what
            // toJSON writes.
            if (alarmID != -1 && task.has("reminderTime"))
                this.reminderTime = new Date(task.getLong("reminderTime"));
            this.repeat = task.getBoolean("alarmRepeat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public TaskObject(TaskObject taskObject) {
        this.title = taskObject.title;
        this.description = taskObject.description;
        this.alarmID = taskObject.alarmID;
        // The copy shares the same Date instance, so changing the date in place through either
        // task affects both.
        this.reminderTime = taskObject.reminderTime;
        this.repeat = taskObject.repeat;
        this.jsonString = taskObject.jsonString;
    }

    public JSONObject toJSON() {
        JSONObject root = new JSONObject();
        try {
            root.put("title", title);
            root.put("description", description);
            // The time is written only when the task has both a time and an alarm.
            if (this.reminderTime != null && this.alarmID != -1)
                root.put("reminderTime", reminderTime.getTime());
            root.put("alarmID", alarmID);
            root.put("alarmRepeat", repeat);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return root;
    }
}
