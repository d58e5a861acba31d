/*
 * Adds selection by key and an edit mode on top of ItemListAdapter's item list. Subclasses supply
 * each item's key and call bindSelectBox when they bind a row. A toggle redraws only that row,
 * while bulk changes redraw the whole list. Because selection is kept by key and not by position,
 * it stays with the same items when they move in the list.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Base of the library screens' lists whose rows can be selected (the library's videos, the user's
 * playlists). In edit mode each row shows its check box, and a tap (handled by the fragment)
 * toggles the row's selection. Selected rows are kept by their item's key (type K: a video's id, a
 * playlist's id).
 */
public abstract class SelectableAdapter<T, K, VH extends RecyclerView.ViewHolder> extends ItemListAdapter<T, VH> {

    /**
     * A set, so each key is held once, in the order the rows were selected.
     */
    protected LinkedHashSet<K> selectedIds = new LinkedHashSet<>();
    private boolean editMode = false;

    protected SelectableAdapter(Context context) {
        super(context);
    }

    /** The key the item's selection is kept by. */
    protected abstract K getSelectionKey(T item);

    /** A new full list (a reload): the selection starts empty. */
    protected void replaceItems(ArrayList<T> items) {
        this.items = items;
        // Keys from the old list are dropped, so no selection can point at an item that is not
        // shown.
        selectedIds.clear();
        notifyDataSetChanged();
    }

    protected boolean isSelected(T item) {
        return selectedIds.contains(getSelectionKey(item));
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        K id = getSelectionKey(items.get(position));
        // remove returns false when the key was absent, so one lookup both deselects a selected
        // row and selects an unselected one.
        if (!selectedIds.remove(id)) {
            selectedIds.add(id);
        }
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public void selectAll() {
        // Only the items currently in the list are added, and keys that are already selected stay.
        for (T item : items) {
            selectedIds.add(getSelectionKey(item));
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /** Shows the row's check box in edit mode only, checked when the item is selected. */
    protected void bindSelectBox(CheckBox selectBox, T item) {
        selectBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        selectBox.setChecked(isSelected(item));
    }
}
