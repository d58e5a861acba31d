/*
 * Searches stored playlists for a keyword taken from the intent and shows the matches in a
 * RecyclerView that pages in more rows as the user scrolls. onCreate wires the toolbar, adapter,
 * scroll listener, hardware receiver and broadcast receiver, then calls search, which loads the
 * matches on a LoadTask and hands them to the adapter. Scrolling near the end appends a null
 * placeholder row and starts loadMore; when that finishes it removes the placeholder and appends
 * the next batch, and the loading flag blocks a second request meanwhile. Broadcasts redraw the
 * list, restyle the status bar, switch landscape fullscreen or close the screen, and tapping a row
 * opens that playlist's details screen.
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

import com.meldanex.playerss.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ColorCompat;
import unnamed.ContentRepository;
import unnamed.LoadTask;
import unnamed.PlaylistAdapter2;
import unnamed.PlaylistItem;

public class PlaylistActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener
{
	Context appContext;
	HardwareReceiver hardwareReceiver;
		
	/**
	 * Tracks one task at a time: search and loadMore each cancel the previous task before starting
	 * their own, while scheduleChangeView's task is never stored here.
	 */
	public LoadTask loader;
	
	private RecyclerView recyclerView;
	private ArrayList<PlaylistItem> playlists;
	private PlaylistAdapter2 adapter;
	private ContentRepository playlistDb;
	private ProgressBar progressBar;
	
	/**
	 * Set true by the scroll listener before loadMore and cleared in both tasks' onPostExecute, so
	 * only one page request runs at a time.
	 */
	private boolean loading;
	private int lastVisible, totalItems;	
	private AppPreferences prefs;
	
	private View toolbar;
	private TextView titleView;
	private View backIcon;
	
	/**
	 * The three list actions only redraw the adapter. "is.screen" stores the flag that
	 * updateWindowFlags reads, and a "change.view" with change=true makes scheduleChangeView
	 * broadcast change=false two seconds later, which this receiver also gets and ignores.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("action.movie.playerss.remove.favorites"))
			{
				adapter.notifyDataSetChanged();
			}
			else if (action.equals("action.movie.playerss.download.video.success"))
			{
				adapter.notifyDataSetChanged();
			}
			else if(action.equals("action.movie.playerss.remove.file.sus"))
			{
				adapter.notifyDataSetChanged();
			}
			else if ("action.movie.playerss.change.statusbar.color".equals(action))
			{
				setStatusBarStyle(prefs.isFullScreen());
			}
			else if ("action.movie.playerss.is.screen".equals(action))
			{
				isScreen = intent.getBooleanExtra("isScreen", false);
				updateWindowFlags();
			}
			else if ("action.movie.playerss.change.view".equals(action))
			{
				boolean isChange = intent.getBooleanExtra("change", false);
				if (isChange)
				{
					scheduleChangeView(2000);
				}
			}
			else if ("action.movie.playerss.ACTION_NOTIFICATION_CLOSE".equals(action))
			{
				finish();
			}
		}
	};
	
	private String keyword = "";
	public boolean paused = false;
	private boolean isScreen = false;
	private boolean hasPending = false;
	/**
	 * Rows from the end at which paging starts: with 20 items, a last visible position of 15 gives
	 * 20 <= 15+5, so the next page loads.
	 */
	private int threshold = 5;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_search_activity);		
		
		toolbar = findViewById(R.id.toolbar);
		backIcon = findViewById(R.id.icon);
		backIcon.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		titleView = (TextView) findViewById(R.id.title);
		
		appContext = this;
		
		initToolbar();

		// Needs the intent extras to be present; a missing keyword leaves keyword null, and search
		// then shows the app name as the title.
		keyword = getIntent().getExtras().getString("keyword");

		prefs = new AppPreferences(appContext);
		playlistDb = new ContentRepository(appContext);		
		
		adapter = new PlaylistAdapter2(appContext);
		playlists = new ArrayList<PlaylistItem>();
		
		initHardwareReceiver();				

		recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
		recyclerView.setHasFixedSize(true);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
		recyclerView.setLayoutManager(layoutManager);
		// The same manager as layoutManager, held in a final local so the scroll listener can read
		// it.
		final LinearLayoutManager layoutManager2 = (LinearLayoutManager) recyclerView.getLayoutManager();
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
		    @Override
		    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		    {
		        super.onScrolled(recyclerView, dx, dy);
		       
		        totalItems = layoutManager2.getItemCount();
		        lastVisible = layoutManager2.findLastVisibleItemPosition();
		
		        // The repository's total count must also exceed the rows already listed, so
		        // scrolling stops requesting once everything is shown.
		        if (!loading && totalItems <= lastVisible + threshold && playlistDb.getTotalCount() > totalItems)
		        {
		            // The null entry is the loading row announced at the last index; loadMore's
		            // completion removes it again.
		            playlists.add(null);
		            adapter.notifyItemInserted(playlists.size() - 1);
		            loading = true;
		            loadMore();
		        }
		    }
		});
		
		adapter.setOnItemClickListener(new PlaylistAdapter2.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Takes the item from the adapter's own list at the tapped position.
				PlaylistItem trackItem = adapter.getItems().get(position);
				openDetails(trackItem);
			}
		});
		
		recyclerView.setAdapter(adapter);
		recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(appContext));			
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);		

		registerActions();

		search(keyword);
	}
	/**
	 * Passes the playlist id and name to the details screen and plays a slide-in transition.
	 */
	protected void openDetails(PlaylistItem trackItem) {
			Intent intent = new Intent(this, VideoDetailsActivity.class);
		    intent.putExtra("playlistId", trackItem.getId());
		    intent.putExtra("playlistName", trackItem.getName());
		    startActivity(intent);
		    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	}
				
	private void initToolbar()
	{
		toolbar.setBackgroundColor(AppUtils.getPrimaryColor(appContext));
		setStatusBarStyle(false);
	}
		
	private void initHardwareReceiver()
	{
		if(hardwareReceiver == null)
		{
			hardwareReceiver = new HardwareReceiver(this);
			hardwareReceiver.setListener(this);
			hardwareReceiver.register();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void setStatusBarStyle(boolean isDark)
	{		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (isDark)
			{
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
			}
			else
			{
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(AppUtils.getStatusBarColor(appContext));
			}
		}
	}
	
	private void registerActions()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.movie.playerss.remove.favorites");
		filter.addAction("action.movie.playerss.download.video.success");
		filter.addAction("action.movie.playerss.remove.file.sus");
		
		filter.addAction("action.movie.playerss.change.statusbar.color");
		filter.addAction("action.movie.playerss.is.screen");
		
		filter.addAction("action.movie.playerss.change.view");
		filter.addAction("action.movie.playerss.ACTION_NOTIFICATION_CLOSE");
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy()
	{
		// The receiver is unregistered before super.onDestroy, and hardwareReceiver is cleared so
		// initHardwareReceiver could register a new one.
		unregisterReceiver(receiver);
		
		if(hardwareReceiver != null)
		{
			hardwareReceiver.unregister();
			hardwareReceiver = null;
		}		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A null or empty query only sets the title and loads nothing; for "rock" the title is "Search
	 * playlist 'rock'". Otherwise it cancels any running task, resets the list and shows the
	 * spinner, and the task hands the matches to the adapter once done.
	 */
	private void search(String query)
	{
		keyword = query;		
		
		String title = keyword != null ? "Search playlist '" + keyword + "'" : appContext.getResources().getString(R.string.app_name); 
		titleView.setText(title);
		
		if (!TextUtils.isEmpty(query))
		{
			if (loader != null)
			{
				loader.cancel();
			}

			playlists = new ArrayList<PlaylistItem>();
								
			progressBar.setVisibility(View.VISIBLE);
			loader = new LoadTask(this)
			{					
				@Override
				protected void doInBackground()
				{
					playlists = playlistDb.searchPlaylists(query);
				}

				@Override
				protected void onPostExecute()
				{
					super.onPostExecute();
					loading = false;
					
					progressBar.setVisibility(View.GONE);	
					
					adapter.setItems(playlists);
				}
			};
			loader.start();
		}
	}
	
	/**
	 * Cancels whatever task is running, including an unfinished search, before fetching the next
	 * batch from the repository.
	 */
	private void loadMore() {
		if (loader != null) {
			loader.cancel();
		}

		loader = new LoadTask(this) {
			ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();

			@Override
			protected void doInBackground() {
				items = playlistDb.loadMorePlaylists();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				loading = false;
				
				// drop the loading placeholder row
				playlists.remove(playlists.size() - 1);
                // After the removal the size equals the placeholder's old index: with 21 entries,
                // removal leaves 20, so row 20 is announced as removed.
                adapter.notifyItemRemoved(playlists.size());
				adapter.addItems(items);
			}
		};
		loader.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackPressed();
			flag = true;
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
		
	@Override
	public void onBackPressed()
	{		
		if(prefs.getPlayerMode() > 0)
		{
			Intent popIntent = new Intent("action.movie.playerss.INTENT_FLOAT_SHOW");
			popIntent.putExtra("showFloat", prefs.getPlayerMode());
			sendBroadcast(popIntent);
		}
		else 
		{
			finish();	
			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		}
	}	
	
	@Override
	protected void onResume()
	{
		super.onResume();		
		// Public flag that is false only between onResume and the next onPause or onStop.
		paused = false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		paused = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);		
		
		updateWindowFlags();
	}
	
	/**
	 * FLAG_FULLSCREEN is set only when isScreen is true and the orientation is landscape; every
	 * other case clears it.
	 */
	private void updateWindowFlags()
	{
		if (isScreen)
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Sleeps for delay milliseconds in the background, then broadcasts "change.view" with
	 * change=false. An interrupted sleep is printed and the broadcast still goes out.
	 */
	private void scheduleChangeView(int delay)
	{
		new LoadTask(this)
		{			
			@Override
			protected void doInBackground()
			{				
				try
				{
					Thread.sleep(delay);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			@Override
			protected void onPostExecute()
			{				
				super.onPostExecute();
				
				Intent intent = new Intent("action.movie.playerss.change.view");
				intent.putExtra("change", false);				
				sendBroadcast(intent);
			}
		}.start();
	}
	
	@Override
	public void onHardwareStart()
	{
	}
	
	@Override
	public void onHardwareStop()
	{
		if (prefs.getFinishOnHardwareStop() > 0)
		{
			finish();
		}
	}
}
