/*
 * Asks for the notification permission from the launch activity, but only on Android 13 or later
 * and only while the permission is not granted. In every other case init does nothing.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Start-up work that needs the launch screen. On Android 13 and later the players' notification
 * (with its close action) shows only with the notification permission, so it is asked for here
 * once, while it is not granted.
 */
public class StartupHelper {

    private static final int REQUEST_NOTIFICATIONS = 1;

    private StartupHelper() {
    }

    public static void init(Activity activity) {
        // The permission exists only from API 33, so the version is checked first. The answer
        // reaches the activity's permission callback with REQUEST_NOTIFICATIONS as its request
        // code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }
}
