/*
 * Shows one channel's videos in a list that loads further pages as the user nears its end, and
 * plays a video when a row is tapped. initViews reads the channel from the arguments, builds the
 * list, registers for broadcasts and calls loadVideos for the first page. After that, the scroll
 * listener calls loadMoreVideos for each later page. Both loads share the one loader field, so
 * starting either cancels the other, and both write the shared videos list.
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
import com.meldanex.playerss.object.ChannelObject;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

public class ChannelVideosFragment extends BaseFragment {
    private RecyclerView videoList;
   private VideoAdapter2 videoAdapter;
    private ProgressBar progressBar;
   /**
    * True from the moment the placeholder entry is added until that page's onPostExecute runs, so
    * scrolling cannot start a second page load meanwhile.
    */
   private boolean loadingMore;
    private int lastVisiblePosition;
    private int totalCount;
    private ArrayList<VideoObject> videos;
   private ContentRepository repository;
   LoadTask loader;
   /**
    * A page is requested once the last visible row is within this many rows of the end. Example:
    * 20 items with row 15 visible gives 20 <= 15 + 5, which triggers.
    */
   private int loadThreshold = 5;
   private ChannelObject channel;
   /**
    * Set only after the views and adapter exist, so loadVideos does nothing if it is reached
    * earlier.
    */
   private boolean initialized = false;
   private AppPreferences prefs;

    /** For the framework, which re-creates the fragment with its arguments. */
    public ChannelVideosFragment() {
    }

    /**
     * The channel is also stored in the arguments, so a fragment re-created by the framework
     * through the empty constructor still finds it in initViews.
     */
    public ChannelVideosFragment(ChannelObject channel) {
      this.channel = channel;
      Bundle args = new Bundle();
      args.putParcelable("channel", channel);
      setArguments(args);
    }

   @Override
   protected void initViews(View view) {
      channel = getArguments().getParcelable("channel");
      prefs = new AppPreferences(activity);
      this.repository = new ContentRepository(activity);
      this.videoAdapter = new VideoAdapter2(activity);
      this.videos = new ArrayList<>();

      this.videoList = (RecyclerView) view.findViewById(R.id.card_recycler_view);
      videoList.setHasFixedSize(true);
      LinearLayoutManager manager = new LinearLayoutManager(activity);
      videoList.setLayoutManager(manager);
      final LinearLayoutManager layoutManager = (LinearLayoutManager) videoList.getLayoutManager();
      videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            totalCount = layoutManager.getItemCount();
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            if (!loadingMore) {
               if ((totalCount <= (lastVisiblePosition + loadThreshold)) && repository != null) {
                  // Stops paging once the adapter holds as many items as the repository reports in
                  // total.
                  if(repository.getTotalCount() <= videoAdapter.getItemCount()) return;
                  // Paging only starts once the first page of 20 is filled
                  if(20 > videoAdapter.getItemCount()) return;
                  // A null entry acts as a placeholder at the end of the list. loadMoreVideos
                  // removes it when the page arrives, so it must still be the last element then.
                  videos.add(null);
                  videoAdapter.notifyItemInserted(videos.size() - 1);
                  loadingMore = true;
                  loadMoreVideos();
               }
            }
         }
      });
      videoAdapter.setOnItemClickListener(new VideoAdapter2.OnItemClickListener() {
         @Override
         public void onItemClick(View view, int pos) {
            AppUtils.playVideo(activity, videoAdapter.getItems(), pos);
         }
      });
      videoList.setAdapter(videoAdapter);
      progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
      progressBar.setVisibility(View.GONE);
      videoList.setBackgroundColor(AppUtils.getBackgroundColor(activity));

      // Registered here and unregistered in onDestroy; the receiver only refreshes the adapter,
      // which already exists at this point.
      registerReceivers();
      initialized = true;
      loadVideos();
   }

    @Override
    protected int getLayoutId() {
        return R.layout.video_fragment;
    }

    /**
     * Replaces the list with an empty one and shows the progress bar; the whole list is then
     * swapped for the repository's channel videos when the task completes.
     */
    private void loadVideos(){
      if(!initialized) return;
      videos = new ArrayList<>();
      videoAdapter.setItems(videos);
      progressBar.setVisibility(View.VISIBLE);

      if(loader != null) loader.cancel();
      // Reset because cancelling a page load would otherwise leave it true and block paging for
      // good.
      loadingMore = false;
      loader = new LoadTask(activity) {
         @Override protected void doInBackground() {
            videos = repository.getChannelVideos(AppUtils.formatChannelId(channel.getId()));
         }

         @Override protected void onPostExecute() {
            super.onPostExecute();
            progressBar.setVisibility(View.GONE);
            videoAdapter.setItems(videos);
         }
      };
      loader.start();
    }

   /**
    * Fetches the repository's next page. On completion it drops the placeholder, announces its
    * removal at the index it held and appends the new items.
    */
   private void loadMoreVideos() {
      if(loader != null) loader.cancel();
      loader = new LoadTask(activity) {
         ArrayList<VideoObject> moreVideos = new ArrayList<>();

         @Override
         protected void doInBackground() {
            moreVideos = repository.getNextPage();
         }

         @Override
         protected void onPostExecute() {
            super.onPostExecute();
            loadingMore = false;
            videos.remove(videos.size() - 1);
            // After the removal, videos.size() equals the index the placeholder had. With 21
            // entries, the placeholder at 20 is removed and 20 is reported.
            videoAdapter.notifyItemRemoved(videos.size());
            videoAdapter.addItems(moreVideos);
         }
      };
      loader.start();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if(loader != null) loader.cancel();
      activity.unregisterReceiver(this.receiver);
   }

   /**
    * Each of the three actions only redraws the visible rows, so download state and the playing
    * track show without reloading data.
    */
   private BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String name = intent.getAction();
         if("action.movie.playerss.download.video.success".equals(name)) {
            if(videoAdapter != null) videoAdapter.notifyDataSetChanged();
         }else if("action.movie.playerss.remove.file.sus".equals(name)){
            if(videoAdapter != null) videoAdapter.notifyDataSetChanged();
         }else if(name.equals("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING")){
            if(videoAdapter!=null) videoAdapter.notifyDataSetChanged();
         }
      }
   };

   private void registerReceivers(){
      IntentFilter filter = new IntentFilter();
      filter.addAction("action.movie.playerss.remove.file.sus");
      filter.addAction("action.movie.playerss.download.video.success");
      filter.addAction("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING");
      getActivity().registerReceiver(this.receiver, filter);
   }
}
