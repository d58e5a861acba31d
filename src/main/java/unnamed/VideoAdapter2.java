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
import com.meldanex.playerss.object.VideoObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * RecyclerView adapter of a paged video list (search results, playlist videos, channel videos,
 * related videos). It keeps the caller's list by reference: the callers add and remove the null
 * loading row in their own list and only notify the adapter. A null element is drawn as the
 * loading row. The row of the video that is playing now is marked.
 */
public class VideoAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_LOADING = 1;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private AppPreferences preferences;
    private ArrayList<VideoObject> items = new ArrayList<>();
    private OnItemClickListener listener;

    public VideoAdapter2(Context context) {
        this.context = context;
        this.preferences = new AppPreferences(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<VideoObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<VideoObject> getItems() {
        return items;
    }

    public void addItems(ArrayList<VideoObject> more) {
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
        return items.get(position) == null ? TYPE_LOADING : TYPE_VIDEO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            return new LoadingHolder(inflater.inflate(R.layout.item_loading_more, parent, false));
        }
        final VideoHolder holder = new VideoHolder(inflater.inflate(R.layout.item_video_search, parent, false));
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
        if (!(viewHolder instanceof VideoHolder)) return;
        VideoHolder holder = (VideoHolder) viewHolder;
        VideoObject video = items.get(position);
        holder.title.setText(video.getTitle());
        holder.author.setText(video.getAuthor());
        holder.duration.setText(TimeFormatter.formatDuration(video.getDuration()));
        String thumbnail = video.getThumbnail();
        Picasso.with(context).load(TextUtils.isEmpty(thumbnail) ? null : thumbnail)
                .placeholder(R.drawable.item_video_img_thumb).into(holder.thumbnail);
        boolean playing = !TextUtils.isEmpty(video.getVideoId())
                && video.getVideoId().equals(preferences.getPlayingVideoId());
        holder.playing.setVisibility(playing ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(playing);
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView author;
        TextView duration;
        TextView playing;

        VideoHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            title = (TextView) view.findViewById(R.id.txt_title);
            author = (TextView) view.findViewById(R.id.txt_author);
            duration = (TextView) view.findViewById(R.id.txt_duration);
            playing = (TextView) view.findViewById(R.id.txt_playing);
        }
    }

    static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View view) {
            super(view);
        }
    }
}
