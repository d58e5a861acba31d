/*
 * Subclasses supply the item holder and its binding. This class picks the view type per position,
 * inflates the loading row itself, and wires taps on item rows through reportTaps.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldanex.playerss.R;

import java.util.ArrayList;

/**
 * Base of the RecyclerView adapters of the paged lists (videos, server playlists, channels). It
 * keeps the caller's list by reference: the callers add and remove the null loading row in their
 * own list and only notify the adapter. A null element is drawn as the loading row; the other
 * rows are item rows (holders of type H) that report taps.
 */
public abstract class PagingAdapter<T, H extends RecyclerView.ViewHolder>
        extends ItemListAdapter<T, RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOADING = 1;

    protected PagingAdapter(Context context) {
        super(context);
    }

    /** A holder over a new item row. */
    protected abstract H createItemHolder(ViewGroup parent);

    /** Fills the item row with the item. */
    protected abstract void bindItem(H holder, T item);

    public void setItems(ArrayList<T> items) {
        // Takes the caller's list, not a copy, and redraws every row.
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public void addItems(ArrayList<T> more) {
        // New rows are inserted after the current end: with 20 items and 10 more, positions 20 to
        // 29 are notified. A loading row still in the list stays above them.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Every null element is a loading row, wherever it sits.
        return items.get(position) == null ? TYPE_LOADING : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            return new LoadingHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading_more, parent, false));
        }
        H holder = createItemHolder(parent);
        // Loading rows never get the tap handler, so they never report taps.
        reportTaps(holder);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadingHolder) return;
        // Every non-loading holder was made by createItemHolder, so the cast to H matches.
        bindItem((H) holder, items.get(position));
    }

    static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View view) {
            super(view);
        }
    }
}
