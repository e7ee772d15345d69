package com.pelnemex.nap.naptime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.Date;

public class TimerService extends Service {

    /**
     * Both actions are the same string, so a receiver for either one gets both the timer and the
     * stop broadcasts and must tell them apart by their extras.
     */
    public static final String BROADCAST_TIMER = "com.pelnemex.nap.naptime";
    public static final String BROADCAST_STOP = "com.pelnemex.nap.naptime";
    private static final String TAG = TimerService.class.getSimpleName();
    private NotificationCompat.Builder builder;
    private Notification notification;
    CountDownTimer countdowntimer;//The countdown timer.
    private int timeDifference;//The time difference in minutes.
    private MediaPlayer player; //The media player.
    Intent timerIntent;//Intent for the timer.
    Intent stopIntent;//Intent for the stop button.
    private boolean pauseProgressView = false;//Initally the progress view is not paused.
    /**
     * Shared by setalarm and cancelAlarm; changing it in only one place leaves a scheduled alarm
     * that can no longer be cancelled.
     */
    private int RQS_1 = 102;//Request code to send to the alarm.



    public TimerService() {
    }

    public void onCreate() {
        timerIntent = new Intent(BROADCAST_TIMER);//Instantiating the intent.
        stopIntent = new Intent(BROADCAST_STOP);
        // Registered once per service, so one Stop broadcast reaches stopServiceReceiver once.
        registerReceiver(stopServiceReceiver,new IntentFilter("myfilter"));


    }



    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {
        // Cancels the pending alarm, the countdown and the playing tone together, so nothing rings
        // after the service is gone.
        cancelAlarm();
        if (countdowntimer != null) {
            countdowntimer.cancel();
        }

        if (player != null) {
            player.stop();
            player.release();
        }
        super.onDestroy();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // The system restarts the killed sticky service with no intent; the alarm set before still
        // rings through AlarmReciever.
        if (intent == null)
            return START_STICKY;
        // True means this start came through the alarm path and should ring; false starts a new
        // countdown.
        boolean alarm = intent.getBooleanExtra("isalarm", false);
        //If alarm is false the service was not started from the Alarm Reciever.
        if (!alarm) {
            timeDifference = intent.getIntExtra("time", 1);//Get the time set by the user.
            // Minutes are converted to milliseconds, for example 25 minutes gives 1,500,000 ms,
            // ticking once per second. A new countdown supersedes the running one.
            if (countdowntimer != null) {
                countdowntimer.cancel();
            }
            countdowntimer = new TimerService.CountDownTimerClass(timeDifference * 60000, 1000);//Set the clock for the number of minutes.
            // The alarm is scheduled separately from the CountDownTimer, so the wake-up still
            // happens if the countdown stops running.
            setalarm(new Date().getTime() + (timeDifference ) * 60000);
            countdowntimer.start();
            startForeground(1, setUpAsForeground());
        }else if (alarm) {

            playmusic();
        }

        return START_STICKY;
    }


    private void playmusic() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("finished",true);
        // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);

        Uri alarmTone = RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_ALARM);

        Uri currentTone = getSavedRingtone();
        // "a" is the default stored when no ringtone was saved, and it means use the system alarm
        // tone.
        if(currentTone.toString().equalsIgnoreCase("a"))
            currentTone = alarmTone;


        player = MediaPlayer.create(this, currentTone);
        // A saved tone that is deleted or unreadable gives no player; the system alarm tone rings.
        if (player == null)
            player = MediaPlayer.create(this, alarmTone);
        player.setLooping(true);
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int originalVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        // The current music volume is stored before it is overridden by the saved volume.
        saveOriginalVolume(originalVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getSavedVolume(), 0);
        player.start();
        startForeground(1, setUpAsForegroundAlarm());

    }



    private void setalarm(long timeToAlarm) {
        //pending intent finished for when time completes
        Intent intent = new Intent(getBaseContext(), AlarmReciever.class);
        intent.putExtra("alarm",true);
        // FLAG_CANCEL_CURRENT replaces any earlier alarm intent, so starting a new countdown
        // supersedes the previous one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), RQS_1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        //Depending on the version of OS the alarm is set to different types.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeToAlarm, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeToAlarm, pendingIntent);
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToAlarm, pendingIntent);
        }
    }


    private void sendTimer(long millisUntilFinished, long seconds, boolean finished) {
        //Send the current time remaining and whether the countdown is finished.
        timerIntent.putExtra("minutes", millisUntilFinished);
        timerIntent.putExtra("seconds",seconds);
        timerIntent.putExtra("finished", finished);
        sendBroadcast(timerIntent);
    }

    private void sendStop( boolean stop) {
        //Send the current stop condition.
        stopIntent.putExtra("stop", stop);
        sendBroadcast(stopIntent);
    }

    /**
     * Throws instead of truncating; an int holds about 24.8 days of milliseconds.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    Notification setUpAsForeground() {

        Intent intent1 = new Intent(this, MainActivity.class);
         intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent1.putExtra("fromnotification", true);

        PendingIntent pi = PendingIntent.getActivity(this, 0,
               intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        // The Stop action on the notification broadcasts "myfilter", which reaches
        // stopServiceReceiver.
        PendingIntent pi2 = PendingIntent.getBroadcast( this, 0, new Intent("myfilter"),PendingIntent.FLAG_UPDATE_CURRENT );





        builder=new NotificationCompat.Builder(this);

        builder.setLargeIcon( BitmapFactory.decodeResource(getResources(),R.drawable.ic_notificationbig));
        builder.setSmallIcon(R.drawable.sleepyicon);
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.cardcolor));

        builder.setContentTitle("Wakeup");

        builder.addAction(R.drawable.ic_action_notificationstop, "Stop",pi2);
        builder.setContentIntent(pi);

        notification=builder.build();
        return notification;

    }


    Notification setUpAsForegroundAlarm() {

        Intent intent1 = new Intent(this, MainActivity.class);
         intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent1.putExtra("fromnotification", true);
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pi2 = PendingIntent.getBroadcast( this, 0, new Intent("myfilter"),PendingIntent.FLAG_UPDATE_CURRENT );



        builder=new NotificationCompat.Builder(this);

        builder.setLargeIcon( BitmapFactory.decodeResource(getResources(),R.drawable.ic_notificationbig));
        builder.setSmallIcon(R.drawable.sleepyicon);
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.cardcolor));

        builder.setContentTitle("Nap Time");

        builder.addAction(R.drawable.ic_action_notificationstop, "Stop",pi2);
        builder.setContentIntent(pi);

        notification=builder.build();
        return notification;

    }

    protected BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            // The stop broadcast is sent and the alarm cancelled before the service stops, and
            // then the receiver unregisters itself.
            sendStop(true);
            cancelAlarm();
            stopSelf();
            unregisterReceiver(stopServiceReceiver);
        }
    };


    private void cancelAlarm()
    {
        //Cancel the alarm when the service is cancelled.
        Intent intent = new Intent(getBaseContext(), AlarmReciever.class);
        // The PendingIntent matches the one set in setalarm because the request code RQS_1 and the
        // target AlarmReciever are the same; extras are not part of that match, so the missing
        // "alarm" extra does not stop the cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), RQS_1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    //A count down timer class that tracks the time remaining.
    private class CountDownTimerClass extends CountDownTimer {

        public CountDownTimerClass(long millisInFuture, int countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendTimer(millisUntilFinished, millisUntilFinished / 1000, false);
            //These calculations convert this time into hours, minutes and seconds.
             int seconds = safeLongToInt(millisUntilFinished) / 1000 % 60;
            int minutes = safeLongToInt(millisUntilFinished) / (60 * 1000) % 60;
            int hours = safeLongToInt(millisUntilFinished) / (60 * 60 * 1000) % 24;
            Log.i("ALARM",String.valueOf( seconds));
            builder.setContentTitle("Time Remaing "+hours+":"+minutes+":"+seconds);

            notification=builder.build();
           // Reposting with the same id 1 updates the existing foreground notification instead of
           // adding another one.
           startForeground(1, notification);

        }
        @Override
        public void onFinish() {

        }
    }

    private Uri getSavedRingtone()
    {
        //Retrieve the saved ringtone.
        SharedPreferences Pref = getSharedPreferences("SAVEDRINGTONE",MODE_PRIVATE);
        String uri = Pref.getString("SAVEDRINGTONE","a");
        return Uri.parse(uri);
    }

    private int getSavedVolume()
    {
        //Retrieve the saved volume.
        SharedPreferences Pref = getSharedPreferences("SAVEDVOLUME",MODE_PRIVATE);
        return Pref.getInt("SAVEDVOLUME",30);
    }
    private void saveOriginalVolume(int originalvolume)
    {
        //Save the original volume.
        SharedPreferences Pref = getSharedPreferences("SAVEDORIGINALVOLUME",MODE_PRIVATE);
        SharedPreferences.Editor editor = Pref.edit();
        editor.putInt("SAVEDORIGINALVOLUME", originalvolume);
        editor.commit();
    }

}
