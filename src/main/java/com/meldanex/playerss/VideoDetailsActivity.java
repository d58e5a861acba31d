/*
 * Lists the videos of one playlist, whose id and name arrive as intent extras. The first page
 * loads on creation and further pages load while the user scrolls near the end. onCreate reads the
 * extras, builds the list, registers the receivers and calls loadPlaylistVideos. The scroll
 * listener calls loadMoreVideos, which checks whether another page exists before adding a null
 * progress row. Both loads share loadTask, so a new load cancels the one in flight. The broadcast
 * receiver handles the same app actions as the search screen, and onDestroy unregisters the
 * receivers.
 */
package com.meldanex.playerss;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldanex.playerss.object.VideoObject;
import com.meldanex.playerss.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ColorCompat;
import unnamed.ContentRepository;
import unnamed.LoadTask;
import unnamed.PlaylistItem;
import unnamed.VideoAdapter2;

/**
 * Implements the hardware listener so that onHardwareStop can finish this screen when the matching
 * preference is above zero.
 */
public class VideoDetailsActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    Context context;

    private RecyclerView recyclerView;
    private VideoAdapter2 adapter;
    private ArrayList<VideoObject> videoList;
    private ContentRepository dataSource;
    /**
     * True while a next-page task runs. loadMoreVideos sets it, its onPostExecute clears it, and
     * the scroll listener checks it.
     */
    private boolean loading;
    /**
     * Rows before the end that trigger loadMoreVideos. For example, with 20 items and last visible
     * position 15, 20 <= 20 triggers the call.
     */
    private int visibleThreshold = 5;
    private int lastVisiblePosition;
    private int totalItemCount;
    private ProgressBar progressBar;

    /**
     * Built by readPlaylistExtras. Its id selects the videos to fetch and its name sets the
     * activity title.
     */
    private PlaylistItem playlist;

    /**
     * Shared by loadPlaylistVideos and loadMoreVideos, so starting one cancels the other.
     */
    LoadTask loadTask;
    HardwareReceiver hardwareReceiver;
    AppPreferences settings;

    private View toolbar;
    private TextView titleView;
    private View backButton;
    
    /**
     * Redraws the rows on the removed-favorite, download-success, file-removed and current-track
     * actions. Other actions recolor the status bar, apply fullscreen, echo the view-change action
     * after a delay, or finish.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("action.movie.playerss.remove.favorites")){
                adapter.notifyDataSetChanged();
            }else if(action.equals("action.movie.playerss.download.video.success")){
                adapter.notifyDataSetChanged();
            }else if(action.equals("action.movie.playerss.remove.file.sus")){
                adapter.notifyDataSetChanged();
            } else if ("action.movie.playerss.change.statusbar.color".equals(action)) {
                applyStatusBar(settings.isFullScreen());
            } else if ("action.movie.playerss.is.screen".equals(action)) {
                // Stored so that onConfigurationChanged can apply the fullscreen state again after
                // a rotation.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreen();
            } else if ("action.movie.playerss.change.view".equals(action)) {
                boolean isChange = intent.getBooleanExtra("change", false);
                if (isChange) {
                    // The echo sent after 2000 ms carries change false, so this branch does not
                    // fire for it.
                    sendDelayedViewChange(2000);
                }
            } else if ("action.movie.playerss.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                finish();
            } else if (action.equals("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING")) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * True from onPause or onStop until the next onResume.
     */
    public boolean paused = false;
    private boolean fullScreen = false;
    private boolean extraFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the search screen, so the view ids below match.
        setContentView(R.layout.video_search_activity);

        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView = (TextView) findViewById(R.id.title);
        initHardwareReceiver();
        context = VideoDetailsActivity.this;

        // readPlaylistExtras always leaves a non-null playlist. Without extras, its id and name
        // stay unset.
        readPlaylistExtras();

        if (playlist.getName() != null) {
            // Sets the activity title, not titleView. A missing name leaves the title unchanged.
            setTitle(playlist.getName());
        }

        initToolbar();

        // settings must exist before any broadcast is handled, because the status-bar branch and
        // onBackPressed read it.
        settings = new AppPreferences(context);
        dataSource = new ContentRepository(context);
        adapter = new VideoAdapter2(VideoDetailsActivity.this);
        videoList = new ArrayList<>();

        //init recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // Unlike the search screen, this check does not compare against the repository
                // total. loadMoreVideos performs that check itself.
                if (!loading && totalItemCount <= (lastVisiblePosition + visibleThreshold)) {
                    loadMoreVideos();
                }
            }
        });

        //adding click listener to recycler_view
        adapter.setOnItemClickListener(new VideoAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the adapter's full list and the tapped position to playback.
                AppUtils.playVideo(context, adapter.getItems(), position);
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(context));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        registerActionReceiver();
        // Starts the first page only after the adapter and progress bar are ready, since its
        // callback uses both.
        loadPlaylistVideos();
    }

    private void initToolbar() {
        toolbar.setBackgroundColor(AppUtils.getPrimaryColor(context));
        // false selects the themed status bar color.
        applyStatusBar(false);
    }

    private void initHardwareReceiver() {
        // The null check prevents a second registration. onDestroy clears the field after
        // unregistering.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(VideoDetailsActivity.this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    /**
     * Fills the playlist field as well as returning it. onCreate relies on the field and ignores
     * the return value.
     */
    private PlaylistItem readPlaylistExtras() {

        playlist = new PlaylistItem();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // Either key may be absent, which leaves that value null.
            String id = extras.getString("playlistId");
            String name = extras.getString("playlistName");

            playlist.setId(id);
            playlist.setName(name);
        }
        return playlist;
    }

    /**
     * These actions must stay in step with the branches in actionReceiver.onReceive.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.movie.playerss.remove.favorites");
        filter.addAction("action.movie.playerss.download.video.success");
        filter.addAction("action.movie.playerss.remove.file.sus");
        filter.addAction("action.movie.playerss.change.statusbar.color");
        filter.addAction("action.movie.playerss.is.screen");
        filter.addAction("action.movie.playerss.change.view");
        filter.addAction("action.movie.playerss.ACTION_NOTIFICATION_CLOSE");
        filter.addAction("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING");
        registerReceiver(actionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    private void loadPlaylistVideos() {

        // Cancels any page task still running, so its results are not appended to the new list.
        if (loadTask != null) {
            loadTask.cancel();
        }

        progressBar.setVisibility(View.VISIBLE);

        // The list is replaced before the task starts. onPostExecute then hands the result to the
        // adapter and hides the progress bar.
        videoList = new ArrayList<>();

        loadTask = new LoadTask(VideoDetailsActivity.this) {

            @Override
            protected void doInBackground() {
                // Fetches the playlist by the id read from the extras.
                videoList = dataSource.getPlaylistVideos(playlist.getId());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                // Hands the fetched list to the adapter. Later pages are added with addItems.
                adapter.setItems(videoList);
            }
        };
        loadTask.start();

    }

    private void loadMoreVideos() {

        // A page is requested only when the repository total exceeds the adapter's count and the
        // adapter already holds at least 20 items. For example, with a total of 45 and 20 items a
        // page loads; with 12 items nothing happens, whatever the total.
        if (dataSource != null && dataSource.getTotalCount() > adapter.getItemCount() && Integer.parseInt("20") <= adapter.getItemCount()) {

            if (loadTask != null) {
                // A running task is cancelled only when a new page starts.
                loadTask.cancel();
            }

            // The null entry is the progress row. onPostExecute removes it as the last element.
            videoList.add(null);
            adapter.notifyItemInserted(videoList.size() - 1);
            // Set before the task starts, so further scroll events skip loadMoreVideos until
            // onPostExecute clears it.
            loading = true;

            loadTask = new LoadTask(VideoDetailsActivity.this) {

                ArrayList<VideoObject> results = new ArrayList<>();

                @Override
                protected void doInBackground() {
                    // Asks the repository for the next playlist page.
                    results = dataSource.loadMorePlaylistVideos();
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    loading = false;
                    //also remove progress item
                    videoList.remove(videoList.size() - 1);
                    // After the placeholder is removed, size() equals its former index. With 21
                    // entries, 20 remain and row 20 is reported as removed.
                    adapter.notifyItemRemoved(videoList.size());

                    // Appended after the placeholder is gone, so the new rows follow the last real
                    // item.
                    adapter.addItems(results);
                }
            };
            loadTask.start();
        }
    }
    
    @Override
    public void onBackPressed() {
        // With a player mode above zero, the screen broadcasts a float-show request with that mode
        // and stays open. Otherwise it finishes with a slide animation.
        if (settings.getPlayerMode() > 0) {
            Intent intent = new Intent("action.movie.playerss.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getPlayerMode());
            sendBroadcast(intent);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBar(boolean isvideo) {
        // setStatusBarColor exists only from API 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isvideo) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(VideoDetailsActivity.this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AppUtils.getStatusBarColor(context));
            }
        }
    }

    /**
     * Clears paused, the counterpart of onPause and onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        registerActionReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applied again because the outcome depends on the new orientation.
        applyFullScreen();
    }

    private void applyFullScreen() {
        // The fullscreen flag is set only for landscape with the stored flag true. Every other
        // case clears it.
        if (fullScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Sleeps for timeDelayed milliseconds in the task body, then broadcasts change-view with
     * change false.
     */
    private void sendDelayedViewChange(final int timeDelayed) {
        new LoadTask(VideoDetailsActivity.this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(timeDelayed);
                } catch (Exception error) {
                    // An interruption is logged and the broadcast still follows.
                    error.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                Intent delayIntent = new Intent("action.movie.playerss.change.view");
                delayIntent.putExtra("change", false);
                sendBroadcast(delayIntent);
            }
        }.start();
    }

    @Override
    public void onHardwareStart() {

    }

    @Override
    public void onHardwareStop() {
        // Finishes only when the preference is above zero.
        if (settings.getFinishOnHardwareStop() > 0) {
            finish();
        }
    }
}
