/*
 * Runs the app's main screen: a side menu lists the sections, and picking one replaces the single
 * fragment in the main container and sets the toolbar title. onCreate builds the preference store,
 * views, fragments and menu before applyColorStyle and the broadcast receiver, because both use
 * the menu and toolbar views. getDiscoverMode() is read again in initFragments, initSideMenu,
 * onClick, selectTab and onBackPressed, so every tab position depends on it giving the same answer
 * for the activity's life. Ads come from one of two networks chosen by getAdNetwork(), once at
 * start and again when the user exits, and a version string from the launch intent can open
 * DialogActivity.
 */
package com.meldanex.playerss;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.meldanex.playerss.helper.ServicePlayerFloating;
import com.meldanex.playerss.helper.ServicePlayerFloatingWebView;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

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
 * Hosts the main screens behind a side menu and swaps them in one container. When
 * getDiscoverMode() is not positive there is no discover screen, so every menu position below
 * moves down by one.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in initSideMenu; applyColorStyle, dispatchTouchEvent and showFragment all
     * dereference it, so none of them may run before that.
     */
    private ResideMenu resideMenu;

    /**
     * discoverMenuItem stays null unless getDiscoverMode() is positive; only the discover branches
     * of onClick and selectTab touch it.
     */
    private ResideMenuItem discoverMenuItem;
    private ResideMenuItem searchMenuItem;
    private ResideMenuItem historyMenuItem;
    private ResideMenuItem libraryMenuItem;
    private ResideMenuItem playlistsMenuItem;
    private ResideMenuItem settingsMenuItem;

    private View iconButton;
    private ImageView iconImage;
    private TextView titleView;
    private RelativeLayout toolbarLayout;
    private LinearLayout contentLayout;
    Context activityContext;

    private AppPreferences preferences;
    private FragmentNavigator fragmentSwitcher;
    private DiscoverFragment discoverFragment;
    private SearchFragment searchFragment;
    private HistoryFragment historyFragment;
    private MyLibraryFragment libraryFragment;
    private MyPlaylistFragment playlistsFragment;
    private SettingsFragment settingsFragment;
    /**
     * Each label is both the text of a menu item and the toolbar title that showFragment sets.
     */
    private String discoverLabel = "DISCOVER";
    private String searchLabel = "SEARCH";
    private String historyLabel = "HISTORY";
    private String libraryLabel = "MY LIBRARY";
    private String playlistsLabel = "MY PLAYLISTS";
    private String settingsLabel = "SETTINGS";

    /**
     * Position of the highlighted item as last passed to selectTab, counted in the layout in use,
     * so the same screen has a different number with and without discover.
     */
    private int selectedTab = 0;
    /**
     * Positions for the layout with discover; onBackPressed uses tabPlaylists and subtracts one
     * when discover is absent, so 4 becomes 3.
     */
    private int tabDiscover = 0;
    private int tabSearch = 1;
    private int tabHistory = 2;
    private int tabLibrary = 3;
    private int tabPlaylists = 4;
    private int tabSettings = 5;

    /**
     * Keeps the menu shadow in step with the menu: shown while open, hidden once closed, matching
     * the hidden state set at the end of initSideMenu.
     */
    private ResideMenu.OnMenuListener sideMenuListener = new ResideMenu.OnMenuListener() {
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
     * Receives only the three actions added to the filter in registerColorReceiver; each branch
     * calls a method that needs views and the menu created in onCreate.
     */
    private BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE")) {
                applyColorStyle();
            } else if ("action.movie.playerss.INTENT_ENABLE_RESIDE_MENU".equals(action)) {
                enableMenuButton();
            } else if ("action.movie.playerss.INTENT_DISABLE_RESIDE_MENU".equals(action)) {
                disableMenuButton();
            }
        }
    };

    /**
     * Replaced on every showInterstitialAd call; onDestroy destroys whichever instance is current
     * at that point.
     */
    InterstitialAd interstitialAd;
    /**
     * Null until showStartAppAd first runs; showExitAd checks both null and readiness before
     * showing.
     */
    private StartAppAd startAppAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activityContext = this;
        preferences = new AppPreferences(activityContext);

        // A stored theme color of 0 is treated as unset and replaced with the black color resource
        // before any color is applied.
        if (preferences.getThemeColor() == 0) {
            preferences.setThemeColor(ColorCompat.getColor(activityContext, R.color.black));
        }

        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
        iconButton = findViewById(R.id.icon);
        // Opens the side menu; disableMenuButton blocks this by disabling iconButton.
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resideMenu.openMenu(0);
            }
        });
        contentLayout = (LinearLayout) findViewById(R.id.content_background);
        titleView = (TextView) findViewById(R.id.title);
        iconImage = (ImageView) findViewById(R.id.img_icon);

        // The version check runs only when the launching intent carries a strVersionApp string;
        // otherwise the field keeps its empty default.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            versionInfo = bundle.getString("strVersionApp");
            if (versionInfo != null) {
                checkVersionUpdate();
            }
        }

        // Fragments first, then the menu: initSideMenu calls showFragment, which needs
        // fragmentSwitcher and the fragment instances to exist.
        initFragments();
        initSideMenu();

        // applyColorStyle and the receiver's handlers use resideMenu and the toolbar views, so
        // they must follow initSideMenu or they would hit a null reference.
        applyColorStyle();
        registerColorReceiver();
        startSplashDelay();

        // Stops the ServicePlayerFloating and ServicePlayerFloatingWebView services when this
        // screen is created; each call has its own try so a failure in one neither skips the other
        // nor aborts onCreate.
        try {
            stopService(new Intent(this, ServicePlayerFloating.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            stopService(new Intent(this, ServicePlayerFloatingWebView.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one instance per screen, reused on later menu picks except search, which onClick
     * recreates. The discover fragment is only added to the container when getDiscoverMode() is
     * positive.
     */
    private void initFragments() {
        fragmentSwitcher = new FragmentNavigator(this, R.id.main_fragment);
        discoverFragment = new DiscoverFragment();
        searchFragment = new SearchFragment();
        historyFragment = new HistoryFragment();
        libraryFragment = new MyLibraryFragment();
        playlistsFragment = new MyPlaylistFragment();
        settingsFragment = new SettingsFragment();

        fragmentSwitcher.addFragment(historyFragment, false);
        fragmentSwitcher.addFragment(libraryFragment, false);
        fragmentSwitcher.addFragment(playlistsFragment, false);
        fragmentSwitcher.addFragment(settingsFragment, false);
        fragmentSwitcher.addFragment(searchFragment, false);

        if (preferences.getDiscoverMode() > 0) {
            fragmentSwitcher.addFragment(discoverFragment, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps the inflated options menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action; every other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example when onCreate stopped early, so the error is only logged.
        try {
            unregisterReceiver(uiReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null when no interstitial was ever requested.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // While getPlayerMode() is positive, back does not exit. It broadcasts that value instead.
        if (preferences.getPlayerMode() > 0) {
            Intent intent = new Intent("action.movie.playerss.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", preferences.getPlayerMode());
            sendBroadcast(intent);
        } else {
            // Playlists sits at position 4 with discover and 3 without. On that tab the fragment
            // handles back first, and the exit dialog opens only when handleBack returns true, so
            // a false return leaves the user on the screen.
            if (selectedTab == (preferences.getDiscoverMode() > 0 ? tabPlaylists : tabPlaylists - 1)) {
                if (playlistsFragment.handleBack()) {
                    showExitDialog();
                }
            } else {
                showExitDialog();
            }
        }
    }

    /**
     * Exit calls showExitAd and then finish, so any exit ad is started just as the activity
     * closes; Ok opens this package's store listing, built from getPackageName(), and only closes
     * the dialog. Because the dialog is cancelable, dismissing it any other way does nothing.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle("Rate for us")
                .setMessage(activityContext.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit", new
                        DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface, int i) {
                                showExitAd();
                                finish();
                            }
                        })
                .setNegativeButton("Ok", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
                                AppUtils.openUrl(activityContext, link);
                                dialogInterface.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showExitAd() {
        // Shows an exit ad only when getAdEnabled() is 1. Network 0 uses the existing StartAppAd
        // only if it is already loaded and never requests one here; network 1 requests a fresh
        // interstitial; any other network value shows nothing.
        if (preferences.getAdNetwork() == 0 && preferences.getAdEnabled() == 1) {
            if (startAppAd != null && startAppAd.isReady()) {
                startAppAd.showAd();
                // Loading right after showing prepares the next ad, so a later isReady check can
                // pass.
                startAppAd.loadAd();
            }
        } else if (preferences.getAdNetwork() == 1 && preferences.getAdEnabled() == 1) {
            showInterstitialAd();
        }
    }

    private void initSideMenu() {
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(sideMenuListener);
        resideMenu.setScaleValue(0.6f);

        // Items are added in the same order in both branches, discover first when present; each
        // item uses this activity as its click listener, so onClick tells them apart by reference.
        if (preferences.getDiscoverMode() > 0) {
            discoverMenuItem = new ResideMenuItem(this, R.drawable.menu_item_discover, discoverLabel);
            searchMenuItem = new ResideMenuItem(this, R.drawable.menu_item_search, searchLabel);
            historyMenuItem = new ResideMenuItem(this, R.drawable.menu_item_history, historyLabel);
            libraryMenuItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, libraryLabel);
            playlistsMenuItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist, playlistsLabel);
            settingsMenuItem = new ResideMenuItem(this, R.drawable.menu_item_setting, settingsLabel);

            discoverMenuItem.setOnClickListener(this);
            searchMenuItem.setOnClickListener(this);
            historyMenuItem.setOnClickListener(this);
            libraryMenuItem.setOnClickListener(this);
            playlistsMenuItem.setOnClickListener(this);
            settingsMenuItem.setOnClickListener(this);

            resideMenu.addMenuItem(discoverMenuItem, 0);
            resideMenu.addMenuItem(searchMenuItem, 0);
            resideMenu.addMenuItem(historyMenuItem, 0);
            resideMenu.addMenuItem(libraryMenuItem, 0);
            resideMenu.addMenuItem(playlistsMenuItem, 0);
            resideMenu.addMenuItem(settingsMenuItem, 0);

            // The starting screen is discover when enabled and search otherwise; either way it is
            // position 0, matching selectTab(0) below.
            showFragment(discoverFragment, discoverLabel);
        } else {
            searchMenuItem = new ResideMenuItem(this, R.drawable.menu_item_search, searchLabel);
            historyMenuItem = new ResideMenuItem(this, R.drawable.menu_item_history, historyLabel);
            libraryMenuItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, libraryLabel);
            playlistsMenuItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist, playlistsLabel);
            settingsMenuItem = new ResideMenuItem(this, R.drawable.menu_item_setting, settingsLabel);

            searchMenuItem.setOnClickListener(this);
            historyMenuItem.setOnClickListener(this);
            libraryMenuItem.setOnClickListener(this);
            playlistsMenuItem.setOnClickListener(this);
            settingsMenuItem.setOnClickListener(this);

            resideMenu.addMenuItem(searchMenuItem, 0);
            resideMenu.addMenuItem(historyMenuItem, 0);
            resideMenu.addMenuItem(libraryMenuItem, 0);
            resideMenu.addMenuItem(playlistsMenuItem, 0);
            resideMenu.addMenuItem(settingsMenuItem, 0);

            showFragment(searchFragment, searchLabel);
        }
        // Starts with the shadow hidden because the menu begins closed.
        resideMenu.setShadowVisible(false);
        selectTab(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch in the activity goes to the menu first, and its return value is what the
        // activity reports as handled.
        return resideMenu.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        // Each branch passes the position of its own layout to selectTab, so library is 3 with
        // discover and 2 without. The menu closes after any click, even one that matches no item.
        if (preferences.getDiscoverMode() > 0) {
            if (view == discoverMenuItem) {
                showFragment(discoverFragment, discoverLabel);
                selectTab(0);
            } else if (view == searchMenuItem) {
                // Search gets a new fragment on each pick, so state held by the previous search
                // instance is not carried over; the field then refers to the new one.
                searchFragment = new SearchFragment();
                showFragment(searchFragment, searchLabel);
                selectTab(1);
            } else if (view == historyMenuItem) {
                showFragment(historyFragment, historyLabel);
                selectTab(2);
            } else if (view == libraryMenuItem) {
                showFragment(libraryFragment, libraryLabel);
                selectTab(3);
            } else if (view == playlistsMenuItem) {
                showFragment(playlistsFragment, playlistsLabel);
                selectTab(4);
            } else if (view == settingsMenuItem) {
                showFragment(settingsFragment, settingsLabel);
                selectTab(5);
            }
        } else {
            if (view == searchMenuItem) {
                searchFragment = new SearchFragment();
                showFragment(searchFragment, searchLabel);
                selectTab(0);
            } else if (view == historyMenuItem) {
                showFragment(historyFragment, historyLabel);
                selectTab(1);
            } else if (view == libraryMenuItem) {
                showFragment(libraryFragment, libraryLabel);
                selectTab(2);
            } else if (view == playlistsMenuItem) {
                showFragment(playlistsFragment, playlistsLabel);
                selectTab(3);
            } else if (view == settingsMenuItem) {
                showFragment(settingsFragment, settingsLabel);
                selectTab(4);
            }
        }
        resideMenu.closeMenu();
    }

    private void selectTab(int position) {
        // Records the position and marks exactly one item selected; a position outside the
        // layout's range still sets selectedTab but changes no item. In the layout without
        // discover, the null discoverMenuItem is never touched.
        selectedTab = position;
        if (preferences.getDiscoverMode() > 0) {
            switch (position) {
                case 0:
                    discoverMenuItem.setSelected(true);
                    searchMenuItem.setSelected(false);
                    historyMenuItem.setSelected(false);
                    libraryMenuItem.setSelected(false);
                    playlistsMenuItem.setSelected(false);
                    settingsMenuItem.setSelected(false);
                    break;
                case 1:
                    discoverMenuItem.setSelected(false);
                    searchMenuItem.setSelected(true);
                    historyMenuItem.setSelected(false);
                    libraryMenuItem.setSelected(false);
                    playlistsMenuItem.setSelected(false);
                    settingsMenuItem.setSelected(false);
                    break;
                case 2:
                    discoverMenuItem.setSelected(false);
                    searchMenuItem.setSelected(false);
                    historyMenuItem.setSelected(true);
                    libraryMenuItem.setSelected(false);
                    playlistsMenuItem.setSelected(false);
                    settingsMenuItem.setSelected(false);
                    break;
                case 3:
                    discoverMenuItem.setSelected(false);
                    searchMenuItem.setSelected(false);
                    historyMenuItem.setSelected(false);
                    libraryMenuItem.setSelected(true);
                    playlistsMenuItem.setSelected(false);
                    settingsMenuItem.setSelected(false);
                    break;
                case 4:
                    discoverMenuItem.setSelected(false);
                    searchMenuItem.setSelected(false);
                    historyMenuItem.setSelected(false);
                    libraryMenuItem.setSelected(false);
                    playlistsMenuItem.setSelected(true);
                    settingsMenuItem.setSelected(false);
                    break;
                case 5:
                    discoverMenuItem.setSelected(false);
                    searchMenuItem.setSelected(false);
                    historyMenuItem.setSelected(false);
                    libraryMenuItem.setSelected(false);
                    playlistsMenuItem.setSelected(false);
                    settingsMenuItem.setSelected(true);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    searchMenuItem.setSelected(true);
                    historyMenuItem.setSelected(false);
                    libraryMenuItem.setSelected(false);
                    playlistsMenuItem.setSelected(false);
                    settingsMenuItem.setSelected(false);
                    break;
                case 1:
                    searchMenuItem.setSelected(false);
                    historyMenuItem.setSelected(true);
                    libraryMenuItem.setSelected(false);
                    playlistsMenuItem.setSelected(false);
                    settingsMenuItem.setSelected(false);
                    break;
                case 2:
                    searchMenuItem.setSelected(false);
                    historyMenuItem.setSelected(false);
                    libraryMenuItem.setSelected(true);
                    playlistsMenuItem.setSelected(false);
                    settingsMenuItem.setSelected(false);
                    break;
                case 3:
                    searchMenuItem.setSelected(false);
                    historyMenuItem.setSelected(false);
                    libraryMenuItem.setSelected(false);
                    playlistsMenuItem.setSelected(true);
                    settingsMenuItem.setSelected(false);
                    break;
                case 4:
                    searchMenuItem.setSelected(false);
                    historyMenuItem.setSelected(false);
                    libraryMenuItem.setSelected(false);
                    playlistsMenuItem.setSelected(false);
                    settingsMenuItem.setSelected(true);
                    break;
            }
        }
    }

    private void showFragment(Fragment fragment, String titleTab) {
        // Resets the menu's ignored-view list, then removes every fragment from the container
        // before adding the new one, so after this call the container holds only the given
        // fragment.
        resideMenu.clearIgnoredViewList();
        fragmentSwitcher.removeAll();
        fragmentSwitcher.addFragment(fragment, false);
        titleView.setText(titleTab);
    }

    private void applyColorStyle() {
        // Colors are read through AppUtils on each call, so a color-change broadcast picks up
        // whatever was saved since; the status bar always takes the non-dark branch from here.
        toolbarLayout.setBackgroundColor(AppUtils.getPrimaryColor(activityContext));
        setStatusBarTheme(false);
        contentLayout.setBackgroundColor(AppUtils.getBackgroundColor(activityContext));
        resideMenu.setBackground(AppUtils.getBackgroundColor(activityContext));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarTheme(boolean isDark) {
        // Below Lollipop nothing changes. The system-bar flag must be set and translucent status
        // cleared for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isDark) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AppUtils.getStatusBarColor(activityContext));
            }
        }
    }

    private void registerColorReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE");
        intentFilter.addAction("action.movie.playerss.INTENT_ENABLE_RESIDE_MENU");
        intentFilter.addAction("action.movie.playerss.INTENT_DISABLE_RESIDE_MENU");

        // Registered in onCreate and unregistered in onDestroy, tying the receiver to this
        // activity's life.
        registerReceiver(uiReceiver, intentFilter);
    }

    /**
     * Disable Reside Menu Button
     */
    public void disableMenuButton() {
        // A disabled iconButton no longer runs its open-menu listener; the icon's selected state
        // flips alongside and enableMenuButton reverses both.
        iconButton.setEnabled(false);
        iconImage.setSelected(true);
    }

    /**
     * Enable Reside Menu Button
     */
    public void enableMenuButton() {
        iconButton.setEnabled(true);
        iconImage.setSelected(false);
    }

    /**
     * Field initializers run before onCreate, so the empty default is in place before the launch
     * intent is read even though the field is declared down here.
     */
    private String versionInfo = "";

    // versionInfo holds "versionCode;package;name;description;imageLink"
    private void checkVersionUpdate() {
        // Runs on a new thread so onCreate does not wait for the check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(versionInfo)) {
                    try {
                        // Needs at least five semicolon-separated fields: fewer fields throw
                        // ArrayIndexOutOfBoundsException and a non-numeric first field throws
                        // NumberFormatException, and both are only logged.
                        String[] arrVersion = versionInfo.split(";");
                        int versionCode = Integer.parseInt(arrVersion[0]);
                        String newVersion = arrVersion[1];
                        String nameApp = arrVersion[2];
                        String description = arrVersion[3];
                        String linkImage = arrVersion[4];

                        // The stored code is updated before the dialog starts, so each new code
                        // opens DialogActivity once. Example: stored 5 and incoming 7 opens the
                        // dialog and stores 7; a later launch with 7 does nothing, and 0 never
                        // opens it.
                        if (versionCode != 0 && versionCode != preferences.getLastVersionCode()) {
                            preferences.setLastVersionCode(versionCode);
                            Intent intent = new Intent(MainActivity.this, DialogActivity.class);
                            intent.putExtra("packageNew", newVersion);
                            intent.putExtra("nameApp", nameApp);
                            intent.putExtra("description", description);
                            intent.putExtra("linkImage", linkImage);
                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();

    }

    // Waits 3 seconds, then shows an ad from the configured network
    private void startSplashDelay() {
        LoadTask loadTask = new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    // An interrupted sleep is logged and doInBackground still returns normally.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The choice here depends only on getAdNetwork(): 0 goes to showStartAppAd, 1 to
                // showInterstitialAd, any other value shows nothing.
                if (preferences.getAdNetwork() == 0) {
                    showStartAppAd();
                } else if (preferences.getAdNetwork() == 1) {
                    showInterstitialAd();
                }
            }
        };
        loadTask.start();
    }

    /**
     * Each call destroys the previous interstitial and builds a new one from the trimmed placement
     * id; the ad is shown as soon as it loads, and a load error falls back to showStartAppAd. The
     * listener reaches the ad through the field, so it acts on whichever instance the field holds
     * when the callback fires.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(this, preferences.getFacebookInterstitialId().trim());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialAd.destroy();
                showStartAppAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            // Click, display, dismiss and impression events need no handling here.
            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    public void showStartAppAd() {
        // Initialises the library with publisher and app ids from resources and makes a fresh
        // StartAppAd on each call, replacing the instance showExitAd checks. If no ad is ready it
        // loads one and shows it on arrival, ignoring a failed load; each show is followed by
        // loadAd so the next ad is prepared.
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);
        // Turns off the library's splash ad so only the ads requested in this class appear.
        StartAppAd.disableSplash();
        if (!startAppAd.isReady()) {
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

}
