/*
 * Shows video search results for a keyword taken from the launching intent, loading the first page
 * on creation and further pages as the user scrolls near the end. onCreate wires the views, the
 * hardware receiver and the broadcast receiver, then calls searchVideos. When scrolling gets
 * within five rows of the end, the scroll listener appends a null progress row and calls
 * loadMoreVideos; its completion removes that row and appends the new results. Both loads share
 * the loadTask field, so starting one cancels the one in flight. App broadcasts redraw the list,
 * recolor the status bar, toggle fullscreen or close the screen, and onDestroy unregisters both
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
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
import unnamed.VideoAdapter2;

/**
 * Implements the hardware listener so that onHardwareStop can close this screen when the matching
 * preference is set.
 */
public class VideoActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    /**
     * Assigned to this activity in onCreate before any helper that reads it, such as initToolbar,
     * is called.
     */
    Context context;

    private RecyclerView recyclerView;
    private VideoAdapter2 adapter;
    private ArrayList<VideoObject> videoList;
    private ContentRepository dataSource;
    /**
     * True while a next-page task runs. The scroll listener checks it so that a second page is not
     * requested, and both onPostExecute methods clear it.
     */
    private boolean loading;
    /**
     * Rows of look-ahead before the end that trigger the next page. For example, with 20 items and
     * last visible position 15, 20 <= 15 + 5 holds and a load starts.
     */
    private int visibleThreshold = 5;
    private int lastVisiblePosition;
    private int totalItemCount;
    private ProgressBar progressBar;

    /**
     * Shared by searchVideos and loadMoreVideos. Whichever starts cancels the previous task.
     * sendDelayedViewChange starts its own task and does not store it here.
     */
    public LoadTask loadTask;
    HardwareReceiver hardwareReceiver;
    private AppPreferences preferences;

    private View toolbar;
    private TextView titleView;
    private View backButton;

    /**
     * Dispatches on the intent action. The removed-favorite, download-success, file-removed and
     * current-track actions only redraw the rows; the others change the window or end the
     * activity.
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
                // The status bar turns black when the preferences report fullscreen, and takes the
                // themed color otherwise.
                applyStatusBar(preferences.isFullScreen());
            } else if ("action.movie.playerss.is.screen".equals(action)) {
                // Stored in the field so that onConfigurationChanged can apply it again after a
                // rotation.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreen();
            } else if ("action.movie.playerss.change.view".equals(action)) {
                boolean isChange = intent.getBooleanExtra("change", false);
                if (isChange) {
                    // With change true, this sends the same action back after 2000 ms with change
                    // false. That reply fails this check, so it does not start another round.
                    sendDelayedViewChange(2000);
                }
            } else if ("action.movie.playerss.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                finish();
            } else if (action.equals("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING")) {
                // Unlike the other branches, this one checks the adapter for null before
                // redrawing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private String keyword = "";
    /**
     * True from onPause or onStop until the next onResume. It is public, so code holding the
     * activity can read it.
     */
    public boolean paused = false;
    private boolean fullScreen = false;
    private boolean extraFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

        context = VideoActivity.this;

        initToolbar();

        // The keyword extra is read directly from the intent extras and passed to searchVideos at
        // the end of onCreate.
        keyword = getIntent().getExtras().getString("keyword");
        // preferences is assigned before the hardware receiver is registered, because
        // onHardwareStop reads it.
        preferences = new AppPreferences(context);
        dataSource = new ContentRepository(context);
        adapter = new VideoAdapter2(VideoActivity.this);
        videoList = new ArrayList<>();
        initHardwareReceiver();
        //init recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Reads back the manager that was just set. It is final so the scroll listener can capture
        // it.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // All three conditions are needed: no load in flight, the end within the
                // threshold, and the repository reporting more items than the list holds. For
                // example, with a total of 50, 20 items and last visible position 16, 20 <= 21 and
                // 50 > 20, so a page loads. With a total of 20 nothing happens.
                if (!loading && totalItemCount <= (lastVisiblePosition + visibleThreshold) && dataSource.getTotalCount() > totalItemCount) {
                    // The null entry stands for the progress row. onPostExecute in loadMoreVideos
                    // removes it as the last element.
                    videoList.add(null);
                    adapter.notifyItemInserted(videoList.size() - 1);
                    // Set before the task starts, so later scroll events do nothing until
                    // onPostExecute clears it.
                    loading = true;
                    loadMoreVideos();
                }
            }
        });

        //adding click listener to recycler_view
        adapter.setOnItemClickListener(new VideoAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the adapter's full item list and the tapped position, so playback starts
                // at that row within the list.
                AppUtils.playVideo(context, adapter.getItems(), position);
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(context));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Stays hidden until searchVideos shows it for a non-empty query.
        progressBar.setVisibility(View.GONE);

        // Registered before the first search, so refresh broadcasts that arrive during loading
        // still reach the adapter.
        registerActionReceiver();

        searchVideos(keyword);
    }

    private void initToolbar() {
        toolbar.setBackgroundColor(AppUtils.getPrimaryColor(context));
        // false selects the themed status bar color rather than black.
        applyStatusBar(false);
    }

    private void initHardwareReceiver() {
        // The null check prevents a second registration. onDestroy unregisters the receiver and
        // sets the field back to null.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(VideoActivity.this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBar(boolean isvideo) {
        // setStatusBarColor needs API 21. Both branches set FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and
        // clear FLAG_TRANSLUCENT_STATUS, which the window needs before it paints the chosen color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isvideo) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(VideoActivity.this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AppUtils.getStatusBarColor(context));
            }
        }
    }

    /**
     * The actions here must match the ones compared in actionReceiver.onReceive. An action handled
     * there but not added here would never arrive.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Consumes the settings item without doing anything else.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the title first. A null query shows the app name; an empty query shows "Search video
     * ''" and starts no load, because TextUtils.isEmpty is true for both.
     */
    private void searchVideos(String query) {
        keyword = query;
        if(keyword!= null){
            titleView.setText("Search video '"+keyword+"'");
        }else{
            titleView.setText(context.getResources().getString(R.string.app_name));
        }
        if (!TextUtils.isEmpty(query)) {
            if (loadTask != null) {
                loadTask.cancel();
            }
            // A fresh list replaces the previous results before the task starts. doInBackground
            // then assigns the repository's results to the field.
            videoList = new ArrayList<>();
            progressBar.setVisibility(View.VISIBLE);
            loadTask = new LoadTask(VideoActivity.this) {

                @Override
                protected void doInBackground() {
                    videoList = dataSource.searchVideos(query);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    // Clears loading so the scroll listener may request the next page once results
                    // are shown.
                    loading = false;
                    progressBar.setVisibility(View.GONE);

                    // Hands the first page to the adapter. Later pages are appended through
                    // addItems.
                    adapter.setItems(videoList);
                }
            };
            loadTask.start();

        }
    }

    /**
     * Called only from the scroll listener after it has added the null progress row and set
     * loading.
     */
    private void loadMoreVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new LoadTask(VideoActivity.this) {

            ArrayList<VideoObject> results = new ArrayList<>();

            @Override
            protected void doInBackground() {
                results = dataSource.loadMoreSearchResults();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loading = false;
                //also remove progress item
                videoList.remove(videoList.size() - 1);
                adapter.notifyItemRemoved(videoList.size());

                // New results are added only after the placeholder is gone, so it does not end up
                // between pages.
                adapter.addItems(results);
            }
        };
        loadTask.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key to onBackPressed and returns true, so the default handling does not
        // also finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // With a player mode above zero, the screen stays open and broadcasts a float-show request
        // carrying that mode. Otherwise it finishes with a slide animation.
        if (preferences.getPlayerMode() > 0) {
            Intent intent = new Intent("action.movie.playerss.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", preferences.getPlayerMode());
            sendBroadcast(intent);
        } else {
            finish();
            // Called right after finish so that this slide pair replaces the default exit
            // transition.
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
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
        // Applied again because the fullscreen result depends on the new orientation.
        applyFullScreen();
    }

    private void applyFullScreen() {
        // The fullscreen flag is set only when the stored flag is true and the device is in
        // landscape. Portrait, or a false flag, clears it.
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
     * Waits timeDelayed milliseconds in the task body, then broadcasts the change-view action with
     * change false.
     */
    private void sendDelayedViewChange(final int timeDelayed) {
        new LoadTask(VideoActivity.this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(timeDelayed);
                } catch (Exception error) {
                    // An interrupted sleep is only logged. onPostExecute still sends the
                    // broadcast.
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
        // Finishes only when the stored preference is above zero. Otherwise a hardware stop leaves
        // the screen open.
        if (preferences.getFinishOnHardwareStop() > 0) {
            finish();
        }
    }
}
