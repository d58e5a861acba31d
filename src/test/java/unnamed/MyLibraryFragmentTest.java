package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldanex.playerss.AppLaunch;
import com.meldanex.playerss.LocalServerRule;
import com.meldanex.playerss.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MyLibraryFragmentTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule(0);
    private Activity main;

    @Before
    public void start() throws Exception {
        main = AppLaunch.launch();
    }

    /** Videos added as the players add them are listed, sorted, filtered, and deleted in edit mode. */
    @Test
    public void addedVideosAreListedSortedFilteredAndDeleted() throws Exception {
        LibraryHelper.addToLibrary(main.getApplicationContext(), LibraryUi.video("enajtgCT3oP", "Easy Tomato Soup", 758));
        LibraryHelper.addToLibrary(main.getApplicationContext(), LibraryUi.video("WXUPFb21QBR", "One Pan Lemon Chicken", 903));
        View screen = LibraryUi.open(main, "MY LIBRARY");
        LibraryUi.assertRows(screen, "One Pan Lemon Chicken", "Easy Tomato Soup");

        sortBy(screen, 1);
        assertEquals("Sort by Name A-Z", text(screen, R.id.txt_sort));
        LibraryUi.assertRows(screen, "Easy Tomato Soup", "One Pan Lemon Chicken");

        ((TextView) screen.findViewById(R.id.auto_text)).setText("lemon");
        LibraryUi.assertRows(screen, "One Pan Lemon Chicken");
        LibraryUi.click(screen, R.id.img_clear_text_search);

        LibraryUi.click(screen, R.id.txt_edit);
        LibraryUi.list(screen).getChildAt(0).performClick();
        LibraryUi.click(screen, R.id.txt_delete);
        ((AlertDialog) LibraryUi.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryUi.assertRows(screen, "One Pan Lemon Chicken");
        assertEquals(1, new VideoCache(main).getVideos(0).size());
    }

    /** Each sort order orders as named (names ignoring case); the filter ignores case and accents. */
    @Test
    public void sortOrdersAndFilter() throws Exception {
        LibraryHelper.addToLibrary(main, LibraryUi.video("v1", "cherry Crème", 200));
        LibraryHelper.addToLibrary(main, LibraryUi.video("v2", "apple", 300));
        LibraryHelper.addToLibrary(main, LibraryUi.video("v3", "Banana", 100));
        View screen = LibraryUi.open(main, "MY LIBRARY");
        LibraryUi.waitRows(screen, 3);

        String[] captions = {"Sort by Name A-Z", "Sort by Name Z-A", "Sort by Duration", "Sort by Date"};
        String[][] orders = {{"apple", "Banana", "cherry Crème"}, {"cherry Crème", "Banana", "apple"},
                {"Banana", "cherry Crème", "apple"}, {"Banana", "apple", "cherry Crème"}};
        for (int i = 0; i < 4; i++) {
            sortBy(screen, (i + 1) % 4);
            assertEquals(captions[i], text(screen, R.id.txt_sort));
            LibraryUi.assertRows(screen, orders[i]);
        }

        ((TextView) screen.findViewById(R.id.auto_text)).setText("CREME");
        LibraryUi.assertRows(screen, "cherry Crème");
        sortBy(screen, 1); // a new order keeps the search
        LibraryUi.assertRows(screen, "cherry Crème");
    }

    /** Deleting the last video leaves edit mode, turns edit and sort off and shows the "no video" text. */
    @Test
    public void deletingTheLastVideoLeavesEditMode() throws Exception {
        LibraryHelper.addToLibrary(main, LibraryUi.video("v1", "apple", 300));
        View screen = LibraryUi.open(main, "MY LIBRARY");
        LibraryUi.waitRows(screen, 1);

        LibraryUi.click(screen, R.id.txt_edit);
        LibraryUi.click(screen, R.id.txt_select);
        LibraryUi.click(screen, R.id.txt_delete);
        ((AlertDialog) LibraryUi.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryUi.waitShown(screen, R.id.txt_novideo);
        assertEquals("EDIT", text(screen, R.id.txt_edit));
        assertFalse(screen.findViewById(R.id.txt_edit).isEnabled());
        assertFalse(screen.findViewById(R.id.txt_sort).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_tab_bottom).getVisibility());
        assertEquals(0, LibraryUi.rows(screen).size());
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the sort caption and picks the item at this position of the pop-up menu. */
    private void sortBy(View screen, int position) {
        LibraryUi.click(screen, R.id.txt_sort);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        ListView menu = LibraryUi.find(windows.get(windows.size() - 1), ListView.class, null);
        menu.performItemClick(null, position, 0);
        LibraryUi.idle();
    }
}
