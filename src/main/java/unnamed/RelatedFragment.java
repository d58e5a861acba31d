/*
 * Shows a list of related videos and marks and scrolls to the one playing. Tapping a row
 * broadcasts its position for playback; setVideos fills the adapter, and showVideo moves the
 * playing marker by video id.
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

public class RelatedFragment extends BaseFragment{
	private RecyclerView recyclerView;
	private ArrayList<VideoObject> videos;
	private RelatedAdapter adapter;
	
	/**
	 * Every registered action only redraws rows; the list itself changes only through setVideos.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.movie.playerss.remove.favorites")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("action.movie.playerss.download.video.success")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("action.movie.playerss.remove.file.sus")) {
				adapter.notifyDataSetChanged();
			}
        }
    };

	@Override
	protected void initViews(View view) {
		
        adapter = new RelatedAdapter(activity);
        
        videos=new ArrayList<>();
        
        
        recyclerView = (RecyclerView)view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true); //if the size doesn't change it can increase performance

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(llm);
        
        adapter.setOnItemClickListener(new RelatedAdapter.RelatedItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position) {
				// Playback is requested by broadcast rather than by a direct call, with the tapped
				// index in the videoPosition extra.
				Intent playMusic = new Intent("action.movie.playerss.ACTION_PLAY_THIS_POSITION");
				playMusic.putExtra("videoPosition", position);
				activity.sendBroadcast(playMusic);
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
	
	@Override
	public void onDestroy() {
		// Unregister the broadcast receiver.
		try {
			getActivity().unregisterReceiver(this.receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}
	
	/**
	 * Keeps the caller's list in the field and passes it on to the adapter.
	 */
	public void setVideos(ArrayList<VideoObject> videos)
	{
		this.videos = videos;
		adapter.setVideos(this.videos);
	}
	
	public int findPosition(String id) {

		return adapter.getPosition(id);

	}
	
	/**
	 * The position comes from the adapter's lookup by id and is used both for the marker and, in
	 * scrollToVideo, for scrolling.
	 */
	public void showVideo(VideoObject video)
	{
		// update the position of the image indicating the track currently playing
		adapter.setPlayingPosition(findPosition(video.getVideoId()));

		scrollToVideo(video.getVideoId());
	}
	
	public void scrollToVideo(final String videoID) {
		// Posting runs the scroll later on the view's UI queue, and the position is looked up
		// again at that time.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				recyclerView.smoothScrollToPosition(findPosition(videoID));
			}
		});
	}
	
	public VideoObject getVideo(int position)
	{
		// Reads from the adapter's list, so the position must be within that list's current size.
		return adapter.getVideos().get(position);
	}
}
