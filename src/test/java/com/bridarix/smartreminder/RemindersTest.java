/*
 * Tests the reminder flow of the app under Robolectric. A task is added in the red tab, its alarm
 * is switched on, a time and date are chosen in the picker dialog, and the alarm is then checked
 * in the shadow AlarmManager. Other tests call AlarmReceiver directly to open AlarmActivity and
 * check its tone, snooze, dismiss and wake lock, and one replays a boot to see stored alarms set
 * again. The helpers must run in order: addDialog, then openPicker on that dialog, with idle() in
 * between so posted UI work is done before the next lookup.
 */
package com.bridarix.smartreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class RemindersTest extends AppTest {
    /**
     * 7 days in milliseconds (604,800,000): the interval a weekly alarm must have, and the step
     * added to a past weekly trigger at boot.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers SUNDAY as 1 through
     * SATURDAY as 7; a Tuesday (3) picks DAYS[2], the tuesdayRadio.
     */
    private static final int[] DAYS = {R.id.sundayRadio, R.id.mondayRadio, R.id.tuesdayRadio, R.id.wednesdayRadio,
            R.id.thursdayRadio, R.id.fridayRadio, R.id.saturdayRadio};

    /** Opens the add dialog of the red tab and turns its alarm on; returns the picker's dialog. */
    private Dialog openPicker(HomeActivity activity, Dialog add) {
        ((CompoundButton) add.findViewById(R.id.alarmSwitch)).setChecked(true);
        // Without this idle the switch's listener may not yet have shown the picker fragment, and
        // the lookup by the tag "timepicker" would find nothing.
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timepicker")).getDialog();
    }

    private Dialog addDialog(HomeActivity activity) {
        // The add button is looked up inside the red tab, so the new task belongs to the red list
        // that bootSetsTheStoredAlarmsAgain and other tests read as KEY_RED_LIST.
        activity.findViewById(R.id.redTab).findViewById(R.id.addButton).performClick();
        idle();
        Dialog add = dialog();
        // The title "Dentist" is what the tests later read back from the alarm intent's
        // KEY_ALARM_TITLE extra.
        type(add, R.id.taskTitle, "Dentist");
        return add;
    }

    /** Taps the top of the picker's clock face, as a finger does: 12 o'clock, or 0 minutes. */
    private static void tapTop(RadialPickerLayout clock) {
        // The clock is drawn once into a throwaway bitmap of its own size before any touch is
        // dispatched to it.
        clock.draw(new Canvas(Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        // The touch lands on the horizontal centre, 20% of the height down, which is straight
        // above the centre on the vertical axis; down and up share that point, so there is no
        // drag.
        clock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, clock.getWidth() / 2f, clock.getHeight() * 0.2f, 0));
        clock.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, clock.getWidth() / 2f, clock.getHeight() * 0.2f, 0));
        idle();
    }

    @Test
    public void oneOffReminderIsSetAtThePickedDateAndTime() {
        HomeActivity activity = start();
        Dialog add = addDialog(activity);
        // Read before the picker opens, because the expected text and trigger depend on whether
        // the tap at 12 means noon (PM) or midnight (AM) in the current half of the day.
        boolean pm = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12;
        Dialog picker = openPicker(activity, add);
        RadialPickerLayout clock = (RadialPickerLayout) picker.findViewById(R.id.timePicker);
        tapTop(clock);
        // After the hour tap the picker has moved on to minutes (item 1), so the second tap sets
        // the minutes to 0.
        assertEquals(1, clock.getCurrentItemShowing());
        tapTop(clock);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2031, Calendar.MARCH, 9);
        click(picker, R.id.confirmButton);

        assertTrue(((CompoundButton) add.findViewById(R.id.alarmSwitch)).isChecked());
        // The descriptor is h:mm a, two spaces, then dd.MM.yyyy; after noon it reads "12:00 PM
        // 09.03.2031".
        assertEquals("12:00 " + (pm ? "PM" : "AM") + "  09.03.2031", ((TextView) add.findViewById(R.id.taskAlarmDescriptor)).getText().toString());
        click(add, R.id.taskSave);

        ScheduledAlarm alarm = alarms().get(0);
        // HH is the 24-hour clock in the default time zone, so noon formats as 12 and midnight as
        // 00.
        assertEquals("2031-03-09 " + (pm ? "12" : "00") + ":00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(alarm.getTriggerAtMs())));
        // An interval of 0 means a one-off alarm, not a repeating one.
        assertEquals(0, alarm.getIntervalMs());
        // shadowOf on the PendingIntent gives back the Intent it was built from, so the title
        // extra can be read.
        assertEquals("Dentist", shadowOf(alarm.operation).getSavedIntent().getStringExtra(HomeActivity.KEY_ALARM_TITLE));
    }

    @Test
    public void weeklyReminderRepeatsFromTheNextSuchDay() throws Exception {
        HomeActivity activity = start();
        Dialog add = addDialog(activity);
        Dialog picker = openPicker(activity, add);
        // Each weekday radio, the repeat check and the confirm button must be shown whole inside
        // the picker dialog.
        for (int day : DAYS)
            assertShowsWhole(picker.findViewById(day));
        assertShowsWhole(picker.findViewById(R.id.repeatCheck));
        assertShowsWhole(picker.findViewById(R.id.confirmButton));
        Calendar day = Calendar.getInstance();
        // The target is two days ahead, so the chosen weekday's next occurrence is that day and
        // not today; if the test runs on a Monday, the Wednesday radio is checked and the alarm is
        // due Wednesday at 08:30.
        day.add(Calendar.DAY_OF_MONTH, 2);
        ((RadialPickerLayout) picker.findViewById(R.id.timePicker)).setTime(8, 30);
        ((CompoundButton) picker.findViewById(R.id.repeatCheck)).setChecked(true);
        ((RadioButton) picker.findViewById(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1])).setChecked(true);
        click(picker, R.id.confirmButton);

        // Only the "Repeat every " prefix is checked; the rest of the text is not.
        assertTrue(((TextView) add.findViewById(R.id.taskAlarmDescriptor)).getText().toString().startsWith("Repeat every "));
        click(add, R.id.taskSave);

        ScheduledAlarm alarm = alarms().get(0);
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 08:30", minute.format(new Date(alarm.getTriggerAtMs())));
        assertEquals(WEEK, alarm.getIntervalMs());
        // The saved JSON row must carry alarmRepeat true as well as the scheduled interval.
        assertTrue(list(HomeActivity.KEY_RED_LIST).getJSONObject(0).getBoolean("alarmRepeat"));
    }

    @Test
    public void closingThePickerTurnsTheAlarmOff() {
        HomeActivity activity = start();
        Dialog add = addDialog(activity);
        // Cancelling the picker dialog, not confirming it, is what this test covers.
        openPicker(activity, add).cancel();
        idle();

        assertFalse(((CompoundButton) add.findViewById(R.id.alarmSwitch)).isChecked());
        // The switch goes back off and the descriptor resets, so the save below schedules nothing.
        assertEquals("No alarm", ((TextView) add.findViewById(R.id.taskAlarmDescriptor)).getText().toString());
        click(add, R.id.taskSave);
        assertTrue(alarms().isEmpty());
    }

    private ActivityController<AlarmActivity> ring(Date time, String title) {
        // ShadowMediaPlayer needs media info for the default alarm ringtone (1000 ms long, no
        // preparation delay) before it can play that data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Intent fired = new Intent(context, AlarmReceiver.class).putExtra(HomeActivity.KEY_ALARM_TIME, time).putExtra(HomeActivity.KEY_ALARM_TITLE, title);
        // onReceive is called directly with the extras a fired alarm would carry; nothing is
        // broadcast.
        new AlarmReceiver().onReceive(context, fired);
        // The receiver must have started AlarmActivity; the intent it started with is then used to
        // build the activity, so the extras reach it.
        Intent started = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible, so the
        // tone and wake lock are live on return.
        return Robolectric.buildActivity(AlarmActivity.class, started).setup();
    }

    @Test
    public void alarmShowsTheTaskAndSnoozesForFiveMinutes() throws Exception {
        Calendar time = Calendar.getInstance();
        // 17:45 on 9 March 2031; seconds and milliseconds are kept from the current time.
        time.set(2031, Calendar.MARCH, 9, 17, 45);
        AlarmActivity alarm = ring(time.getTime(), "Dentist").get();

        // The screen shows a 12-hour clock, so 17:45 shows as "05:45" with a lower-case "pm".
        assertEquals("05:45", ((TextView) alarm.findViewById(R.id.alarmTimeText)).getText().toString());
        assertEquals("pm", ((TextView) alarm.findViewById(R.id.alarmAMPMText)).getText().toString());
        assertEquals("Dentist", ((TextView) alarm.findViewById(R.id.alarmTitleText)).getText().toString());
        // The player is read from the private field mMediaPlayer by reflection.
        MediaPlayer tone = ReflectionHelpers.getField(alarm, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tone).getState());
        assertTrue(tone.isLooping());

        long before = System.currentTimeMillis();
        alarm.snooze(null);
        ScheduledAlarm snoozed = alarms().get(0);
        // 300,000 ms is 5 minutes; the exact moment snooze runs is unknown, so the trigger is
        // bracketed between the time before the call plus 5 minutes and the time after it plus 5
        // minutes.
        assertTrue(snoozed.getTriggerAtMs() >= before + 300000 && snoozed.getTriggerAtMs() <= System.currentTimeMillis() + 300000);
        assertEquals("Dentist", shadowOf(snoozed.operation).getSavedIntent().getStringExtra(HomeActivity.KEY_ALARM_TITLE));
        assertTrue(alarm.isFinishing());

        // A second task snoozed while the first one's snooze waits takes its place, with its own title.
        ring(time.getTime(), "Gym").get().snooze(null);
        // The shadow AlarmManager replaces an alarm set with an equal PendingIntent, so a single
        // entry shows that both snoozes used equal PendingIntents.
        assertEquals(1, alarms().size());
        assertEquals("Gym", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra(HomeActivity.KEY_ALARM_TITLE));
    }

    @Test
    public void dismissStopsTheTone() {
        ActivityController<AlarmActivity> screen = ring(new Date(), "Dentist");
        AlarmActivity alarm = screen.get();
        MediaPlayer tone = ReflectionHelpers.getField(alarm, "mMediaPlayer");

        // The button's View argument is passed as null.
        alarm.dismiss(null);

        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(tone).getState());
        assertTrue(alarm.isFinishing());
        assertTrue(alarms().isEmpty());
        // The player only reaches END once the activity is destroyed; dismiss itself leaves it
        // STOPPED.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
    }

    @Test
    public void leavingTheAlarmScreenStopsTheToneAndLetsTheScreenOff() {
        ActivityController<AlarmActivity> screen = ring(new Date(), "Dentist");
        MediaPlayer tone = ReflectionHelpers.getField(screen.get(), "mMediaPlayer");
        // While ringing, the screen holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        screen.get().onBackPressed();
        // Back press, then the lifecycle down to destroy, must release both the player and the
        // wake lock.
        screen.pause().stop().destroy();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void bootSetsTheStoredAlarmsAgain() {
        long now = System.currentTimeMillis();
        // Seeded lists: Future (alarm 1, in an hour), Weekly (alarm 2, an hour ago, repeating),
        // Past (alarm 3, an hour ago, one-off), Plain (no alarm, -1), and Secret (alarm 4, in two
        // hours) in the private green list.
        settings.edit().putInt(HomeActivity.KEY_VERSION, 1)
                .putString(HomeActivity.KEY_RED_LIST, "[" + task("Future", 1, now + 3600000, false) + "," + task("Weekly", 2, now - 3600000, true) + ","
                        + task("Past", 3, now - 3600000, false) + "," + task("Plain", -1, 0, false) + "]")
                .putString(HomeActivity.KEY_GREEN_LIST_PRIVATE, "[" + task("Secret", 4, now + 7200000, false) + "]").commit();

        // A boot is replayed by calling onReceive directly with ACTION_BOOT_COMPLETED.
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Map<Integer, ScheduledAlarm> set = new HashMap<>();
        for (ScheduledAlarm alarm : alarms())
            for (int id = 1; id <= 4; id++)
                if (alarm.operation.equals(alarmIntent(id)))
                    set.put(id, alarm);
        // Three alarms: Future, Weekly and Secret; the past one-off and the task without an alarm
        // are skipped.
        assertEquals(3, alarms().size());
        assertEquals(now + 3600000, set.get(1).getTriggerAtMs());
        assertEquals(0, set.get(1).getIntervalMs());
        // A weekly trigger already past is pushed one week on: now minus 1 hour plus WEEK, so 6
        // days 23 hours ahead.
        assertEquals(now - 3600000 + WEEK, set.get(2).getTriggerAtMs());
        assertEquals(WEEK, set.get(2).getIntervalMs());
        assertFalse(set.containsKey(3));
        // Tasks in the private list get their alarms back too.
        assertEquals(now + 7200000, set.get(4).getTriggerAtMs());
    }
}
