/*
 * Keeps the item list and one tap listener for its subclasses. A subclass calls reportTaps on each
 * holder it creates, and the tap handler reads both the listener and the position at the moment of
 * the tap.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

/**
 * Base of the RecyclerView adapters over a list of items: it holds the list it is given (by
 * reference, so a caller that changes its list only notifies the adapter) and the listener that a
 * tap on an item row reports the row's position to.
 */
public abstract class ItemListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    protected Context context;
    protected ArrayList<T> items = new ArrayList<>();
    private OnItemClickListener listener;

    protected ItemListAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    /** Makes a tap on the holder's row report the row's position to the listener set at that time. */
    protected void reportTaps(final RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so rows moved by inserts or removals report their current
                // position. NO_POSITION, for a row being removed or not yet laid out, is ignored.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }
}
