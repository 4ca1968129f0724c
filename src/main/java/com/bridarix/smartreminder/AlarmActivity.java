package com.bridarix.smartreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Full-screen alarm opened by AlarmReceiver. It shows the time and title from the intent extras,
 * keeps the screen on and loops the alarm tone until the user snoozes, dismisses or leaves it.
 */
public class AlarmActivity extends ActionBarActivity {
    private MediaPlayer mMediaPlayer;
    PowerManager.WakeLock screenLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // Any failure here, such as a missing extra or a tone that cannot be prepared, is only
        // printed. The activity stays open with whatever was set up before the failure.
        try {
            Intent intent = getIntent();
            Date alarmTime = (Date) intent.getSerializableExtra(HomeActivity.KEY_ALARM_TIME);
            ((TextView) findViewById(R.id.alarmTimeText)).setText(new SimpleDateFormat("hh:mm").format(alarmTime));
            ((TextView) findViewById(R.id.alarmAMPMText)).setText(new SimpleDateFormat("a").format(alarmTime).toLowerCase());
            ((TextView) findViewById(R.id.alarmTitleText)).setText(intent.getCharSequenceExtra(HomeActivity.KEY_ALARM_TITLE));
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is
            // held until snooze, dismiss or leaving the screen releases it.
            screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            screenLock.acquire();
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // The player is created and given its source even when the ringer is muted. Only
            // starting it depends on the volume.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, alert);
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Only play the sound when the ringer stream is not muted.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                // The stream type has to be set before prepare(). Looping keeps the tone going
                // until the user acts.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        // Snooze, dismiss, back and the like all end here: the tone and the screen are let go.
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        if (screenLock != null && screenLock.isHeld())
            screenLock.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alarm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void snooze(View v) {
        mMediaPlayer.pause();
        Intent intent = getIntent();
        Intent alaramIntent = new Intent(this, AlarmReceiver.class);
        alaramIntent.putExtra(HomeActivity.KEY_ALARM_TIME, intent.getSerializableExtra(HomeActivity.KEY_ALARM_TIME));
        alaramIntent.putExtra(HomeActivity.KEY_ALARM_TITLE, intent.getCharSequenceExtra(HomeActivity.KEY_ALARM_TITLE));
        // The fixed request code means every snooze matches the same PendingIntent. The new alarm
        // and its extras replace a pending snooze instead of adding a second one. 300000 ms is
        // 5 × 60 × 1000.
        PendingIntent displayIntent = PendingIntent.getBroadcast(this, 15132, alaramIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Ring again in five minutes.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, displayIntent);
        // The lock is released before finishing so the screen can turn off again.
        screenLock.release();
        finish();
    }

    public void dismiss(View v) {
        mMediaPlayer.stop();
        screenLock.release();
        finish();
    }
}
