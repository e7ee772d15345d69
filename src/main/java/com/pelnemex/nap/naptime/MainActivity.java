/*
 * Runs the nap timer's single screen, where the user enters minutes, starts TimerService with
 * them, stops it by broadcast, picks an alarm ringtone and sets a volume. The chosen ringtone and
 * the slider position are saved to their own SharedPreferences files as they change. A receiver
 * registered in onCreate and removed in onDestroy turns timer broadcasts into the mm:ss countdown
 * text. On a stop broadcast it also puts the music volume back from the value kept in
 * SharedPreferences.
 */
package com.pelnemex.nap.naptime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener {

    private static final int PICK_RINGTONE = 1;//Request code for the ringtone picker.
    private TextView time;//Shows the time left.
    private EditText minutes;//The minutes of the nap.
    private AudioManager audioManager;

    /**
     * Updates the display from broadcasts; it writes to the views, so it is only live between
     * registration in onCreate and removal in onDestroy.
     */
    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //The timer and the stop broadcasts share one action; only the stop one carries "stop".
            if (intent.getBooleanExtra("stop", false)) {
                time.setText(R.string.time_zero);
                restoreOriginalVolume();
            } else if (intent.hasExtra("seconds")) {
                long seconds = intent.getLongExtra("seconds", 0);
                // Splits the count into minutes and seconds, so 125 seconds shows as 02:05; an
                // hour or more just grows the minutes field, so 3600 gives 60:00.
                time.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        time = findViewById(R.id.time);
        minutes = findViewById(R.id.minutes);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        //TimerService opens this screen with "finished" when the alarm rings.
        if (getIntent().getBooleanExtra("finished", false)) {
            time.setText(R.string.nap_over);
        }
        // Registered after the views are found, since onReceive writes to time.
        registerReceiver(timerReceiver, new IntentFilter(TimerService.BROADCAST_TIMER));

        findViewById(R.id.start).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        findViewById(R.id.ringtone).setOnClickListener(this);

        SeekBar volume = findViewById(R.id.volume);
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Restores the last saved slider position, or 30 when none is saved; the listener is
        // attached afterwards, so this restore does not write back.
        volume.setProgress(getSharedPreferences("SAVEDVOLUME", MODE_PRIVATE).getInt("SAVEDVOLUME", 30));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves every change synchronously, whether it comes from the user or from code.
                getSharedPreferences("SAVEDVOLUME", MODE_PRIVATE).edit().putInt("SAVEDVOLUME", progress).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                // Only an empty field is rejected here; the error shows on the field and no
                // service is started.
                if (minutes.getText().length() == 0) {
                    minutes.setError(getString(R.string.minutes_empty));
                    return;
                }
                Intent intent = new Intent(this, TimerService.class);
                // The service receives the nap length in whole minutes under the time key.
                intent.putExtra("time", Integer.parseInt(minutes.getText().toString()));
                startService(intent);
                break;
            case R.id.stop:
                //The same broadcast as the notification's Stop action.
                sendBroadcast(new Intent("myfilter"));
                break;
            case R.id.ringtone:
                Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                startActivityForResult(picker, PICK_RINGTONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_RINGTONE && resultCode == RESULT_OK) {
            Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null pick leaves the previously saved ringtone in place, and cancelling the picker
            // changes nothing either.
            if (tone != null) {
                getSharedPreferences("SAVEDRINGTONE", MODE_PRIVATE).edit().putString("SAVEDRINGTONE", tone.toString()).commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive this
        // activity.
        unregisterReceiver(timerReceiver);
        super.onDestroy();
    }

    private void restoreOriginalVolume() {
        //TimerService stores the music volume that the ringing overrides.
        SharedPreferences saved = getSharedPreferences("SAVEDORIGINALVOLUME", MODE_PRIVATE);
        if (saved.contains("SAVEDORIGINALVOLUME")) {
            // Flags of 0 set the level without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, saved.getInt("SAVEDORIGINALVOLUME", 0), 0);
            // Removing the key makes the restore one-shot, so a later stop broadcast with no newly
            // saved value leaves the volume alone.
            saved.edit().remove("SAVEDORIGINALVOLUME").commit();
        }
    }
}
