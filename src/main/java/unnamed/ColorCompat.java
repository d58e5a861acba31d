/*
 * Wraps ContextCompat.getColor so every caller resolves colour resources the same way on old and
 * new API levels.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/** Colour resources on every API level. */
public class ColorCompat {

    private ColorCompat() {
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
