/*
 * Binds ChannelObject search results into item_channel_search rows. PagingAdapter asks
 * createItemHolder for holders and calls bindItem for each channel, while ChannelHolder does the
 * view lookups and the drawing. ChannelListAdapter reuses ChannelHolder for its own list.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.ChannelObject;
import com.squareup.picasso.Picasso;

/**
 * RecyclerView adapter of ChannelActivity's paged channel search results; PagingAdapter keeps the
 * list and draws its null element as the loading row.
 */
public class ChannelAdapter extends PagingAdapter<ChannelObject, ChannelAdapter.ChannelHolder> {

    public ChannelAdapter(Context context) {
        super(context);
    }

    @Override
    protected ChannelHolder createItemHolder(ViewGroup parent) {
        return new ChannelHolder(parent);
    }

    @Override
    protected void bindItem(ChannelHolder holder, ChannelObject channel) {
        holder.bind(context, channel);
    }

    /** A channel row (item_channel_search), of this list and of ChannelListAdapter's search list. */
    static class ChannelHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView title;
        TextView subscribers;

        /** A holder over a new row. */
        ChannelHolder(ViewGroup parent) {
            // Inflating with attachToRoot set to false lets the list add the row itself, while the
            // row still gets the parent's layout params.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_search, parent, false));
            avatar = (ImageView) itemView.findViewById(R.id.img_avatar);
            title = (TextView) itemView.findViewById(R.id.txt_title);
            subscribers = (TextView) itemView.findViewById(R.id.txt_subscribers);
        }

        void bind(Context context, ChannelObject channel) {
            title.setText(channel.getTitle());
            // TimeFormatter shortens the count, and the browse_subscriber_count string wraps it.
            subscribers.setText(context.getString(R.string.browse_subscriber_count,
                    TimeFormatter.formatCount(channel.getSubscriberCount())));
            String avatarUrl = channel.getAvatarUrl();
            // A blank URL becomes null, so Picasso shows the placeholder instead of loading an
            // empty path. This also replaces the old avatar when a recycled row is bound.
            Picasso.with(context).load(TextUtils.isEmpty(avatarUrl) ? null : avatarUrl)
                    .placeholder(R.drawable.default_user_avatar).into(avatar);
        }
    }
}
