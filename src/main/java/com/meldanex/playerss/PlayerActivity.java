/*
 * Hosts a YouTube player fragment above a two-page tab pager (an up-next list and a related list),
 * and plays videos handed over by intent extras or by broadcast. onCreate reads the list and start
 * position from the intent, builds the tabs, starts player initialization and registers the
 * receiver; only a freshly initialized player then fills the up-next tab and loads the first
 * video. Each playVideo call loads the id, writes the video to the history store under a rising
 * counter, stores the playing id in preferences and broadcasts the track change. Orientation
 * changes and the player's own fullscreen button both go through setFullscreen, which also sets
 * the window flags.
 */
package com.meldanex.playerss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseFragment;
import unnamed.RelatedFragment;
import unnamed.RelatedFragment2;
import unnamed.ApiConfig;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.TabPagerAdapter;
import unnamed.VideoCache;

public class PlayerActivity extends YouTubeFailureRecoveryActivity implements YouTubePlayer.OnFullscreenListener
{
	Context appContext;
	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;
	PagerSlidingTabStrip tabStrip;
	RelatedFragment playlistFragment;
	RelatedFragment2 relatedFragment;
	List<BaseFragment> fragments;

	private VideoCache historyDb;
	private ArrayList<VideoObject> videoList;
	private AppPreferences preferences;

	private View rootView;

	private VideoObject currentVideo;

	private YouTubePlayer youTubePlayer;
	private YouTubePlayerFragment playerFragment;
	private StateChangeListener stateListener;
	private PlaybackListener eventListener;

	/**
	 * Stays -1 until the intent or a broadcast supplies a position.
	 */
	private int videoPosition = -1;

	/**
	 * Titles pair with the fragments list by index: 0 is the up-next tab, 1 the related tab.
	 */
	private String[] tabTitles = { "UP NEXT", "RELATED" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player_activity);

		appContext = this;
		preferences = new AppPreferences(appContext);

		videoList = new ArrayList<VideoObject>();
		historyDb = new VideoCache(this);

		// Returns the field itself, so without a "videoLists" extra the empty list built above
		// remains; it also sets videoPosition and currentVideo as a side effect.
		videoList = loadVideosFromIntent();

		rootView = findViewById(R.id.root);
		rootView.setBackgroundColor(AppUtils.getPrimaryColor(appContext));

		initTabs();

		// Tabs are built first because playVideo, reached from the player callback, uses viewPager
		// and playlistFragment.
		initPlayerFragment();

		// The receiver stays registered until onDestroy unregisters it.
		registerPlaybackReceiver();
	}

	private void initTabs()
	{
		// A re-created screen builds its tabs anew, so the tabs restored with it go first.
		for (Object restored : getSupportFragmentManager().getFragments())
		{
			if (restored instanceof BaseFragment) getSupportFragmentManager().beginTransaction().remove((BaseFragment) restored).commitNow();
		}

		fragments = new ArrayList<BaseFragment>();

		playlistFragment = new RelatedFragment();
		relatedFragment = new RelatedFragment2();

		fragments.add(playlistFragment);
		fragments.add(relatedFragment);

		viewPager = (ViewPager) findViewById(R.id.pager);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab);

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		// With two pages a limit of 2 keeps every page alive, so the related tab exists even when
		// showRelated runs while the up-next tab is showing.
		viewPager.setOffscreenPageLimit(fragments.size());

		tabStrip.setViewPager(viewPager);
		tabStrip.setShouldExpand(true);

		tabStrip.setIndicatorHeight(8);
		tabStrip.setUnderlineHeight(1);
		tabStrip.setDividerWidth(1);
		tabStrip.setUnderlineColor(Color.WHITE);
		tabStrip.setDividerColor(Color.WHITE);
		tabStrip.setIndicatorColor(Color.WHITE);
		tabStrip.setTextColor(Color.WHITE);

		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
			}
		});
	}

	/**
	 * A missing "videoPosition" defaults to 0, and an out-of-range position leaves currentVideo
	 * null, so the first playVideo call does nothing; for example, a three-item list with position
	 * 5 plays nothing.
	 */
	private ArrayList<VideoObject> loadVideosFromIntent()
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("videoLists"))
			{
				videoList = extras.getParcelableArrayList("videoLists");

				if (extras != null)
				{
					if (extras.containsKey("videoPosition"))
					{
						videoPosition = extras.getInt("videoPosition");
					}
					else
					{
						videoPosition = 0;
					}
					if (videoList != null && videoPosition >= 0 && videoPosition < videoList.size())
					{
						currentVideo = videoList.get(videoPosition);
					}
				}
			}
		}
		return videoList;
	}

	private void initPlayerFragment()
	{
		// Looked up through the platform fragment manager, not the support one used for the tabs,
		// because the YouTube player fragment is a platform fragment.
		playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
		try
		{
			// The result arrives through onInitializationSuccess; if initialize throws, the
			// exception is only printed, youTubePlayer stays null and playVideo is a no-op.
			playerFragment.initialize(ApiConfig.getApiKey(this), this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Both listeners are attached to the player only in onInitializationSuccess, and only for
		// a fresh player.
		stateListener = new StateChangeListener();
		eventListener = new PlaybackListener();
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
	{
		// A restored player keeps its own state, so listener setup and the first play run only for
		// a fresh player; either one is the player this screen drives.
		youTubePlayer = player;
		if (!wasRestored)
		{
			youTubePlayer.setFullscreenControlFlags(8);
			youTubePlayer.setOnFullscreenListener(this);
			youTubePlayer.setPlayerStateChangeListener(stateListener);
			youTubePlayer.setPlaybackEventListener(eventListener);
			youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

			showUpNext(videoList);

			playVideo(currentVideo);
		}
	}

	/**
	 * An empty list leaves the up-next tab's contents unchanged.
	 */
	private void showUpNext(ArrayList<VideoObject> videoList)
	{
		if (videoList.size() > 0 && playlistFragment != null)
		{
			playlistFragment.setVideos(videoList);
		}
	}

	private void showRelated(VideoObject video)
	{
		if (relatedFragment != null && video != null)
		{
			relatedFragment.setVideo(video);
		}
	}

	@Override
	protected YouTubePlayer.Provider getPlayerProvider()
	{
		return playerFragment;
	}

	/**
	 * Does nothing until the player exists or when given null, and then runs, in order: load the
	 * video, record history, switch to the up-next tab and mark the video there, store its id and
	 * broadcast.
	 */
	public void playVideo(VideoObject video)
	{
		if (youTubePlayer != null)
		{
			if (video != null)
			{
				currentVideo = video;
				youTubePlayer.loadVideo(currentVideo.getVideoId());

				recordHistory(video);

				viewPager.setCurrentItem(0);
				playlistFragment.showVideo(currentVideo);

				preferences.setPlayingVideoId(currentVideo.getVideoId());
				
				// The id is stored before this broadcast; onDestroy sends the same action after
				// resetting the id to an empty string.
				sendBroadcast(new Intent("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING"));
			}
		}
	}

	public void clearState()
	{
	}

	/**
	 * Loading a video refreshes the related tab for currentVideo, and an ended video calls
	 * playVideo with the unchanged currentVideo, so the same video starts again and gets another
	 * history entry.
	 */
	final class StateChangeListener implements YouTubePlayer.PlayerStateChangeListener
	{
		private StateChangeListener()
		{
		}

		@Override
		public void onLoading()
		{
			showRelated(currentVideo);
		}

		@Override
		public void onLoaded(String videoId)
		{
		}

		@Override
		public void onAdStarted()
		{
		}

		@Override
		public void onVideoStarted()
		{
		}

		@Override
		public void onVideoEnded()
		{
			clearState();

			playVideo(currentVideo);
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason reason)
		{
		}
	}

	/**
	 * Every playback event is ignored.
	 */
	final class PlaybackListener implements YouTubePlayer.PlaybackEventListener
	{
		private PlaybackListener()
		{
		}

		@Override
		public void onBuffering(boolean isBuffering)
		{
		}

		@Override
		public void onPaused()
		{
		}

		@Override
		public void onPlaying()
		{
		}

		@Override
		public void onSeekTo(int positionMillis)
		{
		}

		@Override
		public void onStopped()
		{
		}
	}
	
	/**
	 * Holds the last fullscreen state applied through setFullscreen; onBackPressed reads it.
	 */
	public boolean fullscreen = false;

	@Override
	public void onFullscreen(boolean fullsize)
	{
		setFullscreen(fullsize);
	}

	/**
	 * Ignored before the player exists, so the flag is not changed then. Fullscreen adds
	 * FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN; leaving it swaps the two.
	 */
	private void setFullscreen(boolean fullsize)
	{
		if (youTubePlayer != null)
		{
			fullscreen = fullsize;
			youTubePlayer.setFullscreen(fullscreen);

			if (fullscreen)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
			else
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Landscape forces fullscreen; every other orientation turns it off.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setFullscreen(true);
		}
		else
		{
			setFullscreen(false);
		}
	}

	private void registerPlaybackReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.movie.playerss.ACTION_ITEM_CLICKED");
		filter.addAction("action.movie.playerss.ACTION_PLAY_THIS_POSITION");
		registerReceiver(receiver, filter);
	}

	/**
	 * ITEM_CLICKED replaces the whole list and position, and is ignored when the list is missing
	 * or the position (default 0) is out of range. PLAY_THIS_POSITION asks the up-next tab for the
	 * video at that position, and playVideo ignores a null result.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("action.movie.playerss.ACTION_ITEM_CLICKED"))
			{
				ArrayList<VideoObject> list = intent.getParcelableArrayListExtra("videoLists");
				int position = intent.getIntExtra("videoPosition", 0);

				if (list != null && position >= 0 && position < list.size())
				{
					videoList = list;
					videoPosition = position;
					showUpNext(videoList);
					playVideo(videoList.get(videoPosition));
				}
			}
			else if (action.equals("action.movie.playerss.ACTION_PLAY_THIS_POSITION"))
			{
				videoPosition = intent.getIntExtra("videoPosition", 0);
				if (playlistFragment != null)
				{
					currentVideo = playlistFragment.getVideo(videoPosition);
					playVideo(currentVideo);
				}
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(receiver);
		
		// Reset so the playing id no longer names a video once this screen is gone.
		preferences.setPlayingVideoId("");
		
        sendBroadcast(new Intent("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING"));
	}
	
	/**
	 * The first back press only leaves fullscreen; a later one finishes the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if(fullscreen && youTubePlayer != null)
		{
			setFullscreen(false);
		}
		else
		{
			finish();
		}
	}

	/**
	 * Reads the counter, stamps the video with it and stores counter+1; with the counter at 7 the
	 * video gets order 7 and the counter becomes 8. The video is then updated if its id is already
	 * stored, otherwise added, and a refresh broadcast follows.
	 */
	public void recordHistory(VideoObject vo)
	{
		// stamp the video with the next history counter value
		vo.setHistoryOrder(preferences.getHistoryCounter());
		preferences.setHistoryCounter(preferences.getHistoryCounter() + 1);

		if (historyDb.hasVideo(vo.getVideoId()))
		{
			historyDb.updateVideo(vo);
		}
		else
		{
			historyDb.addVideo(vo);
		}

		sendBroadcast(new Intent("action.movie.playerss.refresh.history"));
	}
}
