/*
 * Offers a grid of theme colors plus share, rate and feedback actions. Picking a color saves it in
 * preferences and broadcasts the color-change action. This fragment's own receiver, registered in
 * initViews, answers that broadcast by repainting the grid and the color strip, as other screens
 * listening for the same action do.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.meldanex.playerss.R;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
   View shareButton;
   View rateButton;
   View feedbackButton;
   View colorView;
   AppPreferences prefs;
   private RecyclerView colorList;
   private ColorAdapter colorAdapter;
   /**
    * Reacts only to the color-change action, re-reading the primary color through applyTheme.
    */
   private BroadcastReceiver colorReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String name = intent.getAction();
         if (name.equals("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE")) {
            applyTheme();
         }
      }
   };

   @Override
   protected void initViews(View view) {
      prefs = new AppPreferences(activity);
      colorAdapter =  new ColorAdapter(activity);
      this.colorList = (RecyclerView) view.findViewById(R.id.recycler_view_color);
      colorList.setHasFixedSize(true);
      // Six colors per row.
      GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 6);
      colorList.setLayoutManager(gridLayoutManager);
      colorList.setAdapter(colorAdapter);
      colorAdapter.setOnColorClickListener(new ColorAdapter.OnColorClickListener(){
         @Override
         public void onColorClick(View view, int pos){
            // The color is saved before the broadcast, so receivers that repaint in response find
            // the new value already stored.
            prefs.setThemeColor(colorAdapter.getColor(pos));
            activity.sendBroadcast(new Intent("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE"));
         }
      });


      shareButton = view.findViewById(R.id.view_share);
      rateButton = view.findViewById(R.id.view_rate);
      feedbackButton = view.findViewById(R.id.view_feedback);
      colorView = view.findViewById(R.id.view_color2);
      shareButton.setOnClickListener(this);
      rateButton.setOnClickListener(this);
      feedbackButton.setOnClickListener(this);

      // Applied once here, then again on each color-change broadcast.
      applyTheme();
      registerColorReceiver();
   }

   private void applyTheme(){
      colorList.setBackgroundColor(AppUtils.getPrimaryColor(activity));
      colorView.setBackgroundColor(AppUtils.getPrimaryColor(activity));
   }

   @Override
   protected int getLayoutId() {
      return R.layout.setting_fragment;
   }

   @Override
   public void onDestroy() {
      try{
         // Wrapped because unregistering a receiver that is not registered throws, and that must
         // not skip super.onDestroy.
         getActivity().unregisterReceiver(this.colorReceiver);
      }catch(Exception ex){
         ex.printStackTrace();
      }
      super.onDestroy();
   }

   private void registerColorReceiver(){
      IntentFilter filter = new IntentFilter();
      filter.addAction("action.movie.playerss.INTENT_CHANGE_COLOR_STYLE");
      getActivity().registerReceiver(colorReceiver, filter);
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.view_share:
            // Share sends the store listing address built from this package name, and rate opens
            // that same address.
            AppUtils.shareText(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            break;
         case R.id.view_rate:
            AppUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            break;
         case R.id.view_feedback:
            AppUtils.sendFeedback(activity);
            break;
      }
   }
}
