/*
 * Shows a channel's playlists in a vertical list, loading the first batch off the main thread and
 * further pages as the user scrolls near the bottom. initViews builds the repository, adapter and
 * scroll listener, registers the broadcast receiver, sets initialized and then calls
 * loadPlaylists. loadPlaylists and loadMore share the single loader field, so starting either
 * cancels whichever load is running. During a page load a null placeholder is appended to
 * playlists and loadingMore is set, and loadMore's completion removes that last entry and clears
 * the flag.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.meldanex.playerss.R;
import com.meldanex.playerss.VideoDetailsActivity;
import com.meldanex.playerss.object.ChannelObject;

import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment {

	/**
	 * List shown in the adapter; while a page is loading, its last element is a null placeholder
	 * row.
	 */
	private ArrayList<PlaylistItem> playlists;

	private PlaylistAdapter2 adapter;
	private ContentRepository repository;
	private ProgressBar progressBar;
	LoadTask loader;
	private RecyclerView recyclerView;
	
	/**
	 * Rows from the end at which paging starts: with 30 items and last visible position 25, 30 <=
	 * 25 + 5 triggers a load.
	 */
	private int visibleThreshold = 5;
	private int lastVisibleItem, totalItemCount;
    private boolean loadingMore;
    /**
     * Set only at the end of initViews, so loadPlaylists does nothing before the views and adapter
     * exist.
     */
    private boolean initialized = false;
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loader != null)
			loader.cancel();
		// Pairs with registerReceiver in initViews.
		activity.unregisterReceiver(receiver);

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.movie.playerss.refesh.my.playlist".equals(action)) {

			}  else if ("action.movie.playerss.download.video.success"
		.equals(action)) {
			} else if ("action.movie.playerss.remove.file.sus".equals(action)) {
			
			}
		}
	};


	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.movie.playerss.refesh.my.playlist");
		intentFilter.addAction("action.movie.playerss.download.video.success");
		intentFilter.addAction("action.movie.playerss.remove.file.sus");
		getActivity().registerReceiver(receiver, intentFilter);
	}

	
	/**
	 * The channel is also stored in the arguments, because initViews reads it back from there
	 * rather than from the field.
	 */
	public PlaylistFragment(ChannelObject channel){
		this.channel = channel;
		Bundle args = new Bundle();
		args.putParcelable("channel", channel);
		setArguments(args);
	}

	/** For the framework, which re-creates the fragment with its arguments. */
	public PlaylistFragment() {
	}
	private ChannelObject channel;
	@Override
	protected void initViews(View v) {
		channel = getArguments().getParcelable("channel");

		repository = new ContentRepository(activity);
		adapter = new PlaylistAdapter2(activity);

		playlists = new ArrayList<PlaylistItem>();

		recyclerView = (RecyclerView) v.findViewById(R.id.card_recycler_view);
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(linearLayoutManager);

		final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				totalItemCount = layoutManager.getItemCount();
				lastVisibleItem = layoutManager.findLastVisibleItemPosition();
				// load the next page once the list nears its end and more items exist
				if (!loadingMore && totalItemCount <= lastVisibleItem + visibleThreshold) {
					// Pages only while the repository reports more playlists in total than the
					// adapter already holds.
					if(repository != null && repository.getTotalCount()>adapter.getItemCount()){
						// A first list shorter than 20 items never triggers paging.
						if(20 <= adapter.getItemCount()){
							// loadMore's onPostExecute removes the last element, so this
							// placeholder must stay at the end until that page arrives.
							playlists.add(null);
							adapter.notifyItemInserted(playlists.size()-1);
							loadingMore = true;
							loadMore();
						}
					}
				}
			}
		});
		 
		adapter.setOnItemClickListener(new PlaylistAdapter2.OnItemClickListener() {
			
			@Override
			public void onItemClick(View root, int position) {
				// Reads the item from the adapter's list, so the position matches the row that was
				// tapped.
				openPlaylist(adapter.getItems().get(position));
			}
		});
		
		recyclerView.setAdapter(adapter);

		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(activity));
		registerReceiver();
		initialized = true;
		loadPlaylists();

	}
	
	
	protected void openPlaylist(PlaylistItem item){
		Intent detail = new Intent(getActivity(), VideoDetailsActivity.class);
		detail.putExtra("playlistId", item.getId());
		detail.putExtra("playlistName", item.getName());
		activity.startActivity(detail);
		activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_fragment;
	}


	private void loadPlaylists() {
		if(!initialized) return;
		// Shows an empty list while the new load runs.
		playlists = new ArrayList<PlaylistItem>();
		adapter.setItems(playlists);
		// getActivity returns null once the fragment is detached, and the task needs the activity.
		if(getActivity()==null )return;
		progressBar.setVisibility(View.VISIBLE);
		
		if(loader!=null)
			loader.cancel();
		
		loader = new LoadTask(activity) {
			protected void doInBackground() {
				// Runs off the main thread; the assigned list is handed to the adapter only in
				// onPostExecute.
				playlists = repository.getPlaylists(AppUtils.formatId(channel.getId()));
				// top up with further pages until at least 10 playlists are present
				if(playlists.size()<10){
					// Tops up with at most 100 extra page requests, stopping at 10 items: a first
					// page of 4, then pages of 3 and 5, ends at 12 after two calls.
					for (int i = 0; i < 100 && playlists.size()<10; i++) {
						ArrayList<PlaylistItem> items = repository.getMorePlaylists();
						playlists.addAll(items);
					}
				}
			};

			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				adapter.setItems(playlists);
			};
		};

		loader.start();
	}

	private void loadMore() {
		if (loader != null)
			loader.cancel();
		loader = new LoadTask(activity) {
			ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
			protected void doInBackground() {
				items = repository.getMorePlaylists();
			};

			protected void onPostExecute() {
				super.onPostExecute();
				loadingMore= false;
				// The placeholder sat at size() - 1 before removal, which equals size()
				// afterwards, hence the position given to notifyItemRemoved.
				playlists.remove(playlists.size()-1);
				adapter.notifyItemRemoved(playlists.size());
				
				adapter.addItems(items);
			};
		};

		loader.start();

	
	}
	
}
