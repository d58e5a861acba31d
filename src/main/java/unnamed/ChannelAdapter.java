package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.ChannelObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * RecyclerView adapter of ChannelActivity's paged channel search results. It keeps the caller's
 * list by reference; a null element is drawn as the loading row.
 */
public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_CHANNEL = 0;
    private static final int TYPE_LOADING = 1;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    private Context context;
    private ArrayList<ChannelObject> items = new ArrayList<>();
    private OnItemClickListener listener;

    public ChannelAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<ChannelObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<ChannelObject> getItems() {
        return items;
    }

    public void addItems(ArrayList<ChannelObject> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? TYPE_LOADING : TYPE_CHANNEL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            return new LoadingHolder(inflater.inflate(R.layout.item_loading_more, parent, false));
        }
        final ChannelHolder holder = new ChannelHolder(inflater.inflate(R.layout.item_channel_search, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof ChannelHolder)) return;
        ChannelHolder holder = (ChannelHolder) viewHolder;
        ChannelObject channel = items.get(position);
        holder.title.setText(channel.getTitle());
        holder.subscribers.setText(context.getString(R.string.browse_subscriber_count,
                TimeFormatter.formatCount(channel.getSubscriberCount())));
        String avatar = channel.getAvatarUrl();
        Picasso.with(context).load(TextUtils.isEmpty(avatar) ? null : avatar)
                .placeholder(R.drawable.default_user_avatar).into(holder.avatar);
    }

    static class ChannelHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView title;
        TextView subscribers;

        ChannelHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.img_avatar);
            title = (TextView) view.findViewById(R.id.txt_title);
            subscribers = (TextView) view.findViewById(R.id.txt_subscribers);
        }
    }

    static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View view) {
            super(view);
        }
    }
}
