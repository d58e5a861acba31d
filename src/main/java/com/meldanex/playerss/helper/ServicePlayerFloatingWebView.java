/*
 * Runs a video player inside a WebView that sits in a system overlay window, so playback floats
 * above other apps as a small draggable box or expands to fill the screen. Control flows through
 * broadcasts handled by actionReceiver, through taps and drags on the overlay, and through
 * callbacks from the page script via PlayerJsInterface. Those callbacks are turned into Handler
 * messages so that view updates run on the thread that created the service. The queue (videoList,
 * currentIndex, currentVideo) drives the WebView, the history store, the notification and the
 * up-next and related lists. initialize must finish before any broadcast, touch or configuration
 * change is handled.
 */
package com.meldanex.playerss.helper;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldanex.playerss.MainActivityFloatingWebview;
import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;
import com.meldanex.playerss.utils.HardwareReceiver;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import unnamed.LoadTask;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ContentRepository;
import com.squareup.picasso.Picasso;
import unnamed.LibraryHelper;
import unnamed.NotificationHelper;
import unnamed.TimeFormatter;
import unnamed.VideoCache;
import unnamed.WeakRefHandler;

/**
 * Service that owns the overlay window and every view in it, and acts as the click, touch,
 * seek-bar and hardware listener for those views, so one object holds all player state.
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class ServicePlayerFloatingWebView extends Service implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, HardwareReceiver.HardwareListener {
	// Application context captured in initialize; toasts, dialogs, adapters and popups are built
	// on it, so it must be set before any of them are created.
	private Context			     appContext;
	private View				     rootView;
	private LinearLayout		     rootLayout;
	private RelativeLayout		     playerContainer;
	private LinearLayout		     playerLayout;
	private View				     seekBarLayout;
	// Control bars: topLayout is shared, bottomLayout is the portrait bar and bottomLayout2 the
	// landscape bar, and showControls/hideControls toggle whichever one isLandscape selects.
	private View				     topLayout, bottomLayout, bottomLayout2;
	private WindowManager		     windowManager;
	private LayoutInflater		     inflater;
	// Portrait copies of the transport buttons; the fields ending in 2 are the landscape copies,
	// and every state change (play icon, shuffle, repeat) is applied to both sets.
	private ImageView			     playPauseButton, shuffleButton, repeatButton;
    private ImageView             playPauseButton2, shuffleButton2, repeatButton2;
    private TextView                currentTimeText, timeText, totalTimeText, titleTop, titleBottom, authorBottom;
    // Both bars use milliseconds as their unit, because the time callback multiplies seconds by
    // 1000 before posting, and each update is mirrored to both bars.
    private SeekBar				 seekBar , seekBar2;
	private View                   fullscreenButton;
    private ImageView             qualityButton;
	private ImageView			     fullscreenImage;
	// Hosts the player page; every playback command is sent to it as a javascript: URL and every
	// state report comes back through the "PlayerJavaInterface" bridge.
	private WebView              webView;
	private ProgressBar		     playerProgress, relatedProgress;
	private ImageView			     youtubeLogo;
	private View                   touchView;
	// Opaque cover over the player that is hidden once the page reports it is ready.
	View						     blackView;
	private NotificationHelper   notificationHelper;
    // Time of the last ACTION_DOWN, compared with clickTimeout on ACTION_UP to tell a tap from a
    // drag.
    private long                clickTime;
	private AppPreferences	playerPrefs;
    private VideoCache        historyDb;
    HardwareReceiver             hardwareReceiver;
    // Receives messages built by sendPlayerMessage from the JavaScript callbacks, which Android
    // invokes on a WebView background thread; this Handler is created with the service, so its
    // handleMessage runs where views may be touched.
    final Handler                messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            // "message1" selects the event: 7 carries a player state code in "state", and 8
            // carries the current position and total length in milliseconds in "state" and
            // "totaltime".
            switch (bundle.getInt("message1")) {
                // player state changed
                case 7:
                    switch (bundle.getInt("state")) {
                        // unstarted
                        case -1:
                            updatePlayButtons(false);
                            playerProgress.setVisibility(View.VISIBLE);
                            break;
                        // ended
                        case 0:
                            updatePlayButtons(false);
                            // A finished video advances the queue, so repeat and shuffle rules in
                            // playNextVideo decide what plays next.
                            playNext();
                            break;
                        // playing
                        case 1:
                            updatePlayButtons(true);
                            playerProgress.setVisibility(View.GONE);
                            // Clears the screen-off pause marker so updateNotification goes back
                            // to the normal notification form.
                            pausedByScreenOff = false;
                            updateNotification();
                            break;
                        // paused
                        case 2:
                            updatePlayButtons(false);
                            playerProgress.setVisibility(View.VISIBLE);
                            updateNotification();
                            break;
                        // buffering
                        case 3:
                            playerProgress.setVisibility(View.VISIBLE);
                            break;
                        // cued
                        case 5:
                            updatePlayButtons(false);
                            break;
                    }
                    break;
                // current time changed
                case 8:
                    int second = bundle.getInt("state");
                    // Stored for setSecondaryProgress and updateProgress. For example, a 200 s
                    // video reported as totaltime 200000 gives both bars a maximum of 200000.
                    totalDuration = bundle.getInt("totaltime");
                    seekBar.setMax(totalDuration);
                    seekBar2.setMax(totalDuration);
                    updateProgress(second);
                    break;
            }
        }
    };
    // touchParams is assigned windowParams in onTouch, so both names refer to one object and a
    // drag moves the same parameters that resizeWindow and closePlayer change.
    WindowManager.LayoutParams	     windowParams, touchParams;
	// Window position at ACTION_DOWN; ACTION_MOVE adds the finger's raw displacement to it.
	int touchStartX, touchStartY;
	float touchRawX, touchRawY;
	DisplayMetrics			     displayMetrics;
	TextView					     relatedTab, upnextTab;
	// True while a collapsed player has been dragged down to the bottom limit; ACTION_UP closes
	// the player when it is set.
	boolean					     nearBottom;
	ContentRepository	     videoRepo;
    LoadTask           relatedLoader;
    // Dispatches every action registered in registerActionReceiver; the closing, item-clicked,
    // show and play-position actions all go through applyLayoutMode or playVideoAt, so layout and
    // queue stay consistent.
    private BroadcastReceiver    actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.movie.playerss.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                // When the app is running the window is only hidden and the service stays alive;
                // otherwise closePlayer stops the service.
                closePlayer(playerPrefs.isAppRunning());
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // nothing to do when the screen turns on
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            } else if ("action.movie.playerss.ACTION_ITEM_CLICKED".equals(action)) {
                if (playerPrefs.isAppRunning()) playerPrefs.setPlayerActive(true);
                // If the page is not ready yet it is loaded now; playVideoAt below then skips the
                // JavaScript load, and onPlayerReady later loads currentVideo through
                // loadCurrentVideo.
                if (!playerReady) loadPlayerPage();
                if (getAppContext() != null) {
                    rootLayout.setVisibility(View.VISIBLE);
                    // The received list becomes the queue and is shared by reference with the
                    // up-next adapter.
                    videoList = intent.getParcelableArrayListExtra("videoLists");
                    int position = intent.getIntExtra("videoPosition", 0);
                    // reset upnext list
                    setUpnextVideos(videoList);
                    playVideoAt(position);
                    applyLayoutMode();
                }
            } else if ("action.movie.playerss.update.seekbar".equals(action)) {
                int percen = intent.getIntExtra("percen", 0);
                // "percen" is a buffered percentage, used only in cache mode 1. For example,
                // totalDuration 200000 and percen 25 put the secondary progress at 50000.
                if (percen > 0 && playerPrefs.getCacheMode() == 1) {
                    // update seekbar
                    setSecondaryProgress(percen);
                }
            } else if ("action.movie.playerss.INTENT_FLOAT_SHOW".equals(action)) {
                // Acts only when the player is expanded (mode above stateNormal), and follows the
                // same three-way rule as the back button in onClick.
                if (playerPrefs.getPlayerMode() > stateNormal) {
                    if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape with auto-rotate on, the player collapses and another
                        // component is asked to rotate back; without auto-rotate only a
                        // full-screen change with value true is broadcast and the player stays
                        // expanded.
                        if (AppUtils.isAutoRotateOn(getApplicationContext())) {
                            playerPrefs.setPlayerMode(stateNormal);
                            isExpanded = false;
                            playerPrefs.setFullScreen(false);
                            sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
                            sendBroadcast(new Intent("action.movie.playerss.INTENT_BACK_ROTATE_SCREEN"));
                            applyLayoutMode();
                        } else sendFullScreenChange(true);
                    } else {
                        playerPrefs.setPlayerMode(stateNormal);
                        isExpanded = false;
                        playerPrefs.setFullScreen(false);
                        sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
                        applyLayoutMode();
                    }
                }
            } else if ("action.movie.playerss.show.message".equals(action)) {
                String show = intent.getStringExtra("show");
                String name = intent.getStringExtra("name");
                showToast(show + " " + name);
            } else if ("action.movie.playerss.ACTION_PLAY_THIS_POSITION".equals(action)) {
                // play index video
                currentIndex = intent.getIntExtra("videoPosition", 0);
                playVideoAt(currentIndex);
            } else if ("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE".equals(action)) {
                applyColorStyle();
            } else if ("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING".equals(action)) {
                // refresh playing track
                if (upnextAdapter != null) upnextAdapter.notifyDataSetChanged();
            }
        }
    };
    private int selectedTab = 0;
    int dragWidth = 0, dragHeight = 0, screenHeight = 0, screenWidth = 0;
	// Returned from onBind; it carries no methods of its own.
	private PlayerBinder binder = new PlayerBinder();
	private boolean initialized = false;
	// Play queue; playVideoAt, playNextVideo and playPreviousVideo index into it, and it may be
	// the same list object the up-next or related adapter shows.
	private ArrayList<VideoObject> videoList = new ArrayList<VideoObject>();
	// playing mirrors the last state reported by the page and is read by togglePlayPause and
	// onScreenOff; playerReady is set once the page calls onPlayerReady and gates
	// reloadCurrentVideo.
	private boolean    				   playing = false, playerReady;
	private int											  currentIndex = 0;
	private Random										    random = new Random();
	private VideoObject currentVideo = new VideoObject();
    // Id of the last video sent to the page; time updates are dropped unless currentVideo still
    // matches it, so late callbacks from the previous video don't move the seek bars.
    private String currentVideoId = null;
    private boolean					 hdQuality = false;
    private boolean				 isExpanded = false, loadPending = false;
    public boolean				 playerVisible = false;
	// Length in milliseconds of the current video once the first time update arrives.
	private int					totalDuration = 1000;
	// Milliseconds the controls stay visible after showControls or a video change in landscape.
	private int					hideDelay = 5000;
	private int					upnextTabIndex = 0, relatedTabIndex = 1;
	// showingLogo is true during the 4-second logo display after a video change, which keeps
	// togglePlayPause from hiding the logo early.
	private boolean				 showingLogo = false, controlsVisible = true, isLandscape, pausedByScreenOff = false;
	// Values written to the player-mode preference: 0 for the collapsed box and 1 for expanded;
	// other components read the preference to know the player's state.
	private int 						 stateNormal = 0, stateFullscreen = 1;
	// A touch released within 200 ms of ACTION_DOWN counts as a tap.
	private static int clickTimeout = 200;
	private final Handler uiHandler = new PlayerHandler(this);
    // Id the related list was last loaded for; selectTab compares it with the current video to
    // avoid refetching.
    private String lastRelatedId = "";
    private ListView					     upnextList, relatedList;
	private VideoListAdapter				upnextAdapter, relatedAdapter;
	View						         relatedFrame, upnextFrame;

    // onCreate already calls initialize, so the flag check here keeps a bind from building a
    // second window and registering a second receiver.
    @Override
    public IBinder onBind(Intent intent) {
		if (!initialized) initialize();
		return binder;
	}

	public Context getAppContext() { return getApplicationContext(); }

    // Order matters: preferences exist before any view code reads them, views exist before the
    // receiver can deliver actions that touch them, and rootView must be bound before
    // applyColorStyle colors it.
    private void initialize() {
        appContext = getApplicationContext();
		initComponents();
		createFloatingView();
		registerActionReceiver();
        applyColorStyle();
        initialized = true;
    }

	private void initComponents() {
		// instance helpers
		notificationHelper = new NotificationHelper(this);
        playerPrefs = new AppPreferences(this);
        historyDb = new VideoCache(this);
        // initialize hardware receiver if need
        initHardwareReceiver();
    }

	// The null check keeps the receiver from being registered twice; onDestroy unregisters it and
	// sets it back to null.
	private void initHardwareReceiver() {
		if (hardwareReceiver == null) {
			hardwareReceiver = new HardwareReceiver(this);
			hardwareReceiver.setListener(this);
			hardwareReceiver.register();
		}
	}

	// Changes the shared windowParams and pushes them to the WindowManager, which relays out the
	// overlay at the new size.
	private void resizeWindow(int width, int height) {
		windowParams.width = width;
		windowParams.height = height;
		windowManager.updateViewLayout(rootLayout, windowParams);
	}

    // Builds the overlay window and adds it hidden; nothing is shown until an item-clicked
    // broadcast makes rootLayout visible.
    @SuppressWarnings("ResourceType")
	private void createFloatingView() {
		// get resource
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// create window parameters
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.view_floating_webview, null);
		playerLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_root_player);
		playerLayout.setOnClickListener(this);
        // hidden until a video is played
        rootLayout.setVisibility(View.GONE);
		// The window is added once here and removed only in onDestroy; closing the player only
		// hides it or stops the service.
		windowManager.addView(rootLayout, windowParams);
		// custom views
		bindViews(rootLayout);
		initLists(rootLayout);
	}

	// Binds both portrait and landscape control sets to this listener; onClick treats each id pair
	// as one action.
	private void bindViews(View rootView) {
		this.rootView = rootView.findViewById(R.id.view_root);
		this.seekBarLayout = rootView.findViewById(R.id.layout_seekBar);
		this.blackView = rootView.findViewById(R.id.view_black);
		this.playerContainer = (RelativeLayout) rootView.findViewById(R.id.containerPlayer);
        this.youtubeLogo = (ImageView) rootView.findViewById(R.id.img_youtube_logo);
		this.playerProgress = (ProgressBar) rootView.findViewById(R.id.progressBarPlayer);
        this.playerProgress.setVisibility(View.VISIBLE);
		this.youtubeLogo.setOnClickListener(this);

		// button in top
		this.playPauseButton = (ImageView) rootView.findViewById(R.id.img_play_pause);
		this.repeatButton = (ImageView) rootView.findViewById(R.id.img_repeat);
		this.shuffleButton = (ImageView) rootView.findViewById(R.id.img_shuffle);
		this.repeatButton.setOnClickListener(this);
		this.shuffleButton.setOnClickListener(this);
		this.playPauseButton.setOnClickListener(this);

        // landscape mode
        this.playPauseButton2 = (ImageView) rootView.findViewById(R.id.img_play_pause2);
        this.repeatButton2 = (ImageView) rootView.findViewById(R.id.img_repeat2);
        this.shuffleButton2 = (ImageView) rootView.findViewById(R.id.img_shuffle2);
        this.repeatButton2.setOnClickListener(this);
        this.shuffleButton2.setOnClickListener(this);
        this.playPauseButton2.setOnClickListener(this);
		rootView.findViewById(R.id.img_next2).setOnClickListener(this);
		rootView.findViewById(R.id.img_back2).setOnClickListener(this);

        // bottom button
		rootView.findViewById(R.id.img_next).setOnClickListener(this);
		rootView.findViewById(R.id.img_back).setOnClickListener(this);
		rootView.findViewById(R.id.btn_back_player).setOnClickListener(this);
		rootView.findViewById(R.id.img_option).setOnClickListener(this);

		// seek bar
        this.seekBar = (SeekBar) rootView.findViewById(R.id.seekbar_player);
		this.seekBar.setOnSeekBarChangeListener(this);
		this.seekBar.setPadding(0, 0, 0, 0);

        // seekbar2
        this.seekBar2 = (SeekBar) rootView.findViewById(R.id.seekbar_player2);
        this.seekBar2.setOnSeekBarChangeListener(this);
        this.seekBar2.setPadding(0, 0, 0, 0);

		// # time
        this.titleTop = (TextView) rootView.findViewById(R.id.txt_title_top);
        this.titleBottom = (TextView) rootView.findViewById(R.id.txt_title_bottom_portrait);
        this.authorBottom = (TextView) rootView.findViewById(R.id.txt_author_bottom_portrait);

		this.currentTimeText = (TextView) rootView.findViewById(R.id.tv_current_time_play);
		this.timeText = (TextView) rootView.findViewById(R.id.txt_time_player);
		this.totalTimeText = (TextView) rootView.findViewById(R.id.tv_total_time_play);

        // size of the minimized floating player
		this.dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
		this.dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
		this.topLayout = rootView.findViewById(R.id.layout_top_player);
		this.bottomLayout = rootView.findViewById(R.id.layout_bottom_player);
		this.bottomLayout2 = rootView.findViewById(R.id.layout_bottom_player2);
		// Control bars start hidden; applyLayoutMode and showControls decide which ones appear.
		this.topLayout.setVisibility(View.GONE);
		this.bottomLayout.setVisibility(View.GONE);
		this.bottomLayout2.setVisibility(View.GONE);
		this.qualityButton = (ImageView) rootView.findViewById(R.id.img_quality);
		this.qualityButton.setOnClickListener(this);
		this.fullscreenButton = rootView.findViewById(R.id.btn_fullscreen);
		this.fullscreenButton.setOnClickListener(this);
		this.fullscreenImage = (ImageView) rootView.findViewById(R.id.img_fullscreen);
        setupWebView(rootView);
	}

    // Configures the WebView for an embedded player page that must autoplay, run script, and call
    // back into Java.
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void setupWebView(View rootView) {
        this.touchView = rootView.findViewById(R.id.viewTouch);
        this.webView = (WebView) rootView.findViewById(R.id.webView);
        // config
        WebSettings settings = webView.getSettings();
        // enable javascript
        settings.setJavaScriptEnabled(true);
        // no cache
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // no need user action to play video
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets the page start playback from script without a tap, which loadVideo relies on.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // enable local storage
        settings.setDomStorageEnabled(true);
        // fit content to the view
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // disable zoom
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // hardware accelerated rendering
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setPluginState(WebSettings.PluginState.ON);

        // keep navigation inside the web view
        webView.setWebViewClient(new PlayerWebViewClient());
        // webview to access javascript function
        webView.addJavascriptInterface(new PlayerJsInterface(this), "PlayerJavaInterface");
        // chrome client for the default video poster
        webView.setWebChromeClient(new VideoChromeClient());

        // click to toggle layouts
        touchView.setOnClickListener(this);
        // touchView gets both listeners; onTouch always returns false, so the event is not
        // consumed and click handling still sees it.
        touchView.setOnTouchListener(this);
    }

    // load default player
    private void loadPlayerPage() {
        webView.loadDataWithBaseURL("https://www.youtube.com", readPlayerHtml(), "text/html", "utf-8", null);
    }
	// read player html from raw resources
	private String readPlayerHtml() {
		String html = "";
		try {
			InputStream in = getResources().openRawResource(R.raw.player);
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
			StringBuilder buf = new StringBuilder();
			String str = null;
			while ((str = br.readLine()) != null) {
				buf.append(str).append("\n");
			}
			// close stream
			in.close();
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}

	// Keeps the playing flag in step with the icon, so togglePlayPause and onScreenOff act on the
	// last state the page reported.
	private void updatePlayButtons(boolean isPlaying) {
		// play button
		if (!isPlaying) {
			playPauseButton.setBackgroundResource(R.drawable.icon_play);
			playPauseButton2.setBackgroundResource(R.drawable.icon_play);
			this.playing = false;
		} else {
			playPauseButton.setBackgroundResource(R.drawable.icon_pause);
			playPauseButton2.setBackgroundResource(R.drawable.icon_pause);
			this.playing = true;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

    // Starts the main activity only when it is not already running; FLAG_ACTIVITY_NEW_TASK is
    // required when a Service starts an activity, and SINGLE_TOP reuses an instance already on
    // top.
    private void openMainActivity() {
		if (!playerPrefs.isAppRunning()) {
			Intent intent = new Intent(this, MainActivityFloatingWebview.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.img_option:
                showVideoMenu(view, getCurrentVideo());
                break;
            // The player collapses before the external app is opened, so the overlay does not
            // cover it.
            case R.id.img_youtube_logo:
                // close
                playerPrefs.setPlayerMode(stateNormal);
                isExpanded = false;
                playerPrefs.setFullScreen(false);
                sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
                applyLayoutMode();
                openInYoutube();
                break;
            case R.id.img_back2:
            case R.id.img_back:
                playPrevious();
                break;
            case R.id.img_play_pause2:
            case R.id.img_play_pause:
                togglePlayPause();
                break;
            case R.id.img_next2:
            case R.id.img_next:
                playNext();
                break;
            case R.id.img_repeat2:
            case R.id.img_repeat:
                // Restarts the hide timer at 3000 ms so the controls stay visible for 3 seconds
                // after tapping repeat.
                uiHandler.removeMessages(PlayerHandler.MSG_HIDE_CONTROLS);
                uiHandler.sendEmptyMessageDelayed(PlayerHandler.MSG_HIDE_CONTROLS, 3000);
                toggleRepeatMode();
                break;
            case R.id.img_shuffle2:
            case R.id.img_shuffle:
                uiHandler.removeMessages(PlayerHandler.MSG_HIDE_CONTROLS);
                uiHandler.sendEmptyMessageDelayed(PlayerHandler.MSG_HIDE_CONTROLS, 3000);
                toggleShuffleMode();
                break;
            // In landscape with auto-rotate on, the player collapses and asks for rotation back;
            // in landscape without it, only full-screen true is broadcast; in portrait it
            // collapses directly.
            case R.id.btn_back_player:
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (AppUtils.isAutoRotateOn(this)) {
                        playerPrefs.setPlayerMode(stateNormal);
                        isExpanded = false;
                        playerPrefs.setFullScreen(false);
                        sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
                        sendBroadcast(new Intent("action.movie.playerss.INTENT_BACK_ROTATE_SCREEN"));
                        applyLayoutMode();
                    } else sendFullScreenChange(true);
                } else {
                    playerPrefs.setPlayerMode(stateNormal);
                    isExpanded = false;
                    playerPrefs.setFullScreen(false);
                    sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
                    applyLayoutMode();
                }
                break;
            // Same landscape handling as the back button, but in portrait it broadcasts a
            // full-screen change with value false instead of collapsing.
            case R.id.btn_fullscreen:
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (AppUtils.isAutoRotateOn(this)) {
                        playerPrefs.setPlayerMode(stateNormal);
                        isExpanded = false;
                        playerPrefs.setFullScreen(false);
                        sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
                        sendBroadcast(new Intent("action.movie.playerss.INTENT_BACK_ROTATE_SCREEN"));
                        applyLayoutMode();
                    } else sendFullScreenChange(true);
                } else {
                    sendFullScreenChange(false);
                }
                break;
            case R.id.img_quality:
                // Flips between the two quality states, updates the icon at once and sends the
                // choice to the page through setQuality.
                if (hdQuality) {
                    qualityButton.setBackgroundResource(R.drawable.icon_sd);
                    hdQuality = false;
                } else {
                    qualityButton.setBackgroundResource(R.drawable.icon_hd);
                    hdQuality = true;
                }
                setQuality(hdQuality);
                break;
		}
	}
	
	// Re-syncs the quality icon with hdQuality after each video change, since resetPlayerUi does
	// not touch it.
	private void updateQualityIcon() {
		if (hdQuality) {
			qualityButton.setBackgroundResource(R.drawable.icon_hd);
		} else {
			qualityButton.setBackgroundResource(R.drawable.icon_sd);
		}
	}

	private void sendFullScreenChange(boolean value) {
		Intent intent = new Intent("action.movie.playerss.INTENT_CHANGE_FULL_SCREEN");
		intent.putExtra("full", value);
		sendBroadcast(intent);
	}

	// Hands the current video id to an external handler through the vnd.youtube URI scheme; an
	// empty queue makes it do nothing.
	private void openInYoutube() {
		// validate
		if (videoList.size() > 0) {
            String videoId = getCurrentVideo().getVideoId();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            intent.putExtra("VIDEO_ID", videoId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
		}
	}

	private void playPrevious() {
		playPreviousVideo();
	}

	private void playNext() {
		playNextVideo();
	}

    // Nothing happens while the thumb moves; seeking waits for the drag to finish.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Both bars share this path, so the one that was dragged also sets the progress of the
		// other.
		switch (seekBar.getId()) {
            case R.id.seekbar_player:
            case R.id.seekbar_player2:
                currentTimeText.setText(TimeFormatter.format(seekBar.getProgress()));
                // update total time text
                updateTimeText(seekBar.getProgress(), seekBar.getMax());
                // seek to desired time
                seekToMillis(seekBar.getProgress());
                this.seekBar.setProgress(seekBar.getProgress());
                seekBar2.setProgress(seekBar.getProgress());
                // show loading video
                playerProgress.setVisibility(View.VISIBLE);
                break;
		}
	}

	private void updateTimeText(int value, int value2) {
		timeText.setText(TimeFormatter.format(value) + "/" + TimeFormatter.format(value2));
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		touchParams = windowParams;
		switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickTime = System.currentTimeMillis();
                // The delete target is offered only when the collapsed box is touched.
                if (!isExpanded) sendBroadcast(new Intent("action.movie.playerss.show.delete.fl"));
                // update touch location
                touchStartX = touchParams.x;
                touchStartY = touchParams.y;
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Half the screen height minus half the view height, so with y taken as an offset
                // from a centered window this is where the view's bottom edge meets the screen
                // bottom. For example, 1920 px tall and a 300 px view give 810.
                int yEnd = displayMetrics.heightPixels / 2 - (view.getHeight()) / 2;
                touchParams.x = touchStartX + (int) (event.getRawX() - touchRawX);
                touchParams.y = touchStartY + (int) (event.getRawY() - touchRawY);
                // Dragging past the limit pins y at it and marks nearBottom; with a limit of 810,
                // the mark clears only once y is back below 760, and that 50 px gap stops the
                // target from flickering on and off.
                if (touchParams.y >= yEnd) {
                    touchParams.y = yEnd;
                    if (isExpanded == false) {
                        sendBroadcast(new Intent("action.movie.playerss.move.to.fl"));
                        nearBottom = true;
                    }
                } else if (touchParams.y < (yEnd - 50) && !isExpanded) {
                    sendBroadcast(new Intent("action.movie.playerss.remove.to.fl"));
                    nearBottom = false;
                }
                windowManager.updateViewLayout(rootLayout, touchParams);
                break;
            case MotionEvent.ACTION_UP:
                // Releasing a collapsed box at the bottom limit closes the player, keeping the
                // service alive if the app is running.
                if (isExpanded == false) {
                    sendBroadcast(new Intent("action.movie.playerss.hidden.delete.fl"));
                    if (nearBottom) {
                        closePlayer(playerPrefs.isAppRunning());
                        nearBottom = false;
                    }
                }
                if (!isExpanded) {
                    // detect click
                    if (System.currentTimeMillis() - clickTime < clickTimeout) {
                        isExpanded = true;
                        playerPrefs.setFullScreen(true);
                        sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
                        applyLayoutMode();
                        highlightVideo(currentVideo);
                        // open main activity
                        openMainActivity();
                    }
                } else {
                    // Once the player is expanded, each tap toggles the control bars.
                    if (!controlsVisible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
                break;
		}
		return false;
	}

	// Stops playback, resets the window to the screen center at offset 0,0 so the next show starts
	// there, and clears the playing id so lists drop their highlight. isFinish true only hides the
	// window; false stops the service.
	private void closePlayer(boolean isFinish) {
		// stop player
		releasePlayback();
		// stop notification
		clearNotification();
		windowParams.gravity = Gravity.CENTER;
		windowParams.x = 0;
		windowParams.y = 0;
		windowManager.updateViewLayout(rootLayout, windowParams);
		playerPrefs.setFullScreen(false);
        if (isFinish) rootLayout.setVisibility(View.GONE);
        else stopPlayerService();
		playerPrefs.setPlayerActive(false);
        playerPrefs.setPlayingVideoId("");
        sendBroadcast(new Intent("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING"));
	}

    // Re-lays out the window after rotation; the initialized flag keeps this from running before
    // views and preferences exist.
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (initialized) {
            applyLayoutMode();
        }
    }

	// Broadcasts whether the player is expanded; applyLayoutMode sends it on every layout change.
	private void sendScreenState(boolean isScreen) {
		Intent intent = new Intent("action.movie.playerss.is.screen");
		intent.putExtra("isScreen", isScreen);
		sendBroadcast(intent);
	}

    // Sizes the overlay from current display metrics. Expanded sets the player-mode preference to
    // 1 and fills the screen, in landscape with the landscape bar and in portrait with a video box
    // below the status bar; collapsed sets 0 and shrinks to dragWidth by dragHeight.
    private void applyLayoutMode() {
        // get display
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerLayout.getLayoutParams();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        sendScreenState(isExpanded);
        if (isExpanded) {
            // Any exception in the expanded branch is printed and swallowed, which can leave only
            // part of the layout applied.
            try {
                showControls();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                // remove any margin from layout_parent
                params.setMargins(0, 0, 0, 0);
                playerPrefs.setPlayerMode(stateFullscreen);
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLandscape = true;
                    seekBarLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    bottomLayout2.setVisibility(View.VISIBLE);
                    titleTop.setVisibility(View.VISIBLE);
                    fullscreenImage.setBackgroundResource(R.drawable.ic_full_back);
                    // resize entire window
                    resizeWindow(screenWidth, screenHeight);
                    // hide controls after a delay
                    uiHandler.removeMessages(PlayerHandler.MSG_HIDE_CONTROLS);
                    // In landscape the controls hide after 5 seconds so they don't cover the
                    // video.
                    uiHandler.sendEmptyMessageDelayed(PlayerHandler.MSG_HIDE_CONTROLS, 5000); // 5 seconds
                    ViewGroup.LayoutParams playerParams = playerContainer.getLayoutParams();
                    playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(playerParams);
                } else {
                    isLandscape = false;
                    seekBarLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomLayout2.setVisibility(View.GONE);
                    titleTop.setVisibility(View.GONE);
                    fullscreenImage.setBackgroundResource(R.drawable.ic_full_normal);
                    // resize entire window
                    resizeWindow(screenWidth, screenHeight - AppUtils.getStatusBarHeight(getAppContext()));
                    ViewGroup.LayoutParams playerParams = playerContainer.getLayoutParams();
                    playerParams.height = AppUtils.getVideoHeight(screenWidth);
                    playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(playerParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            playerPrefs.setPlayerMode(stateNormal);
            // resize entire window
            resizeWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // hide button
            controlsVisible = false;
            seekBarLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            bottomLayout2.setVisibility(View.GONE);
            titleTop.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            // remove call back
            uiHandler.removeMessages(PlayerHandler.MSG_HIDE_CONTROLS);
            ViewGroup.LayoutParams playerParams = playerContainer.getLayoutParams();
            playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(playerParams);
            // A new params object replaces the old one, which also drops any margins the layout
            // had.
            params = new LinearLayout.LayoutParams(dragWidth, dragHeight);
            playerLayout.setLayoutParams(params);
        }
    }

    // Toasts appear only when the feature-level preference is above 0.
    public void showToast(String message) {
        if (playerPrefs.getFeatureLevel() > 0) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        }
    }

	// dialogShowing blocks a second dialog while one is open; because the dialog is not
	// cancelable, only its two buttons clear the flag.
	private void showOopsDialog() {
        if (playerPrefs.isOopsDialogHidden() == false) {
            if (!dialogShowing) {
                // show dialog
                dialogShowing = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Oops");
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(R.string.oops_message));
                builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playerPrefs.setOopsDialogHidden(true);
                        dialogShowing = false;
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShowing = false;
                    }
                });
                AlertDialog dialog = builder.create();
                // show the dialog above other windows
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                dialog.show();
            }
        }
    }

    // Pauses only if something is playing and the background-play level is 0 or less;
    // pausedByScreenOff then switches the notification to its other form until the page reports
    // playing again.
    private void onScreenOff() {
        if (playing && playerPrefs.getBackgroundPlayLevel() <= 0) {
            pausedByScreenOff = true;
            showOopsDialog();
            pauseVideo();
            updateNotification();
        }
    }

    // Subscribes to the app's own actions and to screen on/off, which can only be received by a
    // receiver registered at runtime.
    public void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // register actions below
		intentFilter.addAction("action.movie.playerss.update.seekbar");
		intentFilter.addAction("action.movie.playerss.download.video.success");
		intentFilter.addAction("action.movie.playerss.ACTION_ITEM_CLICKED");
		intentFilter.addAction("action.movie.playerss.INTENT_FLOAT_SHOW");
		intentFilter.addAction("action.movie.playerss.remove.file.sus");
		intentFilter.addAction("action.movie.playerss.ACTION_NOTIFICATION_CLOSE");
		intentFilter.addAction("action.movie.playerss.show.message");
		intentFilter.addAction("action.movie.playerss.ACTION_PLAY_THIS_POSITION");
		intentFilter.addAction("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE");
		intentFilter.addAction("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING");
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(actionReceiver, intentFilter);
	}

	// Hides and stops playback, removes the receiver and the overlay window, also stops
	// ServiceFloating, and unregisters the hardware receiver; unregistering is wrapped so a
	// receiver that is already gone does not abort the teardown.
	@Override
	public void onDestroy() {
		super.onDestroy();
		// close player
		closePlayer(false);
		// unregister receiver
		try {
			if (actionReceiver != null) unregisterReceiver(actionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// remove float window
		if (rootLayout != null) windowManager.removeView(rootLayout);
        // close service
        stopService(new Intent(this, ServiceFloating.class));
        playerPrefs.setPlayerActive(false);
        // remove notification
        clearNotification();

        // remove the hardware receiver
        hardwareReceiver.unregister();
        hardwareReceiver = null;
	}

	public void stopPlayerService() {
        // stop video
        stopPlayback();
		// stop service all
		stopSelf();
	}

	public void releasePlayback() {
		stopPlayback();
	}

    // Does nothing until the page is ready; onPlayerReady then loads currentVideo through
    // loadCurrentVideo, so a video chosen early still plays.
    private void reloadCurrentVideo() {
        if (playerReady) {
            stopPlayback();// stop current video
            if (currentVideo != null) loadVideo(currentVideo.getVideoId());
        }
    }

    // JSONObject.quote turns the id into a quoted, escaped string literal, and percent signs are
    // escaped because the WebView percent-decodes javascript: URLs before running them.
    // currentVideoId records which video time updates must match.
    public void loadVideo(String videoId) {
        this.currentVideoId = videoId;
        webView.loadUrl("javascript:loadVideo(" + JSONObject.quote(videoId).replace("%", "%25") + ");");
    }

    public void playVideo() {
        webView.loadUrl("javascript:playVideo();");
    }

    public void pauseVideo() {
        webView.loadUrl("javascript:pauseVideo();");
    }

    public void stopVideo() {
        webView.loadUrl("javascript:stopVideo();");
    }

    public void seekTo(int seconds) {
        // Locale.US keeps the number in ASCII digits the script can parse whatever the device
        // locale.
        webView.loadUrl(String.format(Locale.US, "javascript:seekTo(%d)", seconds));
    }

    // Passes the screen width as a quoted string and the flag as a boolean. For example, a 1080 px
    // wide screen in HD gives javascript:setQuality("1080", true);
    public void setQuality(boolean quality) {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        webView.loadUrl(String.format(Locale.US, "javascript:setQuality(\"%s\", %b);", width, quality));
    }

	// Decides from the playing flag, so it follows the last state the page reported rather than
	// the last tap; the logo shows while paused unless the post-change logo timer is already
	// showing it.
	public void togglePlayPause() {
		if (playing) {
			pauseVideo();
            // show youtube logo
            if (!showingLogo) youtubeLogo.setVisibility(View.VISIBLE);
		} else {
			playVideo();
            // hide youtube logo
            if (!showingLogo) youtubeLogo.setVisibility(View.GONE);
		}
	}

	public void stopPlayback() {
        stopVideo();
	}

    // Integer division drops the sub-second part.
    public void seekToMillis(int millis) {
        seekTo(millis / 1000);
    }

	// Out-of-range indices wrap only in repeat-list mode (2). With 5 videos, index 5 goes to 0 and
	// index -1 goes to 4; in other modes both do nothing, so playback stops at either end.
	public void playVideoAt(int index) {
        loadPending = false;
        if (index < 0) {
			// wrap to the last video when repeating the list
			if (playerPrefs.getRepeatMode() == 2) {
                currentIndex = videoList.size() - 1;
                playVideoAt(currentIndex);
			}
		} else if (index == videoList.size()) {
			// check replay, no need refresh list
			if (playerPrefs.getRepeatMode() == 2) {
                currentIndex = 0;
                playVideoAt(currentIndex);
			}
		} else {
			// get new video
			currentVideo = videoList.get(index);
            // reset current playing
            playerPrefs.setPlayingVideoId(currentVideo.getVideoId());
            // notify lists of the playing track
            sendBroadcast(new Intent("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING"));
            // remember current index
            currentIndex = index;
            // call js reload video
            reloadCurrentVideo();
			afterVideoChange();
			// update notification
			updateNotification();
		}
	}

	// Refreshes everything tied to the video: history, titles and times, logo, quality icon, mode
	// icons and the up-next highlight. The related list reloads only if it already has rows;
	// otherwise selectTab loads it when the tab is opened.
	private void afterVideoChange() {
		// save current video in history
		recordPlayback();
		resetPlayerUi();
		showLogo();
		updateQualityIcon();
		if (relatedAdapter != null && relatedAdapter.getCount() > 0) loadRelated(getCurrentVideo().getVideoId());
		refreshModeIcons();
		highlightVideo(currentVideo);
		// reset delay when play landscape mode
		if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			uiHandler.removeMessages(PlayerHandler.MSG_HIDE_CONTROLS);
			uiHandler.sendEmptyMessageDelayed(PlayerHandler.MSG_HIDE_CONTROLS, hideDelay);
		} else uiHandler.removeMessages(PlayerHandler.MSG_HIDE_CONTROLS);
	}

	// Clears time and seek state left by the previous video until the first time update arrives;
	// appending "" prints null as text rather than failing.
	private void resetPlayerUi() {
		// reset current time
		currentTimeText.setText("00:00");
		// reset duration
		timeText.setText("00:00/00:00");
		totalTimeText.setText("00:00");
		// reset seekbar progress
		seekBar.setProgress(0);
		seekBar2.setProgress(0);
		playPauseButton.setBackgroundResource(R.drawable.icon_play);
        playPauseButton2.setBackgroundResource(R.drawable.icon_play);
		// reset views title
		titleTop.setText(currentVideo.getTitle() + "");
        titleBottom.setText(currentVideo.getTitle() + "");
        authorBottom.setText(currentVideo.getAuthor() + "");
	}

	// save the current video to history
	public void recordPlayback() {
		// store the history order on the video
		getCurrentVideo().setHistoryOrder(playerPrefs.getHistoryCounter());
		// save to history
		if (historyDb.hasVideo(getCurrentVideo().getVideoId())) historyDb.updateVideo(getCurrentVideo());
		else historyDb.addVideo(getCurrentVideo());
        playerPrefs.setHistoryCounter(playerPrefs.getHistoryCounter() + 1);
        // refresh history list
        sendBroadcast(new Intent("action.movie.playerss.refresh.history"));
	}

	// Repeat-one replays the same index; shuffle picks a uniform random index, which may be the
	// current one; otherwise it moves to currentIndex + 1, which playVideoAt wraps or ignores at
	// the end.
	public void playNextVideo() {
		if (videoList != null && videoList.size() > 0) {
			// repeat one
			if (playerPrefs.getRepeatMode() == 1) playVideoAt(currentIndex);
			else {
				// validate play type is shuffle or repeat
				if (playerPrefs.isShuffle()) {
					currentIndex = random.nextInt(videoList.size()); // returns
																	 // a
																	 // number
																	 // from 0
																	 // to
																	 // size()-1
					playVideoAt(currentIndex);
				} else playVideoAt(currentIndex + 1);
			}
		}
	}

	// Unlike playNextVideo, repeat-one is not checked here; shuffle picks a random index and
	// otherwise it steps back, where -1 wraps only in repeat-list mode.
	public void playPreviousVideo() {
		if (videoList != null && videoList.size() > 0) {
			if (playerPrefs.isShuffle()) {
				currentIndex = random.nextInt(videoList.size());
				playVideoAt(currentIndex);
			} else playVideoAt(currentIndex - 1);
		}
	}

	// The queue and the up-next adapter share the same list object after this call.
	public void setVideoList(ArrayList<VideoObject> videoList) {
		this.videoList = videoList;
        // reset upnext
        setUpnextVideos(videoList);
    }

	// Returns a fresh VideoObject instead of currentVideo when the queue is empty or currentIndex
	// is past its end, so callers always get an object.
	public VideoObject getCurrentVideo() {
		if (videoList != null && videoList.size() > 0) {
			if (currentIndex < videoList.size()) return currentVideo;
		}
		return new VideoObject();
	}

	private void setSecondaryProgress(int progress) {
        // Converts a buffered percentage to the bars' millisecond scale; the multiplication runs
        // before the division so small percentages aren't rounded to zero.
        int secondary = totalDuration * progress / 100;
        // update to seekbar
        seekBar.setSecondaryProgress(secondary);
        seekBar2.setSecondaryProgress(secondary);
   }

	// Shows the logo for 4000 ms; the MSG_HIDE_LOGO handler hides it and clears showingLogo.
	private void showLogo() {
		showingLogo = true;
		youtubeLogo.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(PlayerHandler.MSG_HIDE_LOGO);
		uiHandler.sendEmptyMessageDelayed(PlayerHandler.MSG_HIDE_LOGO, 4000);
	}

	private void hideLogo() {
		youtubeLogo.setVisibility(View.GONE);
	}

    // Hides the top bar and whichever bottom bar matches the orientation that applyLayoutMode last
    // recorded.
    public void hideControls() {
        controlsVisible = false;
        topLayout.setVisibility(View.GONE);
        if (!isLandscape) bottomLayout.setVisibility(View.GONE);
        else bottomLayout2.setVisibility(View.GONE);
    }

    public void showControls() {
        controlsVisible = true;
        topLayout.setVisibility(View.VISIBLE);
        if (!isLandscape) bottomLayout.setVisibility(View.VISIBLE);
        else bottomLayout2.setVisibility(View.VISIBLE);
        // remove existing hide controls message and schedule new one to hide controls
        uiHandler.removeMessages(PlayerHandler.MSG_HIDE_CONTROLS);
        uiHandler.sendEmptyMessageDelayed(PlayerHandler.MSG_HIDE_CONTROLS, hideDelay);
    }

    // Called when the page becomes ready; an empty id means nothing is queued, so no load is sent.
    private void loadCurrentVideo() {
        if (getCurrentVideo() != null && !TextUtils.isEmpty(getCurrentVideo().getVideoId())) {
            loadVideo(getCurrentVideo().getVideoId());
        }
    }

    // Packs the event into a Bundle and posts it to messageHandler, moving work from the
    // JavaScript callback thread to the thread that owns the views.
    public void sendPlayerMessage(int message, int state, int totalTime) {
		Message m = new Message();
		Bundle b = new Bundle();
		b.putInt("message1", message);
		b.putInt("state", state);
		b.putInt("totaltime", totalTime);
		m.setData(b);
		messageHandler.sendMessage(m);
	}

	// Values are milliseconds; the combined time text shows position over totalDuration.
	private void updateProgress(int currentSecond) {
        currentTimeText.setText(TimeFormatter.format(currentSecond)); // update current time
        totalTimeText.setText(TimeFormatter.format(totalDuration)); // update total timer
        seekBar.setProgress(currentSecond);// update seek bar
        seekBar2.setProgress(currentSecond);// update seekbar2
        updateTimeText(currentSecond, totalDuration); // update type 2
    }

    public class PlayerWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    class VideoChromeClient extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            Bitmap bm = null;
            try {
                bm = super.getDefaultVideoPoster();
            } catch (Exception e) {
            }
            // Check that bm is actually defined
            if (bm == null) {
                bm = Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
            }
            return bm;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }
    }

    // Methods marked @JavascriptInterface are called by the page script on a WebView thread, so
    // each one posts to a Handler instead of touching views.
    class PlayerJsInterface {
        private ServicePlayerFloatingWebView owner;

        public PlayerJsInterface(ServicePlayerFloatingWebView service) {
            owner = service;
        }

        @JavascriptInterface
        public boolean isPreKitKat() {
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
        }

        @JavascriptInterface
        public void onCurrentTimeChanged(final long currentTime, final long totalTime) {
            // Drops updates for any video other than the one last sent by loadVideo, and skips
            // position 0. For example, 65 s of 200 s is posted as 65000 and 200000.
            if (currentVideo.getVideoId().equals(currentVideoId)) {
                if (currentTime > 0) {
                    // 8: current time changed
                    sendPlayerMessage(8, (int) currentTime * 1000, (int) totalTime * 1000);
                }
            }
        }

        @JavascriptInterface
        public void onPlayerReady() {
            // The flag is set before the message is posted, so reloadCurrentVideo works from this
            // point on.
            playerReady = true;
            uiHandler.sendEmptyMessage(PlayerHandler.MSG_PLAYER_READY);
        }

        @JavascriptInterface
        public void onPlayerStateChanged(int state) {
            // 7: player state changed
            sendPlayerMessage(7, state, 0);
        }

        @JavascriptInterface
        public void onPlayerError(final String error) {
            // Shows an error toast at once and advances the queue after 2000 ms.
            uiHandler.sendEmptyMessage(PlayerHandler.MSG_VIDEO_ERROR);
            uiHandler.sendEmptyMessageDelayed(PlayerHandler.MSG_AUTO_PLAY, 2000);
        }

        @JavascriptInterface
        public void onSizeScreen(int width, int height) {
        }

    }

    public class PlayerBinder extends Binder {
    }

    // UI Handler for MSG
    static class PlayerHandler extends WeakRefHandler<ServicePlayerFloatingWebView> {
        /**
         * Values in msg.what; removeMessages on one of them cancels a pending hide without
         * touching the others.
         */
        private static final int MSG_AUTO_PLAY       = 4;
        private static final int MSG_VIDEO_ERROR     = 6;
        private static final int MSG_HIDE_CONTROLS   = 1;
        private static final int MSG_HIDE_LOGO       = 2;
        private static final int MSG_PLAYER_READY    = 9;

        public PlayerHandler(ServicePlayerFloatingWebView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ServicePlayerFloatingWebView owner = getOwner();
            if (owner != null) {
                switch (msg.what) {
                    case MSG_HIDE_CONTROLS:
                        owner.hideControls();
                        break;
                    case MSG_HIDE_LOGO:
                        owner.hideLogo();
                        owner.showingLogo = false;
                        break;
                    case MSG_AUTO_PLAY:
                        owner.playNext();
                        break;
                    case MSG_VIDEO_ERROR:
                        Toast.makeText(owner.appContext, "Video error. Player will auto play next video!", Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_PLAYER_READY:
                        // Uncovers the player and loads whatever video was chosen before the page
                        // was ready.
                        owner.blackView.setVisibility(View.GONE);
                        owner.loadCurrentVideo();
                        break;
                }
            }
        }
    }

    // Backs both the up-next and related lists; the list may be null, which getCount reports as 0
    // rows.
    public class VideoListAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<VideoObject> videos;
		private int playingIndex = -1;
		private VideoCache cacheHelper;

		public VideoListAdapter(Context c) {
			context = c;
			cacheHelper = new VideoCache(c);
		}

		public ArrayList<VideoObject> getVideos() { return videos; }

		public void setVideos(ArrayList<VideoObject> videos) {
			this.videos = videos;
			notifyDataSetChanged();
		}

		public void setPlayingIndex(int playingIndex) {
			this.playingIndex = playingIndex;
			notifyDataSetChanged();
		}

		/**
		 * Linear search by id that returns 0 when nothing matches, so highlightVideo falls back to
		 * the first row.
		 */
		public int indexOf(String videoId) {
			if (getVideos().size() > 0) {
				for (int i = 0; i < getVideos().size(); i++) {
					VideoObject video = getVideos().get(i);
					if (video.getVideoId().equals(videoId)) {
						return i;
					}
				}
			}
			return 0;
		}

		@Override
		public int getCount() { return getVideos() == null ? 0 : getVideos().size(); }

		@Override
		public Object getItem(int arg0) { return getVideos().get(arg0); }

		@Override
		public long getItemId(int arg0) { return arg0; }

		/**
		 * Reuses rows through ViewHolder tags; the playing row gets a white border by comparing
		 * its id with the playing id in preferences.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			if (view == null) {
				view = layoutInflater.inflate(R.layout.item_video_related, null);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
				holder.titleView = (TextView) view.findViewById(R.id.txt_name);
				holder.authorView = (TextView) view.findViewById(R.id.txt_author);
				holder.durationView = (TextView) view.findViewById(R.id.txt_duration);
				holder.cacheView = (TextView) view.findViewById(R.id.txt_cache);
				holder.optionButton = view.findViewById(R.id.btn_option);
				holder.borderView = view.findViewById(R.id.layout_border);
				view.setTag(holder);
			} else holder = (ViewHolder) view.getTag();
			if (getVideos() != null && getVideos().size() > 0) {
				final VideoObject video = getVideos().get(position);
				holder.titleView.setText(video.getTitle());
				holder.titleView.setText(video.getTitle());
				holder.authorView.setText(video.getAuthor());
				holder.durationView.setText(TimeFormatter.formatDuration(video.getDuration()));
				// load thumb
				try {
					Picasso.with(context).load(video.getThumbnail()).placeholder(R.drawable.item_video_img_thumb)
							.error(R.drawable.item_video_img_thumb).into(holder.thumbnail);
				} catch (Exception e) {
					e.printStackTrace();
				}
                // check if video in cache
                if (playerPrefs.getFeatureLevel() > 0 && playerPrefs.getCacheMode() > 0) {
                    if (cacheHelper.isCached(video.getVideoId())) {
                        holder.cacheView.setText("Cached");
                    } else
                        holder.cacheView.setText("");
                } else
                    holder.cacheView.setText("");
				// option button
				holder.optionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showVideoMenu(v, video);
					}
				});
				// update background
                if (playerPrefs.getPlayingVideoId().equals(video.getVideoId())) holder.borderView.setBackgroundColor(Color.WHITE);
				else holder.borderView.setBackgroundColor(Color.TRANSPARENT);
			}

			return view;
		}

		class ViewHolder {
			ImageView thumbnail;
			TextView 	titleView, authorView, durationView, cacheView;
			View borderView, optionButton;
		}
	}


    // selectTab runs before initRelatedList creates relatedAdapter, so the starting tab must be
    // up-next, whose branch never reads the related adapter.
    private void initLists(View rootView) {
		// instance list
		videoRepo = new ContentRepository(this);
		relatedFrame = rootView.findViewById(R.id.frameRelated);
		upnextFrame = rootView.findViewById(R.id.frameUpnext);
		// tab
		relatedTab = (TextView) rootView.findViewById(R.id.txt_related);
		upnextTab = (TextView) rootView.findViewById(R.id.txt_upnext);
		// main interface
		upnextTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = upnextTabIndex;
				selectTab(selectedTab);
			}
		});
		relatedTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = relatedTabIndex;
				selectTab(selectedTab);
			}
		});
		// populate tab
		selectTab(selectedTab);
		// populate list
		initRelatedList(rootView);
		initUpnextList(rootView);
	}

    // Shows one frame and marks the other tab as selected. Opening related fetches again only when
    // the current video changed since the last fetch or the list is empty.
    private void selectTab(int index) {
		if (index == upnextTabIndex) {
			upnextFrame.setVisibility(View.VISIBLE);
			relatedFrame.setVisibility(View.GONE);
			upnextTab.setSelected(false);
			relatedTab.setSelected(true);
		} else if (index == relatedTabIndex) {
			upnextFrame.setVisibility(View.GONE);
			relatedFrame.setVisibility(View.VISIBLE);
			upnextTab.setSelected(true);
			relatedTab.setSelected(false);
			// reload related videos if the video changed or the list is empty
			if (!getCurrentVideo().getVideoId().equals(lastRelatedId) || relatedAdapter.getCount() <= 0) {
				loadRelated(getCurrentVideo().getVideoId());
			}
		}
	}
	
	// A row tap is sent as an ACTION_PLAY_THIS_POSITION broadcast that this service's own receiver
	// turns into playVideoAt, and other listeners receive it too.
	private void initUpnextList(View rootView) {
		upnextList = (ListView) rootView.findViewById(R.id.listview_upnext);
		upnextAdapter = new VideoListAdapter(appContext);
		upnextList.setAdapter(upnextAdapter);
        upnextList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // play the clicked position
                Intent intent = new Intent("action.movie.playerss.ACTION_PLAY_THIS_POSITION");
                intent.putExtra("videoPosition", position);
                appContext.sendBroadcast(intent);
            }
        });
	}

	private void setUpnextVideos(ArrayList<VideoObject> videos) { upnextAdapter.setVideos(videos); }

	public int indexOfVideo(String videoId) { return upnextAdapter.indexOf(videoId); }

	// Marks the playing row and scrolls the up-next list to it.
	public void highlightVideo(VideoObject video) {
		int index = indexOfVideo(video.getVideoId());
		upnextAdapter.setPlayingIndex(index);
		scrollUpnextTo(index);
	}

	public void scrollUpnextTo(final int position) {
		// Posted so the scroll runs after the list has laid out its current data.
		upnextList.post(new Runnable() {
			@Override
			public void run() {
				upnextList.smoothScrollToPosition(position);
			}
		});
	}

    // Tapping a related row makes the related list the new queue and plays that position.
    private void initRelatedList(View rootView) {
		relatedList = (ListView) rootView.findViewById(R.id.listview_related);
		relatedAdapter = new VideoListAdapter(appContext);
		relatedList.setAdapter(relatedAdapter);
		relatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// set video list is current related
				setVideoList(relatedAdapter.getVideos());
				playVideoAt(position);
			}
		});
        relatedProgress = (ProgressBar) rootView.findViewById(R.id.progressBarRelated);
	}

	// Cancels any earlier fetch so stale results cannot replace newer ones, then clears the list
	// and shows the spinner until onPostExecute hands over what doInBackground fetched.
	public void loadRelated(final String videoId) {
        lastRelatedId = videoId;
		if (relatedLoader != null) relatedLoader.cancel();
		relatedAdapter.setVideos(new ArrayList<VideoObject>());
		relatedProgress.setVisibility(View.VISIBLE);
		relatedLoader = new LoadTask(this) {
			ArrayList<VideoObject> results = new ArrayList<VideoObject>();
			@Override
			protected void doInBackground() {
				results = videoRepo.getRelatedVideos(videoId);
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				relatedProgress.setVisibility(View.GONE);
				relatedAdapter.setVideos(results);
			}
		};
		relatedLoader.start();
	}

	// Builds a new black TextView for every row without reusing convertView, tagged with its
	// position.
	private ArrayAdapter<String> createMenuAdapter(String[] menus) {
		return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menus) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String item = getItem(position);
				TextView itemView = new TextView(ServicePlayerFloatingWebView.this);
				itemView.setText(item);
				itemView.setTag(position);
				itemView.setTextSize(16);
				itemView.setPadding(20, 30, 20, 30);
				itemView.setTextColor(Color.BLACK);
				return itemView;
			}
		};
	}

    // Set while the screen-off dialog is open, so repeated screen-off events don't open more than
    // one.
    private boolean dialogShowing = false;
	// Shows a popup half the screen wide below the anchor with three actions for the given video;
	// any choice dismisses it.
	private void showVideoMenu(View anchorView, final VideoObject video) {
		String[] menu = { "Add to library", "Add to playlist", "Share" };
		displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		final PopupWindow popup = new PopupWindow(appContext);
		popup.setFocusable(true); // this to close popup if touch outside
        popup.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));
		// popup setup
		popup.setWidth(displayMetrics.widthPixels / 2);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView listView = new ListView(appContext);
		listView.setDrawSelectorOnTop(true);
        listView.setDivider(new ColorDrawable(R.color.listview_divider));
		listView.setDividerHeight(0);
		listView.setAdapter(createMenuAdapter(menu));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				switch (position) {
                    case 0:
                        // add to library
                        LibraryHelper.addToLibrary(appContext, video);
                        break;
                    case 1:
                        Intent intent = new Intent("action.movie.playerss.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
                        intent.putExtra("videoObject", video);
                        appContext.sendBroadcast(intent);
                        break;
                    case 2:
                        // Share collapses the player first so the share chooser is not covered by
                        // the overlay.
                        playerPrefs.setPlayerMode(stateNormal);
                        isExpanded = false;
                        playerPrefs.setFullScreen(false);
                        sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
                        applyLayoutMode();
                        AppUtils.shareVideo(appContext, video);
                        break;
				}
				popup.dismiss();
			}
		});
		popup.setContentView(listView);
		popup.update();
		// show popup below the anchor view
		popup.showAsDropDown(anchorView, -5, 0);
	}

    public void clearNotification() { notificationHelper.cancel(); }
    public void showNotification() { notificationHelper.show(getCurrentVideo(), true); }
    // Shows the normal notification, or the showNotification form while pausedByScreenOff is set.
    public void updateNotification() {
		if (!pausedByScreenOff) notificationHelper.show(getCurrentVideo(), false);
		else showNotification();
	}

	@Override
	public void onHardwareStart() {
	}

	// Clears the hardware-key flag and collapses the player to the small box.
	@Override
    public void onHardwareStop() {
        playerPrefs.setHardwareKeyPressed(false);
        playerPrefs.setPlayerMode(stateNormal);
        isExpanded = false;
        playerPrefs.setFullScreen(false);
        sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
        applyLayoutMode();
    }

    // repeat modes: 0 = off, 1 = repeat one, 2 = repeat list
    private void toggleRepeatMode() {
        // Cycles 0 to 1 to 2 and back to 0, then refreshes both sets of icons.
        if (playerPrefs.getRepeatMode() == 2) playerPrefs.setRepeatMode(0);
        else if (playerPrefs.getRepeatMode() == 1) playerPrefs.setRepeatMode(2);
        else playerPrefs.setRepeatMode(1);
		refreshModeIcons();
	}

	private void toggleShuffleMode() {
        if (playerPrefs.isShuffle()) playerPrefs.setShuffle(false);
		else playerPrefs.setShuffle(true);
		refreshModeIcons();
	}

	// Applies the shuffle and repeat preferences to both portrait and landscape buttons so the two
	// sets always match.
	private void refreshModeIcons() {
		// set shuffle
		if (playerPrefs.isShuffle()) {
			shuffleButton.setSelected(true);
            shuffleButton2.setSelected(true);
		} else {
			shuffleButton.setSelected(false);
            shuffleButton2.setSelected(false);
		}
		// set repeat
		if (playerPrefs.getRepeatMode() == 2) {
			repeatButton.setBackgroundResource(R.drawable.icon_repeat_white);
            repeatButton2.setBackgroundResource(R.drawable.icon_repeat_white);
		} else if (playerPrefs.getRepeatMode() == 1) {
			repeatButton.setBackgroundResource(R.drawable.icon_repeat_one_white);
            repeatButton2.setBackgroundResource(R.drawable.icon_repeat_one_white);
		} else {
			repeatButton.setBackgroundResource(R.drawable.icon_repeat_alpha);
            repeatButton2.setBackgroundResource(R.drawable.icon_repeat_alpha);
		}
	}

	// Paints the root with the current primary color; the color-style broadcast calls it again
	// when the style changes.
	private void applyColorStyle() {
		this.rootView.setBackgroundColor(AppUtils.getPrimaryColor(appContext));
	}
}
