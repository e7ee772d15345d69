/*
 * Drives MainActivity through whole naps under Robolectric, and performs by hand each step Android
 * would take in between. Those steps are starting TimerService from the recorded intent, firing
 * the scheduled alarm, passing AlarmReciever's start to the running service, and opening the
 * activity the service asks for. The shadow alarm manager, shared preferences, audio manager and
 * the last created MediaPlayer are shared across these steps. Assertions read them to check the
 * schedule, the notification, the shown time, the tone and the volumes.
 */
package com.pelnemex.nap.naptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each job from MainActivity as Android launches it; Android's part in between is run as it does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final Uri ALARM_TONE = Uri.parse("content://media/internal/audio/media/7");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private MainActivity activity;
    /**
     * The create listener overwrites it for each new MediaPlayer, so it always holds the most
     * recently created one.
     */
    private MediaPlayer player;//The player the ringing service made.

    @Before
    public void launch() {
        //The device's part: a system alarm tone that the media player can play.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, ALARM_TONE.toString());
        playable(ALARM_TONE);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // setup runs the activity through create, start and resume, so its timer receiver is
        // already registered before any test acts.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private void playable(Uri tone) {
        // MediaInfo(60000, 0) gives a 60 s duration and no preparation delay, so preparing this
        // source succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Types the minutes, presses Start and runs the service start that this asks for. */
    private TimerService startNap(String minutes) {
        ((EditText) activity.findViewById(R.id.minutes)).setText(minutes);
        activity.findViewById(R.id.start).performClick();
        // The service built from the recorded intent gets start id 1. Later starts are delivered
        // to this same instance with higher ids.
        return Robolectric.buildService(TimerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** Fires the scheduled alarm, runs AlarmReciever's start of the service and opens the screen it asks for. */
    private MainActivity ring(TimerService service) {
        // idle(0) delivers the alarm's broadcast to AlarmReciever, which asks for a service start.
        // That start is handed to the existing instance, and the service then asks to open
        // MainActivity.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(0);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then, including
        // broadcasts and delayed countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String shownTime(Activity screen) {
        return ((TextView) screen.findViewById(R.id.time)).getText().toString();
    }

    @Test
    public void typedMinutesCountDownInNotificationAndOnScreen() {
        long now = System.currentTimeMillis();
        TimerService service = startNap("25");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 25 minutes is 1,500,000 ms after the clock read taken before the click. The 1000 ms
        // tolerance covers the time the start takes.
        assertEquals(now + 25 * 60000, alarm.triggerAtTime, 1000);
        assertEquals(AlarmReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title);
        assertEquals("myfilter", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        // After 3 s, 1500 - 3 = 1497 seconds are left. That reads as 0:24:57 in the notification
        // and 24:57 on screen through the activity's receiver.
        idle(3000);
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Time Remaing 0:24:57", shadowOf(notification).getContentTitle());
        assertEquals("24:57", shownTime(activity));
    }

    @Test
    public void emptyMinutesStartNothing() {
        activity.findViewById(R.id.start).performClick();

        assertNotNull(((EditText) activity.findViewById(R.id.minutes)).getError());
        // The click returns after setting the error, so no service intent is recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmRingsTheSystemToneLoudAndSaysTheNapIsOver() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        app.getSharedPreferences("SAVEDVOLUME", 0).edit().putInt("SAVEDVOLUME", 3).commit();

        // Before ringing, the music volume is 7 and the saved alarm volume is 3. Ringing must
        // store 7 as the original and switch the stream to 3.
        MainActivity ringing = ring(startNap("1"));

        assertEquals(app.getString(R.string.nap_over), shownTime(ringing));
        assertEquals(ALARM_TONE, shadowOf(player).getSourceUri());
        assertTrue(shadowOf(player).isReallyPlaying());
        assertTrue(player.isLooping());
        assertEquals(7, app.getSharedPreferences("SAVEDORIGINALVOLUME", 0).getInt("SAVEDORIGINALVOLUME", -1));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pickedToneAndVolumeAreWhatTheAlarmPlays() {
        Uri picked = Uri.parse("content://media/internal/audio/media/42");
        playable(picked);

        activity.findViewById(R.id.ringtone).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        // receiveResult routes the result to onActivityResult with the picker's request code, so
        // the picked URI gets saved.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        SeekBar volume = activity.findViewById(R.id.volume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        // A programmatic change still reaches the listener, which saves 5 as the alarm volume.
        volume.setProgress(5);
        ring(startNap("1"));

        assertEquals(picked, shadowOf(player).getSourceUri());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void unreadableSavedToneRingsTheSystemTone() {
        Uri deleted = Uri.parse("content://media/external/audio/media/43");
        // Setting this source on the player throws IOException, so the ringing has to fall back to
        // the system alarm tone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, deleted), new IOException("deleted"));
        app.getSharedPreferences("SAVEDRINGTONE", 0).edit().putString("SAVEDRINGTONE", deleted.toString()).commit();

        ring(startNap("1"));

        assertEquals(ALARM_TONE, shadowOf(player).getSourceUri());
        assertTrue(shadowOf(player).isReallyPlaying());
    }

    @Test
    public void restartOfTheKilledServiceStillRingsTheNap() {
        startNap("25");
        //Android restarts the sticky service in a new process, with no intent.
        TimerService restarted = Robolectric.buildService(TimerService.class).create().get();
        restarted.onStartCommand(null, 0, 1);

        // The alarm scheduled by the first start is still pending in the shadow alarm manager, so
        // it fires at the restarted instance.
        ring(restarted);
        assertTrue(shadowOf(player).isReallyPlaying());
    }

    @Test
    public void stopButtonEndsTheRingingNapAndRestoresTheVolume() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        TimerService service = startNap("1");
        MainActivity ringing = ring(service);

        // Stop sends "myfilter" and idle(0) delivers it. That stops the service and brings back
        // the stop broadcast the screen reacts to.
        ringing.findViewById(R.id.stop).performClick();
        idle(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();//Android destroys the service once it stopped itself.

        assertFalse(shadowOf(player).isReallyPlaying());
        assertEquals(app.getString(R.string.time_zero), shownTime(ringing));
        // 7 comes back through restoreOriginalVolume, which also removes the saved key.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(app.getSharedPreferences("SAVEDORIGINALVOLUME", 0).contains("SAVEDORIGINALVOLUME"));
    }

    @Test
    public void notificationStopEndsACountedDownAndRingingServiceOnce() throws Exception {
        TimerService service = startNap("1");
        MainActivity ringing = ring(service);

        // Sends the notification's Stop broadcast, the same one the button sends.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle(0);

        assertEquals(app.getString(R.string.time_zero), shownTime(ringing));
        // Stopping cancels the pending alarm as well as the ringing.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void secondStartSupersedesTheRunningCountdown() {
        List<Long> secondsLeft = new ArrayList<>();
        // Records every seconds value broadcast. A broadcast without seconds would be recorded as
        // -1.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                secondsLeft.add(intent.getLongExtra("seconds", -1));
            }
        }, new IntentFilter(TimerService.BROADCAST_TIMER));
        TimerService service = startNap("25");
        idle(1500);
        ((EditText) activity.findViewById(R.id.minutes)).setText("10");
        activity.findViewById(R.id.start).performClick();
        // The second start goes to the same instance with start id 2, as Android delivers a
        // repeated startService.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Drops the ticks of the first countdown, so only ticks after the restart are compared.
        secondsLeft.clear();

        idle(3000);

        // 10 minutes is 600 seconds, with ticks at 0, 1, 2 and 3 s. No value from the 25-minute
        // countdown appears, and the single alarm shows the first one was replaced.
        assertEquals(List.of(600L, 599L, 598L, 597L), secondsLeft);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void safeLongToIntRefusesValuesPastInt() {
        // Integer.MAX_VALUE + 1L is 2147483648, the first value past int's range.
        assertThrows(IllegalArgumentException.class, () -> TimerService.safeLongToInt(Integer.MAX_VALUE + 1L));
    }
}
