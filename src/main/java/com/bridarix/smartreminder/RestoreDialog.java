/*
 * Shows a dialog that lists cloud backups and lets the user restore or delete each one. A
 * RestoreAdapter draws one row per RestoreObject, and its owner fills it through setList. Delete
 * passes the entry's identifier to the host HomeActivity and runs that activity's deleteRunnable
 * on a new thread. Restore reads ten task lists from the backup's data object and appends every
 * entry to the matching local list in SharedPreferences. Each task with an alarm gets a fresh
 * alarm ID and a scheduled alarm; the code then saves the last alarm ID used and reloads four
 * tabs.
 */
package com.bridarix.smartreminder;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Context given to the constructor must be a HomeActivity, because row clicks cast it to reach
 * deleteIdentifier, deleteRunnable and the tab fields.
 */
public class RestoreDialog extends Dialog {

    private Context context;
    public RestoreAdapter restoreAdapter;
    /**
     * Holds the dialog that is currently open. The constructor sets it, and dismiss or cancel sets
     * it back to null.
     */
    public static RestoreDialog instance = null;

    public RestoreDialog(final Context context) {
        super(context);

        this.context = context;

        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_restore_cloud);
        instance = this;

        // The adapter starts with an empty list, so the emptyRestore view is shown until setList
        // supplies entries.
        restoreAdapter = new RestoreAdapter(context, new ArrayList<RestoreObject>());
        ((ListView)findViewById(R.id.restoreList)).setAdapter(restoreAdapter);
        ((ListView)findViewById(R.id.restoreList)).setEmptyView(findViewById(R.id.emptyRestore));

        // Both dismiss and cancel clear the static reference, so it does not go on pointing at a
        // closed dialog.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                instance = null;
            }
        });

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                instance = null;
            }
        });
    }

    public class RestoreAdapter extends ArrayAdapter<RestoreObject> {
        /**
         * getCount and getView read this field, so whichever list was last assigned here decides
         * the rows that are drawn.
         */
        public ArrayList<RestoreObject> values;

        public RestoreAdapter(Context context, ArrayList<RestoreObject> values) {
            super(context, R.layout.list_restore_item, values);
            this.values = values;
        }

        /**
         * Swaps in the new list and calls notifyDataSetChanged so the ListView redraws its rows
         * from it.
         */
        public void setList(ArrayList<RestoreObject> values) {
            this.values = values;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused and only inflated when none is given. Its text and both
            // click listeners are set again below, so the row never keeps another entry's data or
            // handlers.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_restore_item, parent, false);
            }

            final RestoreObject restoreObject = values.get(position);

            ((TextView) v.findViewById(R.id.itemText)).setText(restoreObject.backupName + "/" + restoreObject.syncDate);

            // Delete stores this entry's identifier on the activity first, then runs
            // deleteRunnable on a separate thread rather than on the UI thread.
            v.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeActivity) context).deleteIdentifier = restoreObject.identifier;

                    new Thread(((HomeActivity) context).deleteRunnable).start();
                }
            });

            v.findViewById(R.id.restoreButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks the entry up again by position when the click happens, using whatever
                    // list values refers to at that moment.
                    RestoreObject restoreObject = values.get(position);
                    try {
                        // The backup's task lists sit under root.data. If that object or any list
                        // key is missing, getJSONObject or getString throws JSONException, which
                        // ends the restore in the catch below.
                        JSONObject dataJSON = restoreObject.root.getJSONObject("data");

                        SharedPreferences settings = context.getSharedPreferences(HomeActivity.PREFS_NAME, Context.MODE_PRIVATE);
                        AlarmManager alarmMgr = (AlarmManager) RestoreDialog.this.context.getSystemService(Context.ALARM_SERVICE);
                        Date today = new Date(System.currentTimeMillis());
                        // New alarm IDs continue upward from the stored last ID. With no stored
                        // value it starts at -1, so the first restored alarm gets ID 0.
                        int lastAlarmId = settings.getInt(HomeActivity.KEY_LAST_ALARM, -1);
                        // Indexes 0–4 are the red, blue, green, yellow and done lists, and 5–9 are
                        // their private versions. The first switch reads a list for each index and
                        // the second switch writes it back under the same key.
                        for (int i = 0; i < 10; i++) {
                            JSONArray listJSON = null;
                            JSONArray localListJSON = null;

                            switch (i) {
                                case 0:
                                    // Each list is stored as a JSON string inside data rather than
                                    // as a nested array, so it is parsed here.
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_RED_LIST));
                                    // A list that is missing locally starts as "[]". Backup
                                    // entries are appended to the local list, not swapped in for
                                    // it, so restoring the same backup twice adds its entries
                                    // twice.
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_RED_LIST, "[]"));
                                    break;
                                case 1:
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_BLUE_LIST));
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_BLUE_LIST, "[]"));
                                    break;
                                case 2:
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_GREEN_LIST));
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_GREEN_LIST, "[]"));
                                    break;
                                case 3:
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_YELLOW_LIST));
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_YELLOW_LIST, "[]"));
                                    break;
                                case 4:
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_DONE_LIST));
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_DONE_LIST, "[]"));
                                    break;
                                case 5:
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_RED_LIST_PRIVATE));
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_RED_LIST_PRIVATE, "[]"));
                                    break;
                                case 6:
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_BLUE_LIST_PRIVATE));
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_BLUE_LIST_PRIVATE, "[]"));
                                    break;
                                case 7:
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_GREEN_LIST_PRIVATE));
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_GREEN_LIST_PRIVATE, "[]"));
                                    break;
                                case 8:
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_YELLOW_LIST_PRIVATE));
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_YELLOW_LIST_PRIVATE, "[]"));
                                    break;
                                case 9:
                                    listJSON = new JSONArray(dataJSON.getString(HomeActivity.KEY_DONE_LIST_PRIVATE));
                                    localListJSON = new JSONArray(settings.getString(HomeActivity.KEY_DONE_LIST_PRIVATE, "[]"));
                                    break;
                                default:
                                    break;
                            }

                            for (int j = 0; j < listJSON.length(); j++) {
                                JSONObject item = listJSON.getJSONObject(j);
                                // An item whose alarmID is -1 has no alarm and is copied
                                // unchanged. Every other item is rebuilt as a TaskObject and given
                                // a new ID, so it cannot clash with IDs already in use on this
                                // device.
                                if (item.getInt("alarmID") != -1) {
                                    TaskObject taskObject = new TaskObject(item.toString());
                                    // This is a pre-increment, so the ID is raised before it is
                                    // used. Example: a stored last ID of 4 and two alarmed items
                                    // give IDs 5 and 6, and 6 is saved at the end.
                                    taskObject.alarmID = ++lastAlarmId;

                                    if (!taskObject.repeat) {
                                        // A one-shot reminder that is already in the past is kept
                                        // in the list, but no alarm is scheduled for it.
                                        if (taskObject.reminderTime.before(today)) {
                                            localListJSON.put(taskObject.toJSON());
                                            continue;
                                        }

                                        Intent intent = new Intent(context, AlarmReceiver.class);
                                        intent.putExtra(HomeActivity.KEY_ALARM_TIME, taskObject.reminderTime);
                                        intent.putExtra(HomeActivity.KEY_ALARM_TITLE, taskObject.title);
                                        // Using the alarm ID as the request code gives each task
                                        // its own PendingIntent. Flags of 0 mean a matching
                                        // existing PendingIntent is reused.
                                        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, taskObject.alarmID, intent, 0);

                                        // RTC_WAKEUP counts wall-clock time and wakes the device
                                        // when the alarm fires.
                                        alarmMgr.set(AlarmManager.RTC_WAKEUP, taskObject.reminderTime.getTime(), alarmIntent);
                                        localListJSON.put(taskObject.toJSON());
                                    } else {
                                        Intent intent = new Intent(context, AlarmReceiver.class);
                                        intent.putExtra(HomeActivity.KEY_ALARM_TIME, taskObject.reminderTime);
                                        intent.putExtra(HomeActivity.KEY_ALARM_TITLE, taskObject.title);
                                        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, taskObject.alarmID, intent, 0);

                                        // Repeats weekly: 7 × 86,400,000 ms = 604,800,000 ms. A
                                        // start time in the past moves on to its next week, as
                                        // AlarmManager fires such an alarm right away.
                                        long alarmTime = taskObject.reminderTime.getTime();
                                        // Example: a start time 10 days ago moves forward 7 days
                                        // to 3 days ago, which is still past, and then 7 more days
                                        // to 4 days from now.
                                        while (alarmTime < today.getTime())
                                            alarmTime += AlarmManager.INTERVAL_DAY * 7;
                                        // The alarm then fires every 7 days from the adjusted
                                        // start time.
                                        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY * 7, alarmIntent);
                                        localListJSON.put(taskObject.toJSON());
                                    }
                                } else {
                                    // The original JSONObject is appended, keeping every field it
                                    // has, including any that TaskObject does not read.
                                    localListJSON.put(item);
                                }
                            }

                            // Each list is written with apply, so SharedPreferences sees the new
                            // value at once while the write to disk happens in the background.
                            switch (i) {
                                case 0:
                                    settings.edit().putString(HomeActivity.KEY_RED_LIST, localListJSON.toString()).apply();
                                    break;
                                case 1:
                                    settings.edit().putString(HomeActivity.KEY_BLUE_LIST, localListJSON.toString()).apply();
                                    break;
                                case 2:
                                    settings.edit().putString(HomeActivity.KEY_GREEN_LIST, localListJSON.toString()).apply();
                                    break;
                                case 3:
                                    settings.edit().putString(HomeActivity.KEY_YELLOW_LIST, localListJSON.toString()).apply();
                                    break;
                                case 4:
                                    settings.edit().putString(HomeActivity.KEY_DONE_LIST, localListJSON.toString()).apply();
                                    break;
                                case 5:
                                    settings.edit().putString(HomeActivity.KEY_RED_LIST_PRIVATE, localListJSON.toString()).apply();
                                    break;
                                case 6:
                                    settings.edit().putString(HomeActivity.KEY_BLUE_LIST_PRIVATE, localListJSON.toString()).apply();
                                    break;
                                case 7:
                                    settings.edit().putString(HomeActivity.KEY_GREEN_LIST_PRIVATE, localListJSON.toString()).apply();
                                    break;
                                case 8:
                                    settings.edit().putString(HomeActivity.KEY_YELLOW_LIST_PRIVATE, localListJSON.toString()).apply();
                                    break;
                                case 9:
                                    settings.edit().putString(HomeActivity.KEY_DONE_LIST_PRIVATE, localListJSON.toString()).apply();
                                    break;
                                default:
                                    break;
                            }
                        }

                        // This runs only after all ten lists are processed. Lists saved by earlier
                        // iterations stay saved if a later one throws.
                        settings.edit().putInt(HomeActivity.KEY_LAST_ALARM, lastAlarmId).apply();

                        ((HomeActivity) context).redTab.reloadList();
                        ((HomeActivity) context).blueTab.reloadList();
                        ((HomeActivity) context).greenTab.reloadList();
                        ((HomeActivity) context).yellowTab.reloadList();
                    } catch (JSONException e) {
                        // Any JSON error in the backup or the local lists ends the restore with a
                        // short error toast.
                        Toast.makeText(RestoreDialog.this.context, R.string.restore_error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });

            // Returns the row with its text and both button listeners bound to the entry at this
            // position.
            return v;
        }
    }
}
