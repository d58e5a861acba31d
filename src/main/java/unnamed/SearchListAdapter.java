/*
 * Adapts a list to a ListView while reusing RecyclerView-style holders, so the same holder and
 * bind code can serve both kinds of list. getView makes a holder for a new row and stores it as
 * the row's tag. A recycled row gets its holder back from that tag, so subclasses only create and
 * fill holders.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the search screen's ListView adapters (video, playlist and channel results). It keeps
 * the caller's list by reference. A row keeps its holder (of type H, the holder the RecyclerView
 * adapter of the same rows uses) as the row view's tag, so a recycled row is filled again.
 */
public abstract class SearchListAdapter<T, H extends RecyclerView.ViewHolder> extends BaseAdapter {

    protected Context context;
    private ArrayList<T> data = new ArrayList<>();

    protected SearchListAdapter(Context context) {
        this.context = context;
    }

    /** A holder over a new row. */
    protected abstract H createItemHolder(ViewGroup parent);

    /** Fills the row with the item. */
    protected abstract void bindItem(H holder, T item);

    public void setData(ArrayList<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public ArrayList<T> getData() {
        return data;
    }

    @Override
    public int getCount() {
        // A null list set through setData counts as empty instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id, so ids do not follow an item when the data changes.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        H holder;
        if (convertView == null) {
            holder = createItemHolder(parent);
            holder.itemView.setTag(holder);
        } else {
            // The tag was set to the holder when this row was created here, so the unchecked cast
            // holds for every row this adapter made.
            holder = (H) convertView.getTag();
        }
        bindItem(holder, data.get(position));
        return holder.itemView;
    }
}
