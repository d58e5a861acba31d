/*
 * Follows the screens that search opens: the SEE ALL lists of videos, playlists and channels, a
 * channel's screen with its two tabs, and a playlist's screen, all fed by the local server. seeAll
 * types a word, waits for results, taps a SEE ALL button and builds the activity it started.
 * pageToEnd then scrolls that list until no more rows arrive and checks that nothing more is
 * loaded afterwards. Expected counts are the server's totals for each word, e.g. 24 videos for
 * kitchen. Each screen is built from the intent the previous one recorded, so extras pass along as
 * in the app.
 */
package com.meldanex.playerss;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldanex.playerss.object.ChannelObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import unnamed.ChannelVideosFragment;
import unnamed.SearchFragmentTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The screens the search screen opens; each list pages to the server's total and stops. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule(0);

    /**
     * Builds whichever activity the intent names, with that intent, so its extras reach onCreate.
     */
    static Activity start(Intent next) throws Exception {
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Searches the word and taps a SEE ALL; returns that list. */
    static RecyclerView seeAll(View search, String word, int button) throws Exception {
        SearchFragmentTest.type(search, word, true);
        SearchFragmentTest.waitResults(search);
        search.findViewById(button).performClick();
        // Takes the intent the search screen's activity started and builds that list screen; every
        // list here shares the card_recycler_view id.
        return (RecyclerView) start(shadowOf((Activity) search.getContext()).getNextStartedActivity()).findViewById(R.id.card_recycler_view);
    }

    /** Scrolls until no page comes, checks that none is asked for after that, returns the row count. */
    static int pageToEnd(RecyclerView list) throws Exception {
        final RecyclerView.Adapter<?> rows = list.getAdapter();
        // The list counts as settled once it has rows and its last row's view type equals the
        // first's. While the types differ, the list is taken as still loading a page.
        AppLaunch.Condition settled = new AppLaunch.Condition() {
            public boolean holds() {
                int n = rows.getItemCount();
                return n > 0 && rows.getItemViewType(n - 1) == rows.getItemViewType(0);
            }
        };
        assertTrue(AppLaunch.waitFor(settled));
        // count starts at -1, so the first round always runs. Scrolling stops once a round leaves
        // the row count unchanged, e.g. 24 before and 24 after, or after 10 rounds.
        for (int i = 0, count = -1; i < 10 && count != rows.getItemCount(); i++) {
            count = rows.getItemCount();
            // 100000 px reaches the end of any list here, and reaching the end is what asks for
            // the next page.
            list.scrollBy(0, 100000);
            assertTrue(AppLaunch.waitFor(settled));
        }
        // An array, so the anonymous observer can add to the count.
        final int[] inserted = {0};
        rows.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int n) { inserted[0] += n; }
        });
        // Ten idles with 20 ms sleeps give a late page about 200 ms to arrive, and any row it
        // inserts fails the check below.
        for (int i = 0; i < 10; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, inserted[0]);
        return rows.getItemCount();
    }

    static Intent tapLast(RecyclerView list) {
        // The last attached child is the last row only because pageToEnd has scrolled to the end.
        list.getChildAt(list.getChildCount() - 1).performClick();
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void videosPageToTheEndAndPlay() throws Exception {
        View search = SearchFragmentTest.screen();
        // endgame has only 2 videos: one page, after which no page is asked for.
        assertEquals(2, pageToEnd(seeAll(search, "endgame", R.id.txt_seeall_tracks)));
        RecyclerView list = seeAll(search, "kitchen", R.id.txt_seeall_tracks);
        assertEquals("Search video 'kitchen'", text((Activity) list.getContext(), R.id.title));
        assertEquals(24, pageToEnd(list));
        Intent play = tapLast(list);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // videoPosition is zero-based, so the 24th and last row gives 23.
        assertEquals(23, play.getIntExtra("videoPosition", -1));
    }

    @Test
    public void playlistsPageToTheEndAndOpen() throws Exception {
        View search = SearchFragmentTest.screen();
        assertEquals(1, pageToEnd(seeAll(search, "endgame", R.id.txt_seeall_playlists)));
        // A single letter matches many playlists, so this list needs several pages to reach its
        // total of 12.
        RecyclerView list = seeAll(search, "e", R.id.txt_seeall_playlists);
        assertEquals(12, pageToEnd(list));
        Intent open = tapLast(list);
        assertEquals(VideoDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Garden Through the Seasons", open.getStringExtra("playlistName"));
    }

    @Test
    public void channelsPageToTheEndAndOpen() throws Exception {
        View search = SearchFragmentTest.screen();
        assertEquals(1, pageToEnd(seeAll(search, "chess", R.id.txt_seeall_channels)));
        RecyclerView list = seeAll(search, "studio", R.id.txt_seeall_channels);
        assertEquals(11, pageToEnd(list));
        // The channel screen receives the tapped channel as a parcelable extra.
        assertEquals("Kestrel Studio", ((ChannelObject) tapLast(list).getParcelableExtra("channelObject")).getTitle());
    }

    @Test
    public void channelShowsItsInfoAndBothTabs() throws Exception {
        // Taps the first channel in kitchen's results and builds the channel screen from the
        // intent that tap starts.
        Activity screen = start(SearchFragmentTest.tap(SearchFragmentTest.search("kitchen"), R.id.listview_channel, 0));
        assertEquals("Kettle and Crumb Kitchen", text(screen, R.id.txt_channel_name));
        // The count appears with digit grouping, e.g. 184,000.
        assertEquals("Subscribers : 184,000", text(screen, R.id.txt_subscribed));
        // Each tab fragment has its own list: the videos tab pages to 24 rows and the playlists
        // tab to 2.
        for (Fragment tab : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            RecyclerView rows = (RecyclerView) tab.getView().findViewById(R.id.card_recycler_view);
            assertEquals(tab instanceof ChannelVideosFragment ? 24 : 2, pageToEnd(rows));
        }
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPagerChannel);
        // Pairs of action and x coordinate, forming a drag from x 300 to 10 toward the left. The
        // pager stays on page 0, so pages change only through the tab strip.
        int[] swipe = {MotionEvent.ACTION_DOWN, 300, MotionEvent.ACTION_MOVE, 150, MotionEvent.ACTION_MOVE, 10, MotionEvent.ACTION_UP, 10};
        // Event times grow by 20 ms per event, since i steps by 2 and the time is i * 10; y stays
        // at 100.
        for (int i = 0; i < swipe.length; i += 2) pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, swipe[i], swipe[i + 1], 100, 0));
        assertEquals(0, pager.getCurrentItem());
        // The strip's first child holds the tab titles, and its child 1 is the playlists tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tapstrip)).getChildAt(0);
        assertEquals("Playlists", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    /** A channel screen re-created (rotated) lists the channel's videos and playlists again. */
    @Test
    public void channelScreenRecreatedListsItsTabsAgain() throws Exception {
        Intent open = SearchFragmentTest.tap(SearchFragmentTest.search("kitchen"), R.id.listview_channel, 0);
        // recreate destroys the activity and builds a new instance, as a rotation does, so the
        // fragments checked below belong to the new instance.
        FragmentActivity screen = Robolectric.buildActivity(DetailChannelActivity.class, open).setup().recreate().get();
        for (Fragment tab : screen.getSupportFragmentManager().getFragments()) {
            RecyclerView rows = (RecyclerView) tab.getView().findViewById(R.id.card_recycler_view);
            assertEquals(tab instanceof ChannelVideosFragment ? 24 : 2, pageToEnd(rows));
        }
    }

    /** The see-all and channel screens, paused and resumed, keep one registration of their receiver. */
    @Test
    public void screensKeepOneReceiverAfterPauseAndResume() throws Exception {
        View search = SearchFragmentTest.search("kitchen");
        // The channel intent comes first; the three SEE ALL taps fill the remaining slots in
        // order.
        Intent[] opened = {SearchFragmentTest.tap(search, R.id.listview_channel, 0), null, null, null};
        int[] seeAll = {R.id.txt_seeall_tracks, R.id.txt_seeall_playlists, R.id.txt_seeall_channels};
        for (int i = 0; i < seeAll.length; i++) {
            // All three buttons are clicked on the same search result, and each click's intent is
            // taken off the queue at once.
            search.findViewById(seeAll[i]).performClick();
            opened[i + 1] = shadowOf((Activity) search.getContext()).getNextStartedActivity();
        }
        for (Intent next : opened) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Two pause/resume cycles, so registering on resume and unregistering on pause must
            // balance out to exactly one.
            Robolectric.buildActivity(cls, next).setup().pause().resume().pause().resume();
            int registered = 0;
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                // Matches receivers whose class is nested in the screen's class by the $ prefix,
                // so receivers of screens built earlier in the loop are not counted.
                if (w.getBroadcastReceiver().getClass().getName().startsWith(cls.getName() + "$")) registered++;
            }
            assertEquals(cls.getSimpleName(), 1, registered);
        }
    }

    @Test
    public void playlistShowsItsVideosPagedToTheEnd() throws Exception {
        Activity screen = start(SearchFragmentTest.tap(SearchFragmentTest.search("sunday"), R.id.listview_playlist, 0));
        assertEquals("Sunday Morning Mix", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.card_recycler_view);
        assertEquals(24, pageToEnd(list));
        // The 24th and last row plays at zero-based position 23.
        assertEquals(23, tapLast(list).getIntExtra("videoPosition", -1));
    }
}
