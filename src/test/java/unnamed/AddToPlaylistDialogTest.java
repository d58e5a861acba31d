/*
 * Robolectric tests for the add-to-playlist chooser opened from the floating main screen. A
 * broadcast carrying a video opens the dialog, and picking a row stores the video in that
 * playlist, shows a toast naming it and broadcasts a refresh. The second test checks that pausing
 * and resuming the screen leaves exactly one listener, so one broadcast yields one chooser.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.meldanex.playerss.AppLaunch;
import com.meldanex.playerss.MainActivityFloating;
import com.meldanex.playerss.object.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddToPlaylistDialogTest {

    /**
     * From the floating player: its INTENT_SHOW_DIALOG_ADD_PLAYLIST (videoObject) makes
     * MainActivityFloating open the dialog; picking a playlist adds the video to it and sends
     * refesh.my.playlist. (The library's ADD is followed in MyPlaylistFragmentTest.)
     */
    @Test
    public void floatingPlayersVideoIsAddedToThePlaylistPicked() throws Exception {
        // Playlists are created before launch, in this order, so "Gym" is expected at row 1 of the
        // chooser. Its id is kept to read its videos back.
        PlaylistLoader loader = new PlaylistLoader(RuntimeEnvironment.getApplication());
        loader.addPlaylist("Road trip");
        long gym = loader.addPlaylist("Gym");
        LocalServer server = AppLaunch.startServer(1);
        assertEquals(MainActivityFloating.class, AppLaunch.launch().getClass());

        VideoObject video = LibraryUi.video("enajtgCT3oP", "Easy Tomato Soup", 758);
        Intent add = new Intent("action.movie.playerss.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
        add.putExtra("videoObject", video);
        RuntimeEnvironment.getApplication().sendBroadcast(add);
        AlertDialog dialog = (AlertDialog) LibraryUi.dialog();
        assertEquals("Gym", dialog.getListView().getAdapter().getItem(1));
        // A null view is enough for the row click; position 1 and id 1 select "Gym".
        dialog.getListView().performItemClick(null, 1, 1);

        ArrayList<VideoObject> added = loader.getVideos(gym);
        assertEquals(1, added.size());
        assertEquals("Easy Tomato Soup", added.get(0).getTitle());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Gym"));
        // Every broadcast sent so far is scanned, because other broadcasts may come after the
        // refresh.
        boolean refreshed = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            refreshed |= "action.movie.playerss.refesh.my.playlist".equals(sent.getAction());
        }
        assertTrue(refreshed);
        server.stop();
    }

    /** The floating screen listens once, also after a pause and a resume: one broadcast, one chooser. */
    @Test
    public void oneChooserAfterTheScreenWasPausedAndResumed() throws Exception {
        LocalServer server = AppLaunch.startServer(1);
        Activity main = AppLaunch.launch();
        // A receiver registered again on resume without being dropped on pause would open two
        // choosers for the one broadcast below.
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);
        Intent add = new Intent("action.movie.playerss.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
        add.putExtra("videoObject", LibraryUi.video("enajtgCT3oP", "Easy Tomato Soup", 758));
        RuntimeEnvironment.getApplication().sendBroadcast(add);
        shadowOf(Looper.getMainLooper()).idle();
        int choosers = 0;
        // Counts AddToPlaylistDialog instances among the activity's framework fragments; exactly
        // one is expected.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            choosers += fragment instanceof AddToPlaylistDialog ? 1 : 0;
        }
        assertEquals(1, choosers);
        server.stop();
    }
}
