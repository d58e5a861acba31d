/*
 * Robolectric test for the HISTORY screen. Each video is played through AppUtils.playVideo, and
 * the started PlayerActivity is then built and set up so that it records the play. The screen must
 * list the most recent play first, and a tap must start PlayerActivity with the history list and
 * the tapped index.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meldanex.playerss.AppLaunch;
import com.meldanex.playerss.PlayerActivity;
import com.meldanex.playerss.object.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /** Two videos played in PlayerActivity show in HISTORY newest first; a tap plays from that row. */
    @Test
    public void playedVideosShowNewestFirstAndPlayFromTheRowTapped() throws Exception {
        LocalServer server = AppLaunch.startServer(0);
        Activity main = AppLaunch.launch();
        ArrayList<VideoObject> videos = new ArrayList<>(Arrays.asList(
                LibraryUi.video("enajtgCT3oP", "Easy Tomato Soup in 20 Minutes", 758),
                LibraryUi.video("WXUPFb21QBR", "One Pan Lemon Chicken for Busy Nights", 903)));
        // Iteration 0 plays the soup video and iteration 1 the chicken video, so the chicken video
        // is the newest entry.
        for (int i = 0; i < 2; i++) {
            AppUtils.playVideo(main, videos, i);
            // setup runs the player's lifecycle on the intent just started; without it nothing is
            // recorded in the history.
            Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            LibraryUi.idle();
        }

        View screen = LibraryUi.open(main, "HISTORY");
        LibraryUi.assertRows(screen, "One Pan Lemon Chicken for Busy Nights", "Easy Tomato Soup in 20 Minutes");

        // Row 1 is the older soup video. The extras show that the list passed is in history order,
        // with enajtgCT3oP at index 1, not the order of the original play list.
        LibraryUi.list(screen).getChildAt(1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("videoPosition", -1));
        ArrayList<VideoObject> list = play.getParcelableArrayListExtra("videoLists");
        assertEquals("enajtgCT3oP", list.get(1).getVideoId());
        server.stop();
    }
}
