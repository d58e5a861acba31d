/*
 * Robolectric test for the DISCOVER screen. The discover mode is written to preferences before
 * launch, and rows then come from the local server. A tap starts PlayerActivity at the tapped
 * position, and scrolling to the end loads more pages.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.meldanex.playerss.AppLaunch;
import com.meldanex.playerss.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    /** With the discover setting on, DISCOVER lists the server's most popular videos, paged
     * as it scrolls; a tap plays. */
    @Test
    public void discoverListsPopularVideosFromTheServer() throws Exception {
        // Written with commit before launch, so the screen reads mode 1 when it is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putInt(AppPreferences.KEY_DISCOVER_MODE, 1).commit();
        LocalServer server = AppLaunch.startServer(0);
        Activity main = AppLaunch.launch();

        final View screen = LibraryUi.open(main, "DISCOVER");
        // Waits for at least ten rows; the first two titles fix the server's popularity order.
        ArrayList<String> rows = LibraryUi.waitRows(screen, 10);
        assertEquals("Knife Skills for Beginners", rows.get(0));
        assertEquals("Chickpea Curry in One Pot", rows.get(1));

        final RecyclerView list = LibraryUi.list(screen);
        // Tapping the second visible row must start PlayerActivity with videoPosition 1, so the
        // position follows the row index.
        list.getChildAt(1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("videoPosition", -1));

        // Once its end shows, the list brings the next pages.
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            @Override
            public boolean holds() {
                return LibraryUi.list(screen).getAdapter().getItemCount() >= 20;
            }
        }));
        server.stop();
    }
}
