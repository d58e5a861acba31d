package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldanex.playerss.AppLaunch;
import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helper for the library screens: side-menu taps, the screen shown, its list rows. */
final class LibraryUi {
    private LibraryUi() {
    }

    static VideoObject video(String id, String title, long duration) {
        VideoObject video = new VideoObject();
        video.setVideoId(id);
        video.setTitle(title);
        video.setDuration(duration);
        return video;
    }

    /** Taps the side-menu entry titled so, and returns the screen it shows. */
    static View open(Activity main, String title) {
        ((View) find(main.getWindow().getDecorView(), TextView.class, title).getParent()).performClick();
        idle();
        ViewGroup container = (ViewGroup) main.findViewById(R.id.main_fragment);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view of this type (and with this text, unless null) in the tree; menu items come first. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list of this screen, laid out so that its rows exist. */
    static RecyclerView list(View screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.card_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The titles (or playlist names) of the rows the screen's list shows (not the loading row). */
    static ArrayList<String> rows(View screen) {
        RecyclerView list = list(screen);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.txt_title);
            if (title == null) {
                title = (TextView) row.findViewById(R.id.txt_playlist_name);
            }
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Waits until the screen's list shows at least this many rows, and returns their titles. */
    static ArrayList<String> waitRows(final View screen, final int count) throws Exception {
        AppLaunch.waitFor(new AppLaunch.Condition() {
            @Override
            public boolean holds() {
                return rows(screen).size() >= count;
            }
        });
        return rows(screen);
    }

    /** Waits until the screen's view with this id shows. */
    static void waitShown(final View screen, final int id) throws Exception {
        AppLaunch.waitFor(new AppLaunch.Condition() {
            @Override
            public boolean holds() {
                return screen.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Waits until the screen's list shows these rows (10 s at most), and asserts it does. */
    static void assertRows(final View screen, String... expected) throws Exception {
        final List<String> titles = Arrays.asList(expected);
        AppLaunch.waitFor(new AppLaunch.Condition() {
            @Override
            public boolean holds() {
                return rows(screen).equals(titles);
            }
        });
        assertEquals(titles, rows(screen));
    }

    static void click(View screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
