package com.pelnemex.nap.naptime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //The alarm set by TimerService starts it again on its ringing path.
        Intent service = new Intent(context, TimerService.class);
        service.putExtra("isalarm", intent.getBooleanExtra("alarm", false));
        context.startService(service);
    }
}
