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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * RecyclerView adapter of a paged list of server playlists (playlist search, a channel's
 * playlists). It keeps the caller's list by reference; a null element is drawn as the loading row.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PLAYLIST = 0;
    private static final int TYPE_LOADING = 1;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<PlaylistItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public PlaylistAdapter2(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<PlaylistItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<PlaylistItem> getItems() {
        return items;
    }

    public void addItems(ArrayList<PlaylistItem> more) {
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
        return items.get(position) == null ? TYPE_LOADING : TYPE_PLAYLIST;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            return new LoadingHolder(inflater.inflate(R.layout.item_loading_more, parent, false));
        }
        final PlaylistHolder holder = new PlaylistHolder(inflater.inflate(R.layout.item_playlist_search, parent, false));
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
        if (!(viewHolder instanceof PlaylistHolder)) return;
        PlaylistHolder holder = (PlaylistHolder) viewHolder;
        PlaylistItem playlist = items.get(position);
        holder.name.setText(playlist.getName());
        holder.author.setText(playlist.getAuthor());
        holder.count.setText(context.getString(R.string.browse_video_count, playlist.getVideoCount()));
        String thumbnail = playlist.getThumbnail();
        Picasso.with(context).load(TextUtils.isEmpty(thumbnail) ? null : thumbnail)
                .placeholder(R.drawable.item_video_img_thumb).into(holder.thumbnail);
    }

    static class PlaylistHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView author;
        TextView count;

        PlaylistHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            name = (TextView) view.findViewById(R.id.txt_title);
            author = (TextView) view.findViewById(R.id.txt_author);
            count = (TextView) view.findViewById(R.id.txt_count);
        }
    }

    static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View view) {
            super(view);
        }
    }
}
