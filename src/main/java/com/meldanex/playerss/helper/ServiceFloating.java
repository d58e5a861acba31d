/*
 * Keeps the close zone as an overlay window for as long as the service lives. onCreate inflates
 * the view, adds it hidden at the bottom centre and registers a receiver for the four actions.
 * onDestroy unregisters the receiver and removes the view. The receiver only toggles the view's
 * visibility and its selected state, and the view's layout decides how the selected state looks.
 */
package com.meldanex.playerss.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.meldanex.playerss.R;

/**
 * The "drop here to close" zone of the floating players (ServicePlayerFloating and
 * ServicePlayerFloatingWebView). It is a small overlay window at the bottom of the screen that
 * the players drive with broadcasts while the mini player is dragged:
 * show.delete.fl (finger down: show the zone), move.to.fl (player near the bottom: highlight it),
 * remove.to.fl (player moved back up: normal look), hidden.delete.fl (finger up: hide the zone).
 * The players decide themselves whether a drop closes them; nothing is sent back.
 */
public class ServiceFloating extends Service {

    /**
     * Both are set in onCreate and used by the receiver and by onDestroy.
     */
    private WindowManager windowManager;
    private View deleteView;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated without a parent, because the window's size and placement come from the
        // WindowManager params below.
        deleteView = LayoutInflater.from(this).inflate(R.layout.view_floating_delete, null);
        // Android 8.0 and above require TYPE_APPLICATION_OVERLAY for windows over other apps.
        // Older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // the zone never takes touches: the dragged player keeps them
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With BOTTOM gravity, y is the distance up from the bottom edge.
        params.y = getResources().getDimensionPixelSize(R.dimen.floating_delete_margin);
        // Starts hidden and appears only on the show action.
        deleteView.setVisibility(View.GONE);
        windowManager.addView(deleteView, params);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.movie.playerss.show.delete.fl");
        filter.addAction("action.movie.playerss.move.to.fl");
        filter.addAction("action.movie.playerss.remove.to.fl");
        filter.addAction("action.movie.playerss.hidden.delete.fl");
        // Registered at run time, so the receiver exists only between onCreate and onDestroy.
        // Broadcasts sent outside that span are lost.
        registerReceiver(deleteReceiver, filter);
    }

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.movie.playerss.show.delete.fl".equals(action)) {
                // Clears any highlight left over from an earlier drag, so the zone always appears
                // in its normal look.
                deleteView.setSelected(false);
                deleteView.setVisibility(View.VISIBLE);
            } else if ("action.movie.playerss.move.to.fl".equals(action)) {
                deleteView.setSelected(true);
            } else if ("action.movie.playerss.remove.to.fl".equals(action)) {
                deleteView.setSelected(false);
            } else if ("action.movie.playerss.hidden.delete.fl".equals(action)) {
                deleteView.setSelected(false);
                deleteView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the view is removed, so no broadcast can reach a
        // view that has already left the window.
        unregisterReceiver(deleteReceiver);
        windowManager.removeView(deleteView);
    }
}
