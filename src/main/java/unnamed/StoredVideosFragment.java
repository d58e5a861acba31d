/*
 * Shows a list of stored videos that a subclass reads, loading it off the main thread and
 * refreshing it on broadcasts. initViews builds the list, registers the receiver and starts the
 * first load. loadVideos cancels the previous load before starting a new one, and onDestroy
 * cancels the load and unregisters the receiver. The receiver reloads on the subclass's action and
 * only redraws when the playing track changes.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

/**
 * Base of the screens that list videos the app has stored (the history, one of the user's own
 * playlists): a VideoAdapter list that reloads when the subclass's reload action is sent and is
 * redrawn when the playing track changes; a tap plays the list from that row. The layout has
 * card_recycler_view, progressBar and the text shown when there is no video.
 */
public abstract class StoredVideosFragment extends BaseFragment {

    /**
     * The load that is running, if any. It is package-visible and is replaced by each loadVideos
     * call.
     */
    LoadTask loadTask;
    private ArrayList<VideoObject> videos;
    private VideoAdapter adapter;
    private ProgressBar progressBar;
    private TextView noVideoText;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(getReloadAction())) {
                loadVideos();
            } else if (action.equals("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING")) {
                // A redraw is enough, because rows read the playing video id while they bind and
                // the list itself is unchanged.
                adapter.notifyDataSetChanged();
            }
        }
    };

    /** The broadcast that makes the list reload. */
    protected abstract String getReloadAction();

    /** The id of the text shown when there is no video. */
    protected abstract int getNoVideoTextId();

    /** The videos to list, read on the loader's background thread. */
    protected abstract ArrayList<VideoObject> readVideos();

    @Override
    protected void initViews(View view) {
        adapter = new VideoAdapter(activity);
        videos = new ArrayList<>();

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noVideoText = (TextView) view.findViewById(getNoVideoTextId());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        adapter.setOnItemClickListener(new VideoAdapter.VideoItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.playVideo(activity, adapter.getVideos(), position);
            }
        });
        recyclerView.setAdapter(adapter);

        // loadVideos uses progressBar and noVideoText, so it must run only after they are found
        // above.
        registerReceivers();
        loadVideos();
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getReloadAction());
        intentFilter.addAction("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        // Unregistering a receiver that is not registered throws. The catch lets onDestroy still
        // reach super.onDestroy.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Replaces any running load, so only the latest videos reach the list.
     */
    public void loadVideos() {
        // Cancelling the earlier task keeps an older result from replacing a newer one in the
        // list.
        if (loadTask != null) {
            loadTask.cancel();
        }

        // The empty text stays hidden while loading, so it does not flash before the result is
        // known.
        noVideoText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new LoadTask(activity) {
            @Override
            protected void doInBackground() {
                // This runs on the loader's background thread. The result is handed over through
                // the videos field and read in onPostExecute.
                videos = readVideos();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The adapter keeps this list by reference and clears any selection.
                adapter.setVideos(videos);
                progressBar.setVisibility(View.GONE);
                // Shown only when the load returned no videos.
                noVideoText.setVisibility(videos.size() > 0 ? View.GONE : View.VISIBLE);
            }
        };
        loadTask.start();
    }
}
