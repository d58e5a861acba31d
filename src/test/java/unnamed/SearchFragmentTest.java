package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.meldanex.playerss.AppLaunch;
import com.meldanex.playerss.LocalServerRule;
import com.meldanex.playerss.R;
import com.meldanex.playerss.object.ChannelObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The search screen as the app opens it, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule(0);

    static final int TRACKS = R.id.listview_track, PLAYLISTS = R.id.listview_playlist, CHANNELS = R.id.listview_channel;

    public static SearchFragment fragment(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment && f.isVisible()) return (SearchFragment) f;
        }
        throw new AssertionError("no search screen");
    }

    public static void type(View screen, String word, boolean submit) {
        AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.auto_text);
        box.requestFocus();
        box.setText(word);
        if (submit) box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static boolean shown(View screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int rows(View screen, int list) {
        return ((ListView) screen.findViewById(list)).getAdapter().getCount();
    }

    public static void waitResults(final View screen) throws Exception {
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() { return shown(screen, R.id.layout_search_main); }
        }));
    }

    public static View screen() throws Exception {
        return fragment(AppLaunch.launch()).getView();
    }

    /** From the app's start: searches the word and waits for the results. */
    public static View search(String word) throws Exception {
        View screen = screen();
        type(screen, word, true);
        waitResults(screen);
        return screen;
    }

    public static Intent tap(View screen, int list, int position) {
        ListView view = (ListView) screen.findViewById(list);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        return shadowOf((Activity) screen.getContext()).getNextStartedActivity();
    }

    static String seeAll(View screen, int id) {
        screen.findViewById(id).performClick();
        return shadowOf((Activity) screen.getContext()).getNextStartedActivity().getStringExtra("keyword");
    }

    @Test
    public void searchShowsTheThreeListsAndOpensEach() throws Exception {
        View screen = search("chess");
        assertEquals(8, rows(screen, TRACKS));
        assertEquals(3, rows(screen, PLAYLISTS));
        assertEquals(1, rows(screen, CHANNELS));
        Intent play = tap(screen, TRACKS, 2);
        assertEquals("com.meldanex.playerss.PlayerActivity", play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("videoPosition", -1));
        assertTrue(tap(screen, PLAYLISTS, 0).getStringExtra("playlistName").startsWith("Chess"));
        assertEquals("Quiet Gambit Chess", ((ChannelObject) tap(screen, CHANNELS, 0).getParcelableExtra("channelObject")).getTitle());
        for (int id : new int[] {R.id.txt_seeall_tracks, R.id.txt_seeall_playlists, R.id.txt_seeall_channels}) {
            assertEquals("chess", seeAll(screen, id));
        }

        // Typing shows the server's suggestions; picking one searches it.
        final AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.auto_text);
        type(screen, "endgam", false);
        assertTrue(shown(screen, R.id.img_clear_text_search));
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() { return box.isPopupShowing(); }
        }));
        String picked = (String) box.getAdapter().getItem(0);
        assertTrue(picked.toLowerCase().contains("endgam"));
        box.onCommitCompletion(new CompletionInfo(0, 0, picked));
        waitResults(screen);
        assertEquals(picked, seeAll(screen, R.id.txt_seeall_tracks));

        screen.findViewById(R.id.img_clear_text_search).performClick();
        assertEquals("", box.getText().toString());
        assertFalse(shown(screen, R.id.img_clear_text_search));
    }

    @Test
    public void pickSearchesTheTappedRowWhenItsOwnSuggestionsComeBackFirst() throws Exception {
        SearchFragment search = fragment(AppLaunch.launch());
        View screen = search.getView();
        final AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.auto_text);
        type(screen, "ba", false);
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() { return box.isPopupShowing() && box.getAdapter().getCount() > 2; }
        }));
        String picked = (String) box.getAdapter().getItem(2);
        // as if the request that putting the pick into the box starts had already answered
        search.suggestions = ContentRepository.getSuggestions(picked, ApiConfig.getApiKey(search.getActivity()));
        box.onCommitCompletion(new CompletionInfo(2, 2, picked));
        waitResults(screen);
        assertEquals(picked, seeAll(screen, R.id.txt_seeall_tracks));
    }

    @Test
    public void searchWaitsForAllThreeLists() throws Exception {
        SearchFragment search = fragment(AppLaunch.launch());
        final View screen = search.getView();
        synchronized (search.channelRepository) { // holds the channel list back
            type(screen, "chess", true);
            assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
                public boolean holds() { return rows(screen, TRACKS) == 8 && rows(screen, PLAYLISTS) == 3; }
            }));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shown(screen, R.id.layout_search_main));
            assertTrue(shown(screen, R.id.progressBar));
        }
        waitResults(screen);
        assertEquals(1, rows(screen, CHANNELS));
    }

    /** The ad due after a second search is dropped when the user left the search screen during its 2 s wait. */
    @Test
    public void adDueAfterLeavingTheScreenIsDropped() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putInt(AppPreferences.KEY_AD_FREQUENCY, 1).putInt(AppPreferences.KEY_SEARCH_COUNT, 1).commit();
        FragmentActivity main = (FragmentActivity) AppLaunch.launch();
        SearchFragment search = fragment(main);
        type(search.getView(), "chess", true);
        main.getSupportFragmentManager().beginTransaction().remove(search).commitNow();
        assertEquals(2, new AppPreferences(main).getSearchCount()); // the ad is due
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle(); // runs the ad's callback, which must not touch the gone screen
    }

    @Test
    public void emptyBoxNoMatchAndNoNetwork() throws Exception {
        View screen = screen();
        assertTrue(shown(screen, R.id.layout_no_result));
        type(screen, "chess", true);
        waitResults(screen);
        type(screen, "xyzzy", true);
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() { return shown(screen, R.id.layout_no_result); }
        }));
        assertFalse(shown(screen, R.id.layout_search_main));

        shadowOf((ConnectivityManager) screen.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(screen, "chess", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(screen, R.id.layout_no_result));
    }
}
