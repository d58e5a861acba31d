/*
 * Creates and fills the item rows of a paged video list, leaving paging and the loading row to
 * PlaylistLoader's sibling base, PagingAdapter. The nested VideoHolder holds the row-filling code
 * shared with TrackAdapter and RelatedAdapter. Its static playing check compares a video id with
 * the playing id stored in AppPreferences and is also used by VideoAdapter.
 */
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

/**
 * RecyclerView adapter of a paged video list (search results, playlist videos, channel videos,
 * related videos); PagingAdapter keeps the list and draws its null element as the loading row.
 * The row of the video that is playing now is marked.
 */
public class VideoAdapter2 extends PagingAdapter<VideoObject, VideoAdapter2.VideoHolder> {

    private AppPreferences preferences;

    public VideoAdapter2(Context context) {
        super(context);
        this.preferences = new AppPreferences(context);
    }

    @Override
    protected VideoHolder createItemHolder(ViewGroup parent) {
        return new VideoHolder(parent);
    }

    @Override
    protected void bindItem(VideoHolder holder, VideoObject video) {
        // The playing state is read at each bind, so a redraw moves the mark.
        holder.bind(context, video, VideoHolder.isPlayingNow(video, preferences));
    }

    /**
     * The views of one video row and how a video fills them. The search rows (item_video_search)
     * of these lists and of TrackAdapter's search list, and RelatedAdapter's UP NEXT rows, use it.
     */
    static class VideoHolder extends RecyclerView.ViewHolder {
        /**
         * Found once per row. The constructor takes the view ids, so different layouts can fill
         * the same fields.
         */
        ImageView thumbnail;
        TextView title;
        TextView author;
        TextView duration;
        TextView playing;

        /** A holder over a new search row (item_video_search). */
        VideoHolder(ViewGroup parent) {
            // Delegates to the id-based constructor with the search layout's view ids. Other
            // layouts call that constructor with their own ids.
            this(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_search, parent, false),
                    R.id.img_thumb, R.id.txt_title, R.id.txt_author, R.id.txt_duration, R.id.txt_playing);
        }

        /** A holder over a video row whose views have these ids. */
        VideoHolder(View view, int thumbnailId, int titleId, int authorId, int durationId, int playingId) {
            super(view);
            thumbnail = (ImageView) view.findViewById(thumbnailId);
            title = (TextView) view.findViewById(titleId);
            author = (TextView) view.findViewById(authorId);
            duration = (TextView) view.findViewById(durationId);
            playing = (TextView) view.findViewById(playingId);
        }

        /** Whether the video is the one the players say is playing now. */
        static boolean isPlayingNow(VideoObject video, AppPreferences preferences) {
            // An empty or null id never counts as playing, even when the stored playing id is
            // empty too.
            return !TextUtils.isEmpty(video.getVideoId())
                    && video.getVideoId().equals(preferences.getPlayingVideoId());
        }

        /** Shows the video; a playing row shows its mark and is selected. */
        void bind(Context context, VideoObject video, boolean playingNow) {
            title.setText(video.getTitle());
            author.setText(video.getAuthor());
            duration.setText(TimeFormatter.formatDuration(video.getDuration()));
            String thumbnailUrl = video.getThumbnail();
            // Picasso rejects an empty path but accepts null, for which it shows the placeholder.
            Picasso.with(context).load(TextUtils.isEmpty(thumbnailUrl) ? null : thumbnailUrl)
                    .placeholder(R.drawable.item_video_img_thumb).into(thumbnail);
            // The mark and the selected state are set both ways, so a recycled row that was
            // playing is cleared.
            playing.setVisibility(playingNow ? View.VISIBLE : View.GONE);
            itemView.setSelected(playingNow);
        }
    }
}
