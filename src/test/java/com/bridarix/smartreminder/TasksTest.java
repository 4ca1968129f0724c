/*
 * Tests the task lists under Robolectric: moving a legacy SQLite database into the JSON lists on
 * first start, then showing, finishing, editing, moving and deleting tasks, the done list, and the
 * one-tab view. Most tests seed the settings with a red list of two tasks, one of which has alarm
 * 4 an hour ahead, and set that alarm themselves. They then drive list taps, long presses and
 * dialog buttons, and check the stored JSON, the adapter counts and the scheduled alarms. tap and
 * longPress both idle afterwards, so the dialog they open exists when dialog() is read.
 */
package com.bridarix.smartreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class TasksTest extends AppTest {
    /**
     * The current time cut to the whole minute, plus 60 minutes; 10:17:42 gives 11:17:00. With no
     * seconds, nothing is lost when the time is written as HH:mm text.
     */
    private final long inAnHour = (System.currentTimeMillis() / 60000 + 60) * 60000;

    private static void tap(ListView list, int position) {
        // The row view is built from the adapter and passed in, and the position is also used as
        // the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void longPress(ListView list, int position) {
        // The long-click listener is called directly, with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /** A saved red task with an alarm (id 4) and one without, and the alarm set. */
    private HomeActivity startWithRedTasks(String listKey) {
        // The last alarm id is stored as 4, so an edit that sets a new alarm is expected to use id
        // 5 (see editMovesTheTaskToTheChosenQuadrantWithANewAlarm).
        settings.edit().putInt(HomeActivity.KEY_VERSION, 1).putInt(HomeActivity.KEY_LAST_ALARM, 4)
                .putString(listKey, "[" + task("Dentist", 4, inAnHour, false) + "," + task("Read", -1, 0, false) + "]").commit();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, inAnHour, alarmIntent(4));
        return start();
    }

    @Test
    public void firstStartMovesTheLegacyDatabaseIntoTheLists() throws Exception {
        DatabaseHandler db = new DatabaseHandler(context);
        db.addtask(new LegacyTask("Old done", "d", "Important Not Urgent", "todo", ""));
        // The first inserted row is marked done through its id, 1.
        db.markDone(1);
        db.addtask(new LegacyTask("Old todo", "d", "Important Urgent", "todo", ""));
        String legacyTime = new SimpleDateFormat("EEE MMM dd HH:mm").format(new Date(inAnHour));
        // Only a scheduled legacy task carries a time, written as text without a year or seconds.
        db.addtask_sched(new LegacyTask("Old reminder", "d", "Not Important Urgent", "scheduled", legacyTime));
        db.close();

        start();

        assertEquals(Arrays.asList("Old todo"), titles(list(HomeActivity.KEY_RED_LIST)));
        assertEquals(0, list(HomeActivity.KEY_YELLOW_LIST).length());
        assertEquals(Arrays.asList("Old done"), titles(list(HomeActivity.KEY_DONE_LIST)));
        assertEquals(Arrays.asList("Old reminder"), titles(list(HomeActivity.KEY_BLUE_LIST)));
        JSONObject reminder = list(HomeActivity.KEY_BLUE_LIST).getJSONObject(0);
        // A migrated reminder gets alarm id 0.
        assertEquals(0, reminder.getInt("alarmID"));
        // Compared through the legacy format, since the stored text has no year to compare
        // against.
        assertEquals(legacyTime, new SimpleDateFormat("EEE MMM dd HH:mm").format(new Date(reminder.getLong("reminderTime"))));
        assertEquals(1, alarms().size());
        // The migrated reminder's alarm is set at exactly its stored reminderTime.
        assertEquals(reminder.getLong("reminderTime"), alarms().get(0).getTriggerAtMs());
    }

    @Test
    public void tapShowsTheDetailsWithTheAlarm() {
        HomeActivity activity = startWithRedTasks(HomeActivity.KEY_RED_LIST);

        tap(tabList(activity, R.id.redTab), 0);
        assertEquals("Dentist", text(dialog(), R.id.taskTitle));
        assertEquals("Dentist details", text(dialog(), R.id.taskDetails));
        assertEquals("ON", text(dialog(), R.id.alarmStatusText));
        // The alarm descriptor uses "h:mm a  dd.MM.yyyy", two spaces in between.
        assertEquals(new SimpleDateFormat("h:mm a  dd.MM.yyyy").format(new Date(inAnHour)), text(dialog(), R.id.taskAlarmDescriptor));

        tap(tabList(activity, R.id.redTab), 1);
        assertEquals("OFF", text(dialog(), R.id.alarmStatusText));
    }

    /**
     * Shared by the normal and private tests: listKey is where the two tasks are seeded and
     * doneKey is where the finished one must land.
     */
    private void markDone(String listKey, String doneKey) throws Exception {
        HomeActivity activity = startWithRedTasks(listKey);

        tap(tabList(activity, R.id.redTab), 0);
        click(dialog(), R.id.taskDone);

        assertEquals(Arrays.asList("Read"), titles(list(listKey)));
        assertEquals(Arrays.asList("Dentist"), titles(list(doneKey)));
        // The red tab's list drops to one row, and the finished task's alarm 4 is cancelled.
        assertEquals(1, tabList(activity, R.id.redTab).getCount());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void doneMovesTheTaskToTheDoneListAndCancelsItsAlarm() throws Exception {
        markDone(HomeActivity.KEY_RED_LIST, HomeActivity.KEY_DONE_LIST);
    }

    @Test
    public void privateModeMarksDoneInThePrivateLists() throws Exception {
        // Set before start(), so the activity works on the private lists.
        HomeActivity.isPrivateMode = true;
        markDone(HomeActivity.KEY_RED_LIST_PRIVATE, HomeActivity.KEY_DONE_LIST_PRIVATE);
        // The public done list must stay untouched in private mode.
        assertEquals("[]", settings.getString(HomeActivity.KEY_DONE_LIST, "[]"));
    }

    @Test
    public void doneListShowsDoneTasksWithDetailsAndEdit() throws Exception {
        settings.edit().putInt(HomeActivity.KEY_VERSION, 1).putString(HomeActivity.KEY_DONE_LIST, "[" + task("Filed taxes", -1, 0, false) + "]").commit();
        HomeActivity activity = start();

        activity.findViewById(R.id.doneButton).performClick();
        idle();
        Dialog done = dialog();
        ListView doneList = (ListView) done.findViewById(R.id.tabList);
        assertEquals(1, doneList.getCount());
        assertEquals("Filed taxes", row(doneList, 0));
        tap(doneList, 0);
        // Tapping a done row closes the done dialog and opens the details dialog, which still
        // offers the Done button.
        assertFalse(done.isShowing());
        assertEquals("Filed taxes", text(dialog(), R.id.taskTitle));
        assertNotNull(dialog().findViewById(R.id.taskDone));

        activity.findViewById(R.id.doneButton).performClick();
        idle();
        longPress((ListView) dialog().findViewById(R.id.tabList), 0);
        Dialog edit = dialog();
        assertEquals("Filed taxes", text(edit, R.id.taskTitle));
        click(edit, R.id.taskSave);
        // A done task can't be saved without a list chosen: a toast asks for one, and the task
        // stays in the done list.
        assertEquals("Choose a list for the task", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Filed taxes"), titles(list(HomeActivity.KEY_DONE_LIST)));
        ((RadioGroup) edit.findViewById(R.id.radioGroup)).check(R.id.yellowRadio);
        click(edit, R.id.taskSave);
        assertEquals(0, list(HomeActivity.KEY_DONE_LIST).length());
        assertEquals(Arrays.asList("Filed taxes"), titles(list(HomeActivity.KEY_YELLOW_LIST)));
    }

    @Test
    public void editKeepsAWeeklyReminderWeekly() throws Exception {
        settings.edit().putInt(HomeActivity.KEY_VERSION, 1).putInt(HomeActivity.KEY_LAST_ALARM, 4)
                .putString(HomeActivity.KEY_RED_LIST, "[" + task("Gym", 4, inAnHour, true) + "]").commit();
        HomeActivity activity = start();

        longPress(tabList(activity, R.id.redTab), 0);
        click(dialog(), R.id.taskSave);

        assertTrue(list(HomeActivity.KEY_RED_LIST).getJSONObject(0).getBoolean("alarmRepeat"));
        // After the edit the alarm must still repeat every 7 days.
        assertEquals(7L * 24 * 60 * 60 * 1000, alarms().get(0).getIntervalMs());
    }

    @Test
    public void editMovesTheTaskToTheChosenQuadrantWithANewAlarm() throws Exception {
        HomeActivity activity = startWithRedTasks(HomeActivity.KEY_RED_LIST);

        longPress(tabList(activity, R.id.redTab), 0);
        Dialog edit = dialog();
        assertEquals("Dentist", text(edit, R.id.taskTitle));
        assertTrue(((CompoundButton) edit.findViewById(R.id.alarmSwitch)).isChecked());
        type(edit, R.id.taskTitle, "Dentist at noon");
        ((RadioGroup) edit.findViewById(R.id.radioGroup)).check(R.id.greenRadio);
        click(edit, R.id.taskSave);

        assertEquals(Arrays.asList("Read"), titles(list(HomeActivity.KEY_RED_LIST)));
        JSONObject moved = list(HomeActivity.KEY_GREEN_LIST).getJSONObject(0);
        assertEquals("Dentist at noon", moved.getString("title"));
        // The new alarm id is one past the stored last id: 4 becomes 5.
        assertEquals(5, moved.getInt("alarmID"));
        assertEquals(1, tabList(activity, R.id.greenTab).getCount());
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        // Alarm 4 is gone and the only alarm left is alarm 5, due at the same time as before.
        assertEquals(inAnHour, alarm.getTriggerAtMs());
        assertEquals(alarmIntent(5), alarm.operation);
    }

    @Test
    public void deleteNeedsConfirmAndCancelsTheAlarm() throws Exception {
        HomeActivity activity = startWithRedTasks(HomeActivity.KEY_RED_LIST);

        longPress(tabList(activity, R.id.redTab), 0);
        click(dialog(), R.id.taskDelete);
        // Cancel in the confirm dialog keeps both tasks.
        click(dialog(), R.id.cancelButton);
        assertEquals(2, list(HomeActivity.KEY_RED_LIST).length());

        longPress(tabList(activity, R.id.redTab), 0);
        click(dialog(), R.id.taskDelete);
        // Confirm removes the task, updates the tab's adapter and cancels alarm 4.
        click(dialog(), R.id.confirmButton);
        assertEquals(Arrays.asList("Read"), titles(list(HomeActivity.KEY_RED_LIST)));
        assertEquals(1, tabList(activity, R.id.redTab).getCount());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void headerTapShowsOneTabFullScreenAndBack() {
        HomeActivity activity = start();
        View header = activity.findViewById(R.id.greenTab).findViewById(R.id.tabHead);

        // The first header tap leaves only the green tab and the bottom layout shown; the other
        // tabs and the top layout are GONE.
        header.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.greenTab).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomLayout).getVisibility());
        for (int id : new int[]{R.id.redTab, R.id.yellowTab, R.id.blueTab, R.id.topLayout})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());

        // A second tap on the same header brings every tab and both layouts back.
        header.performClick();
        for (int id : new int[]{R.id.redTab, R.id.yellowTab, R.id.greenTab, R.id.blueTab, R.id.topLayout, R.id.bottomLayout})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
}
