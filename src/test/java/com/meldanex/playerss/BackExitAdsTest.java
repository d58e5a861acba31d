package com.meldanex.playerss;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import unnamed.AppPreferences;
import unnamed.PlaylistLoader;

import static com.meldanex.playerss.MainNavigationTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Back, the exit dialog and the ads of the three main screens. */
@RunWith(RobolectricTestRunner.class)
public class BackExitAdsTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule(0);

    /**
     * The store page the dialog's Ok button is expected to open for this app.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.meldanex.playerss";

    @Test
    public void splashAdAfterThreeSecondsThenBackShowsExitDialog() throws Exception {
        // Each round starts one of the three main screens. ShadowLog is cleared at the top of the
        // round, so a line logged in the previous mode cannot satisfy this mode's wait.
        for (int mode = 0; mode < 3; mode++) {
            ShadowLog.clear();
            // Taken before start, so the elapsed time includes launch itself and only a lower
            // bound is checked.
            long started = System.nanoTime();
            AppCompatActivity main = start(server.get(), mode, 0);
            assertTrue(AppLaunch.waitFor(logged("startapp loadAd with listener")));
            assertTrue(System.nanoTime() - started >= 3000000000L); // the splash request comes after 3 s
            AlertDialog dialog = back(main);
            assertEquals(main.getString(R.string.exit_app_000),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            click(dialog, AlertDialog.BUTTON_NEGATIVE); // Ok
            assertEquals(STORE, started(main, Intent.ACTION_VIEW).getDataString());
            // Ok closes the dialog but leaves the screen open.
            assertFalse(dialog.isShowing() || main.isFinishing());
            // Set before the second back, so the Exit click goes through the exit ad that is
            // checked below.
            new AppPreferences(main).setAdmobEnable(1);
            dialog = back(main);
            // Cleared just before the click, so the isReady line found afterwards can only come
            // from Exit.
            ShadowLog.clear();
            click(dialog, AlertDialog.BUTTON_POSITIVE); // Exit: the exit ad, then finish
            assertTrue(logged("startapp isReady").holds() && main.isFinishing());
        }
    }

    @Test
    public void backOnAnOpenPlaylistLeavesItFirstWithDiscoverOffAndOn() throws Exception {
        // Added once before all the runs, so every screen's MY PLAYLISTS list has at least this
        // row to open.
        new PlaylistLoader(RuntimeEnvironment.getApplication()).addPlaylist("Road trip");
        // Six runs pair each mode with a third start argument of 0 and 1: run / 2 gives
        // 0,0,1,1,2,2 and run % 2 alternates, e.g. run 3 is mode 1 with 1.
        for (int run = 0; run < 6; run++) {
            AppCompatActivity main = start(server.get(), run / 2, run % 2);
            tap(main, "MY PLAYLISTS");
            final RecyclerView list = (RecyclerView) shown(main).getView()
                    .findViewById(R.id.card_recycler_view);
            // The rows load asynchronously, so the test waits for the first child before counting
            // fragments.
            assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
                public boolean holds() {
                    return list.getChildCount() > 0;
                }
            }));
            // The count before opening the detail. The detail adds exactly one fragment, and back
            // must remove just that one without showing the exit dialog.
            int fragments = main.getSupportFragmentManager().getFragments().size();
            list.getChildAt(0).performClick(); // opens the playlist's detail
            shadowOf(main.getMainLooper()).idle();
            assertEquals(fragments + 1, main.getSupportFragmentManager().getFragments().size());
            main.onBackPressed();
            shadowOf(main.getMainLooper()).idle();
            assertEquals("run " + run, fragments, main.getSupportFragmentManager().getFragments().size());
            assertFalse("run " + run, showing(ShadowDialog.getLatestDialog()));
            // With the detail gone, a second back reaches the exit dialog; dismissing it leaves
            // nothing showing for the next run.
            back(main).dismiss();
        }
    }

    @Test
    public void backWhilePlayerExpandedBroadcastsAndAdFreeFloatingScreensJustFinish() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            AppCompatActivity main = start(server.get(), mode, 0);
            // With player mode 1, back sends the float-show broadcast and neither asks to exit nor
            // finishes.
            new AppPreferences(main).setPlayerMode(1);
            main.onBackPressed();
            // Earlier broadcasts from start-up stay recorded, so only the last one is examined.
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            Intent last = sent.get(sent.size() - 1);
            assertEquals("action.movie.playerss.INTENT_FLOAT_SHOW", last.getAction());
            assertEquals(1, last.getIntExtra("showFloat", 0));
            assertFalse(showing(ShadowDialog.getLatestDialog()) || main.isFinishing());
            new AppPreferences(main).setPlayerMode(0);
            // commit writes synchronously, so the ad-free flag is in place before the next back
            // reads it.
            prefs().edit().putBoolean(AppPreferences.KEY_AD_FREE, true).commit();
            main.onBackPressed(); // MainActivity has no ad-free setting: it still asks
            // Modes 1 and 2 finish at once with no dialog, e.g. mode 2 gives isFinishing true and
            // showing false; only mode 0 asks.
            assertEquals("mode " + mode, mode > 0, main.isFinishing());
            assertEquals("mode " + mode, mode == 0, showing(ShadowDialog.getLatestDialog()));
            prefs().edit().putBoolean(AppPreferences.KEY_AD_FREE, false).commit();
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void facebookSplashErrorFallsBackToStartApp() throws Exception {
        // Set once before all three modes, so every splash request goes to Facebook first.
        prefs().edit().putInt(AppPreferences.KEY_AD_NETWORK, 1).commit();
        for (int mode = 0; mode < 3; mode++) {
            ShadowLog.clear();
            start(server.get(), mode, 0);
            assertTrue(AppLaunch.waitFor(logged("startapp loadAd with listener")));
            // (?s) lets the dot match newlines, so the three calls must appear in this order
            // anywhere in the multi-line log. The log itself serves as the failure message.
            assertTrue(adLog(), adLog().matches("(?s).*facebook loadAd.*facebook onError.*startapp init.*"));
        }
    }

    /**
     * Returns a condition for waitFor that reads the whole log again on every check.
     */
    private static AppLaunch.Condition logged(final String text) {
        return new AppLaunch.Condition() {
            public boolean holds() {
                return adLog().contains(text);
            }
        };
    }

    /** What the ad stand-ins logged, one call a line. */
    private static String adLog() {
        StringBuilder log = new StringBuilder();
        // Only the AdStandIn tag is read, so other lines the app logs never match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdStandIn")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    /** Presses back and returns the dialog it shows. */
    private static AlertDialog back(AppCompatActivity main) {
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when back finished the screen or showed nothing, instead of returning a
        // closed dialog.
        assertTrue(showing(dialog));
        return (AlertDialog) dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted, such as starting the store intent or finishing the screen,
        // before the caller checks.
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    private static boolean showing(Dialog dialog) {
        // Accepts null, since getLatestDialog returns null when no dialog has been shown.
        return dialog != null && dialog.isShowing();
    }
}
