/*
 * Adapts channel search results to SearchListAdapter for a ListView, reusing
 * ChannelAdapter.ChannelHolder so rows look and bind exactly as they do in the RecyclerView list.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import com.meldanex.playerss.object.ChannelObject;

/**
 * ListView adapter of the search screen's channel results, with ChannelAdapter's rows
 * (ChannelAdapter is the RecyclerView adapter of ChannelActivity; SearchFragment's ListView needs
 * a ListAdapter of its own).
 */
public class ChannelListAdapter extends SearchListAdapter<ChannelObject, ChannelAdapter.ChannelHolder> {

    public ChannelListAdapter(Context context) {
        super(context);
    }

    @Override
    protected ChannelAdapter.ChannelHolder createItemHolder(ViewGroup parent) {
        return new ChannelAdapter.ChannelHolder(parent);
    }

    @Override
    protected void bindItem(ChannelAdapter.ChannelHolder holder, ChannelObject channel) {
        // Delegates to the shared holder, so a row change belongs in ChannelHolder.bind.
        holder.bind(context, channel);
    }
}
