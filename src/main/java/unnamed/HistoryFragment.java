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
 * History screen: the videos played in any player, the most recent first by the history order the
 * players stamp. It reloads when a player sends refresh.history; a tap plays the list from that row.
 */
public class HistoryFragment extends BaseFragment {

    LoadTask loadTask;
    private RecyclerView recyclerView;
    private ArrayList<VideoObject> videos;
    private VideoAdapter adapter;
    private VideoCache videoCache;
    private ProgressBar progressBar;
    private TextView noHistoryText;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.movie.playerss.refresh.history")) {
                loadVideos();
            } else if (action.equals("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING")) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.history_fragment;
    }

    @Override
    protected void initViews(View view) {
        adapter = new VideoAdapter(activity);
        videoCache = new VideoCache(activity);
        videos = new ArrayList<>();

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noHistoryText = (TextView) view.findViewById(R.id.txt_nohistory);

        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        adapter.setOnItemClickListener(new VideoAdapter.VideoItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.playVideo(activity, adapter.getVideos(), position);
            }
        });
        recyclerView.setAdapter(adapter);

        registerReceivers();
        loadVideos();
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.movie.playerss.refresh.history");
        intentFilter.addAction("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Replaces any running load, so only the latest history reaches the list.
     */
    public void loadVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        noHistoryText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new LoadTask(activity) {
            @Override
            protected void doInBackground() {
                videos = videoCache.getHistory();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                adapter.setVideos(videos);
                progressBar.setVisibility(View.GONE);
                noHistoryText.setVisibility(videos.size() > 0 ? View.GONE : View.VISIBLE);
            }
        };
        loadTask.start();
    }
}
