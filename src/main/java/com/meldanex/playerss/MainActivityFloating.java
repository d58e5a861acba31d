/*
 * Runs the app's main screen: a toolbar, a content area driven by a FragmentNavigator, and a
 * ResideMenu side menu whose items each swap in one fragment and set the toolbar title. Every
 * decision reads preferences.getDiscoverMode(), and when it is zero the Discover page is left out,
 * so menu items, selection indices and back handling all shift down by one. Other components steer
 * the activity through broadcasts caught by actionReceiver: colour changes, full-screen and
 * orientation requests, enabling the menu button and opening the add-to-playlist dialog. On start
 * it stops one floating service and starts two others, checks an optional version string passed in
 * the launch intent, and, unless ad-free, shows an interstitial after a delay.
 */
package com.meldanex.playerss;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.meldanex.playerss.helper.ServiceFloating;
import com.meldanex.playerss.helper.ServicePlayerFloating;
import com.meldanex.playerss.helper.ServicePlayerFloatingWebView;
import com.meldanex.playerss.object.VideoObject;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;

import unnamed.AddToPlaylistDialog;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ColorCompat;
import unnamed.DiscoverFragment;
import unnamed.FragmentNavigator;
import unnamed.HistoryFragment;
import unnamed.LoadTask;
import unnamed.MyLibraryFragment;
import unnamed.MyPlaylistFragment;
import unnamed.SearchFragment;
import unnamed.SettingsFragment;

/**
 * Acts as the click listener for every ResideMenuItem, so the single onClick tells the items apart
 * by comparing view references.
 */
public class MainActivityFloating extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate and handed to preferences, AppUtils, colour lookups and
     * dialogs.
     */
    Context                  context;
    private ResideMenu       resideMenu;
    private ResideMenuItem   menuItemDiscover;
    private ResideMenuItem   menuItemSearch;
    private ResideMenuItem   menuItemHistory;
    private ResideMenuItem   menuItemLibrary;
    private ResideMenuItem   menuItemPlaylists;
    private ResideMenuItem   menuItemSettings;
    private TextView         titleView;
    private View             iconView;
    private ImageView        iconImage;
    private LinearLayout     contentBackground;
    private RelativeLayout   toolbar;
    private AppPreferences   preferences;
    private FragmentNavigator contentFragments;
    private DiscoverFragment discoverFragment;
    private SearchFragment   searchFragment;
    private HistoryFragment  historyFragment;
    private MyLibraryFragment   libraryFragment;
    private MyPlaylistFragment  playlistsFragment;
    private SettingsFragment settingsFragment;
    /**
     * Each title is used twice: as the label of its ResideMenuItem and as the toolbar text set by
     * showFragment.
     */
    private String           discoverTitle   = "DISCOVER";
    private String           searchTitle     = "SEARCH";
    private String           historyTitle    = "HISTORY";
    private String           libraryTitle    = "MY LIBRARY";
    private String           playlistsTitle  = "MY PLAYLISTS";
    private String           settingsTitle   = "SETTINGS";
    /**
     * currentIndex holds the last position passed to selectMenuItem. The index fields are
     * positions with Discover present, and onClick subtracts one when discover mode is off, so
     * History is 2 with Discover and 1 without.
     */
    private int currentIndex   = 0;
    private int indexDiscover  = 0;
    private int indexSearch    = 1;
    private int indexHistory   = 2;
    private int indexLibrary   = 3;
    private int indexPlaylists = 4;
    private int indexSettings  = 5;

    // shows the menu shadow only while the menu is open
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
            resideMenu.setShadowVisible(true);
        }

        @Override
        public void closeMenu() {
            resideMenu.setShadowVisible(false);
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy, so these actions are only handled
     * between those two calls.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE")) {
                applyColorStyle();
            } else if ("action.movie.playerss.is.screen".equals(action)) {
                // The flag is kept so that updateWindowFlags can apply it again on each later
                // configuration change, not only now.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                updateWindowFlags();
            } else if ("action.movie.playerss.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // Returns orientation control to the system only when the device's auto-rotate
                // setting is on; otherwise the requested orientation is left as it is.
                if (AppUtils.isAutoRotateOn(context))
                    rotateScreenAuto();
            } else if ("action.movie.playerss.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean isfull = intent.getBooleanExtra("full", false);
                // The "full" extra defaults to false, but the orientation toggle that follows is
                // chosen from the current orientation.
                setFullScreenOrientation(isfull);
            } else if ("action.movie.playerss.INTENT_ENABLE_RESIDE_MENU".equals(action)) {
                enableResideMenu();
            } else if ("action.movie.playerss.INTENT_DISABLE_RESIDE_MENU".equals(action)) {
                disableResideMenu();
            } else if ("action.movie.playerss.INTENT_SHOW_DIALOG_ADD_PLAYLIST".equals(action)) {
                // The dialog takes a list, so the single parcelled video is wrapped in a
                // one-element list.
                VideoObject video = intent.getParcelableExtra("videoObject");
                ArrayList<VideoObject> arrVideos = new ArrayList<>();
                arrVideos.add(video);
                AddToPlaylistDialog dialog = new AddToPlaylistDialog(arrVideos);
                dialog.show(getFragmentManager(), "dialog");
            }
        }
    };

    /**
     * Written only by the broadcast receiver; read by updateWindowFlags.
     */
    private boolean fullScreen  = false;
    /**
     * Filled from the launch intent's "strVersionApp" extra; it stays empty when the extra is
     * absent.
     */
    private String  versionInfo = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups would return
        // null.
        setContentView(R.layout.activity_main);
        context     = this;
        preferences = new AppPreferences(context);
        // A stored theme colour of 0 is treated as unset and replaced with black, so the later
        // colour lookups start from a real value.
        if (preferences.getThemeColor() == 0) {
            preferences.setThemeColor(ColorCompat.getColor(context, R.color.black));
        }
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        iconView = findViewById(R.id.icon);
        // The toolbar icon opens side 0 of the menu, the same side every item is added to in
        // initResideMenu.
        iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resideMenu.openMenu(0);
            }
        });

        contentBackground = (LinearLayout) findViewById(R.id.content_background);
        titleView         = (TextView) findViewById(R.id.title);
        iconImage         = (ImageView) findViewById(R.id.img_icon);
        // Colours the status bar from the saved full-screen preference before the menu exists;
        // applyColorStyle repeats this once the menu is built.
        setStatusBarTheme(preferences.isFullScreen());

        if (!preferences.isAdFree()) {
            showSplashAdDelayed();
        }

        // Any exception from stopping the web-view floating player is printed and swallowed, so
        // startup goes on.
        try {
            stopService(new Intent(this, ServicePlayerFloatingWebView.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            versionInfo = extras.getString("strVersionApp");
            // A missing extra gives null here and the background parse is skipped.
            if (versionInfo != null) {
                parseVersionInfo();
            }
        }

        // The order matters: initResideMenu calls showFragment, which needs contentFragments and
        // the fragments, and applyColorStyle calls resideMenu.setBackground, so it needs the menu
        // built first.
        initFragments();
        initResideMenu();
        applyColorStyle();
        // In discover mode the Discover page is shown again after the menu has been set up.
        if (preferences.getDiscoverMode() > 0) showFragment(discoverFragment, discoverTitle);
        registerActionReceiver();
        // Marks the app as running; the exit button and onDestroy set it false, and onResume sets
        // it true again.
        preferences.setAppRunning(true);
        startService(new Intent(this, ServiceFloating.class));
        startPlayerServiceDelayed();
    }

    /**
     * Sleeps 1500 ms in doInBackground, then starts ServicePlayerFloating from onPostExecute, so
     * this player service starts later than ServiceFloating.
     */
    private void startPlayerServiceDelayed() {
        new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                startService(new Intent(MainActivityFloating.this, ServicePlayerFloating.class));
            }
        }.start();
    }

    /**
     * Creates each page fragment once for reuse. Only Search is recreated, on each menu click.
     * Discover joins the navigator only in discover mode.
     */
    private void initFragments() {
        // init components for fragment
        contentFragments = new FragmentNavigator(this, R.id.main_fragment);
        discoverFragment = new DiscoverFragment();
        searchFragment   = new SearchFragment();
        historyFragment  = new HistoryFragment();
        libraryFragment  = new MyLibraryFragment();
        playlistsFragment = new MyPlaylistFragment();
        settingsFragment = new SettingsFragment();
        // add into stack
        contentFragments.addFragment(historyFragment, false);
        contentFragments.addFragment(libraryFragment, false);
        contentFragments.addFragment(playlistsFragment, false);
        contentFragments.addFragment(settingsFragment, false);
        contentFragments.addFragment(searchFragment, false);

        if (preferences.getDiscoverMode() > 0) {
            contentFragments.addFragment(discoverFragment, false);
        }
    }


    /**
     * Inflates the menu but returns false, and an activity that returns false here shows no
     * options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order: an active player mode broadcasts a float-show request and stays;
     * ad-free users leave at once; otherwise the exit dialog appears, except on the playlists
     * page, where the fragment decides first.
     */
    @Override
    public void onBackPressed() {
        if (preferences.getPlayerMode() > 0) {
            Intent intent = new Intent("action.movie.playerss.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", preferences.getPlayerMode());
            sendBroadcast(intent);
        } else if (preferences.isAdFree()) {
            finish();
        } else if (currentIndex == (preferences.getDiscoverMode() > 0 ? indexPlaylists : indexPlaylists - 1)) {
            // The exit dialog opens only when handleBack returns true; on false this press does
            // nothing more here.
            if (playlistsFragment.handleBack()) {
                showExitDialog();
            }
        } else {
            showExitDialog();
        }
    }

    /**
     * The positive button leaves the app after an exit ad, and the negative button opens the store
     * page and keeps the app open.
     */
    public void showExitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog
                .Builder(context);

        // set title
        alertDialogBuilder.setTitle("Rate for us");

        // set dialog message
        alertDialogBuilder
                .setMessage(context.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    // The ad call comes first, then the running flag is cleared before finish() so
                    // the flag is already false while the activity closes.
                    public void onClick(DialogInterface dialog, int id) {
                        showAdOnExit();
                        preferences.setAppRunning(false);
                        finish();
                    }
                })

                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The store link is built from this app's own package name.
                        AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
                        dialog.cancel();
                    }
                });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Needs the app to be not ad-free and getAdEnabled() to be 1; network 0 uses StartApp and
     * network 1 uses a Facebook interstitial.
     */
    private void showAdOnExit() {
        if (!preferences.isAdFree()) {
            if (preferences.getAdNetwork() == 0 && preferences.getAdEnabled() == 1) {
                // Reuses the StartApp ad prepared by showStartAppAd and shows it only when it is
                // already loaded; the field is null if showStartAppAd never ran in this session.
                if (startAppAd != null && startAppAd.isReady()) {
                    startAppAd.showAd();
                    // Loading right after showing readies the next ad for a later call.
                    startAppAd.loadAd();
                }
            } else if (preferences.getAdNetwork() == 1 && preferences.getAdEnabled() == 1) {
                showInterstitialAd();
            }
        }
    }

    /**
     * Builds the side menu with or without Discover, adds the items in a fixed order, shows the
     * first page, and highlights position 0 to match it.
     */
    private void initResideMenu() {
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(menuListener);
        resideMenu.setScaleValue(0.6f);
        if (preferences.getDiscoverMode() > 0) {
            menuItemDiscover = new ResideMenuItem(this, R.drawable.menu_item_discover, discoverTitle);
            menuItemSearch   = new ResideMenuItem(this, R.drawable.menu_item_search, searchTitle);
            menuItemHistory  = new ResideMenuItem(this, R.drawable.menu_item_history, historyTitle);
            menuItemLibrary  = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, libraryTitle);
            menuItemPlaylists = new ResideMenuItem(this, R.drawable.menu_item_myplaylist, playlistsTitle);
            menuItemSettings = new ResideMenuItem(this, R.drawable.menu_item_setting, settingsTitle);

            menuItemDiscover.setOnClickListener(this);
            menuItemSearch.setOnClickListener(this);
            menuItemHistory.setOnClickListener(this);
            menuItemLibrary.setOnClickListener(this);
            menuItemPlaylists.setOnClickListener(this);
            menuItemSettings.setOnClickListener(this);
            // Items are added top to bottom in this order, which is the order the index fields and
            // selectMenuItem cases assume.
            resideMenu.addMenuItem(menuItemDiscover, 0);
            resideMenu.addMenuItem(menuItemSearch, 0);
            resideMenu.addMenuItem(menuItemHistory, 0);
            resideMenu.addMenuItem(menuItemLibrary, 0);
            resideMenu.addMenuItem(menuItemPlaylists, 0);
            resideMenu.addMenuItem(menuItemSettings, 0);
            // The first page is Discover in discover mode and Search otherwise, which is position
            // 0 in either layout.
            showFragment(discoverFragment, discoverTitle);
        } else {
            menuItemSearch   = new ResideMenuItem(this, R.drawable.menu_item_search, searchTitle);
            menuItemHistory  = new ResideMenuItem(this, R.drawable.menu_item_history, historyTitle);
            menuItemLibrary  = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, libraryTitle);
            menuItemPlaylists = new ResideMenuItem(this, R.drawable.menu_item_myplaylist, playlistsTitle);
            menuItemSettings = new ResideMenuItem(this, R.drawable.menu_item_setting, settingsTitle);

            menuItemSearch.setOnClickListener(this);
            menuItemHistory.setOnClickListener(this);
            menuItemLibrary.setOnClickListener(this);
            menuItemPlaylists.setOnClickListener(this);
            menuItemSettings.setOnClickListener(this);
            resideMenu.addMenuItem(menuItemSearch, 0);
            resideMenu.addMenuItem(menuItemHistory, 0);
            resideMenu.addMenuItem(menuItemLibrary, 0);
            resideMenu.addMenuItem(menuItemPlaylists, 0);
            resideMenu.addMenuItem(menuItemSettings, 0);
            showFragment(searchFragment, searchTitle);
        }

        resideMenu.setShadowVisible(false);
        selectMenuItem(0);
    }

    /**
     * Every touch is routed through the menu so it can handle swipes; resideMenu is set in
     * onCreate, before any touch can arrive.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return resideMenu.dispatchTouchEvent(ev);
    }


    /**
     * Shows the clicked page and highlights its item. Without Discover every index is shifted down
     * by one, so Settings 5 becomes 4.
     */
    @Override
    public void onClick(View view) {
        if (preferences.getDiscoverMode() > 0) {
            if (view == menuItemDiscover) {
                showFragment(discoverFragment, discoverTitle);
                selectMenuItem(indexDiscover);
            } else if (view == menuItemSearch) {
                // Search is replaced by a new fragment on every click, so its earlier state is
                // dropped, while the other pages keep their instances.
                searchFragment = new SearchFragment();
                showFragment(searchFragment, searchTitle);
                selectMenuItem(indexSearch);
            } else if (view == menuItemHistory) {
                showFragment(historyFragment, historyTitle);
                selectMenuItem(indexHistory);
            } else if (view == menuItemLibrary) {
                showFragment(libraryFragment, libraryTitle);
                selectMenuItem(indexLibrary);
            } else if (view == menuItemPlaylists) {
                showFragment(playlistsFragment, playlistsTitle);
                selectMenuItem(indexPlaylists);
            } else if (view == menuItemSettings) {
                showFragment(settingsFragment, settingsTitle);
                selectMenuItem(indexSettings);
            }
        } else {
            if (view == menuItemSearch) {
                searchFragment = new SearchFragment();
                showFragment(searchFragment, searchTitle);
                selectMenuItem(indexSearch - 1);
            } else if (view == menuItemHistory) {
                showFragment(historyFragment, historyTitle);
                selectMenuItem(indexHistory - 1);
            } else if (view == menuItemLibrary) {
                showFragment(libraryFragment, libraryTitle);
                selectMenuItem(indexLibrary - 1);
            } else if (view == menuItemPlaylists) {
                showFragment(playlistsFragment, playlistsTitle);
                selectMenuItem(indexPlaylists - 1);
            } else if (view == menuItemSettings) {
                showFragment(settingsFragment, settingsTitle);
                selectMenuItem(indexSettings - 1);
            }
        }

        // The menu closes after every click, even when the view matches no item.
        resideMenu.closeMenu();
    }

    /**
     * Stores the index, then leaves exactly one item selected. An index with no matching case
     * still updates currentIndex but leaves the highlights unchanged.
     */
    private void selectMenuItem(int index) {
        currentIndex = index;
        if (preferences.getDiscoverMode() > 0) {
            switch (index) {
                case 0:
                    menuItemDiscover.setSelected(true);
                    menuItemSearch.setSelected(false);
                    menuItemHistory.setSelected(false);
                    menuItemLibrary.setSelected(false);
                    menuItemPlaylists.setSelected(false);
                    menuItemSettings.setSelected(false);
                    break;
                case 1:
                    menuItemDiscover.setSelected(false);
                    menuItemSearch.setSelected(true);
                    menuItemHistory.setSelected(false);
                    menuItemLibrary.setSelected(false);
                    menuItemPlaylists.setSelected(false);
                    menuItemSettings.setSelected(false);
                    break;
                case 2:
                    menuItemDiscover.setSelected(false);
                    menuItemSearch.setSelected(false);
                    menuItemHistory.setSelected(true);
                    menuItemLibrary.setSelected(false);
                    menuItemPlaylists.setSelected(false);
                    menuItemSettings.setSelected(false);
                    break;
                case 3:
                    menuItemDiscover.setSelected(false);
                    menuItemSearch.setSelected(false);
                    menuItemHistory.setSelected(false);
                    menuItemLibrary.setSelected(true);
                    menuItemPlaylists.setSelected(false);
                    menuItemSettings.setSelected(false);
                    break;
                case 4:
                    menuItemDiscover.setSelected(false);
                    menuItemSearch.setSelected(false);
                    menuItemHistory.setSelected(false);
                    menuItemLibrary.setSelected(false);
                    menuItemPlaylists.setSelected(true);
                    menuItemSettings.setSelected(false);
                    break;
                case 5:
                    menuItemDiscover.setSelected(false);
                    menuItemSearch.setSelected(false);
                    menuItemHistory.setSelected(false);
                    menuItemLibrary.setSelected(false);
                    menuItemPlaylists.setSelected(false);
                    menuItemSettings.setSelected(true);
                    break;
            }
        } else {
            // Without Discover, positions 0 to 4 map to Search, History, Library, Playlists and
            // Settings.
            switch (index) {
                case 0:
                    menuItemSearch.setSelected(true);
                    menuItemHistory.setSelected(false);
                    menuItemLibrary.setSelected(false);
                    menuItemPlaylists.setSelected(false);
                    menuItemSettings.setSelected(false);
                    break;
                case 1:
                    menuItemSearch.setSelected(false);
                    menuItemHistory.setSelected(true);
                    menuItemLibrary.setSelected(false);
                    menuItemPlaylists.setSelected(false);
                    menuItemSettings.setSelected(false);
                    break;
                case 2:
                    menuItemSearch.setSelected(false);
                    menuItemHistory.setSelected(false);
                    menuItemLibrary.setSelected(true);
                    menuItemPlaylists.setSelected(false);
                    menuItemSettings.setSelected(false);
                    break;
                case 3:
                    menuItemSearch.setSelected(false);
                    menuItemHistory.setSelected(false);
                    menuItemLibrary.setSelected(false);
                    menuItemPlaylists.setSelected(true);
                    menuItemSettings.setSelected(false);
                    break;
                case 4:
                    menuItemSearch.setSelected(false);
                    menuItemHistory.setSelected(false);
                    menuItemLibrary.setSelected(false);
                    menuItemPlaylists.setSelected(false);
                    menuItemSettings.setSelected(true);
                    break;
            }
        }
    }


    /**
     * Clears the menu's ignored views and empties the navigator before adding the new fragment, so
     * only one page is ever in the content area.
     */
    private void showFragment(Fragment fragment, String title) {
        resideMenu.clearIgnoredViewList();
        contentFragments.removeAll();
        contentFragments.addFragment(fragment, false);
        titleView.setText(title);
    }

    /**
     * Reapplies colours from AppUtils and preferences; it reaches resideMenu, so it must not run
     * before initResideMenu.
     */
    private void applyColorStyle() {
        toolbar.setBackgroundColor(AppUtils.getPrimaryColor(context));
        setStatusBarTheme(preferences.isFullScreen());
        contentBackground.setBackgroundColor(AppUtils.getBackgroundColor(context));
        resideMenu.setBackground(AppUtils.getBackgroundColor(context));
    }

    /**
     * On API 21 and up, a true argument gives a black status bar and false gives AppUtils' status
     * bar colour. Android applies setStatusBarColor only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
     * set and FLAG_TRANSLUCENT_STATUS cleared, so both flag calls come first. Older versions are
     * left alone.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarTheme(boolean isHeadphone) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isHeadphone) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AppUtils.getStatusBarColor(context));
            }
        }
    }

    /**
     * Every action the receiver branches on is listed here; an action missing from this filter
     * never reaches onReceive.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE");
        filter.addAction("action.movie.playerss.is.screen");
        filter.addAction("action.movie.playerss.INTENT_BACK_ROTATE_SCREEN");
        filter.addAction("action.movie.playerss.INTENT_CHANGE_FULL_SCREEN");
        filter.addAction("action.movie.playerss.INTENT_ENABLE_RESIDE_MENU");
        filter.addAction("action.movie.playerss.INTENT_DISABLE_RESIDE_MENU");
        filter.addAction("action.movie.playerss.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
        registerReceiver(actionReceiver, filter);
    }

    /**
     * Disables the toolbar icon so tapping it no longer opens the menu, and marks its image
     * selected.
     */
    public void disableResideMenu() {
        iconView.setEnabled(false);
        iconImage.setSelected(true);
    }

    public void enableResideMenu() {
        iconView.setEnabled(true);
        iconImage.setSelected(false);
    }

    /**
     * The window goes full screen only when fullScreen is true and the screen is landscape. For
     * example, with fullScreen true, turning to portrait clears the flag and turning back to
     * landscape sets it again.
     */
    private void updateWindowFlags() {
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
     * Toggles from the current orientation: portrait asks for landscape, while landscape asks for
     * portrait and then releases the lock with UNSPECIFIED. Any other orientation value changes
     * nothing.
     */
    protected void setFullScreenOrientation(boolean isFull) {

        int screenOrientation = getResources().getConfiguration().orientation;
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void rotateScreenAuto() {

        // UNSPECIFIED lets the system choose the orientation again after an earlier forced
        // request.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }

    /**
     * Parses versionInfo on a new thread as five ';'-separated fields. Too few fields or a
     * non-numeric first field throws inside the try, and the error is only printed.
     */
    private void parseVersionInfo() {
        Thread parsePkg = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(versionInfo)) {
                    try {
                        // versionCode;package;name;description;imageLink
                        String[] info = versionInfo.split(";");
                        int versionCode = Integer.parseInt(info[0]);
                        String packageNew = info[1];
                        String nameApp = info[2];
                        String description = info[3];
                        String linkImage = info[4];
                        // For input "12;p;n;d;l", with 7 stored, 12 is saved and the dialog opens
                        // once. A later launch with 12 is skipped, and a code of 0 never opens it.
                        if (versionCode != 0 && versionCode != preferences.getLastVersionCode()) {
                            preferences.setLastVersionCode(versionCode);
                            Intent i = new Intent(MainActivityFloating.this, DialogActivity.class);
                            i.putExtra("packageNew", packageNew);
                            i.putExtra("nameApp", nameApp);
                            i.putExtra("description", description);
                            i.putExtra("linkImage", linkImage);
                            startActivity(i);
                        }
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                }
            }
        });
        parsePkg.start();
    }

    /************************* Splash Ads Start *************************/
    InterstitialAd interstitialAd;

    private StartAppAd startAppAd;
    /**
     * Waits 3000 ms, then shows an ad from network 0 (StartApp) or 1 (Facebook); any other network
     * value shows nothing.
     */
    private void showSplashAdDelayed() {
        new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                if (preferences.getAdNetwork() == 0) {
                    showStartAppAd();
                } else if (preferences.getAdNetwork() == 1) {
                    showInterstitialAd();
                }
            }
        }.start();
    }

    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // The placement id from preferences is trimmed, so stray whitespace around it is removed
        // before the ad is built.
        interstitialAd = new InterstitialAd(this, preferences.getFacebookInterstitialId().trim());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // If the Facebook ad fails, StartApp is tried instead, so each request can still
                // show an ad.
                interstitialAd.destroy();
                showStartAppAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The interstitial is shown as soon as it loads; nothing else triggers its
                // display.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Initializes StartApp with ids from resources, makes a new StartAppAd and turns off
     * StartApp's own splash screen.
     */
    public void showStartAppAd(){
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);
        StartAppAd.disableSplash();
        if (!startAppAd.isReady()) {
            // When no ad is ready, it shows one on arrival and then preloads the next, so
            // showAdOnExit later finds a ready ad; a failed load shows nothing.
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }

                @Override
                public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                }
            });
        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }
    /**
     * True from onPause or onStop until the next onResume.
     */
    public boolean isPaused = false;
    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Sets the running flag again, for example after the activity comes back to the
        // foreground.
        preferences.setAppRunning(true);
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
    protected void onDestroy() {
        // Clears the running flag and unregisters the receiver, ending the registration made in
        // onCreate.
        super.onDestroy();
        preferences.setAppRunning(false);
        unregisterReceiver(actionReceiver);
    }
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Runs the full-screen check again for the new orientation, whenever the system delivers a
        // configuration change to this activity.
        updateWindowFlags();
    }
}
