package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

/**
 * One of the user's own playlists, opened from MyPlaylistFragment: its name and its videos from
 * PlaylistLoader; a tap plays them from that row. It reloads on refesh.my.playlist, which is sent
 * when videos are added to a playlist.
 */
public class PlaylistDetailFragment extends BaseFragment {

    // The playlist is kept in the arguments, so a re-created fragment still knows it.
    private static final String ARG_PLAYLIST_ID = "playlistId";
    private static final String ARG_PLAYLIST_NAME = "playlistName";

    LoadTask loadTask;
    private long playlistId;
    private ArrayList<VideoObject> videos;
    private VideoAdapter adapter;
    private PlaylistLoader playlistLoader;
    private ProgressBar progressBar;
    private TextView noVideoText;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.movie.playerss.refesh.my.playlist")) {
                loadVideos();
            } else if (action.equals("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING")) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    public PlaylistDetailFragment() {
    }

    public PlaylistDetailFragment(Playlist playlist) {
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlist.getId());
        args.putString(ARG_PLAYLIST_NAME, playlist.getName());
        setArguments(args);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.playlist_detail_fragment;
    }

    @Override
    protected void initViews(View view) {
        playlistId = getArguments().getLong(ARG_PLAYLIST_ID);

        TextView nameText = (TextView) view.findViewById(R.id.txt_playlist_name);
        nameText.setText(getArguments().getString(ARG_PLAYLIST_NAME));
        nameText.setBackgroundColor(AppUtils.getPrimaryColor(activity));

        adapter = new VideoAdapter(activity);
        playlistLoader = new PlaylistLoader(activity);
        videos = new ArrayList<>();

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noVideoText = (TextView) view.findViewById(R.id.txt_novideo);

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

        registerReceivers();
        loadVideos();
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.movie.playerss.refesh.my.playlist");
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

    public void loadVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        noVideoText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new LoadTask(activity) {
            @Override
            protected void doInBackground() {
                videos = playlistLoader.getVideos(playlistId);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                adapter.setVideos(videos);
                progressBar.setVisibility(View.GONE);
                noVideoText.setVisibility(videos.size() > 0 ? View.GONE : View.VISIBLE);
            }
        };
        loadTask.start();
    }
}
