/*
 * Supplies the stored-video base screen with its layout, its reload action, its empty-list text
 * and the played-videos list from VideoCache.
 */
package unnamed;

import android.view.View;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

/**
 * History screen: the videos played in any player, the most recent first by the history order the
 * players stamp. It reloads when a player sends refresh.history; a tap plays the list from that row.
 */
public class HistoryFragment extends StoredVideosFragment {

    private VideoCache videoCache;

    @Override
    protected int getLayoutId() {
        return R.layout.history_fragment;
    }

    @Override
    protected String getReloadAction() {
        return "action.movie.playerss.refresh.history";
    }

    @Override
    protected int getNoVideoTextId() {
        return R.id.txt_nohistory;
    }

    @Override
    protected void initViews(View view) {
        // readVideos() dereferences videoCache, so it is set here before the base setup runs.
        videoCache = new VideoCache(activity);
        super.initViews(view);
    }

    @Override
    protected ArrayList<VideoObject> readVideos() {
        return videoCache.getHistory();
    }
}
