/*
 * Fills search-result ListView rows with VideoAdapter2's holder. It marks the row whose video id
 * matches the playing id kept in AppPreferences.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import com.meldanex.playerss.object.VideoObject;

/**
 * ListView adapter of the search screen's video results, with VideoAdapter2's search rows. The row
 * of the video that is playing now is marked (SearchFragment redraws the list when the playing
 * track changes).
 */
public class TrackAdapter extends SearchListAdapter<VideoObject, VideoAdapter2.VideoHolder> {

    private AppPreferences preferences;

    public TrackAdapter(Context context) {
        super(context);
        this.preferences = new AppPreferences(context);
    }

    @Override
    protected VideoAdapter2.VideoHolder createItemHolder(ViewGroup parent) {
        return new VideoAdapter2.VideoHolder(parent);
    }

    @Override
    protected void bindItem(VideoAdapter2.VideoHolder holder, VideoObject video) {
        // The playing id is read at every bind, so redrawing the list is enough to move the mark.
        holder.bind(context, video, VideoAdapter2.VideoHolder.isPlayingNow(video, preferences));
    }
}
