/*
 * Startup screen that runs two background jobs and then opens the main screen. It clears stale
 * download records, and it fetches remote configuration into AppPreferences behind a progress
 * dialog that cannot be cancelled. It then opens one of three main screens and finishes. The fetch
 * thread always ends with notifyResult(1), whose message reaches handler on the main thread, so
 * the next screen opens whether or not the fetch succeeded. onCreate resets the player mode and
 * floating video before that message can be handled.
 */
package com.meldanex.playerss;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.meldanex.playerss.object.VideoObject;

import org.json.JSONObject;

import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.VideoCache;
import unnamed.StartupHelper;
import unnamed.ApiConfig;
import unnamed.NetworkUtils;

public class GoMainActivity extends Activity {

    private AppPreferences settings;
    private VideoCache videoRepository;

    /**
     * Written by the fetch thread and read on the main thread when the next screen starts; stays
     * empty if the fetch fails before it is read.
     */
    private String versionApp = "";
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.touch_main_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        settings = new AppPreferences(getApplicationContext());
        videoRepository = new VideoCache(getApplicationContext());

        // Runs on its own thread and is not awaited, so the next screen may open before it
        // finishes.
        sanitizeVideos();
        StartupHelper.init(this);
        AppUtils.init();

        fetchRemoteConfig();

        // These run before handler sees the fetch result, because its message waits in the main
        // thread's queue until onCreate returns.
        settings.setPlayerMode(0);
        settings.setFloatVideo("");
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog if the screen is destroyed while it is still showing.
        hideLoading();
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //==============================================================================================
    // METHODS
    //==============================================================================================

    /**
     * Fetches the Server REST API to get administrator configurations.
     */
    public void fetchRemoteConfig() {
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The app's package name is appended to ApiConfig.CONFIG_URL.
                    String url = ApiConfig.CONFIG_URL + getPackageName();
                    String response = NetworkUtils.request(url, null);
                    // An empty response skips parsing and leaves the stored settings unchanged.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject configJson = new JSONObject(response);

                        // Every key except publisherid is read before any setting is written. A
                        // missing or mistyped key among them jumps to the catch and saves nothing,
                        // though versionApp keeps its value if already read. A bad publisherid
                        // fails only after the other settings are saved.
                        int admobEnable = configJson.getInt("admobEnable");
                        versionApp = configJson.getString("versionApp");
                        String youtube_api_key = configJson.getString("youtube_api_key");
                        int isEnable = configJson.getInt("isEnablePlayer");

                        int isDownsload = configJson.getInt("isDownload");
                        int isHD = configJson.getInt("isHD");

                        String packageNameMarketing = configJson.getString("packageNameMarketing");

                        String strSeparatorYT = configJson.getString("strSeparatorYT");

                        String admodLarge = configJson.getString("admodLarge");

                        int developer = configJson.getInt("developer");
                        int adspaceid = configJson.getInt("adspaceid");

                        settings.setAdmobEnable(admobEnable);
                        settings.setYoutubeApiKey(youtube_api_key);
                        settings.setEnablePlayer(isEnable);

                        settings.setDownloadEnabled(isDownsload);
                        settings.setHdEnabled(isHD);

                        settings.setPackageNameMarketing(packageNameMarketing);
                        settings.setSeparatorYT(strSeparatorYT);

                        settings.setAdmodLarge(admodLarge);
                        settings.setDeveloper(developer);
                        settings.setAdspaceId(adspaceid);
                        settings.setPublisherId(configJson.getInt("publisherid"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try/catch, so the main screen opens even when the request or
                // parsing fails.
                notifyResult(1);
            }
        }).start();
    }

    public void notifyResult(int type){
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("message1", type);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and can dismiss the dialog and start activities.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int message = msg.getData().getInt("message1");
            // A screen destroyed meanwhile (rotated, say) leaves the main screen to its successor.
            if (message == 1 && !isDestroyed()) {
                hideLoading();
                openMainScreen();
            }
        }
    };

    private void showLoading(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        // Not cancelable; only the handler dismisses it once the fetch ends, or onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideLoading(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on its own thread so the database pass does not block startup.
     */
    private void sanitizeVideos() {
        new Thread(new Runnable() {
            @Override public void run() {
                List<VideoObject> videos = videoRepository.getVideos();
                for (VideoObject video : videos) {
                    // A video whose downloaded file is gone gets localPath "" and downloadState 0
                    // and is written back; videos whose file is present are left as they are.
                    if (!AppUtils.hasDownloadedFile(video)) {
                        video.setLocalPath("");
                        video.setDownloadState(0);
                        videoRepository.updateVideo(video);
                    }
                }
            }
        }).start();
    }

    private void openMainScreen(){
        // getEnablePlayer() picks the screen: 0 opens MainActivity, 1 opens MainActivityFloating,
        // and any other value opens MainActivityFloatingWebview. Each receives versionApp as
        // strVersionApp.
        if(settings.getEnablePlayer() == 0){
            Intent i1 = new Intent(getApplicationContext(), MainActivity.class);
            i1.putExtra("strVersionApp", versionApp);
            startActivity(i1);
        } else if(settings.getEnablePlayer() ==1){
            Intent i2 = new Intent(getApplicationContext(), MainActivityFloating.class);
            i2.putExtra("strVersionApp", versionApp);
            startActivity(i2);
        } else {
            Intent i = new Intent(getApplicationContext(), MainActivityFloatingWebview.class);
            i.putExtra("strVersionApp", versionApp);
            startActivity(i);
        }
        // Finishes so that back from the main screen does not return here.
        finish();
    }
}
