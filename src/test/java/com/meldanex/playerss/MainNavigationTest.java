/*
 * Launches the app to its main screen for every launch mode and discover setting and checks the
 * side menu. It checks the menu's entries and icons, and that tapping each entry shows the
 * matching fragment under the matching title with only that entry selected. It also checks that
 * the two broadcasts disable and re-enable the menu button, and which floating services the mode
 * starts. The static helpers are shared with other test classes. start() must run first, because
 * it sets the served config and the stored discover setting before it launches the activity the
 * other helpers read.
 */
package com.meldanex.playerss;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;
import unnamed.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu of the three main screens, discover off and on; helpers for the other main-screen tests. */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule(0);

    /**
     * LABELS and SCREENS are parallel lists: a label's index in LABELS picks its fragment's
     * class-name prefix in SCREENS. For example, "MY LIBRARY" at index 3 expects
     * "MyLibraryFragment".
     */
    static final List<String> LABELS = Arrays.asList("DISCOVER", "SEARCH", "HISTORY", "MY LIBRARY", "MY PLAYLISTS", "SETTINGS");
    static final List<String> SCREENS = Arrays.asList("Discover", "Search", "History", "MyLibrary", "MyPlaylist", "Settings");
    /**
     * Indexed by launch mode: the short class name of the player service each mode starts; mode
     * 0's empty entry is only ever asserted to be absent.
     */
    static final String[] SERVICES = {"", ".helper.ServicePlayerFloating", ".helper.ServicePlayerFloatingWebView"};

    @Test
    public void everyEntryShowsItsScreenAloneUnderItsTitle() throws Exception {
        // Six runs cover every pair of settings: run / 2 gives launch mode 0 to 2 and run % 2
        // gives discover off or on. For example, run 5 is mode 2 with discover on.
        for (int run = 0; run < 6; run++) {
            final int mode = run / 2, discover = run % 2;
            final AppCompatActivity main = start(server.get(), mode, discover);
            List<View> items = items(main);
            List<String> labels = new ArrayList<String>();
            for (View item : items) {
                labels.add(label(item));
                // Child 0 of each menu item is its icon and child 1 its label, the layout that
                // label() also relies on.
                assertTrue(((ImageView) ((ViewGroup) item).getChildAt(0)).getDrawable() != null);
            }
            // With discover off the menu has no DISCOVER entry, so subList(1, 6) drops it; with
            // discover on, subList(0, 6) keeps all six.
            assertEquals(LABELS.subList(1 - discover, 6), labels);
            // Step -1 checks the screen shown at start, which must be the first entry; each later
            // step taps one entry in turn, so Math.max(i, 0) makes steps -1 and 0 both expect the
            // first label.
            for (int i = -1; i < items.size(); i++) { // -1: the screen shown at start
                String label = labels.get(Math.max(i, 0));
                if (i >= 0) {
                    tap(main, label);
                }
                assertEquals("run " + run, label, ((TextView) main.findViewById(R.id.title)).getText().toString());
                assertEquals(SCREENS.get(LABELS.indexOf(label)) + "Fragment", shown(main).getClass().getSimpleName());
                for (int j = 0; j < items.size(); j++) {
                    // Exactly one item is selected: the one for the screen just shown.
                    assertEquals(label + " " + j, j == Math.max(i, 0), items.get(j).isSelected());
                }
            }
            // Broadcasts reach their receivers through the main looper, so it is idled before the
            // button's enabled state is read.
            main.sendBroadcast(new Intent("action.movie.playerss.INTENT_DISABLE_RESIDE_MENU"));
            shadowOf(main.getMainLooper()).idle();
            assertFalse(main.findViewById(R.id.icon).isEnabled());
            main.sendBroadcast(new Intent("action.movie.playerss.INTENT_ENABLE_RESIDE_MENU"));
            shadowOf(main.getMainLooper()).idle();
            assertTrue(main.findViewById(R.id.icon).isEnabled());
            final List<String> services = new ArrayList<String>();
            // Player services may start some time after launch, so every started service is
            // drained into the list until the mode's player service appears; in mode 0, which
            // starts none, the wait ends at once.
            AppLaunch.waitFor(new AppLaunch.Condition() {
                public boolean holds() {
                    for (Intent s; (s = shadowOf(main).getNextStartedService()) != null; ) {
                        services.add(s.getComponent().getShortClassName());
                    }
                    return services.contains(SERVICES[mode]) || mode == 0;
                }
            });
            // Modes 1 and 2 start ServiceFloating as well as their own player service; mode 0
            // starts neither.
            assertEquals("run " + run + services, mode > 0, services.contains(".helper.ServiceFloating"));
            assertEquals("run " + run + services, mode > 0, services.contains(SERVICES[mode]));
        }
    }

    /** Runs the app from its start to the main screen of this launch mode and discover setting. */
    static AppCompatActivity start(LocalServer server, int mode, int discover) throws Exception {
        // The config's isEnablePlayer takes the launch mode. The discover setting is committed
        // before launch, so the main screen reads both values at start.
        server.setConfig(AppLaunch.config("\"isEnablePlayer\": " + mode));
        prefs().edit().putInt(AppPreferences.KEY_DISCOVER_MODE, discover).commit();
        return (AppCompatActivity) AppLaunch.launch();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.PREFS_NAME, 0);
    }

    static List<View> items(Activity main) {
        // Collects every ResideMenuItem under the window's root view, in tree order.
        return find(main.getWindow().getDecorView(), ResideMenuItem.class, new ArrayList<View>());
    }

    static String label(View item) {
        return ((TextView) ((ViewGroup) item).getChildAt(1)).getText().toString();
    }

    /** Opens the menu with its button and taps the entry with this label, which closes it. */
    static void tap(Activity main, String label) {
        // The first ResideMenu under the root. The icon button must open it before an item is
        // clicked, which the assertion checks.
        ResideMenu menu = (ResideMenu) find(main.getWindow().getDecorView(), ResideMenu.class, new ArrayList<View>()).get(0);
        main.findViewById(R.id.icon).performClick();
        assertTrue(menu.isOpened());
        for (View item : items(main)) {
            if (label.equals(label(item))) {
                item.performClick();
            }
        }
        // Idling the main looper lets the menu finish closing before it is checked as closed.
        shadowOf(main.getMainLooper()).idle();
        assertFalse(menu.isOpened());
    }

    /** The one fragment of main_fragment on screen. */
    static Fragment shown(AppCompatActivity main) {
        List<Fragment> visible = new ArrayList<Fragment>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only visible fragments in the main_fragment container count; zero or several fail
            // the check, with the list printed in the message.
            if (f.isVisible() && f.getId() == R.id.main_fragment) {
                visible.add(f);
            }
        }
        assertEquals(visible.toString(), 1, visible.size());
        return visible.get(0);
    }

    /** The next activity started with this action (skipping e.g. permission requests). */
    static Intent started(Activity main, String action) {
        // Consumes started activities in order until one has the action; the ones skipped are gone
        // for later calls as well.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("nothing started with " + action);
    }

    /**
     * Depth-first search that does not descend into a match, so a view of the type nested inside
     * another match is not collected. It returns found so a caller can pass a fresh list in one
     * expression.
     */
    static List<View> find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                find(((ViewGroup) view).getChildAt(c), type, found);
            }
        }
        return found;
    }
}
