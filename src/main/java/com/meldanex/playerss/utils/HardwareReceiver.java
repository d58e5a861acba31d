package com.meldanex.playerss.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Tells a listener about the hardware events that take the user away from the app: the home key
 * (ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey") and the screen turning off call
 * onHardwareStop() (the screens close and the floating player collapses, as their code says); the
 * screen turning on calls onHardwareStart().
 */
public class HardwareReceiver extends BroadcastReceiver {

    private static final String EXTRA_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";

    public interface HardwareListener {
        void onHardwareStart();

        void onHardwareStop();
    }

    private final Context context;
    private HardwareListener listener;

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    public void setListener(HardwareListener listener) {
        this.listener = listener;
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            if (REASON_HOME_KEY.equals(intent.getStringExtra(EXTRA_REASON))) {
                listener.onHardwareStop();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            listener.onHardwareStop();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            listener.onHardwareStart();
        }
    }
}
