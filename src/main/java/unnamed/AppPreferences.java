/*
 * Wraps one private SharedPreferences file behind typed getters and setters. A getter returns 0,
 * false or "" when its key is absent. Each setter is its own apply(): the in-memory value changes
 * at once and the disk write happens later. Some getters and setters with different names share a
 * key: getAdEnabled with setAdmobEnable, and getCacheMode with setDownloadEnabled. Some keys have
 * only a getter or only a setter here.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in one SharedPreferences file. Each meaning has one key, one
 * getter and one setter. Values from the remote configuration are stored by GoMainActivity; a
 * getter that nothing in the app writes reads its own key with the neutral default (0, false or "").
 */
public class AppPreferences {

    /** Name of the SharedPreferences file. */
    public static final String PREFS_NAME = "playerss_settings";

    /**
     * These strings are the names stored on disk. Renaming one loses any value saved under the old
     * name.
     */
    public static final String KEY_THEME_COLOR = "theme_color";
    public static final String KEY_DISCOVER_MODE = "discover_mode";
    public static final String KEY_PLAYER_MODE = "player_mode";
    public static final String KEY_ENABLE_PLAYER = "enable_player";
    public static final String KEY_APP_RUNNING = "app_running";
    public static final String KEY_FULL_SCREEN = "full_screen";
    public static final String KEY_HISTORY_COUNTER = "history_counter";
    public static final String KEY_LAST_VERSION_CODE = "last_version_code";
    public static final String KEY_FACEBOOK_INTERSTITIAL_ID = "facebook_interstitial_id";
    public static final String KEY_AD_NETWORK = "ad_network";
    public static final String KEY_AD_FREE = "ad_free";
    public static final String KEY_AD_FREQUENCY = "ad_frequency";
    public static final String KEY_SEARCH_COUNT = "search_count";
    public static final String KEY_FEATURE_LEVEL = "feature_level";
    public static final String KEY_BACKGROUND_PLAY_LEVEL = "background_play_level";
    public static final String KEY_OOPS_DIALOG_HIDDEN = "oops_dialog_hidden";
    public static final String KEY_HARDWARE_KEY_PRESSED = "hardware_key_pressed";
    public static final String KEY_PLAYING_VIDEO_ID = "playing_video_id";
    public static final String KEY_PLAYER_ACTIVE = "player_active";
    public static final String KEY_CACHE_MODE = "cache_mode";
    public static final String KEY_REPEAT_MODE = "repeat_mode";
    public static final String KEY_SHUFFLE = "shuffle";
    public static final String KEY_FINISH_ON_HARDWARE_STOP = "finish_on_hardware_stop";
    public static final String KEY_FLOAT_VIDEO = "float_video";
    // Values of the remote configuration (GoMainActivity).
    public static final String KEY_ADMOB_ENABLE = "admob_enable";
    public static final String KEY_YOUTUBE_API_KEY = "youtube_api_key";
    public static final String KEY_HD_ENABLED = "hd_enabled";
    public static final String KEY_PACKAGE_NAME_MARKETING = "package_name_marketing";
    public static final String KEY_SEPARATOR_YT = "separator_yt";
    public static final String KEY_ADMOD_LARGE = "admod_large";
    public static final String KEY_DEVELOPER = "developer";
    public static final String KEY_ADSPACE_ID = "adspace_id";
    public static final String KEY_PUBLISHER_ID = "publisher_id";

    /**
     * Kept only for getPopupBackgroundColor; every other method goes through prefs.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This helper and the next four hold the only defaults and the only edit calls, so every key
     * behaves the same when it is absent.
     */
    private int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    private void putInt(String key, int value) {
        // apply() does not block. A getter called right after still sees the new value, because
        // the in-memory copy is updated at once.
        prefs.edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private String getString(String key) {
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // Theme colour (ARGB); 0 means not chosen yet.

    public int getThemeColor() {
        return getInt(KEY_THEME_COLOR);
    }

    public void setThemeColor(int color) {
        putInt(KEY_THEME_COLOR, color);
    }

    /** Colour of the search suggestions popup: the screens' background shade of the theme colour. */
    public int getPopupBackgroundColor() {
        // Reads no preference; the colour is computed by AppUtils on every call.
        return AppUtils.getBackgroundColor(context);
    }

    /** Above 0, the main screens show the DISCOVER entry. */
    public int getDiscoverMode() {
        // Returns 0 until something stores a value, so the DISCOVER entry stays hidden by default.
        return getInt(KEY_DISCOVER_MODE);
    }

    // Floating player state: 0 normal (mini), 1 expanded.

    public int getPlayerMode() {
        // Starts at 0, the mini player, before any mode has been stored.
        return getInt(KEY_PLAYER_MODE);
    }

    public void setPlayerMode(int mode) {
        putInt(KEY_PLAYER_MODE, mode);
    }

    // Launch mode from the configuration's isEnablePlayer: 0 MainActivity, 1 MainActivityFloating,
    // anything else MainActivityFloatingWebview.

    public int getEnablePlayer() {
        // An absent key gives 0, which selects MainActivity.
        return getInt(KEY_ENABLE_PLAYER);
    }

    public void setEnablePlayer(int mode) {
        putInt(KEY_ENABLE_PLAYER, mode);
    }

    // Whether a main screen is running.

    public boolean isAppRunning() {
        // False on a fresh install or after the file is cleared.
        return getBoolean(KEY_APP_RUNNING);
    }

    public void setAppRunning(boolean running) {
        putBoolean(KEY_APP_RUNNING, running);
    }

    // Whether the floating player is expanded full screen (the screens then use a black status bar).

    public boolean isFullScreen() {
        return getBoolean(KEY_FULL_SCREEN);
    }

    public void setFullScreen(boolean fullScreen) {
        putBoolean(KEY_FULL_SCREEN, fullScreen);
    }

    // Order stamp of the next history entry.

    public int getHistoryCounter() {
        // Starts at 0 on a fresh install.
        return getInt(KEY_HISTORY_COUNTER);
    }

    public void setHistoryCounter(int counter) {
        putInt(KEY_HISTORY_COUNTER, counter);
    }

    // Version code the update prompt was last shown for.

    public int getLastVersionCode() {
        // 0 until the prompt has been shown once.
        return getInt(KEY_LAST_VERSION_CODE);
    }

    public void setLastVersionCode(int versionCode) {
        putInt(KEY_LAST_VERSION_CODE, versionCode);
    }

    // Ads.

    public String getFacebookInterstitialId() {
        return getString(KEY_FACEBOOK_INTERSTITIAL_ID);
    }

    /** 0 StartApp, 1 Facebook. */
    public int getAdNetwork() {
        // An absent key gives 0, the first network listed.
        return getInt(KEY_AD_NETWORK);
    }

    /** 1 shows an ad on exit; stored from the configuration's admobEnable. */
    public int getAdEnabled() {
        // Reads KEY_ADMOB_ENABLE, the same key setAdmobEnable writes, even though the method names
        // differ.
        return getInt(KEY_ADMOB_ENABLE);
    }

    public void setAdmobEnable(int enable) {
        putInt(KEY_ADMOB_ENABLE, enable);
    }

    /**
     * Has no setter here, so it returns false unless something else writes the key.
     */
    public boolean isAdFree() {
        return getBoolean(KEY_AD_FREE);
    }

    public int getAdFrequency() {
        return getInt(KEY_AD_FREQUENCY);
    }

    public int getSearchCount() {
        return getInt(KEY_SEARCH_COUNT);
    }

    public void setSearchCount(int count) {
        putInt(KEY_SEARCH_COUNT, count);
    }

    // Player features.

    public int getFeatureLevel() {
        return getInt(KEY_FEATURE_LEVEL);
    }

    /** Above 0, playback goes on while the screen is off. */
    public int getBackgroundPlayLevel() {
        return getInt(KEY_BACKGROUND_PLAY_LEVEL);
    }

    public boolean isOopsDialogHidden() {
        return getBoolean(KEY_OOPS_DIALOG_HIDDEN);
    }

    public void setOopsDialogHidden(boolean hidden) {
        putBoolean(KEY_OOPS_DIALOG_HIDDEN, hidden);
    }

    /**
     * Write-only here; no getter reads this key.
     */
    public void setHardwareKeyPressed(boolean pressed) {
        putBoolean(KEY_HARDWARE_KEY_PRESSED, pressed);
    }

    public String getPlayingVideoId() {
        return getString(KEY_PLAYING_VIDEO_ID);
    }

    public void setPlayingVideoId(String videoId) {
        putString(KEY_PLAYING_VIDEO_ID, videoId);
    }

    public void setPlayerActive(boolean active) {
        putBoolean(KEY_PLAYER_ACTIVE, active);
    }

    /** 0 stream only, 1 stream and download, above 1 play an existing download. */
    public int getCacheMode() {
        // Shares KEY_CACHE_MODE with setDownloadEnabled, so it returns whatever the configuration
        // last stored, or 0 (stream only) before that.
        return getInt(KEY_CACHE_MODE);
    }

    /** 0 off, 1 repeat one, 2 repeat all. */
    public int getRepeatMode() {
        // Defaults to 0, off.
        return getInt(KEY_REPEAT_MODE);
    }

    public void setRepeatMode(int mode) {
        putInt(KEY_REPEAT_MODE, mode);
    }

    public boolean isShuffle() {
        // Defaults to false.
        return getBoolean(KEY_SHUFFLE);
    }

    public void setShuffle(boolean shuffle) {
        putBoolean(KEY_SHUFFLE, shuffle);
    }

    /** Above 0, the browse screens close on the hardware stop event. */
    public int getFinishOnHardwareStop() {
        // With the key absent it returns 0, so the browse screens stay open on that event.
        return getInt(KEY_FINISH_ON_HARDWARE_STOP);
    }

    /**
     * Write-only here; no getter reads KEY_FLOAT_VIDEO.
     */
    public void setFloatVideo(String videoId) {
        putString(KEY_FLOAT_VIDEO, videoId);
    }

    // Remaining values of the remote configuration.

    public String getYoutubeApiKey() {
        return getString(KEY_YOUTUBE_API_KEY);
    }

    public void setYoutubeApiKey(String key) {
        putString(KEY_YOUTUBE_API_KEY, key);
    }

    /** The config's isDownload is the floating player's cache mode. */
    public void setDownloadEnabled(int enabled) {
        // Writes the key that getCacheMode reads.
        putInt(KEY_CACHE_MODE, enabled);
    }

    /**
     * This setter and the ones below have no getter here; they only record configuration values
     * under their keys.
     */
    public void setHdEnabled(int enabled) {
        putInt(KEY_HD_ENABLED, enabled);
    }

    public void setPackageNameMarketing(String packageName) {
        putString(KEY_PACKAGE_NAME_MARKETING, packageName);
    }

    public void setSeparatorYT(String separator) {
        putString(KEY_SEPARATOR_YT, separator);
    }

    public void setAdmodLarge(String id) {
        putString(KEY_ADMOD_LARGE, id);
    }

    public void setDeveloper(int developer) {
        putInt(KEY_DEVELOPER, developer);
    }

    public void setAdspaceId(int id) {
        putInt(KEY_ADSPACE_ID, id);
    }

    public void setPublisherId(int id) {
        putInt(KEY_PUBLISHER_ID, id);
    }
}
