/*
 * Lists the videos being played on item_up_next rows, filling them through
 * VideoAdapter2.VideoHolder's bind. It marks one row as playing by its index, not by its video id.
 * Callers find a video's index with getPosition and pass it to setPlayingPosition, and taps are
 * reported through the inherited listener.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

/**
 * The UP NEXT list of the player screen: the videos being played (VideoAdapter2's video rows on
 * the item_up_next layout), with the playing row marked. A tap reports the row's position.
 */
public class RelatedAdapter extends ItemListAdapter<VideoObject, VideoAdapter2.VideoHolder> {

    /** The tap listener, under the name RelatedFragment uses. */
    public interface RelatedItemClickListener extends OnItemClickListener {
    }

    /**
     * -1 matches no row index, so no row is marked until a position is set. Because the mark is an
     * index, setVideos leaves it on the same position until it is set again.
     */
    private int playingPosition = -1;

    public RelatedAdapter(Context context) {
        super(context);
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.items = videos;
        notifyDataSetChanged();
    }

    public ArrayList<VideoObject> getVideos() {
        return items;
    }

    /** The position of the video with this id, or -1 when it is not in the list. */
    public int getPosition(String videoId) {
        // A linear scan that compares ids with equals. If an id appears twice, the first matching
        // index wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getVideoId().equals(videoId)) {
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
    public VideoAdapter2.VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_up_next, parent, false);
        // The five ids map this layout's views onto the holder's thumbnail, title, author,
        // duration and playing-mark fields.
        VideoAdapter2.VideoHolder holder = new VideoAdapter2.VideoHolder(view, R.id.img_up_next_thumb,
                R.id.txt_up_next_title, R.id.txt_up_next_author, R.id.txt_up_next_duration, R.id.txt_up_next_playing);
        reportTaps(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(VideoAdapter2.VideoHolder holder, int position) {
        // Only the row whose index equals playingPosition binds as playing.
        holder.bind(context, items.get(position), position == playingPosition);
    }
}
