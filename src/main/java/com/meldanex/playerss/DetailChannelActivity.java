/*
 * Shows one channel's profile, received as a ChannelObject in the intent: banner and avatar
 * images, title, subscriber count, and two tabs for the channel's videos and playlists. onCreate
 * colors the views, reads the channel, registers the hardware listener and calls
 * populateChannelInfo. That method binds the header, builds the tabs and registers the broadcast
 * receiver. The receiver acts only on the status bar color, fullscreen and close actions; the
 * other actions it registers are matched and ignored. Back and onHardwareStop follow the same
 * player-mode rule as the channel search screen.
 */
package com.meldanex.playerss;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldanex.playerss.object.ChannelObject;
import com.meldanex.playerss.utils.CustomViewPager;
import com.meldanex.playerss.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.ChannelVideosFragment;
import unnamed.ColorCompat;
import com.squareup.picasso.Picasso;
import unnamed.PlaylistFragment;
import unnamed.TimeFormatter;
import unnamed.TabPagerAdapter;

public class DetailChannelActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    private View toolbar;
    private TextView titleView;
    private View iconView;
    private View infoLayout;

    private AppPreferences settings;

    Context context;

    private ImageView bannerView;
    private ImageView coverView;
    private TextView channelNameView;
    private TextView subscribedView;

    private CustomViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    /**
     * The order matches the fragments list built in setupTabs: index 0 is videos, index 1 is
     * playlists.
     */
    private String tabTitles[] = new String[] {"Videos", "Playlists"};

    private ArrayList<BaseFragment> fragments;
    private ChannelVideosFragment videosFragment;
    private PlaylistFragment playlistsFragment;
    /**
     * Starts as an empty ChannelObject and is replaced by the channelObject parcel when the intent
     * has extras.
     */
    private ChannelObject channel;

    HardwareReceiver hardwareReceiver;

    /**
     * Public flag: false after onResume, true after onPause or onStop.
     */
    public boolean isPaused = false;

    /**
     * Last isScreen extra received with the is.screen broadcast; updateFullscreen combines it with
     * the orientation.
     */
    private boolean isScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_channel_layout);

        toolbar = findViewById(R.id.toolbar);
        infoLayout = findViewById(R.id.layout_info);
        iconView = findViewById(R.id.icon);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.title);

        context = this;
        channel = new ChannelObject();

        // Runs before the extras are read, since it needs only the views and context set above.
        setupColors();

        Bundle extras = getIntent().getExtras();
        if (extras != null) channel = extras.getParcelable("channelObject");
        settings = new AppPreferences(this);
        initHardwareReceiver();
        // Needs channel and settings set above. It also registers the receiver, and onDestroy's
        // unregister relies on that registration having happened.
        populateChannelInfo();
    }

    //==============================================================================================
    // GUI SETUP
    //==============================================================================================

    /**
     * Sets up the toolbar view and the app theme.
     */
    private void setupColors() {
        toolbar.setBackgroundColor(AppUtils.getPrimaryColor(context));
        infoLayout.setBackgroundColor(AppUtils.getBackgroundColor(context));
        applyStatusBar(false);
    }

    protected void populateChannelInfo() {
        // Replaces the AppPreferences created in onCreate with a new one.
        settings = new AppPreferences(context);
        channelNameView = findViewById(R.id.txt_channel_name);
        subscribedView = findViewById(R.id.txt_subscribed);
        bannerView = findViewById(R.id.img_channel_banner);
        coverView = findViewById(R.id.img_channel_cover);
        // Picasso shows the default banner while loading and on a failed load; the catch sets it
        // directly if building the request itself throws.
        try {
            Picasso.with(context).load(channel.getBannerUrl()).placeholder(R.drawable.channels4_banner).error(R.drawable.channels4_banner).into(bannerView);

        } catch (Exception e){
            bannerView.setImageResource(R.drawable.channels4_banner);
        }

        try {
            // The avatar gets the same treatment, with the default user avatar as the fallback.
            Picasso.with(context).load(channel.getAvatarUrl()).placeholder(R.drawable.default_user_avatar).error(R.drawable.default_user_avatar).into(coverView);
        } catch (Exception e) {
            coverView.setImageResource(R.drawable.default_user_avatar);
        }

        channelNameView.setText(channel.getTitle());
        // The count is formatted by TimeFormatter.formatCount and placed after a fixed label.
        subscribedView.setText("Subscribers : " + TimeFormatter.formatCount(channel.getSubscriberCount()));
        // Concatenating an empty string turns a null title into the text null instead of passing
        // null.
        titleView.setText(channel.getTitle() + "");
        // A TextView's marquee scrolls only while it is selected, so this line lets a long title
        // scroll.
        titleView.setSelected(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // Builds the tabs and then registers the receiver; this is the only place the receiver is
        // registered.
        setupTabs();
        registerActionReceiver();
    }

    private void setupTabs() {
        // Prepare the tab pages
        fragments = new ArrayList<>();
        // Both fragments receive the same channel object.
        videosFragment = new ChannelVideosFragment(channel);
        playlistsFragment = new PlaylistFragment(channel);
        fragments.add(videosFragment);
        fragments.add(playlistsFragment);

        viewPager = findViewById(R.id.viewPagerChannel);
        // A limit equal to the page count (2) keeps both tab pages in memory when they are off
        // screen.
        viewPager.setOffscreenPageLimit(fragments.size());
        // The fragments and tabTitles are passed in matching order, so each page gets its label.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagingEnabled(false);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tapstrip);
        tabStrip.setBackgroundColor(AppUtils.getPrimaryColor(context));
        // Links the strip to the pager after the pager has its adapter, so the strip can read the
        // page titles.
        tabStrip.setViewPager(viewPager);
        tabStrip.setIndicatorColor(Color.WHITE);
        tabStrip.setDividerColor(Color.WHITE);
        tabStrip.setIndicatorHeight(8);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setShouldExpand(true);
        tabStrip.setUnderlineColor(Color.WHITE);
        tabStrip.setTextColorResource(R.color.cusom_pagesiding_text_color);
        tabStrip.setAllCaps(false);
    }

    private void initHardwareReceiver() {
        if(hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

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
            // These actions are registered but do nothing on this screen.
            if(action.equals("action.movie.playerss.remove.favorites")){
            } else if(action.equals("action.movie.playerss.download.video.success")){
            } else if(action.equals("action.movie.playerss.remove.file.sus")){
            } else if ("action.movie.playerss.change.statusbar.color".equals(action)){
                // isFullScreen() picks black when true and the theme color when false.
                applyStatusBar(settings.isFullScreen());
            } else if("action.movie.playerss.is.screen".equals(action)){
                isScreen = intent.getBooleanExtra("isScreen", false);
                updateFullscreen();
            } else if("action.movie.playerss.change.view".equals(action)){
            } else if("action.movie.playerss.ACTION_NOTIFICATION_CLOSE".equals(action)){
                // Closes the screen.
                finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in populateChannelInfo; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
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

    @Override public void onBackPressed() {
        // With a positive getPlayerMode() value, back broadcasts INTENT_FLOAT_SHOW instead of
        // closing.
        if (settings.getPlayerMode() > 0) {
            Intent intent = new Intent("action.movie.playerss.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getPlayerMode());
            sendBroadcast(intent);
        }  else {
            // Slides out the same way as the channel search screen.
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
        // Closes the screen only when getPlayerMode() is positive.
        if (settings.getPlayerMode() > 0) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullscreen();
    }

    private void updateFullscreen(){
        // Fullscreen only when isScreen is true and the device is in landscape; every other
        // combination clears the flag.
        if(isScreen ) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
