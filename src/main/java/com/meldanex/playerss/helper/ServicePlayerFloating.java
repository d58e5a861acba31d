/*
 * Runs a video player as a bound Android service that draws into an overlay window and switches
 * between a small draggable box and a full-screen layout with controls, an up-next list and a
 * related list. Setup happens once through initServices, from onCreate or onBind. After that,
 * broadcasts from the rest of the app drive it: an item-click broadcast hands over a playlist and
 * an index, playAt picks the video, loadVideo builds a fresh MediaPlayer, and the MediaPlayer
 * callbacks move a PlayerState field that play, pause, seekTo and the getters all check first.
 * Link fetching runs on one tracked loadThread, which playAt, loadVideo and stopLoading interrupt
 * before starting over. Two handlers share the timing: mainHandler ticks progress once a second,
 * and uiHandler hides the controls and the logo after delays.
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
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.meldanex.playerss.MainActivityFloating;
import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;
import com.meldanex.playerss.utils.HardwareReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.LoadTask;
import unnamed.ContentRepository;
import unnamed.DownloadManager;
import com.squareup.picasso.Picasso;
import unnamed.LibraryHelper;
import unnamed.NotificationHelper;
import unnamed.TimeFormatter;
import unnamed.VideoCache;
import unnamed.WeakRefHandler;

/**
 * The service is its own listener for every MediaPlayer callback, the surface holder, all clicks
 * and touches, both seek bars and the hardware receiver, so each callback has to dispatch on the
 * view id or on the player state.
 */
@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class ServicePlayerFloating extends Service implements OnBufferingUpdateListener, OnCompletionListener,
		OnErrorListener, OnInfoListener, OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener,
		Callback, OnClickListener, OnTouchListener, OnSeekBarChangeListener, HardwareReceiver.HardwareListener {

	private WindowManager windowManager;
	private LayoutInflater layoutInflater;
	private LinearLayout floatingRoot, playerLayout;
	private View rootBackground, seekBarLayout;
	private RelativeLayout containerLayout;
	private View topLayout, bottomLayout, bottomLayout2;
	private ImageView playPauseButton, shuffleButton, repeatButton;
	private ImageView playPauseButton2, shuffleButton2, repeatButton2;
	private SeekBar seekBar, seekBar2;
	// A touch with less than this many milliseconds between down and up counts as a tap in
	// onTouch; longer touches are treated as drags, so moving the small window doesn't also open
	// full screen.
	private static int clickTimeout = 200;
	private TextView currentTimeText, totalTimeText;
	private TextView timeText;
	private TextView titleTopText;
	private TextView titleBottomText, authorBottomText;
	private View fullscreenButton;
	private ImageView fullscreenImage;
	// Covers the surface while a video loads. playAt and dismissPlayer show it, and the progress
	// tick hides it, but only on a tick where the playback position is below 2000 ms.
	View blackView;

	// Holds the single background thread that fetches stream links. The runnables check the
	// interrupt flag after their blocking fetch, so an interrupted fetch drops its result instead
	// of loading a video that is no longer current.
	private Thread loadThread;

	private ListView upNextListView;
	private VideoListAdapter upNextAdapter;
	private ListView relatedListView;
	private VideoListAdapter relatedAdapter;
	private ProgressBar relatedLoadingBar;

	private NotificationHelper notificationHelper;
	private ImageView qualityButton;
	private ProgressBar loadingBar;
	private ImageView youtubeLogo;
	private Context appContext;
	private View touchView;
	// Set on ACTION_DOWN and compared with the time at ACTION_UP against clickTimeout.
	private long touchDownTime;
	private MediaPlayer mediaPlayer;
	private AppPreferences preferences;
	private VideoCache videoCache;
	private DownloadManager downloadManager;
	public SurfaceHolder surfaceHolder;
	public SurfaceView surfaceView;

	HardwareReceiver hardwareReceiver;

	WindowManager.LayoutParams windowParams;
	// Picks between the two window layouts in updateLayout, and in onTouch between drag-and-tap
	// handling and showing or hiding the controls. Every path that leaves full screen also writes
	// false to preferences and sends the status-bar broadcast before it calls updateLayout.
	private boolean isFullScreen = false;
	// Window position and raw pointer position captured at ACTION_DOWN. ACTION_MOVE adds the
	// pointer's travel since then to the stored window position, so the window follows the finger
	// without jumping: a window at x=100 with the finger down at raw 300 and moved to 340 ends at
	// x=140.
	int touchStartX;
	int touchStartY;
	float touchRawX;
	float touchRawY;
	// variables de lu trong quan ly toa do
	DisplayMetrics displayMetrics;
	// The drag sizes are the small window's player size, read from dimension resources in
	// bindControls; the screen sizes are refreshed on each updateLayout.
	int dragWidth = 0, dragHeight = 0, screenHeight = 0, screenWidth = 0;
	private ServiceBinder binder = new ServiceBinder();
	// Makes initServices run once, whichever of onCreate and onBind comes first, so the overlay
	// view is not added twice. It also keeps onConfigurationChanged away from views that don't
	// exist yet.
	private boolean isConfigured = false;
	WindowManager.LayoutParams dragParams;
	// Set while a drag holds the small window at its lowest allowed y; the next ACTION_UP then
	// dismisses the player.
	boolean isNearBottom = false;
	private boolean isLandscape = false;
	// Values stored through setPlayerMode; the float-show broadcast treats any stored mode above
	// modeNormal as full screen.
	private int modeNormal = 0;
	private int modeFull = 1;

	@Override
	public IBinder onBind(Intent arg0) {
		// Setup may already have run in onCreate; the flag stops a second window from being added.
		if (!isConfigured) initServices();
		return binder;
	}

	public class ServiceBinder extends Binder {

	}

	public Context getAppContext() {
		return getApplicationContext();
	}

	// Managers come first because the later steps and all callbacks read preferences.
	// applyColorStyle paints a view found in the inflated window, so it must come after
	// initFloatingWindow. isConfigured is set last.
	private void initServices() {
		appContext = getApplicationContext();
		initManagers();
		initFloatingWindow();
		registerReceivers();

		applyColorStyle();

		isConfigured = true;
	}

	private void initManagers() {
		notificationHelper = new NotificationHelper(this);

		preferences = new AppPreferences(this);
		videoCache = new VideoCache(this);
		initHardwareReceiver();
	}

	// The receiver is created and registered only while the field is null. onDestroy unregisters
	// it and nulls the field, so a later call would register a fresh one.
	private void initHardwareReceiver() {
		if (hardwareReceiver == null) {
			hardwareReceiver = new HardwareReceiver(this);
			hardwareReceiver.setListener(this);
			hardwareReceiver.register();
		}
	}

	// Writes the size into the shared windowParams and pushes it to the window manager. onTouch
	// moves that same params object, so size and position always travel together.
	private void resizeFloating(int width, int height) {
		windowParams.width = width;
		windowParams.height = height;

		windowManager.updateViewLayout(floatingRoot, windowParams);
	}

	// ham khoi tao layout player cho cua so FLOATING chinh sua lai kich thuoc
	// nho
	private void initFloatingWindow() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// The overlay type depends on the API level: TYPE_APPLICATION_OVERLAY from Android O,
		// TYPE_PHONE before. FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets key input and
		// touches outside the window reach whatever lies beneath, while touches inside still reach
		// the player.
		windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				PixelFormat.TRANSLUCENT);
		// load manager layout
		floatingRoot = (LinearLayout) layoutInflater.inflate(R.layout.view_floating_surfaceview, null);
		playerLayout = (LinearLayout) floatingRoot.findViewById(R.id.layout_root_player);
		playerLayout.setOnClickListener(this);
		// The window is added hidden and stays GONE until an item-click broadcast makes it
		// visible, so binding the service alone shows nothing.
		floatingRoot.setVisibility(View.GONE);
		windowManager.addView(floatingRoot, windowParams);

		bindControls(floatingRoot);
		setupRelatedTabs(floatingRoot);
	}

	// Most controls come in two copies with ids ending in 2. Both copies share one click handler,
	// and every update writes to both, so whichever bottom bar updateLayout shows is current.
	private void bindControls(View view) {
		rootBackground = view.findViewById(R.id.view_root);
		seekBarLayout = view.findViewById(R.id.layout_seekBar);
		blackView = view.findViewById(R.id.view_black);
		containerLayout = (RelativeLayout) view.findViewById(R.id.containerPlayer);
		youtubeLogo = (ImageView) view.findViewById(R.id.img_youtube_logo);
		loadingBar = (ProgressBar) view.findViewById(R.id.progressBarPlayer);
		loadingBar.setVisibility(View.VISIBLE);
		youtubeLogo.setOnClickListener(this);

		playPauseButton = (ImageView) view.findViewById(R.id.img_play_pause);
		repeatButton = (ImageView) view.findViewById(R.id.img_repeat);
		shuffleButton = (ImageView) view.findViewById(R.id.img_shuffle);
		repeatButton.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);

		playPauseButton2 = (ImageView) view.findViewById(R.id.img_play_pause2);
		repeatButton2 = (ImageView) view.findViewById(R.id.img_repeat2);
		shuffleButton2 = (ImageView) view.findViewById(R.id.img_shuffle2);
		repeatButton2.setOnClickListener(this);
		shuffleButton2.setOnClickListener(this);
		playPauseButton2.setOnClickListener(this);

		view.findViewById(R.id.img_next).setOnClickListener(this);
		view.findViewById(R.id.img_back).setOnClickListener(this);
		view.findViewById(R.id.img_next2).setOnClickListener(this);
		view.findViewById(R.id.img_back2).setOnClickListener(this);
		view.findViewById(R.id.btn_back_player).setOnClickListener(this);
		view.findViewById(R.id.img_option).setOnClickListener(this);

		seekBar = (SeekBar) view.findViewById(R.id.seekbar_player);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setPadding(0, 0, 0, 0);
		seekBar2 = (SeekBar) view.findViewById(R.id.seekbar_player2);
		seekBar2.setOnSeekBarChangeListener(this);
		seekBar2.setPadding(0, 0, 0, 0);
		titleTopText = (TextView) view.findViewById(R.id.txt_title_top);
		titleBottomText = (TextView) view.findViewById(R.id.txt_title_bottom_portrait);
		authorBottomText = (TextView) view.findViewById(R.id.txt_author_bottom_portrait);

		currentTimeText = (TextView) view.findViewById(R.id.tv_current_time_play);
		timeText = (TextView) view.findViewById(R.id.txt_time_player);
		totalTimeText = (TextView) view.findViewById(R.id.tv_total_time_play);

		dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
		dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
		topLayout = view.findViewById(R.id.layout_top_player);
		bottomLayout = view.findViewById(R.id.layout_bottom_player);
		bottomLayout2 = view.findViewById(R.id.layout_bottom_player2);
		// All control bars start hidden; updateLayout and showControls decide which of them
		// appear.
		topLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		bottomLayout2.setVisibility(View.GONE);

		qualityButton = (ImageView) view.findViewById(R.id.img_quality);
		qualityButton.setOnClickListener(this);

		fullscreenButton = view.findViewById(R.id.btn_fullscreen);
		fullscreenButton.setOnClickListener(this);
		fullscreenImage = (ImageView) view.findViewById(R.id.img_fullscreen);
		bindSurface(view);
	}

	private void bindSurface(View view) {
		surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
		touchView = view.findViewById(R.id.viewTouch);
		touchView.setOnClickListener(this);
		touchView.setOnTouchListener(this);
	}

	// ham update button play
	private void updatePlayIcons(boolean isPlaying) {
		// Both play buttons get the same icon, so the icon stays right whichever bar is visible.
		if (!isPlaying) {
			playPauseButton.setBackgroundResource(R.drawable.icon_play);
			playPauseButton2.setBackgroundResource(R.drawable.icon_play);
		} else {
			playPauseButton.setBackgroundResource(R.drawable.icon_pause);
			playPauseButton2.setBackgroundResource(R.drawable.icon_pause);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initServices();
	}

	@Override
	public void onClick(View v) {
		// Both copies of a control reach the same branch because their ids are listed together.
		switch (v.getId()) {
		case R.id.img_option:
			showItemOptions(v, getCurrentVideo());
			break;

		// Drops to the small window before handing the current video to an outside viewer, so the
		// full-screen overlay doesn't cover it.
		case R.id.img_youtube_logo:
			preferences.setPlayerMode(modeNormal);
			isFullScreen = false;
			preferences.setFullScreen(false);
			sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
			updateLayout();
			openInYoutube();
			break;

		case R.id.img_play_pause2:
		case R.id.img_play_pause:
			togglePlayPause();
			break;

		case R.id.img_next2:
		case R.id.img_next:
			playNext();
			break;

		case R.id.img_back2:
		case R.id.img_back:
			playPrevious();
			break;
		case R.id.img_repeat2:
		case R.id.img_repeat:
			// A repeat or shuffle tap restarts the 3-second auto-hide (message 1), so the controls
			// stay up briefly after the change.
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, 3000);
			cycleRepeatMode();
			break;
		case R.id.img_shuffle2:
		case R.id.img_shuffle:
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, 3000);
			toggleShuffle();
			break;
		// thay doi kich thuoc khi nhan nut quay lai
		case R.id.btn_back_player:
			// In landscape with auto-rotate on, the service returns to the small window itself and
			// broadcasts a request to rotate back. With auto-rotate off it only broadcasts the
			// full-screen change with full=true and leaves the layout alone. In portrait it
			// shrinks straight away.
			if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (AppUtils.isAutoRotateOn(this)) {
					preferences.setPlayerMode(modeNormal);
					isFullScreen = false;
					preferences.setFullScreen(false);
					sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
					sendBroadcast(new Intent("action.movie.playerss.INTENT_BACK_ROTATE_SCREEN"));
					updateLayout();
				} else
					sendFullScreenIntent(true);
			} else {
				preferences.setPlayerMode(modeNormal);
				isFullScreen = false;
				preferences.setFullScreen(false);
				sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
				updateLayout();
			}
			break;
		// Takes the same landscape branch as the back button; in portrait it broadcasts the
		// full-screen change with full=false instead of resizing anything here.
		case R.id.btn_fullscreen:
			if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (AppUtils.isAutoRotateOn(this)) {
					preferences.setPlayerMode(modeNormal);
					isFullScreen = false;
					preferences.setFullScreen(false);
					sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
					sendBroadcast(new Intent("action.movie.playerss.INTENT_BACK_ROTATE_SCREEN"));
					updateLayout();
				} else
					sendFullScreenIntent(true);
			} else {
				sendFullScreenIntent(false);
			}
			break;
		case R.id.img_quality:
			// doi chat luong video neu nhan nut chat luong video
			if (isHdQuality) {
				qualityButton.setBackgroundResource(R.drawable.icon_sd);
				isHdQuality = false;
			} else {
				qualityButton.setBackgroundResource(R.drawable.icon_hd);
				isHdQuality = true;
			}
			updateQuality();
			break;

		}
	}

	// ham cap nhap chat luong
	private void updateQuality() {
		// The position is read before loadVideo releases the player, because getCurrentPosition
		// returns 0 once the player is gone. The seekTo call then returns at once, since the new
		// player is still IDLE. The resume point comes from savedSeekPosition, last stored by the
		// progress tick, which onMediaReady applies after preparation.
		int currentPosition = getCurrentPosition();
		loadingBar.setVisibility(View.VISIBLE);
		loadVideo();
		seekTo(currentPosition);
	}

	private void updateQualityIcon() {
		if (isHdQuality) {
			qualityButton.setBackgroundResource(R.drawable.icon_hd);
		} else {
			qualityButton.setBackgroundResource(R.drawable.icon_sd);
		}
	}

	// The extra named full carries isBack: true from the landscape back and fullscreen paths,
	// false from the portrait fullscreen button.
	private void sendFullScreenIntent(boolean isBack) {
		Intent backIntent = new Intent("action.movie.playerss.INTENT_CHANGE_FULL_SCREEN");
		backIntent.putExtra("full", isBack);
		sendBroadcast(backIntent);
	}

	// ham mo thong tin cu the tu youtube chon
	private void openInYoutube() {
		// Does nothing with an empty playlist. FLAG_ACTIVITY_NEW_TASK is needed because a service
		// has no activity task to start the viewer in.
		if (playlist.size() > 0) {
			String vId = getCurrentVideo().getVideoId();
			Intent vIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vId));
			vIntent.putExtra("VIDEO_ID", vId);
			vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(vIntent);
		}
	}

	private void playPrevious() {
		playPreviousVideo();
	}

	private void playNext() {
		playNextVideo();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.seekbar_player:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.seekbar_player:

			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The final value of either bar is copied to both bars, and the time texts update at once.
		// The loading bar stays up until onSeekComplete sends the media-ready broadcast, whose
		// syncPlayback path hides it. The values are milliseconds because resumePlayback sets each
		// bar's max to the duration.
		switch (seekBar.getId()) {
		case R.id.seekbar_player:
		case R.id.seekbar_player2:
			currentTimeText.setText(TimeFormatter.format(seekBar.getProgress()));
			updateTimeText(seekBar.getProgress(), seekBar.getMax());
			seekTo(seekBar.getProgress());
			this.seekBar.setProgress(seekBar.getProgress());
			seekBar2.setProgress(seekBar.getProgress());
			loadingBar.setVisibility(View.VISIBLE);
			break;
		}
	}

	// ham update thoi gian chay
	private void updateTimeText(int position, int duration) {
		// Joins two millisecond values as position/duration, in the same shape as the 00:00/00:00
		// reset text.
		timeText.setText(TimeFormatter.format(position) + "/" + TimeFormatter.format(duration));
	}

	// ham nhan trigger khi touch man hinh
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// dragParams is the same object as windowParams, not a copy, so moving it moves the window
		// and later resizes keep the new position. The method returns false, so the touch view's
		// click listener still sees the events.
		dragParams = windowParams;
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// In the small window, a press shows the delete target by broadcast, and the release
			// hides it again.
			touchDownTime = System.currentTimeMillis();
			if (isFullScreen == false)
				sendBroadcast(new Intent("action.movie.playerss.show.delete.fl"));
			touchStartX = dragParams.x;
			touchStartY = dragParams.y;
			touchRawX = event.getRawX();
			touchRawY = event.getRawY();
			break;

		case MotionEvent.ACTION_UP:
			if (isFullScreen == false) {
				sendBroadcast(new Intent("action.movie.playerss.hidden.delete.fl"));
				// A release while the window sat at the lowest point closes the player. If the app
				// is running it only hides the window; otherwise it shuts the service down.
				if (isNearBottom) {
					dismissPlayer(preferences.isAppRunning());
					isNearBottom = false;
				}
			}
			if (isFullScreen == false) {
				// In the small window, a touch shorter than clickTimeout is a tap: the window goes
				// full screen, and the main activity opens if the app isn't running. In full
				// screen, every release toggles the controls instead.
				if ((System.currentTimeMillis() - touchDownTime) < clickTimeout) {
					isFullScreen = true;
					preferences.setFullScreen(true);
					sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
					updateLayout();
					openMainActivity();
				}
			} else {
				if (isControlsVisible == false) {
					showControls();
				} else
					hideControls();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			dragParams.x = touchStartX + (int) (event.getRawX() - touchRawX);
			dragParams.y = touchStartY + (int) (event.getRawY() - touchRawY);
			// The y limit is half the screen height minus half the view height: a 1920-pixel
			// screen and a 300-pixel view give 960 - 150 = 810. A drag past the limit pins the
			// window there and, in the small window, sets isNearBottom. Only a move more than 50
			// pixels back above the limit clears it, so small moves around the limit don't flip
			// the state back and forth.
			int heightMid = displayMetrics.heightPixels / 2 - v.getHeight() / 2;
			if (dragParams.y >= heightMid) {
				dragParams.y = heightMid;
				if (isFullScreen == false) {
					sendBroadcast(new Intent("action.movie.playerss.move.to.fl"));
					isNearBottom = true;
				}
			} else if (dragParams.y < (heightMid - 50) && isFullScreen == false) {
				sendBroadcast(new Intent("action.movie.playerss.remove.to.fl"));
				isNearBottom = false;
			}
			windowManager.updateViewLayout(floatingRoot, dragParams);
			break;
		}
		return false;
	}

	// The activity starts only when preferences say the app isn't running. NEW_TASK is required
	// from a service context, and SINGLE_TOP avoids stacking a second copy.
	private void openMainActivity() {
		if (preferences.isAppRunning() == false) {
			Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivityFloating.class);
			mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			getApplicationContext().startActivity(mainActivityIntent);
		}
	}

	// Stops loading and playback, clears the notification, and moves the window back to the centre
	// at 0,0 so the next showing starts there. background=true keeps the service and only hides
	// the window; false calls shutdown, which stops the service. Either way the playing id is
	// cleared, and the track-playing broadcast refreshes the lists so no row stays highlighted.
	private void dismissPlayer(boolean background) {
		blackView.setVisibility(View.VISIBLE);
		stopLoading();
		hideNotification();
		windowParams.gravity = Gravity.CENTER;
		windowParams.x = 0;
		windowParams.y = 0;
		windowManager.updateViewLayout(floatingRoot, windowParams);

		preferences.setFullScreen(false);
		if (background) {
			floatingRoot.setVisibility(View.GONE);
		} else
			shutdown();
		preferences.setPlayerActive(false);
		preferences.setPlayingVideoId("");
		sendBroadcast(new Intent("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes the screen size, so the layout is rebuilt, but only after setup has
		// made the views.
		if (isConfigured) {
			updateLayout();
		}
	}

	// Tells listeners whether the player now covers the screen; updateLayout sends it on every
	// layout change.
	private void sendScreenBroadcast(boolean noti) {
		Intent isScreenIntent = new Intent("action.movie.playerss.is.screen");
		isScreenIntent.putExtra("isScreen", noti);
		sendBroadcast(isScreenIntent);
	}

	// Reads fresh display metrics on each call because rotation changes them. In full screen the
	// window fills the screen, minus the status bar in portrait, and the controls show; in
	// landscape the video fills the window, while in portrait its height comes from
	// AppUtils.getVideoHeight(screenWidth). In the small mode the window wraps a dragWidth by
	// dragHeight player, all control bars are hidden and the pending auto-hide is cancelled.
	private void updateLayout() {
		displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) playerLayout.getLayoutParams();

		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		sendScreenBroadcast(isFullScreen);
		if (isFullScreen) {
			// Any exception in the full-screen branch is printed and swallowed, which can leave
			// the layout partly updated.
			try {
				showControls();
				playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				playerParams.setMargins(0, 0, 0, 0);
				preferences.setPlayerMode(modeFull);
				if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					isLandscape = true;
					seekBarLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
					bottomLayout2.setVisibility(View.VISIBLE);
					titleTopText.setVisibility(View.VISIBLE);
					fullscreenImage.setBackgroundResource(R.drawable.ic_full_back);
					resizeFloating(screenWidth, screenHeight);
					uiHandler.removeMessages(1);
					uiHandler.sendEmptyMessageDelayed(1, 5000);
					ViewGroup.LayoutParams videoParams = containerLayout.getLayoutParams();
					videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					containerLayout.setLayoutParams(videoParams);
				} else {
					isLandscape = false;
					seekBarLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
					bottomLayout2.setVisibility(View.GONE);
					titleTopText.setVisibility(View.GONE);
					fullscreenImage.setBackgroundResource(R.drawable.ic_full_normal);
					resizeFloating(screenWidth, screenHeight - AppUtils.getStatusBarHeight(getAppContext()));
					ViewGroup.LayoutParams videoParams = containerLayout.getLayoutParams();
					videoParams.height = AppUtils.getVideoHeight(screenWidth);
					videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					containerLayout.setLayoutParams(videoParams);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			preferences.setPlayerMode(modeNormal);
			resizeFloating(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			isControlsVisible = false;
			seekBarLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			bottomLayout2.setVisibility(View.GONE);
			titleTopText.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			uiHandler.removeMessages(1);
			ViewGroup.LayoutParams videoParams = containerLayout.getLayoutParams();
			videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			containerLayout.setLayoutParams(videoParams);

			// New params replace the player's params. Going full screen later only overwrites the
			// width, height and margins of whatever params object is set.
			LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(dragWidth, dragHeight);
			playerLayout.setLayoutParams(layoutParams3);

		}
	}

	// The toast shows only when getFeatureLevel is above zero; otherwise the message is dropped
	// silently.
	public void showToast(String str) {
		if (preferences.getFeatureLevel() > 0)
			Toast.makeText(appContext, str, Toast.LENGTH_SHORT).show();
	}

	// Stops a second dialog from stacking on one that is still open; both buttons reset it.
	private boolean isDialogShowing = false;

	// A service has no activity window, so the dialog's window type is set to an overlay type
	// before show. The dialog can't be cancelled, so only its buttons close it. Don't show again
	// writes a preference that makes every later call return at once.
	private void showOopsDialog() {
		if (preferences.isOopsDialogHidden()) {
			return;
		}
		if (isDialogShowing == false) {
			isDialogShowing = true;
			AlertDialog.Builder build = new AlertDialog.Builder(appContext,
					R.style.AppCompatAlertDialogStyle);
			build.setTitle("Oops");
			build.setCancelable(false);
			build.setMessage(getResources().getString(R.string.oops_message));
			build.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					preferences.setOopsDialogHidden(true);
					isDialogShowing = false;
				}
			});
			build.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isDialogShowing = false;
				}
			});
			AlertDialog alert11 = build.create();
			alert11.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			alert11.show();
		}
	}

	// Set when turning the screen off pauses playback. While it is set, updateNotification goes
	// through showNotification, and play clears it.
	private boolean isPausedByScreenOff = false;

	// Acts only when a video is in a playing state and getBackgroundPlayLevel is zero; a positive
	// level lets playback continue with the screen off.
	private void onScreenOff() {
		if (isPlayingState() == false || preferences.getBackgroundPlayLevel() > 0)
			return;
		isPausedByScreenOff = true;
		showOopsDialog();
		pausePlayback();
		updateNotification();
	}

	// One receiver handles the app's broadcasts and the screen on and off events. From Android 13
	// (TIRAMISU) it is registered with RECEIVER_NOT_EXPORTED, so other apps can't send it these
	// actions.
	public void registerReceivers() {

		// register to recevie
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.movie.playerss.update.seekbar");
		filter.addAction("action.movie.playerss.download.video.success");
		filter.addAction("action.movie.playerss.ACTION_ITEM_CLICKED");
		filter.addAction("action.movie.playerss.INTENT_FLOAT_SHOW");
		filter.addAction("action.movie.playerss.remove.file.sus");
		filter.addAction("action.movie.playerss.ACTION_NOTIFICATION_CLOSE");
		filter.addAction("action.movie.playerss.show.message");
		filter.addAction("action.movie.playerss.ACTION_PLAY_THIS_POSITION");
		filter.addAction("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE");
		filter.addAction("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		filter.addAction("action.movie.playerss.media.ready");
		filter.addAction("action.movie.playerss.media.buffering.updated");
		filter.addAction("action.movie.playerss.string.repond.null");

		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(eventReceiver, filter);
		}
	}

	// The actions are matched in one if/else chain, so each intent triggers at most one branch.
	// The receiver runs on the main thread, so the branches may touch views directly.
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Shows the window, takes the playlist and the start index from the extras (the index
			// defaults to 0), fills the up-next list, starts playback, and then lays out for the
			// current mode.
			if ("action.movie.playerss.ACTION_ITEM_CLICKED".equals(action)) {
				if (preferences.isAppRunning()) {
					preferences.setPlayerActive(true);
				}
				if (getAppContext() != null) {
					floatingRoot.setVisibility(View.VISIBLE);
					playlist = intent.getParcelableArrayListExtra("videoLists");
					int playPos = intent.getIntExtra("videoPosition", 0);
					setUpNextItems(playlist);
					playAt(playPos);
					updateLayout();
				}
			} else if ("action.movie.playerss.media.ready".equals(action)) {
				if (getAppContext() != null) {
					// The service's own onMediaReady, onSeekComplete and buffering-end callbacks
					// send media-ready; routing it through this receiver makes syncPlayback run on
					// the main thread.
					syncPlayback();
				}
			} else
			/** get percen and update to secondary seekbar */
			if ("action.movie.playerss.media.buffering.updated".equals(action)) {
				// Percentages from network buffering count only when getCacheMode isn't 1; in
				// cache mode 1 the update.seekbar action supplies them instead. A value of 0 is
				// ignored in both branches.
				int percen = intent.getIntExtra("percen", 0);
				if (percen > 0 && preferences.getCacheMode() != 1)
					updateSecondaryProgress(percen);
			} else

			/** update seek full screen bar */
			if ("action.movie.playerss.update.seekbar".equals(action)) {
				int percen = intent.getIntExtra("percen", 0);
				if (percen > 0 && preferences.getCacheMode() == 1)
					updateSecondaryProgress(percen);
			} else

			// ham bat su kien nhan FLOAT
			if ("action.movie.playerss.INTENT_FLOAT_SHOW".equals(action)) {
				// Leaves full screen only when the stored mode is above modeNormal, following the
				// same steps as the back button.
				if (preferences.getPlayerMode() > modeNormal) {
					if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (AppUtils.isAutoRotateOn(getApplicationContext())) {
							preferences.setPlayerMode(modeNormal);
							isFullScreen = false;
							preferences.setFullScreen(false);
							sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
							sendBroadcast(new Intent("action.movie.playerss.INTENT_BACK_ROTATE_SCREEN"));
							updateLayout();
						} else
							sendFullScreenIntent(true);
					} else {
						preferences.setPlayerMode(modeNormal);
						isFullScreen = false;
						preferences.setFullScreen(false);
						sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
						updateLayout();
					}
				}
			} else
			// bat su kien thong bao dong
			if ("action.movie.playerss.ACTION_NOTIFICATION_CLOSE".equals(action)) {
				dismissPlayer(preferences.isAppRunning());
			} else
			/* screen on and off */
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				onScreenOff();
			} else
			/* show toast message */
			if ("action.movie.playerss.show.message".equals(action)) {
				String msg = intent.getStringExtra("show");
				String videoName = intent.getStringExtra("name");
				showToast(msg + " " + videoName);
			} else if ("action.movie.playerss.download.video.success".equals(action)) {
				// The position is read before loadVideo releases the player. The new local path
				// goes onto currentVideo, and loadVideo then prefers the file, but only when
				// getCacheMode is above 0, the path contains /MusicForYT/ and the file exists.
				int position = getCurrentPosition();
				String videoUrl = intent.getStringExtra("urlLocal");
				currentVideo.setLocalPath(videoUrl);
				loadVideo();
				seekTo(position);
				isLocalReady = true;
			} else
			// nhan thong tin vi tri phat tiep theo
			if ("action.movie.playerss.ACTION_PLAY_THIS_POSITION".equals(action)) {
				// Up-next rows arrive here, so currentIndex is set before playAt, which sets it
				// again for the same index.
				currentIndex = intent.getIntExtra("videoPosition", 0);
				playAt(currentIndex);
			} else if ("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING".equals(action)) {
				if (upNextAdapter != null)
					upNextAdapter.notifyDataSetChanged();
			} else if ("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE".equals(action)) {
				applyColorStyle();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs dismissPlayer(false) first, which releases the player and calls stopSelf.
		// Unregistering throws if the receiver isn't registered, hence the catch. The overlay view
		// is then removed from the window manager, and ServiceFloating is stopped as well.
		dismissPlayer(false);
		try {
			if (eventReceiver != null)
				unregisterReceiver(eventReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (floatingRoot != null) {
			windowManager.removeView(floatingRoot);
		}
		stopService(new Intent(this, ServiceFloating.class));
		preferences.setPlayerActive(false);
		hideNotification();

		hardwareReceiver.unregister();
		hardwareReceiver = null;
	}

	// Releases the player before stopSelf, so no MediaPlayer outlives the service.
	public void shutdown() {
		releasePlayer();
		stopSelf();
	}

	// Releases the player, stops the shared DownloadManager instance and interrupts the link
	// fetch. The loadThread field stays set, so later checks still see the old thread.
	public void stopLoading() {
		releasePlayer();
		downloadManager = DownloadManager.getInstance(getApplicationContext());
		downloadManager.setRunning(false);
		if (loadThread != null) {
			loadThread.interrupt();
		}
	}

	// Every call starts from a released player and makes a new MediaPlayer in IDLE. Sources are
	// tried in order: a local file when caching is on, the path contains /MusicForYT/ and the file
	// exists; otherwise the HD or SD URL from getPlayableUrl; and if that is empty, fetchAndPlay
	// fetches links on a thread that calls loadVideo again. The waiting-for-loading broadcast goes
	// out in all three cases.
	private void loadVideo() {
		if (loadThread != null) {
			loadThread.interrupt();
		}
		releasePlayer();

		if (currentVideo != null) {
			if (TextUtils.isEmpty(currentVideo.getVideoId())) {
				// An empty video id is reported through onError, which sets ERROR and sends the
				// feedback broadcast; a toast then tells the user.
				onError(mediaPlayer, 0, 0);
				Toast.makeText(getApplicationContext(), "Link url is broken. Please, watch another video.",
						Toast.LENGTH_SHORT).show();
			} else {
				preferences.setPlayingVideoId(currentVideo.getVideoId());
				sendBroadcast(new Intent("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING"));
				surfaceHolder = surfaceView.getHolder();
				// The service registers as the surface callback so that surfaceCreated can attach
				// the display if the surface appears after this point.
				surfaceHolder.addCallback(this);

				mediaPlayer = new MediaPlayer();
				playerState = PlayerState.IDLE;
				// In repeat mode 1 the player loops by itself, so the video repeats without a
				// reload.
				if (preferences.getRepeatMode() == 1) {
					mediaPlayer.setLooping(true);
				} else {

					mediaPlayer.setLooping(false);
				}
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				if (surfaceHolder != null) {
					try {
						mediaPlayer.setDisplay(surfaceHolder);
					} catch (Exception e) {
						e.printStackTrace();

					}
				}
				// Any failure in setting the source or preparing is printed and swallowed; the
				// player then stays IDLE and no prepared callback arrives.
				try {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					String videoSource = currentVideo.getLocalPath();
					// audio doc tu disk
					if (preferences.getCacheMode() > 0 && videoSource.contains("/MusicForYT/")
							&& fileExists(videoSource) == true) {
						mediaPlayer.setDataSource(videoSource);
						mediaPlayer.prepareAsync();
					} else {
						videoSource = getPlayableUrl();
						if (TextUtils.isEmpty(videoSource)) {
							fetchAndPlay(currentVideo);
						} else {
							mediaPlayer.setDataSource(this, Uri.parse(videoSource));
							mediaPlayer.prepareAsync();
						}
					}
					sendBroadcast(new Intent("action.movie.playerss.media.waiting.for.loading"));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

				} catch (SecurityException e) {

					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ham kieu tra file xem trong disk co du file hay khong
	public boolean fileExists(String filePath) {
		// Checks only that the path exists; whether the file is readable or complete is left to
		// MediaPlayer.
		File file = new File(filePath);
		return file.exists();
	}

	// Prefers the chosen quality but falls back to the other when the chosen URL is empty or lacks
	// http: with SD chosen and an empty SD URL, the HD URL comes back. The fallback is returned
	// unchecked, so with both URLs empty the result is empty, which loadVideo takes as the cue to
	// fetch links.
	private String getPlayableUrl() {
		VideoObject videoObject = getCurrentVideo();
		if (videoObject != null) {
			if (isHdQuality) {
				if (TextUtils.isEmpty(videoObject.getHdUrl()) || (videoObject.getHdUrl().contains("http")) == false) {
					return videoObject.getSdUrl();

				} else {
					return videoObject.getHdUrl();
				}
			} else {
				if (TextUtils.isEmpty(videoObject.getSdUrl()) || (videoObject.getSdUrl().contains("http")) == false) {
					return videoObject.getHdUrl();
				} else {
					return videoObject.getSdUrl();
				}
			}
		}
		return "";

	}

	// Runs AppUtils.loadVideoLinks off the main thread. On success, the chosen quality's URL must
	// contain signature, or retryLoad takes over; with it, loadVideo runs from this thread, and in
	// cache mode 1 a download starts. On failure it retries when the network is available;
	// otherwise it stores the video as pending and broadcasts that the response was null.
	private void fetchAndPlay(final VideoObject video) {
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (AppUtils.loadVideoLinks(getApplicationContext(), video)) {
					// loadThread is cleared only after the interrupt check, so the interrupt
					// inside the following loadVideo call finds null and doesn't hit this running
					// thread.
					if (Thread.currentThread().isInterrupted()) return;
					loadThread = null;
					if (isHdQuality) {
						if (video.getHdUrl().contains("signature") == false) {
							retryLoad(video);
						} else {
							loadVideo();

							if (preferences.getCacheMode() == 1) {
								downloadManager = DownloadManager.getInstance(getApplicationContext());
								downloadManager.download(video);
							}
						}
					} else {
						if (video.getSdUrl().contains("signature") == false) {
							retryLoad(video);
						} else {

							loadVideo();
							if (preferences.getCacheMode() == 1) {
								downloadManager = DownloadManager.getInstance(getApplicationContext());
								downloadManager.download(video);
							}
						}
					}
				} else {
					if (Thread.currentThread().isInterrupted()) return;
					loadThread = null;
					if (AppUtils.isNetworkAvailable(getApplicationContext()) == true) {
						retryLoad(video);
					} else {
						setPendingVideo(video);
						sendBroadcast(new Intent("action.movie.playerss.string.repond.null"));
					}

				}
			}
		});
		loadThread.start();
	}

	public void setPendingVideo(VideoObject pendingVideo) {
		this.pendingVideo = pendingVideo;
	}

	// Clears both URLs so getPlayableUrl can't reuse stale ones, then fetches again with
	// reloadVideoLinks. A URL without signature raises retryCount, and while the count is at most
	// 3 the method calls itself from the worker thread and starts a fresh thread. Starting from 0,
	// counts 1, 2 and 3 retry; the 4th sends the feedback broadcast and resets the count to 0.
	// playAt also resets it.
	private void retryLoad(final VideoObject video) {
		releasePlayer();
		downloadManager = DownloadManager.getInstance(getApplicationContext());
		downloadManager.setRunning(false);
		video.setHdUrl("");
		video.setSdUrl("");
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (AppUtils.reloadVideoLinks(getApplicationContext(), video)) {
					if (Thread.currentThread().isInterrupted()) return;
					loadThread = null;
					if (isHdQuality) {
						if (video.getHdUrl().contains("signature") == false) {
							retryCount++;
							if (retryCount <= 3) {
								retryLoad(video);
							} else {
								sendBroadcast(new Intent("action.movie.playerss.send.feedback"));
								retryCount = 0;
							}
						} else {
							loadVideo();
							if (preferences.getCacheMode() == 1) {
								downloadManager = DownloadManager.getInstance(getApplicationContext());
								downloadManager.download(video);
							}

						}
					} else {
						if (video.getSdUrl().contains("signature") == false) {
							retryCount++;
							if (retryCount <= 3) {
								retryLoad(video);
							} else {
								sendBroadcast(new Intent("action.movie.playerss.send.feedback"));
								retryCount = 0;
							}
						} else {
							loadVideo();
							if (preferences.getCacheMode() == 1) {
								downloadManager = DownloadManager.getInstance(getApplicationContext());
								downloadManager.download(video);
							}

						}
					}
				} else {
					if (Thread.currentThread().isInterrupted()) return;
					loadThread = null;
					setPendingVideo(video);

					sendBroadcast(new Intent("action.movie.playerss.string.repond.null"));
				}
			}
		});
		loadThread.start();
	}

	/**
	 * Re-posts itself every second while playback is running and updates the
	 * progress UI.
	 */
	private void scheduleProgressTick() {

		// Each run checks the state and isTimerRunning before scheduling the next one, so
		// stopProgressTimer, or leaving STARTED and LOADING_MORE, ends the chain. The position
		// saved here is the one onMediaReady seeks to after a reload.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ((getState() == PlayerState.STARTED || getState() == PlayerState.LOADING_MORE)
						&& isTimerRunning) {
					// luu vi tri hien tai de phuc hoi neu bi pending
					savedSeekPosition = getCurrentPosition();
					if (savedSeekPosition < 2000) {
						hideBlackView();
					}
					scheduleProgressTick();
					updateProgressWhilePlaying();
				}
			}
		}, 1000);
	}

	// The flag stops a second chain from starting, which would double the tick rate.
	private void startProgressTimer() {
		if (!isTimerRunning) {
			isTimerRunning = true;
			scheduleProgressTick();
		}
	}

	// removeCallbacksAndMessages(null) clears every pending runnable on mainHandler, and the
	// progress tick is the only user of that handler.
	private void stopProgressTimer() {
		mainHandler.removeCallbacksAndMessages(null);
		isTimerRunning = false;
	}

	// play nhac
	public boolean play() {
		// Works only once the player is prepared: PAUSED, PREPARED, STARTED or LOADING_MORE. start
		// runs on a new thread, which then broadcasts a UI reload, while the state, the timer and
		// the notification are updated at once on the calling thread. It returns false with no
		// player or in any other state.
		isPausedByScreenOff = false;
		if (mediaPlayer == null || isPlayingState() == false) {
			return false;
		}

		if (!mediaPlayer.isPlaying()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mediaPlayer.start();

					sendBroadcast(new Intent("action.movie.playerss.media.controller.ui.reloaded"));
				}
			}).start();
		}
		playerState = PlayerState.STARTED;
		startProgressTimer();
		updateNotification();
		return true;
	}

	private void hideBlackView() {
		blackView.setVisibility(View.GONE);
	}

	// ham dung video
	public boolean pause() {
		// The timer stops even when the call then returns false. Only STARTED or LOADING_MORE can
		// pause; PREPARED and PAUSED return false.
		stopProgressTimer();
		if (playerState != PlayerState.STARTED && playerState != PlayerState.LOADING_MORE
				|| mediaPlayer == null) {
			return false;
		}
		playerState = PlayerState.PAUSED;

		new Thread(new Runnable() {

			@Override
			public void run() {
				mediaPlayer.pause();

				sendBroadcast(new Intent("action.movie.playerss.media.controller.ui.reloaded"));
			}
		}).start();
		updateNotification();

		return true;
	}

	// The logo follows the play state only when its 4-second timer isn't running: it is shown on
	// pause and hidden on play.
	public void togglePlayPause() {
		if (mediaPlayer == null || isPlayingState() == false)
			return;
		if (mediaPlayer.isPlaying()) {
			pausePlayback();
			if (isLogoTimerActive == false)
				youtubeLogo.setVisibility(View.VISIBLE);
		} else {
			resumePlayback();
			if (isLogoTimerActive == false)
				youtubeLogo.setVisibility(View.GONE);
		}
	}

	// The state becomes END only when a player existed; with no player, the state is left as it
	// was.
	public void releasePlayer() {
		stopProgressTimer();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			playerState = PlayerState.END;
		}
	}

	// Stores the target in savedSeekPosition, so a reload before the seek ends still resumes
	// there. It also stops the timer and sets LOADING_MORE on the seeking thread; onSeekComplete
	// later sets STARTED and restarts the timer.
	public void seekTo(final int position) {
		if (mediaPlayer == null || isPlayingState() == false) {
			return;
		}
		savedSeekPosition = position;
		stopProgressTimer();
		new Thread(new Runnable() {
			@Override
			public void run() {
				playerState = PlayerState.LOADING_MORE;
				mediaPlayer.seekTo(position);
			}
		}).start();
	}

	// -1 means no prepared player; resumePlayback puts this value straight into the seek bar max
	// and into videoDuration.
	public int getDuration() {
		if (mediaPlayer == null || !(playerState == PlayerState.PAUSED || playerState == PlayerState.PREPARED
				|| playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE)) {

			return -1;
		}
		return mediaPlayer.getDuration();
	}

	// ham nhan vi tri hien tai
	public int getCurrentPosition() {
		// Returns 0 unless a player exists and the state is PAUSED, STARTED or LOADING_MORE;
		// PREPARED also gives 0.
		if (mediaPlayer == null || !(playerState == PlayerState.PAUSED || playerState == PlayerState.STARTED)
				&& playerState != PlayerState.LOADING_MORE) {

			return 0;
		}
		return mediaPlayer.getCurrentPosition();
	}

	// ham choi tai vi tri
	public void playAt(int index) {
		// Resets the retry counters and the local-ready flag, stops downloads and interrupts link
		// fetching before anything is chosen. Index -1 and index == size are the ends: in repeat
		// mode 2, -1 goes to the last item and size goes to 0, while in other modes nothing plays
		// and currentIndex stays as it was. Otherwise the playlist item is swapped for
		// videoCache's copy when the cache has its id, so a saved local path is used.
		blackView.setVisibility(View.VISIBLE);
		retryCount = 0;
		isLocalReady = false;
		loadRetryCount = 0;
		downloadManager = DownloadManager.getInstance(getApplicationContext());
		downloadManager.setRunning(false);
		if (loadThread != null) {
			loadThread.interrupt();
			loadThread = null;
		}
		if (index < 0) {
			if (preferences.getRepeatMode() == 2) {
				currentIndex = playlist.size() - 1;
				playAt(currentIndex);
			}
		} else if (index == playlist.size()) {
			if (preferences.getRepeatMode() == 2) {
				currentIndex = 0;
				playAt(currentIndex);
			}
		} else {

			currentVideo = playlist.get(index);
			currentIndex = index;

			if (videoCache.hasVideo(currentVideo.getVideoId())) {
				currentVideo = videoCache.getVideo(currentVideo.getVideoId());
			}

			stopProgressTimer();
			// savedSeekPosition is reset so that onMediaReady starts the new video from zero.
			savedSeekPosition = 0;
			playerState = PlayerState.IDLE;
			// cap nhap ui
			prepareVideoUi();
			loadVideo();
			// update notification
			updateNotification();
			// A local path containing /MusicForYT/ marks a file on disk: HD is set, and both
			// buffer broadcasts report 100, so the secondary progress shows the video fully
			// loaded.
			if (currentVideo.getLocalPath().contains("/MusicForYT/")) {
				isHdQuality = true;
				Intent seekBarIntent = new Intent("action.movie.playerss.update.seekbar");
				seekBarIntent.putExtra("percen", 100);
				sendBroadcast(seekBarIntent);

				Intent cacheBarIntent = new Intent("action.movie.playerss.media.buffering.updated");
				cacheBarIntent.putExtra("percen", 100);
				sendBroadcast(cacheBarIntent);
				isLocalReady = true;
			}
		}
	}

	// Runs before loadVideo, so the titles, the icons and the highlighted row change at once.
	// Related videos reload only if that list already has items; otherwise they wait until the tab
	// is opened. In landscape the controls get a delayed hide; in portrait any pending hide is
	// cancelled.
	private void prepareVideoUi() {
		recordHistory();
		resetTimeUi();
		showLogo();
		updateQualityIcon();
		loadingBar.setVisibility(View.VISIBLE);
		// update related ui
		if (relatedAdapter != null && relatedAdapter.getCount() > 0) {
			loadRelated(getCurrentVideo().getVideoId());
		}
		updateRepeatShuffleIcons();
		// highlight video hien tai
		highlightVideo(currentVideo);

		if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, controlsHideDelay);
		} else {
			uiHandler.removeMessages(1);
		}
	}

	private void resetTimeUi() {
		currentTimeText.setText("00:00");
		timeText.setText("00:00/00:00");
		totalTimeText.setText("00:00");

		seekBar.setSecondaryProgress(0);
		seekBar2.setSecondaryProgress(0);
		seekBar.setProgress(0);
		seekBar2.setProgress(0);

		// cap nhap icon
		playPauseButton.setBackgroundResource(R.drawable.icon_play);
		playPauseButton2.setBackgroundResource(R.drawable.icon_play);

		titleTopText.setText(String.valueOf(currentVideo.getTitle()));
		titleBottomText.setText(String.valueOf(currentVideo.getTitle()));
		authorBottomText.setText(String.valueOf(currentVideo.getAuthor()));
	}

	// Gives the video the current history counter as its order, saves or updates it in videoCache,
	// and then raises the counter, so each play gets a higher number than the one before.
	public void recordHistory() {
		getCurrentVideo().setHistoryOrder(preferences.getHistoryCounter());
		if (videoCache.hasVideo(getCurrentVideo().getVideoId())) {
			videoCache.updateVideo(getCurrentVideo());
		} else
			videoCache.addVideo(getCurrentVideo());

		// cap nhat thu tu
		preferences.setHistoryCounter(preferences.getHistoryCounter() + 1);
		sendBroadcast(new Intent("action.movie.playerss.refresh.history"));
	}

	// Repeat mode 1 replays the current index. Shuffle picks any index from 0 to size-1, which may
	// be the current one. Otherwise it takes index+1, which after the last item equals size, so
	// playAt wraps only in repeat mode 2.
	public void playNextVideo() {
		if (playlist != null && playlist.size() > 0) {
			// neu bat repeat
			if (preferences.getRepeatMode() == 1) {
				playAt(currentIndex);
			} else {
				if (preferences.isShuffle() == true) {
					currentIndex = random.nextInt(playlist.size());
					// cap nhat lai vi tri
					playAt(currentIndex);
				} else {
					playAt(currentIndex + 1);
				}
			}
		}
	}

	// Repeat mode 1 is not checked here. Without shuffle, index 0 passes -1 to playAt, which wraps
	// to the last item only in repeat mode 2.
	public void playPreviousVideo() {
		if (playlist != null && playlist.size() > 0) {
			if (preferences.isShuffle() == true) {
				currentIndex = random.nextInt(playlist.size());
				// cap nhat lai vi tri hien tai
				playAt(currentIndex);
			} else {
				playAt(currentIndex - 1);
			}
		}
	}

	public void setPlaylist(ArrayList<VideoObject> list) {
		this.playlist = list;

		setUpNextItems(playlist);
	}

	// Returns a new empty VideoObject, not null, when the playlist is empty or the index is out of
	// range.
	public VideoObject getCurrentVideo() {
		if (playlist != null && playlist.size() > 0 && currentIndex < playlist.size())
			return currentVideo;
		else
			return new VideoObject();
	}

	public PlayerState getState() {
		return playerState;
	}

	// Means the player is prepared and usable, not that it is actively playing: PAUSED also
	// counts.
	public boolean isPlayingState() {
		return playerState == PlayerState.PAUSED || playerState == PlayerState.PREPARED
				|| playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE;
	}

	// Repeat mode 1 reloads the same index through playAt. Otherwise the completed broadcast goes
	// out and playNextVideo chooses what comes next.
	@Override
	public void onCompletion(MediaPlayer mp) {
		playerState = PlayerState.STARTED;

		if (preferences.getRepeatMode() == 1) {
			playAt(currentIndex);
		} else {
			sendBroadcast(new Intent("action.movie.playerss.media.completed"));
			playNextVideo();
		}
	}

	// An I/O error on a video known to videoCache deletes its local file; any other error sends
	// the feedback broadcast. Returning true marks the error as handled, so MediaPlayer doesn't go
	// on to call onCompletion.
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playerState = PlayerState.ERROR;
		stopProgressTimer();
		if (extra == MediaPlayer.MEDIA_ERROR_IO && videoCache.hasVideo(getCurrentVideo().getVideoId())) {
			AppUtils.deleteFile(getCurrentVideo().getLocalPath());
		} else {
			sendBroadcast(new Intent("action.movie.playerss.send.feedback"));
		}
		return true;

	}

	// onMediaReady needs a prepared player with a known video size. onPrepared covers the case
	// where the height is already known, and this callback covers a size that arrives later.
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (playerState == PlayerState.PREPARED) {
			onMediaReady();
		}
	}

	// The ready broadcast leads to syncPlayback, which starts playback because the state is
	// PREPARED. A non-zero savedSeekPosition then restores the earlier position, for example after
	// a quality change or a switch to the downloaded file.
	private void onMediaReady() {
		sendBroadcast(new Intent("action.movie.playerss.media.ready"));

		getCurrentVideo();

		if (savedSeekPosition > 0) {
			mediaPlayer.seekTo(savedSeekPosition);
		}

	}

	// Calls onMediaReady only when the video height is already known; otherwise onVideoSizeChanged
	// does it later.
	@Override
	public void onPrepared(MediaPlayer mp) {
		playerState = PlayerState.PREPARED;
		if (mediaPlayer.getVideoHeight() > 0) {
			onMediaReady();
		}
	}

	// Only values strictly between 0 and 100 are forwarded; the receiver scales them against
	// videoDuration.
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (percent > 0 && percent < 100) {
			Intent cacheBarIntent = new Intent("action.movie.playerss.media.buffering.updated");
			cacheBarIntent.putExtra("percen", percent);
			sendBroadcast(cacheBarIntent);
		}
	}

	/**
	 * Notifies all threads waiting for a seek is to complete
	 */
	private void notifySeekWaiters() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// notifyAll must hold the lock's monitor, hence the synchronized block. It runs on
				// a new thread, so the MediaPlayer callback never waits for the lock.
				synchronized (seekLock) {
					seekLock.notifyAll();
				}
			}
		}).start();
	}

	// Marks the end of the seek that seekTo began: the state goes back to STARTED, and the
	// progress chain that seekTo stopped starts again.
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		sendBroadcast(new Intent("action.movie.playerss.media.ready"));

		playerState = PlayerState.STARTED;
		startProgressTimer();
		notifySeekWaiters();
	}

	// Buffering start sets LOADING_MORE and broadcasts waiting. Buffering end restores STARTED,
	// broadcasts ready and wakes the seek waiters. Every info code returns true.
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			sendBroadcast(new Intent("action.movie.playerss.media.waiting.for.loading"));

			playerState = PlayerState.LOADING_MORE;

		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {

			sendBroadcast(new Intent("action.movie.playerss.media.ready"));
			playerState = PlayerState.STARTED;
			notifySeekWaiters();
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	// Attaches the display if the surface appears after loadVideo has set up the player.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	// Applies the current state to the UI. A PAUSED player keeps the pause icons and the loading
	// bar; any other playing state, including PREPARED and LOADING_MORE, goes to resumePlayback
	// and starts.
	private void syncPlayback() {
		if (isPlayingState() == false)
			return;
		if (getState() == PlayerState.PAUSED) {
			pausePlayback();

		} else {
			resumePlayback();

		}
	}

	/**
	 * Pauses playback and updates the UI.
	 **/
	protected void pausePlayback() {
		// Nothing changes unless a player is in a playing state; the loading bar is shown as the
		// paused marker.
		if (isPlayingState()) {
			pause();

			loadingBar.setVisibility(View.VISIBLE);
			updatePlayIcons(false);

		}
	}

	/**
	 * Starts playback and updates the seek bars and the UI.
	 **/
	protected void resumePlayback() {
		if (isPlayingState() == false)
			return;
		play();
		// The duration is valid only once the player is prepared, so the max and videoDuration are
		// refreshed on every resume.
		seekBar.setMax(getDuration());
		seekBar2.setMax(getDuration());
		videoDuration = getDuration();

		loadingBar.setVisibility(View.GONE);
		updatePlayIcons(true);

	}

	private void updateProgressWhilePlaying() {
		if (mediaPlayer == null || isPlayingState() == false)
			return;
		updateProgressUi(getCurrentPosition());
		seekBar.setProgress(getCurrentPosition());
		seekBar2.setProgress(getCurrentPosition());

	}

	// Turns a percentage into milliseconds of the duration: a 200000 ms video at 25% gives 50000.
	// Multiplying before dividing keeps small percentages from rounding to 0. videoDuration is
	// 1000 until resumePlayback sets it.
	private void updateSecondaryProgress(int percen) {
		int value = videoDuration * percen / 100;
		seekBar.setSecondaryProgress(value);
		seekBar2.setSecondaryProgress(value);
	}

	// isLogoTimerActive stops togglePlayPause from changing the logo until message 2 hides it 4
	// seconds later.
	private void showLogo() {
		isLogoTimerActive = true;
		youtubeLogo.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(2);
		uiHandler.sendEmptyMessageDelayed(2, 4000);
	}

	private void hideLogo() {
		youtubeLogo.setVisibility(View.GONE);
	}

	// Only the bottom bar for the current orientation is hidden, chosen by isLandscape.
	public void hideControls() {
		isControlsVisible = false;
		topLayout.setVisibility(View.GONE);
		if (isLandscape == false) {
			bottomLayout.setVisibility(View.GONE);
		} else
			bottomLayout2.setVisibility(View.GONE);
	}

	// Each call restarts the auto-hide, so the controls stay up for controlsHideDelay ms after the
	// last showing.
	public void showControls() {
		isControlsVisible = true;
		topLayout.setVisibility(View.VISIBLE);
		if (isLandscape == false) {
			bottomLayout.setVisibility(View.VISIBLE);
		} else
			bottomLayout2.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(1);
		uiHandler.sendEmptyMessageDelayed(1, controlsHideDelay);
	}

	// update partial timer UI
	private void updateProgressUi(int currentPosition) {

		// The bar progress and the total time come from the same millisecond values, so the text
		// and the bars stay in step.
		currentTimeText.setText(TimeFormatter.format(currentPosition));

		totalTimeText.setText(TimeFormatter.format(videoDuration));
		seekBar.setProgress(currentPosition);
		seekBar2.setProgress(currentPosition);

		updateTimeText(currentPosition, videoDuration);
	}

	// A tab click only records and applies the selection. The up-next tab is selected first, so
	// relatedAdapter isn't touched before setupRelatedList creates it.
	private void setupRelatedTabs(View rootView) {
		relatedLoader = new ContentRepository(this);
		frameRelated = rootView.findViewById(R.id.frameRelated);
		frameUpNext = rootView.findViewById(R.id.frameUpnext);
		relatedTab = (TextView) rootView.findViewById(R.id.txt_related);
		upNextTab = (TextView) rootView.findViewById(R.id.txt_upnext);

		upNextTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				selectedTab = TAB_UP_NEXT;
				selectTab(selectedTab);
			}
		});
		relatedTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				selectedTab = TAB_RELATED;
				selectTab(selectedTab);
			}
		});

		selectTab(selectedTab);
		setupRelatedList(rootView);
		setupUpNextList(rootView);
	}

	private int TAB_UP_NEXT = 0;
	private int TAB_RELATED = 1;
	private int selectedTab = 0;
	View frameRelated, frameUpNext;
	TextView upNextTab;
	TextView relatedTab;

	// Opening the related tab loads related videos unless the list already holds results for the
	// current video's id; relatedSourceId remembers which id the list was loaded for.
	private void selectTab(int selectedTab) {
		if (selectedTab == TAB_UP_NEXT) {
			frameUpNext.setVisibility(View.VISIBLE);
			frameRelated.setVisibility(View.GONE);
			upNextTab.setSelected(false);
			relatedTab.setSelected(true);
		} else if (selectedTab == TAB_RELATED) {
			frameUpNext.setVisibility(View.GONE);
			frameRelated.setVisibility(View.VISIBLE);
			upNextTab.setSelected(true);
			relatedTab.setSelected(false);
			if (getCurrentVideo().getVideoId().equals(relatedSourceId) && relatedAdapter.getCount() > 0) {
				return;
			} else
				loadRelated(getCurrentVideo().getVideoId());
		}
	}

	private void setupUpNextList(View rootView) {
		upNextListView = (ListView) rootView.findViewById(R.id.listview_upnext);
		upNextAdapter = new VideoListAdapter(appContext);
		upNextListView.setAdapter(upNextAdapter);
		// An up-next row goes through the play-this-position broadcast rather than calling playAt
		// directly, so currentIndex is set in the receiver before playback.
		upNextListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent upNextintent = new Intent("action.movie.playerss.ACTION_PLAY_THIS_POSITION");
				upNextintent.putExtra("videoPosition", position);
				appContext.sendBroadcast(upNextintent);
			}
		});

	}

	private void setUpNextItems(ArrayList<VideoObject> resultList) {
		upNextAdapter.setItems(resultList);
	}

	// The adapter returns 0 when no row matches, so an unknown id highlights and scrolls to the
	// first row.
	public int indexOfVideo(String videoId) {
		return upNextAdapter.indexOf(videoId);
	}

	public void highlightVideo(VideoObject video) {
		upNextAdapter.setSelectedIndex(indexOfVideo(video.getVideoId()));
		scrollUpNextTo(video.getVideoId());
	}

	public void scrollUpNextTo(final String videoId) {
		// The scroll is posted to the list view, so it runs after the current layout pass.
		upNextListView.post(new Runnable() {
			@Override
			public void run() {
				upNextListView.smoothScrollToPosition(indexOfVideo(videoId));
			}
		});
	}

	private void setupRelatedList(View rootView) {
		relatedListView = (ListView) rootView.findViewById(R.id.listview_related);
		relatedAdapter = new VideoListAdapter(appContext);
		relatedListView.setAdapter(relatedAdapter);
		// Clicking a related row makes the whole related list the playlist, so next and previous
		// then walk the related results.
		relatedListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the related list becomes the playlist
				setPlaylist(relatedAdapter.getItems());
				playAt(position);
			}
		});
		relatedLoadingBar = (ProgressBar) rootView.findViewById(R.id.progressBarRelated);
	}

	// Records the source id, cancels any earlier task, empties the list and shows the loader at
	// once. It then fetches related videos for the id in doInBackground and shows them in
	// onPostExecute.
	public void loadRelated(final String videoId) {
		relatedSourceId = videoId;
		if (relatedTask != null) {
			relatedTask.cancel();
		}
		relatedAdapter.setItems(new ArrayList<VideoObject>());
		relatedLoadingBar.setVisibility(View.VISIBLE);
		relatedTask = new LoadTask(this) {
			ArrayList<VideoObject> results = new ArrayList<VideoObject>();

			@Override
			protected void doInBackground() {
				results = relatedLoader.getRelatedVideos(videoId);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				relatedLoadingBar.setVisibility(View.GONE);
				relatedAdapter.setItems(results);
			}
		};
		relatedTask.start();
	}

	// Message codes: 1 hides the controls, 2 hides the logo and ends its timer, 4 plays the next
	// video, and 6 shows an error toast. A message is dropped when getOwner returns null.
	static class PlayerHandler extends WeakRefHandler<ServicePlayerFloating> {

		public PlayerHandler(ServicePlayerFloating owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			ServicePlayerFloating owner = getOwner();
			if (owner != null) {
				switch (msg.what) {
				case 1:
					owner.hideControls();
					break;
				case 2:
					owner.hideLogo();
					owner.isLogoTimerActive = false;
					break;
				case 4:
					owner.playNext();
					break;
				case 6:
					Toast.makeText(owner.appContext, "Video error. Player will auto play next video!",
							Toast.LENGTH_SHORT).show();
					break;
				default:
				}
			}
		}

	}

	private boolean isHdQuality = false;

	private VideoObject pendingVideo = new VideoObject();
	int retryCount = 0;
	private Handler mainHandler = new Handler();

	private boolean isTimerRunning = false;
	private int savedSeekPosition = 0;

	private boolean isLocalReady = false;
	private Object seekLock = new Object();

	int loadRetryCount = 0;
	public boolean forceReload = false;
	// Milliseconds. It starts at 1000 and is replaced from getDuration on each resume.
	private int videoDuration = 1000;

	private boolean isLogoTimerActive = false;
	private boolean isControlsVisible = true;
	// Milliseconds before message 1 hides the controls, used by showControls and prepareVideoUi.
	private int controlsHideDelay = 5000;
	private final Handler uiHandler = new PlayerHandler(this);

	// Tracks the MediaPlayer lifecycle so that controls and getters can check it before touching
	// the player, whose methods throw IllegalStateException in some states.
	public enum PlayerState {
		IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE
	}

	private ArrayList<VideoObject> playlist = new ArrayList<VideoObject>();
	private int currentIndex = 0;
	// Starts at END, so play, seekTo and the getters do nothing until a video has been prepared.
	private PlayerState playerState = PlayerState.END;
	private Random random = new Random();

	/**
	 * video class dang duoc choi
	 */
	private VideoObject currentVideo = new VideoObject();

	String text = "";

	// Serves both the up-next and the related lists. A row's border turns white when its id
	// matches the playing id in preferences, which dismissPlayer clears.
	public class VideoListAdapter extends BaseAdapter {
		private ArrayList<VideoObject> items;
		private int selectedIndex = -1;
		private Context context;
		private VideoCache cacheManager;

		public VideoListAdapter(Context context) {
			super();
			this.context = context;
			cacheManager = new VideoCache(context);
		}

		public ArrayList<VideoObject> getItems() {
			return items;
		}

		public void setItems(ArrayList<VideoObject> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
			notifyDataSetChanged();
		}

		/**
		 * A linear search by id; it returns 0 both for a match in the first row and for no match
		 * at all.
		 */
		public int indexOf(String videoId) {
			if (getItems().size() > 0) {
				for (int i = 0; i < getItems().size(); i++) {
					if (getItems().get(i).getVideoId().equals(videoId)) {
						return i;
					}
				}
			}
			return 0;
		}

		@Override
		public int getCount() {
			return getItems() == null ? 0 : getItems().size();
		}

		@Override
		public Object getItem(int position) {
			return getItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			// Rows are inflated once and then reused through the ViewHolder tag, so every field is
			// set on each call, including clearing cacheText and resetting the border colour.
			if (v == null) {
				v = inflater.inflate(R.layout.item_video_related, null);
				holder = new ViewHolder();
				holder.thumbView = (ImageView) v.findViewById(R.id.img_thumb);
				holder.titleText = (TextView) v.findViewById(R.id.txt_name);
				holder.authorText = (TextView) v.findViewById(R.id.txt_author);
				holder.durationText = (TextView) v.findViewById(R.id.txt_duration);
				holder.cacheText = (TextView) v.findViewById(R.id.txt_cache);
				holder.optionButton = v.findViewById(R.id.btn_option);
				holder.borderView = v.findViewById(R.id.layout_border);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			if (getItems() != null && getItems().size() > 0) {
				final VideoObject video = getItems().get(position);

				holder.titleText.setText(video.getTitle());
				holder.titleText.setText(video.getTitle());
				holder.authorText.setText(video.getAuthor());
				holder.durationText.setText(TimeFormatter.formatDuration(video.getDuration()));
				try {
					Picasso.with(context)
							.load(video.getThumbnail())
							.placeholder(R.drawable.item_video_img_thumb)
							.error(com.meldanex.playerss.R.drawable.item_video_img_thumb)
							.into(holder.thumbView);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Cached appears only when the feature level and the cache mode are both above
				// zero and the cache reports the id.
				if (preferences.getFeatureLevel() > 0 && preferences.getCacheMode() > 0
						&& cacheManager.isCached(video.getVideoId())) {
					holder.cacheText.setText("Cached");
				} else {
					holder.cacheText.setText("");
				}

				holder.optionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showItemOptions(arg0, video);
					}
				});
				// highlight current playing song
				if (preferences.getPlayingVideoId().equals(video.getVideoId())) {
					holder.borderView.setBackgroundColor(Color.WHITE);
				} else {
					holder.borderView.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			return v;
		}

		class ViewHolder {
			ImageView thumbView;
			View optionButton;
			TextView titleText, authorText, durationText, cacheText;
			View borderView;

			private ViewHolder() {
			}
		}

	}

	ContentRepository relatedLoader;
	LoadTask relatedTask;
	private String relatedSourceId = "";

	// Builds a focusable popup half the screen wide, shown below the anchor view. Positions follow
	// the options array: 0 adds the video to the library, 1 broadcasts a request to show the
	// add-to-playlist dialog with the video, and 2 drops to the small window and then shares.
	private void showItemOptions(final View v, final VideoObject video) {
		String[] options = new String[] { "Add to library", "Add to playlist", "Share" };

		displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		final PopupWindow pw = new PopupWindow(appContext);
		pw.setFocusable(true);
		pw.setBackgroundDrawable(appContext.getResources().getDrawable(
				com.meldanex.playerss.R.drawable.abc_popup_background_mtrl_mult));
		pw.setWidth(displayMetrics.widthPixels / 2);
		pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		ListView lv = new ListView(appContext);
		lv.setDrawSelectorOnTop(true);
		lv.setDivider(new ColorDrawable(com.meldanex.playerss.R.color.listview_divider));
		lv.setDividerHeight(0);
		lv.setAdapter(createOptionsAdapter(options));
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				switch (position) {
				case 0:
					LibraryHelper.addToLibrary(appContext, video);
					break;
				case 1:
					Intent playlistAdd = new Intent("action.movie.playerss.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
					playlistAdd.putExtra("videoObject", video);
					appContext.sendBroadcast(playlistAdd);
					break;
				case 2:
					preferences.setPlayerMode(modeNormal);
					isFullScreen = false;
					preferences.setFullScreen(false);
					sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
					updateLayout();
					AppUtils.shareVideo(appContext, video);
					break;
				}
				pw.dismiss();
			}

		});
		pw.setContentView(lv);
		pw.update();
		pw.showAsDropDown(v, -5, 0);
	}

	// Builds a new TextView for every row instead of reusing the convert view, with black 16sp
	// text and fixed padding.
	private ArrayAdapter<String> createOptionsAdapter(String[] items) {
		return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				String currentListText = this.getItem(i);
				TextView itemView = new TextView(ServicePlayerFloating.this);
				itemView.setText(currentListText);
				itemView.setTag(i);

				itemView.setTextSize(16);
				itemView.setPadding(20, 30, 20, 30);
				itemView.setTextColor(Color.BLACK);
				return itemView;
			}
		};
	}

	// Cycles 0 to 1 to 2 and back to 0: 1 repeats one video, 2 wraps the playlist in playAt, and 0
	// stops at the ends. Looping is also set on the live player, so mode 1 takes effect without a
	// reload.
	private void cycleRepeatMode() {
		if (preferences.getRepeatMode() == 2) {
			preferences.setRepeatMode(0);
		} else if (preferences.getRepeatMode() == 1) {
			preferences.setRepeatMode(2);
		} else {
			preferences.setRepeatMode(1);
		}
		updateRepeatShuffleIcons();
		if (mediaPlayer != null) mediaPlayer.setLooping(preferences.getRepeatMode() == 1);
	}

	// ham kiem tra neu shuffle tuy chon thi se bi dao nguoc lai
	private void toggleShuffle() {
		// The new value is read back from preferences by playNextVideo and playPreviousVideo on
		// the next skip.
		if (preferences.isShuffle()) {
			preferences.setShuffle(false);
		} else {
			preferences.setShuffle(true);
		}
		updateRepeatShuffleIcons();
	}

	// Shuffle shows as the selected state, and each repeat mode has its own icon; both copies of
	// each button are kept in step.
	private void updateRepeatShuffleIcons() {
		if (preferences.isShuffle()) {
			shuffleButton.setSelected(true);
			shuffleButton2.setSelected(true);
		} else {
			shuffleButton.setSelected(false);
			shuffleButton2.setSelected(false);
		}
		if (preferences.getRepeatMode() == 2) {
			repeatButton.setBackgroundResource(R.drawable.icon_repeat_white);
			repeatButton2.setBackgroundResource(R.drawable.icon_repeat_white);
		} else if (preferences.getRepeatMode() == 1) {
			repeatButton.setBackgroundResource(R.drawable.icon_repeat_one_white);
			repeatButton2.setBackgroundResource(R.drawable.icon_repeat_one_white);
		} else {
			repeatButton.setBackgroundResource(R.drawable.icon_repeat_alpha);
			repeatButton2.setBackgroundResource(R.drawable.icon_repeat_alpha);
		}
	}

	// ham xoa thong bao
	public void hideNotification() {
		// Called from dismissPlayer and onDestroy, so the notification goes away with the player.
		notificationHelper.cancel();
	}

	// ham show thong bao
	public void showNotification() {
		// Passes true to the helper, where updateNotification passes false.
		notificationHelper.show(getCurrentVideo(), true);
	}

	// update notification
	public void updateNotification() {
		// After a screen-off pause it calls showNotification, which passes true; otherwise it
		// passes false.
		if (isPausedByScreenOff == false)
			notificationHelper.show(getCurrentVideo(), false);
		else {
			showNotification();
		}
	}

	private void applyColorStyle() {
		// Reapplied on the color-style broadcast, so the background follows a theme change while
		// the service runs.
		rootBackground.setBackgroundColor(AppUtils.getPrimaryColor(appContext));
	}

	@Override
	public void onHardwareStart() {
	}

	// Clears the stored hardware-key flag and drops to the small window with the same steps as the
	// portrait back button.
	@Override
	public void onHardwareStop() {
		preferences.setHardwareKeyPressed(false);
		preferences.setPlayerMode(modeNormal);
		isFullScreen = false;
		preferences.setFullScreen(false);
		sendBroadcast(new Intent("action.movie.playerss.change.statusbar.color"));
		updateLayout();
	}
}
