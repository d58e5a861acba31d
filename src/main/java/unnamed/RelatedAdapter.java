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
 * The UP NEXT list of the player screen: the videos being played, with the playing row marked.
 * A tap reports the row's position.
 */
public class RelatedAdapter extends RecyclerView.Adapter<RelatedAdapter.VideoHolder> {

    public interface RelatedItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<VideoObject> videos = new ArrayList<>();
    private int playingPosition = -1;
    private RelatedItemClickListener listener;

    public RelatedAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(RelatedItemClickListener listener) {
        this.listener = listener;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /** The position of the video with this id, or -1 when it is not in the list. */
    public int getPosition(String videoId) {
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getVideoId().equals(videoId)) {
                return i;
            }
        }
        return -1;
    }

    /** Marks the row at this position as playing (-1 marks none). */
    public void setPlayingPosition(int position) {
        playingPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_up_next, parent, false);
        final VideoHolder holder = new VideoHolder(view);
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
    public void onBindViewHolder(VideoHolder holder, int position) {
        VideoObject video = videos.get(position);
        holder.title.setText(video.getTitle());
        holder.author.setText(video.getAuthor());
        holder.duration.setText(TimeFormatter.formatDuration(video.getDuration()));
        String thumbnail = video.getThumbnail();
        Picasso.with(context).load(TextUtils.isEmpty(thumbnail) ? null : thumbnail)
                .placeholder(R.drawable.item_video_img_thumb).into(holder.thumbnail);
        boolean playing = position == playingPosition;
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
            thumbnail = (ImageView) view.findViewById(R.id.img_up_next_thumb);
            title = (TextView) view.findViewById(R.id.txt_up_next_title);
            author = (TextView) view.findViewById(R.id.txt_up_next_author);
            duration = (TextView) view.findViewById(R.id.txt_up_next_duration);
            playing = (TextView) view.findViewById(R.id.txt_up_next_playing);
        }
    }
}
