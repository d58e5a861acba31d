/*
 * Wraps one activity's support FragmentManager and one container id. Each call first flushes
 * pending transactions, so the isAdded and isHidden checks see earlier commits, then commits its
 * own change allowing state loss.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Shows fragments in one container of an activity, through the support FragmentManager. A fragment
 * is added once and then shown or hidden, so a screen keeps its state (and its views) while another
 * one is on top; the main screens add all their fragments first and then show one at a time.
 */
public class FragmentNavigator {

    private final FragmentManager fragmentManager;
    private final int containerId;

    public FragmentNavigator(FragmentActivity activity, int containerId) {
        this.fragmentManager = activity.getSupportFragmentManager();
        this.containerId = containerId;
    }

    /**
     * Adds the fragment to the container, or shows it again when it is already there. With
     * addToBackStack, goBack() undoes this.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        // Without this flush, a fragment whose add is still queued reads as not added and would be
        // added a second time.
        fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(containerId, fragment);
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Still commits after the activity has saved its state; such a change can be lost if the
        // activity is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Takes every fragment in the container off the screen (including ones added but not yet
     * shown). They are hidden, not destroyed: a fragment is never torn down before its views exist,
     * and addFragment shows it again as it was.
     */
    public void removeAll() {
        fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            // A fragment added to a container has that container's id, so fragments elsewhere are
            // left alone; fragments already hidden are skipped.
            if (fragment != null && fragment.getId() == containerId && !fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    /** Undoes the last addFragment(.., true): the fragment it added is removed. */
    public void goBack() {
        // The pop runs asynchronously and does nothing when the back stack is empty.
        fragmentManager.popBackStack();
    }
}
