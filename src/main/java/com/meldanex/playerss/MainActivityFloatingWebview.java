/*
 * Hosts the app's main screen, where a side ResideMenu swaps one content fragment among discover,
 * search, history, library, playlists and settings, and the toolbar title follows the choice.
 * Discover is offered only when the discover mode preference is above 0. onCreate sets up
 * preferences, views, fragments and the menu in a fixed order, starts the floating services and
 * schedules a delayed ad. When the launch extras carry an update string, it also checks for an
 * update prompt. Other components drive the screen through broadcasts caught by actionReceiver,
 * and back presses usually end in a rate-or-exit dialog.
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
import android.util.Log;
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

public class MainActivityFloatingWebview extends AppCompatActivity implements View.OnClickListener {

	Context appContext;
	private ResideMenu resideMenu;
	private ResideMenuItem discoverMenuItem;
	private ResideMenuItem searchMenuItem;
	private ResideMenuItem historyMenuItem;
	private ResideMenuItem libraryMenuItem;
	private ResideMenuItem playlistsMenuItem;
	private ResideMenuItem settingsMenuItem;
	private TextView titleView;
	private View iconView;
	private ImageView imageIcon;
	private LinearLayout contentBackground;
	private RelativeLayout toolbar;

	private AppPreferences appPreferences;
	private FragmentNavigator fragmentSwitcher;

	private DiscoverFragment discoverFragment;
	private SearchFragment searchFragment;
	private HistoryFragment historyFragment;
	private MyLibraryFragment libraryFragment;
	private MyPlaylistFragment playlistsFragment;
	private SettingsFragment settingsFragment;
	
	/**
	 * Toolbar titles, also used as the labels of the matching ResideMenu items.
	 */
	private String discoverTitle = "DISCOVER";
	private String searchTitle = "SEARCH";
	private String historyTitle = "HISTORY";
	private String libraryTitle = "MY LIBRARY";
	private String playlistsTitle = "MY PLAYLISTS";
	private String settingsTitle = "SETTINGS";
	
	/**
	 * Position of the highlighted menu item, written only by selectMenuItem; onBackPressed reads
	 * it to tell whether the playlists tab is showing.
	 */
	private int selectedIndex = 0;
	private int defaultIndex = 0;
	/**
	 * Positions as laid out in discover mode; with discover off every item moves down by one,
	 * which is why onBackPressed compares against playlistsIndex - 1 in that case.
	 */
	private int searchIndex = 1;
	private int historyIndex = 2;
	private int libraryIndex = 3;
	private int playlistsIndex = 4;
	private int settingsIndex = 5;
	
	/**
	 * Created only by showStartAppAd, so it stays null until that method runs; showExitAd checks
	 * for null before using it.
	 */
	private StartAppAd startAppAd;
	InterstitialAd interstitialAd;

	/**
	 * Keeps the menu shadow in step with the menu: shown while open, hidden once closed.
	 */
	private ResideMenu.OnMenuListener resideMenuListener = new ResideMenu.OnMenuListener() {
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
	 * Registered in onCreate and unregistered in onDestroy, so these actions are handled only
	 * while the activity exists.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE")) {
				applyColorStyle();
			} else if ("action.movie.playerss.is.screen".equals(action)) {
				// Stores the requested full-screen state in the field, then reapplies the window
				// flags, which honor it only in landscape.
				isFullScreen = intent.getBooleanExtra("isScreen", false);
				updateScreenFlags();
			} else if ("action.movie.playerss.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
				if (AppUtils.isAutoRotateOn(context)) {
					resetOrientation();
				}
			} else if ("action.movie.playerss.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
				// This local shadows the field, so this action changes orientation without
				// changing the stored full-screen state.
				boolean isFullScreen = intent.getBooleanExtra("full", false);
				toggleOrientation(isFullScreen);
			} else if ("action.movie.playerss.INTENT_ENABLE_RESIDE_MENU".equals(action)) {
				enableResideMenu();
			} else if ("action.movie.playerss.INTENT_DISABLE_RESIDE_MENU".equals(action)) {
				disableResideMenu();
			}else if ("action.movie.playerss.INTENT_SHOW_DIALOG_ADD_PLAYLIST"
					.equals(action)) {
				// The dialog takes a list, so the single video from the extra is wrapped in a
				// one-element list.
				VideoObject videoObject = intent.getParcelableExtra("videoObject");
				ArrayList<VideoObject> videoList = new ArrayList<VideoObject>();
				videoList.add(videoObject);
				AddToPlaylistDialog dialog = new AddToPlaylistDialog(videoList);
				dialog.show(getFragmentManager(), "dialog");
			}
		}
	};
	private boolean isFullScreen = false;

	private String versionInfo = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appContext = this;
		appPreferences = new AppPreferences(appContext);
		// A stored theme color of 0 means none was chosen, so black is saved before any color is
		// applied below.
		if (appPreferences.getThemeColor() == 0) {
			appPreferences.setThemeColor(ColorCompat.getColor(appContext, R.color.black));
		}

		toolbar = (RelativeLayout) findViewById(R.id.toolbar);
		iconView = findViewById(R.id.icon);
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resideMenu.openMenu(0);
			}
		});
		contentBackground = (LinearLayout) findViewById(R.id.content_background);
		titleView = (TextView) findViewById(R.id.title);
		imageIcon = (ImageView) findViewById(R.id.img_icon);
		// A black status bar is used when the full-screen preference is on; see setStatusBarColor.
		setStatusBarColor(appPreferences.isFullScreen());

		if(!appPreferences.isAdFree()){
			showAdDelayed();
		}
		
		try {
			// Stops the ServicePlayerFloating player when the main screen opens; any failure is
			// only logged so startup carries on.
			Intent intent = new Intent(MainActivityFloatingWebview.this,ServicePlayerFloating.class);
            stopService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// An update string in the launch extras triggers checkVersionUpdate; without extras or
		// without that key, no check runs.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			versionInfo = bundle.getString("strVersionApp");
			if (versionInfo != null) {
				checkVersionUpdate();
			}
		}

		// Order matters here: initResideMenu calls showFragment, which needs the navigator and
		// fragments from initFragments, and applyColorStyle then colors resideMenu, which would
		// still be null before initResideMenu.
		initFragments();
		initResideMenu();
		applyColorStyle();

		appPreferences.setAppRunning(true);
		// Registered after the views and menu exist, since the receiver's handlers touch them.
		registerActionReceiver();
		Intent intent = new Intent(MainActivityFloatingWebview.this,ServiceFloating.class);
		startService(intent);
		// ServiceFloating starts at once, while ServicePlayerFloatingWebView follows about 1.5
		// seconds later.
		startWebviewServiceDelayed();
	}

	private void startWebviewServiceDelayed() {
		LoadTask task = new LoadTask(MainActivityFloatingWebview.this) {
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
				Intent intentWebView = new Intent(MainActivityFloatingWebview.this, ServicePlayerFloatingWebView.class);
				startService(intentWebView);
			}
		};
		task.start();
	}

	/**
	 * Creates one instance of each screen; initResideMenu's first showFragment clears the
	 * navigator right away, leaving only the starting screen attached.
	 */
	private void initFragments(){
		fragmentSwitcher = new FragmentNavigator(this, R.id.main_fragment);
		discoverFragment = new DiscoverFragment();
		searchFragment = new SearchFragment();
		historyFragment = new HistoryFragment();
		libraryFragment = new MyLibraryFragment();
		playlistsFragment = new MyPlaylistFragment();
		settingsFragment = new SettingsFragment();

		fragmentSwitcher.addFragment(historyFragment,false);
		fragmentSwitcher.addFragment(libraryFragment,false);
		fragmentSwitcher.addFragment(playlistsFragment,false);
		fragmentSwitcher.addFragment(settingsFragment,false);
		
		fragmentSwitcher.addFragment(searchFragment,false);			
		// The discover fragment is added only in discover mode, the same test used by the menu
		// setup, click handling and selection code.
		if(appPreferences.getDiscoverMode() > 0){
			fragmentSwitcher.addFragment(discoverFragment,false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning false keeps the options menu from being shown even though it is inflated.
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

	@Override
	public void onBackPressed() {
		// An active floating player mode takes priority: back only broadcasts INTENT_FLOAT_SHOW
		// with that mode, and the menu stays as it is with no exit prompt.
		if (appPreferences.getPlayerMode() > 0) {
			Intent i = new Intent("action.movie.playerss.INTENT_FLOAT_SHOW");
			i.putExtra("showFloat", appPreferences.getPlayerMode());
			sendBroadcast(i);
		}else if (resideMenu.isOpened()) {
			resideMenu.closeMenu();
		} else if (appPreferences.isAdFree()) {
			finish();
		}else if (selectedIndex == (appPreferences.getDiscoverMode() > 0 ? playlistsIndex : playlistsIndex - 1)) {
			if (playlistsFragment.handleBack()) {
				showExitDialog();
			}
		} else {
			showExitDialog();
		}
	}

	public void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle("Rate for us")
			.setMessage(appContext.getResources().getString(R.string.exit_app_000))
			.setCancelable(true)
			.setPositiveButton("Exit",  new DialogInterface.OnClickListener(){
				// Shows the exit ad, clears the running flag and then finishes the activity.
				public void onClick(DialogInterface dialog, int id) {
					showExitAd();
					appPreferences.setAppRunning(false);
					finish();
				}
			})
			.setNegativeButton("Ok",  new DialogInterface.OnClickListener(){
				// Opens the store listing for this package, built from getPackageName(), then
				// dismisses the dialog.
				public void onClick(DialogInterface dialog, int id){
					AppUtils.openUrl(appContext, "https://play.google.com/store/apps/details?id="
							+ getPackageName());
					dialog.cancel();
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showExitAd(){
		if (!appPreferences.isAdFree()) {
			// The ad is shown only when ads are enabled (value 1); network 0 uses the StartAppAd
			// instance and network 1 the com.facebook.ads interstitial.
			if (appPreferences.getAdNetwork() == 0 && appPreferences.getAdEnabled() == 1) {
				// The StartAppAd path shows an ad only if one is already loaded, then preloads the
				// next; if nothing is ready, no ad appears.
				if (startAppAd != null && startAppAd.isReady()) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
			} else if (appPreferences.getAdNetwork() == 1 && appPreferences.getAdEnabled() == 1) {
				showInterstitialAd();
			}
		}
	}

	private void initResideMenu() {
		resideMenu = new ResideMenu(this);
		resideMenu.attachToActivity(this);
		resideMenu.setMenuListener(resideMenuListener);
		// Adds every item with the same second argument, 0, so each item goes to the same side of
		// the menu.
		resideMenu.setScaleValue(0.6f);

		if(appPreferences.getDiscoverMode() > 0){
			discoverMenuItem = new ResideMenuItem(this,R.drawable.menu_item_discover, discoverTitle);
			searchMenuItem = new ResideMenuItem(this,R.drawable.menu_item_search, searchTitle);
			historyMenuItem = new ResideMenuItem(this,R.drawable.menu_item_history, historyTitle);
			libraryMenuItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary,libraryTitle);
			playlistsMenuItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist,playlistsTitle);
			settingsMenuItem = new ResideMenuItem(this, R.drawable.menu_item_setting,settingsTitle);
		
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

			// The first item opens on start: discover in discover mode, search otherwise, matching
			// selectMenuItem(defaultIndex) below.
			showFragment(discoverFragment,discoverTitle);
		}else{
			searchMenuItem = new ResideMenuItem(this, R.drawable.menu_item_search, searchTitle);
			historyMenuItem = new ResideMenuItem(this, R.drawable.menu_item_history,historyTitle);
			libraryMenuItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary,libraryTitle);
			playlistsMenuItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist,playlistsTitle);
			settingsMenuItem = new ResideMenuItem(this, R.drawable.menu_item_setting,settingsTitle);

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
			
			showFragment(searchFragment,searchTitle);
		}

		// The menu starts closed, so its shadow starts hidden to match resideMenuListener.
		resideMenu.setShadowVisible(false);
		selectMenuItem(defaultIndex);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch on the activity goes through resideMenu, which dispatches it onward.
		return resideMenu.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View view) {
		if(appPreferences.getDiscoverMode() > 0){
			// Menu positions line up with selectMenuItem: 0 to 5 in discover mode, 0 to 4 without
			// discover, where search becomes 0.
			if (view == discoverMenuItem) {
				showFragment(discoverFragment,discoverTitle);
				selectMenuItem(0);
			} else if (view == searchMenuItem) {
				// Search gets a new fragment on every tap, while the other items reuse the
				// instances from initFragments.
				searchFragment = new SearchFragment();
				showFragment(searchFragment,searchTitle);
				selectMenuItem(1);
			} else if (view == historyMenuItem) {
				showFragment(historyFragment,historyTitle);
				selectMenuItem(2);
			} else if (view == libraryMenuItem) {
				showFragment(libraryFragment,libraryTitle);
				selectMenuItem(3);
			} else if (view == playlistsMenuItem) {
				showFragment(playlistsFragment,playlistsTitle);
				selectMenuItem(4);
			} else if (view == settingsMenuItem) {
				showFragment(settingsFragment,settingsTitle);
				selectMenuItem(5);
			}
		}else{
			if (view == searchMenuItem) {
				searchFragment = new SearchFragment();
				showFragment(searchFragment,searchTitle);
				selectMenuItem(0);
			} else if (view == historyMenuItem) {
				showFragment(historyFragment,historyTitle);
				selectMenuItem(1);
			} else if (view == libraryMenuItem) {
				showFragment(libraryFragment,libraryTitle);
				selectMenuItem(2);
			} else if (view == playlistsMenuItem) {
				showFragment(playlistsFragment,playlistsTitle);
				selectMenuItem(3);
			} else if (view == settingsMenuItem) {
				showFragment(settingsFragment,settingsTitle);
				selectMenuItem(4);
			}
		}
		// The menu closes after any item tap, including taps that match no branch.
		resideMenu.closeMenu();
	}

	/**
	 * Highlights exactly one item for positions in range and stores the position; a position
	 * outside the cases still updates selectedIndex but leaves the highlight as it was.
	 */
	private void selectMenuItem(int menuPosition) {
		selectedIndex = menuPosition;
		// With discover on, position 2 highlights history; with it off, position 2 highlights the
		// library, so callers must use the mapping of the current mode.
		if(appPreferences.getDiscoverMode() > 0){
			switch (menuPosition) {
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
		}else{
			switch (menuPosition) {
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

	/**
	 * Replaces whatever the navigator holds with this one fragment and resets ResideMenu's
	 * ignored-view list, so views ignored for the old screen are no longer ignored.
	 */
	private void showFragment(Fragment fragment,String titleString){
		resideMenu.clearIgnoredViewList();
		fragmentSwitcher.removeAll();
		fragmentSwitcher.addFragment(fragment,false);	
		titleView.setText(titleString);
	}

	@SuppressWarnings("deprecation")
	private void applyColorStyle(){
		// Reapplies all theme colors; it runs from onCreate and again on each
		// INTENT_CHANGE_COLOR_STYLE broadcast.
		toolbar.setBackgroundColor(AppUtils.getPrimaryColor(appContext));
		setStatusBarColor(appPreferences.isFullScreen());
		contentBackground.setBackgroundColor(AppUtils.getBackgroundColor(appContext));
		resideMenu.setBackground(AppUtils.getBackgroundColor(appContext));
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void setStatusBarColor(boolean isBlack) {
		// Below Lollipop the status bar color can't be set, so nothing changes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (isBlack) {
				Window window = getWindow();
				// Both branches draw the bar background and clear translucency before setting the
				// color; only the color source differs.
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
			} else {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(AppUtils.getStatusBarColor(appContext));
			}
		}
	}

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

	public void disableResideMenu(){
		// Turns off the toolbar icon that opens the menu and marks imageIcon selected to show that
		// state; enableResideMenu undoes both.
		iconView.setEnabled(false);
		imageIcon.setSelected(true);
	}

	public void enableResideMenu(){
		iconView.setEnabled(true);
		imageIcon.setSelected(false);
	}

	// Full screen only applies while in landscape
	private void updateScreenFlags() {
		// onConfigurationChanged calls this again, so with isFullScreen true, rotating to portrait
		// clears the flag and rotating back to landscape sets it again.
		if (isFullScreen) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	protected void toggleOrientation(boolean isFullScreen) {
		// Flips between portrait and landscape based on the current configuration; orientations
		// that are neither leave the request as it was.
		int screenOrientation = getResources().getConfiguration().orientation;
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// This replaces the portrait request made on the line above with UNSPECIFIED, so the
			// activity follows the system orientation again.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private void resetOrientation() {
		// Called only when the system auto-rotate setting is on, and releases any forced
		// orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	private void checkVersionUpdate() {
		// Runs off the main thread. Any error from parsing, such as too few fields or a
		// non-numeric code, is caught and logged, and then no prompt opens.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(versionInfo)) {
					try {
						// versionCode;package;name;description;imageUrl
						String[] strInfo = versionInfo.split(";");
						// For example, the string "7;p;n;d;i" gives code 7 and four text fields; a
						// string with fewer than five parts throws and the catch below handles it.
						int verCode = Integer.parseInt(strInfo[0]);
						String packageNew = strInfo[1];
						String nameApp = strInfo[2];
						String descriptionStr = strInfo[3];
						String urlImage = strInfo[4];

						if (verCode != 0) {
							// Each new version code prompts once: the code is saved before
							// DialogActivity opens, so the same code later finds a match and opens
							// nothing.
							if (verCode != appPreferences.getLastVersionCode()) {
								appPreferences.setLastVersionCode(verCode);
								Intent i = new Intent(MainActivityFloatingWebview.this,
										DialogActivity.class);
								i.putExtra("packageNew", packageNew);
								i.putExtra("nameApp", nameApp);
								i.putExtra("description", descriptionStr);
								i.putExtra("linkImage", urlImage);
								startActivity(i);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * False between onResume and onPause, true after onPause or onStop; it is public, so other
	 * code can read it.
	 */
	public boolean isPaused = false;

	/**
	 * Waits three seconds in the background, then shows an ad from the network stored in
	 * preferences; networks other than 0 and 1 show nothing.
	 */
	private void showAdDelayed(){
		LoadTask task = new LoadTask(MainActivityFloatingWebview.this) {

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
				if (appPreferences.getAdNetwork() == 0) {
					showStartAppAd();
				} else if (appPreferences.getAdNetwork() == 1) {
					showInterstitialAd();
				}
			}
		};
		task.start();
	}

	public void showInterstitialAd(){
		// Destroys any earlier interstitial first so only one instance stays alive.
		if(null != interstitialAd){
			interstitialAd.destroy();
		}
		// The placement id from preferences is trimmed, since stray spaces would make it not
		// match.
		interstitialAd = new InterstitialAd(this, appPreferences.getFacebookInterstitialId().trim());
		interstitialAd.setAdListener(new InterstitialAdListener() {	
			@Override
			public void onInterstitialDismissed(Ad ad) {
			}	
			@Override
			public void onInterstitialDisplayed(Ad ad) {	
			}	
			@Override
			public void onError(Ad ad, AdError error) {
				// If the interstitial fails, it is destroyed and StartAppAd is tried instead.
				interstitialAd.destroy();
				showStartAppAd();
				Log.e("MainActivityFloatingWebview.loadInterstitialAd().new InterstitialAdListener() {...}", 
						"onError----> : " + error.getErrorMessage());
			}
			@Override
			public void onAdLoaded(Ad ad) {
				// The ad is shown as soon as it loads, so calling showInterstitialAd both loads
				// and displays.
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

	public void showStartAppAd(){
		// The SDK is initialized with the resource ids on every call, and a new StartAppAd
		// replaces the field each time.
		StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id),
				getResources().getString(R.string.startapp_app_id));
		startAppAd = new StartAppAd(MainActivityFloatingWebview.this);
		StartAppAd.disableSplash();
		if (!startAppAd.isReady()) {	
			// A new instance is usually not ready, so the ad is shown from onReceiveAd; after each
			// show, loadAd preloads the next one for showExitAd.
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

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		// Marks the app running again on every return to the foreground; the exit button and
		// onDestroy clear the flag.
		appPreferences.setAppRunning(true);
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
		super.onDestroy();
		appPreferences.setAppRunning(false);
		// Pairs with registerReceiver in onCreate; after this point no broadcasts reach the
		// handlers.
		unregisterReceiver(actionReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the full-screen flag for the new orientation, since that flag is honored only
		// in landscape.
		updateScreenFlags();
	}
}
