/*
 * Searches videos, playlists and channels for one keyword and shows the three result lists on a
 * single scrolling page, with live suggestions under the input. Typing starts a SuggestionTask on
 * its own thread, and its results reach showSuggestions through the handler as status 0. search()
 * clears three loaded flags and starts one loader per section. Each loader sets its flag and posts
 * status 1, and the handler shows the results only when all three are set; status 2 shows the
 * no-result layout at once. A search can also schedule a delayed interstitial ad from one of two
 * ad networks chosen in preferences.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.meldanex.playerss.ChannelActivity;
import com.meldanex.playerss.DetailChannelActivity;
import com.meldanex.playerss.PlaylistActivity;
import com.meldanex.playerss.R;
import com.meldanex.playerss.VideoActivity;
import com.meldanex.playerss.VideoDetailsActivity;
import com.meldanex.playerss.object.ChannelObject;
import com.meldanex.playerss.object.VideoObject;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener {
   ListView trackList;
   ListView playlistList;
   ListView channelList;

   TrackAdapter trackAdapter;
   PlaylistAdapter3 playlistAdapter;
   ChannelListAdapter channelAdapter;

   ScrollView scrollView;
   ProgressBar progressBar;
   View searchLayout;
   View noResultLayout;
   View searchBox;
   ImageView clearButton;
   AutoCompleteTextView searchInput;
   SuggestionTask suggestionTask;
   Thread suggestionThread;
   List<String> suggestions;
   String keyword = "";
   private boolean initialized = false;
   /**
    * Each flag is set by its own section's loader and cleared by search(), and the handler waits
    * for all three.
    */
   private boolean tracksLoaded;
   private boolean channelsLoaded;
   private boolean playlistsLoaded;
   ContentRepository trackRepository;
   ContentRepository playlistRepository;
   ContentRepository channelRepository;
   LoadTask trackLoader, playlistLoader, channelLoader;
   AppPreferences preferences;
   private StartAppAd startAppAd;
   InterstitialAd interstitialAd;
   private InputMethodManager inputMethodManager;
   /**
    * Built with the default constructor, so messages run on the thread that created the fragment,
    * and background senders reach the views through it. Type 0 means suggestions are ready, 1
    * means one section finished, and 2 means there is nothing to show.
    */
   final Handler handler = new Handler() {
      public void handleMessage(Message msg) {
         int type = msg.getData().getInt("message1");
         if(type == 0) showSuggestions();
         else if(type == 1){
            // Example: tracks and playlists are done while channels are still loading, so only the
            // third status 1 message hides the progress bar.
            if(tracksLoaded && channelsLoaded && playlistsLoaded){
               progressBar.setVisibility(View.GONE);
               // A search that matches nothing shows the no-result layout instead of three empty lists.
               if(trackAdapter.getCount() + playlistAdapter.getCount() + channelAdapter.getCount() == 0) noResultLayout.setVisibility(View.VISIBLE);
               else searchLayout.setVisibility(View.VISIBLE);
            }
         }else if(type == 2){
            progressBar.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.VISIBLE);
         }
      }
   };

   /**
    * The type goes into the message bundle under message1, the key handleMessage reads back.
    */
   public void sendStatus(int type) {
      Message msg = new Message();
      Bundle data = new Bundle();
      data.putInt("message1", type);
      msg.setData(data);
      this.handler.sendMessage(msg);
   }

   /**
    * Fetches suggestions for one query. The cancelled flag is checked only after the fetch
    * returns, so a cancelled task still finishes its request but drops its results and sends no
    * message.
    */
   class SuggestionTask implements Runnable {
      private String query;
      private boolean cancelled = false;

      public SuggestionTask(String query) {
         this.query = query;
      }

      public void setCancelled(boolean value) {
         this.cancelled = value;
      }

      @Override
      public void run() {
         List<String> results = ContentRepository.getSuggestions(query, ApiConfig.getApiKey(activity));
         if (cancelled) return;
         // Written on the worker thread and read by showSuggestions once the handler receives
         // status 0.
         suggestions = results;
         sendStatus(0);
      }
   }

   /**
    * Each call starts a new thread. Earlier tasks are not stopped here; callers flag them
    * cancelled first.
    */
   private void startSuggestionTask(String key) {
      suggestionTask = new SuggestionTask(key);
      suggestionThread = new Thread(suggestionTask);
      suggestionThread.start();
   }

   public void showSuggestions() {
      try {
         // A fresh adapter is built from the latest suggestions each time. Any exception is
         // printed and the drop-down is simply not shown.
         SuggestionAdapter adapter = new SuggestionAdapter(getActivity(), R.layout.item_popup_windows, suggestions);
         searchInput.setAdapter(adapter);
         searchInput.showDropDown();
         searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
               inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
               // Picking a suggestion replaces the keyword and searches at once, hiding the
               // keyboard first.
               keyword = (String) parent.getItemAtPosition(position);
               search(keyword);
            }
         });
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Rows reuse recycled views through a ViewHolder kept in the view's tag, so findViewById runs
    * only when a row is first inflated.
    */
   public class SuggestionAdapter extends ArrayAdapter<String> {
      Context context;
      int layoutId;
      private List<String> items;

      public SuggestionAdapter(Context context, int layoutResource, List<String> objects) {
         super(context, layoutResource, objects);
         this.context = context;
         this.layoutId = layoutResource;
         this.items = objects;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

         View view = convertView;
         ViewHolder viewHolder = null;

         if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Always inflates item_popup_windows, whatever layout id the constructor received.
            view = inflater.inflate(R.layout.item_popup_windows, null);

            viewHolder.suggestionView = (TextView) view.findViewById(R.id.tv_suggestion);
            view.setTag(viewHolder);
         } else {
            viewHolder = (ViewHolder) view.getTag();
         }

         String suggestion = getItem(position);
         viewHolder.suggestionView.setText(suggestion);
         return view;
      }

      class ViewHolder {
         TextView suggestionView;

         private ViewHolder() {
         }
      }
   }

   @Override
   protected void initViews(View view) {
      // One repository per section, each used only by its own loader.
      preferences = new AppPreferences(activity);
      trackRepository = new ContentRepository(activity);
      playlistRepository = new ContentRepository(activity);
      channelRepository = new ContentRepository(activity);

      this.trackAdapter = new TrackAdapter(activity);
      this.playlistAdapter = new PlaylistAdapter3(activity);
      this.channelAdapter = new ChannelListAdapter(activity);

      this.scrollView = (ScrollView) view.findViewById(R.id.scrollView);
      this.trackList = (ListView) view.findViewById(R.id.listview_track);
      this.playlistList = (ListView) view.findViewById(R.id.listview_playlist);
      this.channelList = (ListView) view.findViewById(R.id.listview_channel);

      trackList.setAdapter(trackAdapter);
      playlistList.setAdapter(playlistAdapter);
      channelList.setAdapter(channelAdapter);

      trackList.setOnItemClickListener(this);
      playlistList.setOnItemClickListener(this);
      channelList.setOnItemClickListener(this);

      this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
      this.clearButton = (ImageView) view.findViewById(R.id.img_clear_text_search);
      clearButton.setOnClickListener(this);
      clearButton.setVisibility(View.GONE);

      this.searchLayout = view.findViewById(R.id.layout_search_main);
      this.searchBox = view.findViewById(R.id.layout_searchview);
      this.noResultLayout = view.findViewById(R.id.layout_no_result);

      progressBar.setVisibility(View.GONE);
      searchLayout.setVisibility(View.GONE);
      inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

      this.searchInput = (AutoCompleteTextView) view.findViewById(R.id.auto_text);
      // A threshold of 1 lets the drop-down appear after a single character.
      searchInput.setThreshold(1);
      searchInput.setDropDownVerticalOffset(5);
      searchInput.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      searchInput.setOnFocusChangeListener(this);
      searchInput.addTextChangedListener(new TextWatcher() {
         public void onTextChanged(CharSequence cs, int start, int before, int count) {
            // Only edits made while the input has focus update keyword and fetch suggestions. A
            // text change made after focus is cleared leaves the field and the clear button as
            // they were.
            if (searchInput.hasFocus()) {
               keyword = cs.toString();
               // The pending task is flagged before a new one starts, so only the newest
               // keystroke's results reach the drop-down.
               if(suggestionTask != null){
                  suggestionTask.setCancelled(true);
                  suggestionTask = null;
               }
               // An empty input hides the clear button and starts no fetch.
               if(TextUtils.isEmpty(keyword)){
                  clearButton.setVisibility(View.GONE);
               } else {
                  clearButton.setVisibility(View.VISIBLE);
                  startSuggestionTask(keyword);
               }
            }
         }

         public void beforeTextChanged(CharSequence cs, int start, int before, int count) {
         }

         public void afterTextChanged(Editable edt) {
         }
      });

      searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         public boolean onEditorAction(TextView exampleView, int keyCode, KeyEvent event) {
            // The editor action is consumed even when keyword is empty, and in that case nothing
            // else happens.
            if (!TextUtils.isEmpty(keyword)) {
               inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
               search(keyword);
            }
            return true;
         }
      });
      this.searchInput.setText("");
      searchInput.setHint("Type your search here");

      view.findViewById(R.id.txt_seeall_tracks).setOnClickListener(this);
      view.findViewById(R.id.txt_seeall_playlists).setOnClickListener(this);
      view.findViewById(R.id.txt_seeall_channels).setOnClickListener(this);

      registerColorReceiver();
      applyColorStyle();
      initialized = true;

      // With an empty keyword, search posts status 2, so the screen opens on the no-result layout
      // and no request is made.
      search("");
   }

   private void scrollToTop() {
      // Posted to the view's queue, so the scroll runs after the work currently in progress on the
      // main thread.
      scrollView.post(new Runnable() {
         @Override
         public void run() {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
         }
      });
   }

   /**
    * The loaders read the keyword field, not this parameter. The callers pass the field's current
    * value, or an empty string on the first call while the field is still empty, so the two agree.
    */
   private void search(String keyword) {
      if (!initialized) return;
      // Cancelling the task and dismissing the drop-down keeps late suggestions from appearing
      // over the results.
      if(suggestionTask != null){
         suggestionTask.setCancelled(true);
         suggestionTask = null;
      }
      searchInput.dismissDropDown();
      searchInput.clearFocus();

      progressBar.setVisibility(View.VISIBLE);
      searchLayout.setVisibility(View.GONE);
      noResultLayout.setVisibility(View.GONE);

      // All three flags must be set again by this search's loaders before the handler reveals
      // anything.
      tracksLoaded = false;
      playlistsLoaded = false;
      channelsLoaded = false;

      // An empty keyword or no network both end here with status 2, which hides the progress bar
      // and shows the no-result layout; no loaders start.
      if(TextUtils.isEmpty(keyword)){
         sendStatus(2);
         return;
      }
      if(!AppUtils.isNetworkAvailable(activity)){
         sendStatus(2);
         return;
      }
      // Every second search shows an interstitial when ads are enabled
      if(preferences.getAdFrequency()>0){
         // The counter only grows while ad frequency is positive, and the ad is scheduled only on
         // the search that brings the stored count to exactly 2.
         preferences.setSearchCount(preferences.getSearchCount()+1);
         if(preferences.getSearchCount()==2) showAdAfterDelay();
      }

      // Each loader cancels its own previous run before starting, and the three may finish in any
      // order.
      scrollToTop();
      loadTracks();
      loadPlaylists();
      loadChannels();
   }

   /**
    * Searches videos for the keyword field. An empty result is retried up to five more times, so
    * at most six requests are made before an empty list is shown.
    */
   private void loadTracks() {
      if(trackLoader != null) trackLoader.cancel();
      trackLoader = new LoadTask(activity) {
         ArrayList<VideoObject> results = new ArrayList<>();

         @Override protected void doInBackground() {
            results = trackRepository.searchVideos(keyword);
            if(results.size()<=0) {
               int attemps = 0;
               while(results.size()<=0 && attemps<5){
                  results = trackRepository.searchVideos(keyword);
                  attemps++;
               }
            }
         }

         @Override protected void onPostExecute() {
            super.onPostExecute();
            // The data is set and the list resized before the flag and the status message, so the
            // handler's count check already includes this section.
            trackAdapter.setData(results);
            AppUtils.updateListViewHeight(trackList);

            tracksLoaded = true;
            sendStatus(1);
         }
      };
      trackLoader.start();
   }

   /**
    * Same flow as loadTracks, but for playlists, including up to five retries on an empty result.
    */
   private void loadPlaylists() {
      if(playlistLoader != null) playlistLoader.cancel();
      playlistLoader = new LoadTask(activity) {
         ArrayList<PlaylistItem> results = new ArrayList<>();

         @Override protected void doInBackground() {
            results = playlistRepository.searchPlaylists(keyword);
            if(results.size()<=0) {
               int attemps = 0;
               while(results.size()<=0 && attemps<5){
                  results = playlistRepository.searchPlaylists(keyword);
                  attemps++;
               }
            }
         }

         @Override protected void onPostExecute() {
            super.onPostExecute();
            playlistAdapter.setData(results);
            AppUtils.updateListViewHeight(playlistList);

            playlistsLoaded = true;
            sendStatus(1);
         }
      };
      playlistLoader.start();
   }

   /**
    * Same flow for channels; its completion is one of the three status 1 messages the handler
    * waits for.
    */
   private void loadChannels() {
      if(channelLoader != null) channelLoader.cancel();
      channelLoader = new LoadTask(activity) {
         ArrayList<ChannelObject> results = new ArrayList<>();

         @Override protected void doInBackground() {
            results = channelRepository.searchChannels(keyword);
            if(results.size()<=0) {
               int attemps = 0;
               while(results.size()<=0 && attemps<5){
                  results = channelRepository.searchChannels(keyword);
                  attemps++;
               }
            }
         }

         @Override protected void onPostExecute() {
            super.onPostExecute();
            channelAdapter.setData(results);
            AppUtils.updateListViewHeight(channelList);

            channelsLoaded = true;
            sendStatus(1);
         }
      };
      channelLoader.start();
   }

   @Override
   protected int getLayoutId() {
      return R.layout.search_layout;
   }

   @Override
   public void onClick(View v) {
      // The see-all links open full list screens for the current keyword, and the clear button
      // empties the input.
      switch (v.getId()) {
         case R.id.txt_seeall_tracks: openTrackList(); break;
         case R.id.txt_seeall_playlists: openPlaylistList(); break;
         case R.id.txt_seeall_channels: openChannelList(); break;
         case R.id.img_clear_text_search:
            if (suggestionTask != null) {
               suggestionTask.setCancelled(true);
               suggestionTask = null;
            }
            // Clearing the text while the input still has focus runs the TextWatcher, which sets
            // keyword to empty and hides the clear button.
            searchInput.setText("");
            searchInput.clearFocus();
            clearButton.setVisibility(View.GONE);
            inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            break;
      }
   }

   private void openChannelList() {
      Intent intent = new Intent(activity, ChannelActivity.class);
      intent.putExtra("keyword", keyword);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
   }

   private void openPlaylistList() {
      Intent intent = new Intent(activity, PlaylistActivity.class);
      intent.putExtra("keyword", keyword);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
   }

   private void openTrackList() {
      Intent intent = new Intent(activity, VideoActivity.class);
      intent.putExtra("keyword", keyword);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
   }

   @Override
   public void onFocusChange(View v, boolean hasFocus) {
   }

   /**
    * Resets keyword directly, because the TextWatcher only updates it while the input has focus.
    */
   public void clearSearch(){
      keyword = "";
      searchInput.setText("");
      searchInput.clearFocus();
      clearButton.setVisibility(View.GONE);
      inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
   }

   @Override
   public void onDestroy() {
      clearSearch();
      try{
         // Wrapped because unregistering a receiver that is not registered throws, and that must
         // not skip super.onDestroy.
         getActivity().unregisterReceiver(connectivityReceiver);
      }catch (Exception ex){
         ex.printStackTrace();;
      }
      super.onDestroy();
   }

   private void applyColorStyle() {
      searchBox.setBackgroundColor(AppUtils.getPrimaryColor(activity));
      ColorDrawable colorDrawable = new ColorDrawable(preferences.getPopupBackgroundColor());
      searchInput.setDropDownBackgroundDrawable(colorDrawable);
   }

   private void registerColorReceiver(){
      IntentFilter filter = new IntentFilter();
      filter.addAction("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE");
      filter.addAction("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING");
      // Registered on the activity, so it stays active until onDestroy unregisters it.
      activity.registerReceiver(connectivityReceiver, filter);
   }

   /**
    * Repaints the search bar on a color change and redraws the track rows when the playing track
    * changes.
    */
   private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String name = intent.getAction();
         if(name.equals("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE")){
            applyColorStyle();
         }else if(name.equals("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING")){
            if(trackAdapter!=null) trackAdapter.notifyDataSetChanged();
         }
      }
   };

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The fragment listens to all three lists, so the parent's id picks the section, and
      // position indexes that adapter's data.
      switch(parent.getId()){
         case R.id.listview_track:
            AppUtils.playVideo(activity, trackAdapter.getData(), position);
            break;
         case R.id.listview_playlist:
            this.openPlaylistDetail(this.playlistAdapter.getData().get(position));
            break;
         case R.id.listview_channel:
            this.openChannelDetail(this.channelAdapter.getData().get(position));
            break;
      }
   }

   protected void openChannelDetail(ChannelObject channel) {
      Intent intent = new Intent(getActivity(), DetailChannelActivity.class);
      intent.putExtra("channelObject", channel);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
   }

   private void openPlaylistDetail(PlaylistItem item) {
      Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
      intent.putExtra("playlistId", item.getId());
      intent.putExtra("playlistName", item.getName());
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
   }

   /**
    * Destroys any earlier interstitial and shows the new one as soon as it loads. If loading
    * fails, it destroys the ad and falls back to StartApp.
    */
   public void loadInterstitialAd() {
      if (this.interstitialAd != null) this.interstitialAd.destroy();
      this.interstitialAd = new InterstitialAd(getActivity(), this.preferences.getFacebookInterstitialId().trim());
      this.interstitialAd.setAdListener(new InterstitialAdListener() {
         public void onInterstitialDismissed(Ad ad) {
         }

         public void onInterstitialDisplayed(Ad ad) {
         }

         public void onError(Ad ad, AdError adError) {
            SearchFragment.this.interstitialAd.destroy();
            showStartAppAd();
         }

         public void onAdLoaded(Ad ad) {
            SearchFragment.this.interstitialAd.show();
         }

         public void onAdClicked(Ad ad) {
         }

         public void onLoggingImpression(Ad ad) {
         }
      });
      this.interstitialAd.loadAd();
   }

   public void showStartAppAd() {
      // Initialises the StartApp SDK on every call. If no ad is ready, one is loaded and shown
      // when it arrives; after any show, another ad is loaded for later.
      StartAppAd.init(getActivity(), getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
      this.startAppAd = new StartAppAd(getActivity());
      StartAppAd.disableSplash();
      if (!SearchFragment.this.startAppAd.isReady()) {
         SearchFragment.this.startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
               SearchFragment.this.startAppAd.showAd();
               SearchFragment.this.startAppAd.loadAd();
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
            }
         });
         return;
      }
      SearchFragment.this.startAppAd.showAd();
      SearchFragment.this.startAppAd.loadAd();
   }

   /**
    * Waits two seconds in the background, then shows an ad from the network stored in preferences:
    * 0 is StartApp, 1 is the Facebook interstitial, and any other value shows nothing.
    */
   private void showAdAfterDelay(){
      new LoadTask(activity) {
         @Override
         protected void doInBackground() {
            try {
               Thread.sleep(2000);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         @Override
         protected void onPostExecute() {
            super.onPostExecute();
            // The user may have left the screen during the wait.
            if (!isAdded()) return;
            if (preferences.getAdNetwork() == 0){
               showStartAppAd();
            } else if(preferences.getAdNetwork() == 1){
               loadInterstitialAd();
            }
         }
      }.start();
   }
}
