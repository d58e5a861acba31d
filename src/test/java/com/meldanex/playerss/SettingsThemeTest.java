/*
 * Runs through all three launch modes in one test, picking a different theme colour in settings
 * each time. For each pick it checks that the colour is broadcast, stored, and applied to the
 * toolbar, the content background, the status bar and the settings views. Each run expects the
 * toolbar to start in the colour picked in the run before, so the runs depend on their order.
 * After the loop, the share, rate and feedback rows of the last settings screen are tapped and the
 * intents they start are checked.
 */
package com.meldanex.playerss;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppUtils;

import static com.meldanex.playerss.MainNavigationTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A colour pick in settings repaints the main and settings screens; share, rate and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsThemeTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule(0);


    @Test
    public void colourPickRepaintsMainAndSettingsScreensAndRowsOpenTheirPages() throws Exception {
        // Carries the last picked colour into the next run, whose newly launched main screen must
        // start in it.
        int picked = 0xFF000000; // unset theme: black
        AppCompatActivity main = null;
        View settings = null;
        for (int mode = 0; mode < 3; mode++) {
            main = start(server.get(), mode, 0);
            assertEquals(picked, paint(main.findViewById(R.id.toolbar)));
            tap(main, "SETTINGS");
            settings = shown(main).getView();
            RecyclerView grid = (RecyclerView) settings.findViewById(R.id.recycler_view_color);
            assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            // Mode 0, 1 and 2 tap swatch 4, 5 and 6. The expected colour is read from the swatch's
            // own background, not written out in the test.
            View swatch = grid.getChildAt(4 + mode);
            picked = paint(swatch.findViewById(R.id.view_color_swatch));
            swatch.performClick();
            shadowOf(main.getMainLooper()).idle();
            // The most recent broadcast must be the colour-change action.
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            assertEquals("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE", sent.get(sent.size() - 1).getAction());
            assertEquals(picked, new AppPreferences(main).getThemeColor());
            assertEquals(picked, paint(main.findViewById(R.id.toolbar)));
            // The background and status bar colours are derived from the stored theme by AppUtils,
            // so they are compared with its results rather than with the raw pick.
            assertEquals(AppUtils.getBackgroundColor(main), paint(main.findViewById(R.id.content_background)));
            assertEquals(AppUtils.getStatusBarColor(main), main.getWindow().getStatusBarColor());
            assertEquals(picked, paint(settings.findViewById(R.id.view_color2)));
            assertEquals(picked, paint(grid));
        }
        String store = "https://play.google.com/store/apps/details?id=com.meldanex.playerss";
        settings.findViewById(R.id.view_share).performClick();
        // started() skips other activities, such as permission requests. The share chooser wraps
        // an intent whose text must be the store page link.
        Intent share = started(main, Intent.ACTION_CHOOSER);
        assertEquals(store, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        settings.findViewById(R.id.view_rate).performClick();
        assertEquals(store, started(main, Intent.ACTION_VIEW).getDataString());
        settings.findViewById(R.id.view_feedback).performClick();
        assertEquals("mailto:", started(main, Intent.ACTION_SENDTO).getDataString());
    }

    private static int paint(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
