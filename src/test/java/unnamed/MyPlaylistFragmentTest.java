package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldanex.playerss.AppLaunch;
import com.meldanex.playerss.LocalServerRule;
import com.meldanex.playerss.PlayerActivity;
import com.meldanex.playerss.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPlaylistFragmentTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule(0);

    /**
     * A playlist made with NEW PLAYLIST is listed; videos added from the library's edit mode
     * show in its detail and play from there; back returns to the list; edit/select/delete removes it
     * together with its videos' membership.
     */
    @Test
    public void playlistIsCreatedFilledOpenedAndDeleted() throws Exception {
        Activity main = AppLaunch.launch();
        LibraryHelper.addToLibrary(main, LibraryUi.video("enajtgCT3oP", "Easy Tomato Soup", 758));
        LibraryHelper.addToLibrary(main, LibraryUi.video("WXUPFb21QBR", "One Pan Lemon Chicken", 903));

        View playlists = LibraryUi.open(main, "MY PLAYLISTS");
        LibraryUi.click(playlists, R.id.txt_new_playlist);
        AlertDialog ask = (AlertDialog) LibraryUi.dialog();
        LibraryUi.find(ask.getWindow().getDecorView(), EditText.class, null).setText("Road trip");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryUi.assertRows(playlists, "Road trip");

        View library = LibraryUi.open(main, "MY LIBRARY");
        LibraryUi.waitRows(library, 2);
        LibraryUi.click(library, R.id.txt_edit);
        LibraryUi.click(library, R.id.txt_select);
        LibraryUi.click(library, R.id.txt_add);
        ((AlertDialog) LibraryUi.dialog()).getListView().performItemClick(null, 0, 0);

        playlists = LibraryUi.open(main, "MY PLAYLISTS");
        LibraryUi.waitRows(playlists, 1);
        LibraryUi.list(playlists).getChildAt(0).performClick();
        LibraryUi.idle();
        ViewGroup detail = (ViewGroup) playlists.findViewById(R.id.frame_root);
        LibraryUi.assertRows(detail, "One Pan Lemon Chicken", "Easy Tomato Soup");
        LibraryUi.list(detail).getChildAt(1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("videoPosition", -1));

        main.onBackPressed();
        LibraryUi.idle();
        assertEquals(0, detail.getChildCount());

        long id = new PlaylistLoader(main).getPlaylists().get(0).getId();
        LibraryUi.click(playlists, R.id.txt_edit);
        LibraryUi.click(playlists, R.id.txt_select);
        assertTrue(playlists.findViewById(R.id.txt_delete).isEnabled());
        LibraryUi.click(playlists, R.id.txt_select);
        LibraryUi.list(playlists).getChildAt(0).performClick();
        LibraryUi.click(playlists, R.id.txt_delete);
        ((AlertDialog) LibraryUi.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryUi.waitShown(playlists, R.id.txt_noplaylist);
        assertEquals(0, LibraryUi.rows(playlists).size());
        assertEquals(0, new PlaylistLoader(main).getVideos(id).size());
    }

    /** Back from a playlist's detail only leaves the detail; back at the list then asks to exit. */
    @Test
    public void backFromTheDetailDoesNotExit() throws Exception {
        new PlaylistLoader(RuntimeEnvironment.getApplication()).addPlaylist("Road trip");
        Activity main = AppLaunch.launch();
        View playlists = LibraryUi.open(main, "MY PLAYLISTS");
        LibraryUi.waitRows(playlists, 1);
        LibraryUi.list(playlists).getChildAt(0).performClick();
        LibraryUi.idle();
        Dialog before = ShadowDialog.getLatestDialog();

        main.onBackPressed();
        LibraryUi.idle();
        assertEquals(0, ((ViewGroup) playlists.findViewById(R.id.frame_root)).getChildCount());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        TextView ask = (TextView) LibraryUi.dialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.exit_app_000), ask.getText().toString());
    }
}
