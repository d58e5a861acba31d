/*
 * Shows videos related to the current video in a vertical list with endless paging, and plays one
 * when its row is tapped. setVideo calls loadRelated only when the video id changes; loadRelated
 * replaces the whole list and loadMore appends the next page. Both share relatedLoader, so
 * starting one cancels the other, and loadingMore keeps the scroll listener from paging while
 * either runs. The receiver rebinds every row when favorites, downloads or files change.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

public class RelatedFragment2 extends BaseFragment {

	private ArrayList<VideoObject> videos;

	private VideoAdapter2 adapter;
	private ContentRepository repository;
	LoadTask relatedLoader;
	private RecyclerView recyclerView;
	
	private int visibleThreshold = 5;
	private int lastVisibleItem, totalItemCount;
    /**
     * Set by loadRelated and by the scroll listener, and cleared in each task's onPostExecute.
     */
    private boolean loadingMore;
	 
	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
		// and catching it still lets super.onDestroy run.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.movie.playerss.remove.favorites")) {
				// Each handled action only rebinds all rows; the list itself is left as it is.
				adapter.notifyDataSetChanged();
			} else if (action.equals("action.movie.playerss.download.video.success")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("action.movie.playerss.remove.file.sus")) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	protected void initViews(View v) {

		repository = new ContentRepository(activity);
		adapter = new VideoAdapter2(activity);

		videos = new ArrayList<VideoObject>();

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
				// load the next page once the list nears its end
				if (!loadingMore && totalItemCount <= lastVisibleItem + visibleThreshold) {
					// Unlike the playlist list, paging here has no total-count or minimum-size
					// check.
					videos.add(null);
					adapter.notifyItemInserted(videos.size()-1);
					loadingMore = true;
						loadMore();
				}
			}
		});
		
		adapter.setOnItemClickListener(new VideoAdapter2.OnItemClickListener() {
			
			@Override
			public void onItemClick(View root, int position) {
				// Passes the whole list with the position, so playback gets every related video
				// rather than one item.
				AppUtils.playVideo(activity, videos, position);
			}
		});
	recyclerView.setAdapter(adapter);

	recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(activity));
	registerReceiver();

}

@Override
protected int getLayoutId() {
	return R.layout.related_fragment;
}


private void registerReceiver() {
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction("action.movie.playerss.remove.favorites");
	intentFilter.addAction("action.movie.playerss.download.video.success");
	intentFilter.addAction("action.movie.playerss.remove.file.sus");
	getActivity().registerReceiver(receiver, intentFilter);
}

/**
 * Starts as an empty object so the first setVideo has an id to compare against.
 */
VideoObject currentVideo = new VideoObject();

public void setVideo(VideoObject video) {

	// The same id again leaves running loads and the shown list untouched.
	if (!currentVideo.getVideoId().equals(video.getVideoId())) {

		currentVideo = video;

		loadRelated(currentVideo);

	}

}

public void loadRelated(final VideoObject video) {
	// Starting a new load cancels any running one, including a page load, since both share
	// relatedLoader. Paging waits until this load has shown its list.
	if(relatedLoader!=null)
		relatedLoader.cancel();
	loadingMore = true;
	relatedLoader =new LoadTask(activity) {
		ArrayList<VideoObject> items = new ArrayList<VideoObject>();
		protected void doInBackground() {
			items = repository.getRelatedVideos(video.getVideoId());	
		};

		protected void onPostExecute() {
			super.onPostExecute();
			// Replaces the list with the new result, dropping any earlier pages.
			videos = items;
			adapter.setItems(videos);
			videos.size();
			loadingMore = false;
		};
	};
	
	relatedLoader.start();

}


public void loadMore() {
	if (relatedLoader != null)
		relatedLoader.cancel();
	relatedLoader = new LoadTask(activity) {
		ArrayList<VideoObject> items = new ArrayList<VideoObject>();
		protected void doInBackground() {
			items = repository.getMoreRelatedVideos();
		};

		protected void onPostExecute() {
			super.onPostExecute();
			// Removes the null placeholder the scroll listener appended; its old index equals
			// size() after removal.
			videos.remove(videos.size()-1);
			adapter.notifyItemRemoved(videos.size());
			
			adapter.addItems(items);
			// Cleared only after the new page is added, so scrolling during the update cannot
			// start another load.
			loadingMore= false;
		};
	};

	relatedLoader.start();

}

}
