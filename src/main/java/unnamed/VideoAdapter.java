/*
 * Binds library-style video rows and adds list-specific selection work on top of
 * SelectableAdapter. A full reload clears the selection, filtering keeps only the selected videos
 * that are still shown, and deleting removes the selected videos from the library in VideoCache
 * and from the shown list. The playing video is found at bind time from AppPreferences, so a
 * redraw updates the highlighted title.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The rows of the library (and of the history and a user playlist): thumbnail, duration, title,
 * author, the playing video's title marked. In edit mode each row shows a check box and a tap
 * (handled by the fragment) toggles its selection; selected rows are kept by video id, so a
 * selection survives the search filter.
 */
public class VideoAdapter extends SelectableAdapter<VideoObject, String, VideoAdapter.ViewHolder> {

    /** The tap listener, under the name the library screens use. */
    public interface VideoItemClickListener extends OnItemClickListener {
    }

    private AppPreferences preferences;

    public VideoAdapter(Context context) {
        super(context);
        this.preferences = new AppPreferences(context);
    }

    @Override
    protected String getSelectionKey(VideoObject video) {
        // The key is the video id and not the object, so the same video matches across different
        // object instances.
        return video.getVideoId();
    }

    /** A new full list (a reload): the selection starts empty. */
    public void setVideos(ArrayList<VideoObject> videos) {
        replaceItems(videos);
    }

    /** The list shown, which positions index. */
    public ArrayList<VideoObject> getVideos() {
        return items;
    }

    /** Shows a subset of the full list; selected videos that stay shown stay selected. */
    public void setFilteredVideos(ArrayList<VideoObject> videos) {
        // Unlike setVideos, this does not clear the selection. Only the keys of videos that are no
        // longer shown are dropped.
        this.items = videos;
        LinkedHashSet<String> shownIds = new LinkedHashSet<>();
        for (VideoObject video : videos) {
            shownIds.add(video.getVideoId());
        }
        // Example: a selection of {a, b} with a filter result of [b, c] leaves {b}, so
        // deleteSelected never acts on hidden videos.
        selectedIds.retainAll(shownIds);
        notifyDataSetChanged();
    }

    /** The selected videos in list order. */
    public ArrayList<VideoObject> getSelectedVideos() {
        // Walks the shown list rather than the selection set, so the result follows list order and
        // not the order in which rows were selected.
        ArrayList<VideoObject> selected = new ArrayList<>();
        for (VideoObject video : items) {
            if (isSelected(video)) {
                selected.add(video);
            }
        }
        return selected;
    }

    /**
     * Removes the selected videos from the library store and from the list, then sends
     * remove.favorites so the library screen reloads (and leaves edit mode when it is empty).
     */
    public void deleteSelected() {
        ArrayList<VideoObject> selected = getSelectedVideos();
        // Only the library flag is cleared. The video rows stay in the store, along with their
        // history.
        VideoCache videoCache = new VideoCache(context);
        for (VideoObject video : selected) {
            videoCache.removeFromLibrary(video.getVideoId());
        }
        // The selected objects were taken from items itself, so removeAll finds each of them. The
        // selection is then emptied and the list redrawn.
        items.removeAll(selected);
        selectedIds.clear();
        notifyDataSetChanged();
        // Sent after the list has changed, so the library screen's reload sees the removals.
        context.sendBroadcast(new Intent("action.movie.playerss.remove.favorites"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_video, parent, false);
        ViewHolder holder = new ViewHolder(view);
        reportTaps(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoObject video = items.get(position);

        holder.titleText.setText(video.getTitle());
        holder.authorText.setText(video.getAuthor());
        holder.durationText.setText(TimeFormatter.formatDuration(video.getDuration()));

        // The same playing check the search rows use, read from AppPreferences at each bind.
        boolean playing = VideoAdapter2.VideoHolder.isPlayingNow(video, preferences);
        holder.titleText.setTextColor(ContextCompat.getColor(context,
                playing ? R.color.lib_row_playing : R.color.lib_row_title));

        // Picasso refuses an empty path, so a video without a thumbnail shows the placeholder.
        if (video.getThumbnail().length() > 0) {
            Picasso.with(context).load(video.getThumbnail()).placeholder(R.drawable.item_video_img_thumb)
                    .error(R.drawable.item_video_img_thumb).into(holder.thumbnailView);
        } else {
            // Cancelling stops an earlier load for this recycled view from finishing later and
            // replacing the placeholder.
            Picasso.with(context).cancelRequest(holder.thumbnailView);
            holder.thumbnailView.setImageResource(R.drawable.item_video_img_thumb);
        }

        // Bound on every redraw, so the check box always follows edit mode and the current
        // selection.
        bindSelectBox(holder.selectBox, video);
    }

    /**
     * Looks up the row's views once per holder, so binding does not search the view tree each
     * time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox selectBox;
        ImageView thumbnailView;
        TextView durationText, titleText, authorText;

        ViewHolder(View itemView) {
            super(itemView);
            selectBox = (CheckBox) itemView.findViewById(R.id.check_select);
            thumbnailView = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            durationText = (TextView) itemView.findViewById(R.id.txt_duration);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            authorText = (TextView) itemView.findViewById(R.id.txt_author);
        }
    }
}
