/*
 * Loads popular videos from a ContentRepository into VideoAdapter2, using LoadTask workers.
 * initViews wires the list, click handling and receivers, then calls loadVideos. The scroll
 * listener calls loadMoreVideos when the end of the list comes near, and loadingMore and
 * lastPageReached ensure that only one page is requested at a time and that paging stops. The null
 * loading row must stay last while a page loads, because the result handler removes the last
 * element by index.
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

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

/**
 * Discover screen: the video-data service's popular videos, paged on scroll like the other video
 * lists (a null entry at the end is the loading row while a page loads); a tap plays the list
 * from that row.
 */
public class DiscoverFragment extends BaseFragment {

    private VideoAdapter2 videoAdapter;
    private ProgressBar progressBar;
    private boolean loadingMore;
    private boolean lastPageReached;
    private ArrayList<VideoObject> videos;
    private ContentRepository repository;
    LoadTask loader;
    /**
     * Number of rows before the end at which the next page is requested.
     */
    private int loadThreshold = 5;

    @Override
    protected int getLayoutId() {
        return R.layout.video_fragment;
    }

    @Override
    protected void initViews(View view) {
        repository = new ContentRepository(activity);
        videoAdapter = new VideoAdapter2(activity);
        videos = new ArrayList<>();

        RecyclerView videoList = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        videoList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        videoList.setLayoutManager(layoutManager);
        videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalCount = layoutManager.getItemCount();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 rows and the last visible row at position 15, 20 <= 15 + 5
                // starts a load.
                if (!loadingMore && !lastPageReached && totalCount <= lastVisiblePosition + loadThreshold) {
                    // Nothing more to ask for once the list holds the service's total (0 while the
                    // first page loads).
                    if (repository.getTotalCount() <= videoAdapter.getItemCount()) return;
                    // The loading row is appended before the request so progress shows at once.
                    // Setting loadingMore right after blocks further triggers from later scroll
                    // events.
                    videos.add(null);
                    videoAdapter.notifyItemInserted(videos.size() - 1);
                    loadingMore = true;
                    loadMoreVideos();
                }
            }
        });
        videoAdapter.setOnItemClickListener(new VideoAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter's items are passed so the list played is the one on screen;
                // playVideo drops a trailing loading row.
                AppUtils.playVideo(activity, videoAdapter.getItems(), position);
            }
        });
        videoList.setAdapter(videoAdapter);
        // The same darkened theme shade as the other screens' content.
        videoList.setBackgroundColor(AppUtils.getBackgroundColor(activity));

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Registered here and removed in onDestroy.
        registerReceivers();
        loadVideos();
    }

    /**
     * Starts over with an empty list. Any running loader is cancelled first, so only the latest
     * result reaches the adapter.
     */
    private void loadVideos() {
        loadingMore = false;
        lastPageReached = false;
        videos = new ArrayList<>();
        // Shows the empty list at once, clearing the old rows while the first page loads.
        videoAdapter.setItems(videos);
        progressBar.setVisibility(View.VISIBLE);

        // Cancelling the previous loader keeps a stale result from overwriting the new one.
        if (loader != null) loader.cancel();
        loader = new LoadTask(activity) {
            @Override
            protected void doInBackground() {
                // Runs off the main thread and replaces videos with the fetched page;
                // onPostExecute then hands that list to the adapter.
                videos = repository.getPopularVideos();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                videoAdapter.setItems(videos);
            }
        };
        loader.start();
    }

    /**
     * Fetches the next page; when it returns, the trailing loading row is removed before the new
     * videos are appended.
     */
    private void loadMoreVideos() {
        if (loader != null) loader.cancel();
        loader = new LoadTask(activity) {
            // Starts empty, so onPostExecute sees an empty page if doInBackground never assigns
            // one.
            ArrayList<VideoObject> moreVideos = new ArrayList<>();

            @Override
            protected void doInBackground() {
                moreVideos = repository.loadMorePopularVideos();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Example: 20 videos plus the loading row make a size of 21; removing index 20
                // leaves 20, which is the removed row's position passed to notifyItemRemoved.
                videos.remove(videos.size() - 1);
                videoAdapter.notifyItemRemoved(videos.size());
                videoAdapter.addItems(moreVideos);
                // An empty page ends the paging, so a failed request is not repeated on every layout.
                if (moreVideos.size() == 0) lastPageReached = true;
                // Clearing the flag lets the next scroll event request another page.
                loadingMore = false;
            }
        };
        loader.start();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled before the receiver is removed and the fragment is torn down.
        if (loader != null) loader.cancel();
        // unregisterReceiver throws when the receiver is not registered, for example if initViews
        // never ran. The exception is logged so destruction still completes.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * A finished download, a removed file or a track change only redraws rows.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws every row without fetching; the list contents stay the same.
            if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
        }
    };

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.movie.playerss.download.video.success");
        filter.addAction("action.movie.playerss.remove.file.sus");
        filter.addAction("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING");
        // Registered on the hosting activity rather than the fragment, so it is unregistered on
        // the same activity in onDestroy.
        getActivity().registerReceiver(receiver, filter);
    }
}
