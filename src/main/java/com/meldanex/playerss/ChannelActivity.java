/*
 * Searches for channels matching the keyword in the launching intent and lists them, loading more
 * pages as the user scrolls. onCreate sets up the views, then searchChannels fills the adapter
 * from a background LoadTask. Near the end of the list, the scroll listener appends a null
 * placeholder row and calls loadMore, which replaces the placeholder with the next page. Only one
 * LoadTask is held at a time, and loadingMore stops a second page request from starting while one
 * is pending. App-wide broadcasts refresh the rows, recolor the status bar, toggle fullscreen or
 * close the screen; onCreate registers the receivers and onDestroy unregisters them.
 */
package com.meldanex.playerss;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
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

import com.meldanex.playerss.object.ChannelObject;
import com.meldanex.playerss.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.ColorCompat;
import unnamed.ContentRepository;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.LoadTask;
import unnamed.ChannelAdapter;

public class ChannelActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    private View toolbar;
    private TextView titleView;
    private View iconView;
    private AppPreferences settings;
    /**
     * Set to this activity in onCreate and passed to the helpers, the adapter and the color
     * lookups; null until then.
     */
    Context context;

    private RecyclerView recyclerView;
    /**
     * Backing list for paging: searchChannels replaces it with each search result and hands it to
     * the adapter, and the scroll listener and loadMore add and remove the null loading row at its
     * end.
     */
    private ArrayList<ChannelObject> channels;
    private ChannelAdapter adapter;

    /**
     * getTotalCount() caps paging in the scroll listener, and loadMoreChannels() takes no query or
     * offset, so each page follows on from this object's last search.
     */
    private ContentRepository channelLoader;
    private ProgressBar progressBar;

    private String keyword = "";
    /**
     * True from the moment a placeholder row is added until a page or a new search posts its
     * result; while true, the scroll listener adds no further placeholder.
     */
    private boolean loadingMore;
    // the total number of items in the list
    private int totalItems;
    // the index of the latest visible channel in the list
    private int lastVisibleItem;
    // the minimum index reached until load more videos start
    private int visibleThreshold = 5;

    HardwareReceiver hardwareReceiver;
    /**
     * The one pending search or page task; each new search or page calls cancel() on it before
     * replacing it.
     */
    public LoadTask loadTask;

    /**
     * Public flag: false after onResume, true after onPause or onStop.
     */
    public boolean isPaused = false;

    /**
     * Last isScreen extra received with the is.screen broadcast; updateFullscreen combines it with
     * the current orientation.
     */
    private boolean isScreen = false;
    private boolean fullScreen = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.video_search_activity);
        toolbar = findViewById(R.id.toolbar);
        iconView = findViewById(R.id.icon);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.title);
        context = this;
        setupToolbar();

        // The launching intent must carry extras, since getExtras() returns null when it has none.
        // A missing keyword key gives null, which searchChannels shows as the app name without
        // searching.
        keyword = getIntent().getExtras().getString("keyword");
        settings = new AppPreferences(context);
        channelLoader = new ContentRepository(context);
        adapter = new ChannelAdapter(context);
        channels = new ArrayList<>();

        // Registers this activity as the HardwareListener, so onHardwareStop can close the screen.
        initHardwareReceiver();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);

        final LinearLayoutManager layoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: 20 rows with row 15 last visible passes 20 <= 20, so if getTotalCount()
                // is above 20 and no page is pending, a placeholder is added; at row 14 the test
                // 20 <= 19 fails.
                totalItems = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (!loadingMore && (totalItems <= (lastVisibleItem + visibleThreshold)) && channelLoader.getTotalCount() > totalItems) {
                    // The null entry is the loading row. loadMore's result removes the last
                    // element, so this must stay the final item until the page arrives.
                    channels.add(null);
                    adapter.notifyItemInserted(channels.size() - 1);
                    // Set before loadMore so further scroll events during the fetch skip this
                    // block.
                    loadingMore = true;
                    loadMore();
                }
            }
        });
        adapter.setOnItemClickListener(new ChannelAdapter.OnItemClickListener() {
            @Override public void onItemClick(View v, int position) {
                // Reads from the adapter's own item list, so the clicked position maps to the row
                // on screen.
                openDetail(adapter.getItems().get(position));
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(context));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // Registered after the adapter and settings exist, because the receiver uses both.
        registerActionReceiver();
        // Starts the first search with the intent keyword; the results arrive asynchronously in
        // the search task's onPostExecute.
        searchChannels(keyword);
    }

    /**
     * Opens the channel page using the channel details object.
     */
    protected void openDetail(ChannelObject channel) {
        // DetailChannelActivity reads this extra with getParcelable under the same key, so the two
        // names must match.
        Intent activity = new Intent(this, DetailChannelActivity.class);
        activity.putExtra("channelObject", channel);
        startActivity(activity);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    //==============================================================================================
    // GUI SETUP
    //==============================================================================================

    /**
     * Sets up the toolbar view and the app theme.
     */
    private void setupToolbar() {
        toolbar.setBackgroundColor(AppUtils.getPrimaryColor(context));
        // false selects the theme status bar color rather than black.
        applyStatusBar(false);
    }

    private void initHardwareReceiver() {
        // The null check stops a second registration; onDestroy clears the field after
        // unregistering.
        if(hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    /**
     * Below API 21 nothing changes. Both branches enable drawing the system bar background and
     * clear translucency so the color takes effect; true paints the bar black, false uses
     * AppUtils.getStatusBarColor.
     */
    @TargetApi(android.os.Build.VERSION_CODES.M)
    private void applyStatusBar(boolean isvideoPlayer) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window;
            if(isvideoPlayer){
                window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AppUtils.getStatusBarColor(context));
            }
        }
    }

    /**
     * Each action added here is handled in receiver below. Registration happens once, from
     * onCreate, and is undone in onDestroy.
     */
    private void registerActionReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.movie.playerss.remove.favorites");
        intentFilter.addAction("action.movie.playerss.download.video.success");
        intentFilter.addAction("action.movie.playerss.remove.file.sus");
        intentFilter.addAction("action.movie.playerss.change.statusbar.color");
        intentFilter.addAction("action.movie.playerss.is.screen");
        intentFilter.addAction("action.movie.playerss.change.view");
        intentFilter.addAction("action.movie.playerss.ACTION_NOTIFICATION_CLOSE");
        registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These three actions only redraw the current rows; the list is not reloaded.
            if(action.equals("action.movie.playerss.remove.favorites")){
                adapter.notifyDataSetChanged();
            } else if(action.equals("action.movie.playerss.download.video.success")){
                adapter.notifyDataSetChanged();
            } else if(action.equals("action.movie.playerss.remove.file.sus")){
                adapter.notifyDataSetChanged();
            } else if ("action.movie.playerss.change.statusbar.color".equals(action)){
                // settings.isFullScreen() picks black when true and the theme color when false.
                applyStatusBar(settings.isFullScreen());
            } else if("action.movie.playerss.is.screen".equals(action)){
                isScreen = intent.getBooleanExtra("isScreen", false);
                updateFullscreen();
            } else if("action.movie.playerss.change.view".equals(action)){
                // Only change=true schedules the reset. The reset broadcasts this same action with
                // change=false, which lands here and is ignored, so the cycle does not repeat.
                boolean isChange = intent.getBooleanExtra("change", false);
                if(isChange) {
                    resetViewAfterDelay(2000);
                }
            } else if("action.movie.playerss.ACTION_NOTIFICATION_CLOSE".equals(action)){
                finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with registerActionReceiver in onCreate; Android throws IllegalArgumentException
        // when unregistering a receiver that is not registered.
        unregisterReceiver(receiver);
        if(hardwareReceiver != null){
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    // METHODS
    //==============================================================================================

    /**
     * Searches for channels using the given query.
     */
    private void searchChannels(final String query) {

        keyword = query;
        // A null keyword shows the app name; any other value, even an empty one, shows the search
        // title.
        titleView.setText(keyword != null ? "Search channel '" + keyword + "'" : context.getResources().getString(R.string.app_name));
        // Empty or null queries stop here, so no task starts and the current list stays as it is.
        if (TextUtils.isEmpty(query)) {
            return;
        }

        if (loadTask != null) {
            loadTask.cancel();
        }

        // A fresh list, so the previous search's rows and any placeholder are not carried over.
        channels = new ArrayList<>();

        progressBar.setVisibility(View.VISIBLE);
        loadTask = new LoadTask(this) {
            @Override protected void doInBackground() {
                // Runs off the UI thread; the new list reaches the adapter only in onPostExecute.
                channels = channelLoader.searchChannels(query);
            }

            @Override protected void onPostExecute() {
                super.onPostExecute();
                // Clearing loadingMore here also releases a page request that this search
                // cancelled, so scrolling can request pages again.
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                adapter.setItems(channels);
            }
        };
        loadTask.start();
    }

    /**
     * Loads more channels in background.
     */
    private void loadMore() {
        // Cancels any pending search or page task. loadingMore stays true, so no other page can
        // start until this one posts.
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new LoadTask(this) {
            ArrayList<ChannelObject> loaded = new ArrayList<>();

            @Override protected void doInBackground() {
                loaded = channelLoader.loadMoreChannels();
            }

            @Override protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;

                // We must remove the null item of the load more indicator
                channels.remove(channels.size() - 1);
                adapter.notifyItemRemoved(channels.size());

                // The new page is appended after the existing rows.
                adapter.addItems(loaded);
            }
        };
        loadTask.start();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        {
            // The back key is routed through onBackPressed and consumed, so the player-mode check
            // there also applies to the hardware key.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override public void onBackPressed() {
        // With a positive getPlayerMode() value, back does not close this screen; it broadcasts
        // INTENT_FLOAT_SHOW with that value instead.
        if (settings.getPlayerMode() > 0) {
            Intent intent = new Intent("action.movie.playerss.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getPlayerMode());
            sendBroadcast(intent);
        }  else {
            // Slides out in the direction opposite to the transition openDetail uses.
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isPaused = true;
    }

    @Override
    public void onHardwareStart() {

    }

    @Override
    public void onHardwareStop() {
        // Closes the screen only when getPlayerMode() is positive; with mode 0 the activity stays
        // open.
        if (settings.getPlayerMode() > 0) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the fullscreen rule for the new orientation.
        updateFullscreen();
    }

    /**
     * Fullscreen is set only when isScreen is true and the device is in landscape. Every other
     * combination clears it; for example, isScreen true in portrait shows the status bar.
     */
    private void updateFullscreen(){
        if(isScreen ) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Uses a LoadTask as a timer: the background step sleeps for delay milliseconds, then the post
     * step sends change.view with change=false. An interrupted sleep is printed, and the broadcast
     * is still sent.
     */
    private void resetViewAfterDelay(final int delay){
        new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(delay);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("action.movie.playerss.change.view");
                intent.putExtra("change", false);
                sendBroadcast(intent);
            }
        }.start();
    }
}
