/*
 * Uses one notification id, updated in place on every show(). A foreground flag records whether
 * startForeground succeeded, so later calls only post updates and cancel() knows to leave the
 * foreground state. On Android 8.0 and later the channel is created in the constructor, before any
 * notification names it.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

/**
 * The floating players' notification: the playing video's title and channel, and a Close action
 * that broadcasts ACTION_NOTIFICATION_CLOSE. Built with a Service, the first show() makes the
 * service a foreground service, so the player keeps running while the app is in the background.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 1001;
    private static final String ACTION_CLOSE = "action.movie.playerss.ACTION_NOTIFICATION_CLOSE";

    private final Context context;
    private final NotificationManager manager;
    private boolean foreground;

    public NotificationHelper(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later a notification without a registered channel is not shown.
            // Creating an existing channel again keeps the user's settings for it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Player",
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Shows or updates the notification for the video. pausedByScreenOff marks playback that
     * stopped because the screen went off; the notification then says "Paused".
     */
    public void show(VideoObject video, boolean pausedByScreenOff) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and apps targeting Android 12 must state a
            // PendingIntent's mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Intent close = new Intent(ACTION_CLOSE);
        close.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across show() calls
        // instead of making a new one each time.
        PendingIntent closeIntent = PendingIntent.getBroadcast(context, 0, close, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(video.getTitle())
                .setContentText(video.getAuthor())
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", closeIntent);
        if (pausedByScreenOff) {
            builder.setSubText("Paused");
        }

        // Only the first successful show() goes through startForeground; afterwards notify() with
        // the same id updates the foreground notification.
        if (context instanceof Service && !foreground) {
            try {
                ((Service) context).startForeground(NOTIFICATION_ID, builder.build());
                foreground = true;
                return;
            } catch (IllegalStateException e) {
                // Android 12+ refuses to start a foreground service from the background; the
                // notification is still shown below.
                e.printStackTrace();
            }
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Removes the notification (and the service's foreground state). */
    public void cancel() {
        // foreground is true only when context is a Service, so the cast holds;
        // stopForeground(true) also removes that notification.
        if (foreground) {
            ((Service) context).stopForeground(true);
            foreground = false;
        }
        manager.cancel(NOTIFICATION_ID);
    }
}
