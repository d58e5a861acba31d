/*
 * Wraps a receiver for ACTION_CLOSE_SYSTEM_DIALOGS and maps its reason extra to one of the two
 * listener callbacks. register and unregister use the Context given to the constructor and must be
 * called in pairs.
 */
package com.meldanex.playerss.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener about the system keys that take the user away from the app, as
 * ACTION_CLOSE_SYSTEM_DIALOGS reports them: the home key calls onHardwareStop() (the screens close
 * and the floating player collapses, as their code says); the recent-apps key calls
 * onHardwareStart().
 */
public class HardwareReceiver extends BroadcastReceiver {

    /**
     * Only these two reason values trigger a callback. Any other reason, or no reason at all, is
     * ignored.
     */
    private static final String EXTRA_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";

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
        // Listens only while registered. Calling unregister without an earlier register throws
        // IllegalArgumentException.
        context.registerReceiver(this, filter);
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener, events are dropped rather than queued.
        if (listener == null) {
            return;
        }
        String reason = intent.getStringExtra(EXTRA_REASON);
        if (REASON_HOME_KEY.equals(reason)) {
            listener.onHardwareStop();
        } else if (REASON_RECENT_APPS.equals(reason)) {
            listener.onHardwareStart();
        }
    }
}
