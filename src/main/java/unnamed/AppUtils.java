/*
 * Static helpers used across the screens and player services, each reading what it needs at call
 * time, so no call order is required. playVideo sends a list either to a new PlayerActivity or, by
 * broadcast, to a player already running, depending on the stored launch mode. The colour helpers
 * derive every shade from the single stored theme colour through darken. loadVideoLinks makes a
 * blocking server request and writes its result into the VideoObject it is given. Every helper
 * that starts an activity adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, because
 * a plain context cannot start an activity without a new task.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.meldanex.playerss.PlayerActivity;
import com.meldanex.playerss.object.VideoObject;

import org.json.JSONObject;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers shared by the screens and the player services: playing a list of videos, the
 * colours derived from the stored theme colour, links and sharing, device facts, and the stream
 * links of a video from the server.
 */
public class AppUtils {

    /** Broadcast the floating players and the player screen receive to play a list from a position. */
    private static final String ACTION_ITEM_CLICKED = "action.movie.playerss.ACTION_ITEM_CLICKED";

    /**
     * The private constructor prevents instances; every member is static.
     */
    private AppUtils() {
    }

    /**
     * Start-up hook called once by GoMainActivity. AppUtils keeps no state of its own (every helper
     * reads what it needs when called), so there is nothing to prepare.
     */
    public static void init() {
    }

    /** True when the video has a downloaded file recorded and that file still exists. */
    public static boolean hasDownloadedFile(VideoObject video) {
        // TextUtils.isEmpty covers both null and an empty path, so a video that was never
        // downloaded returns false without touching the file system.
        String path = video.getLocalPath();
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Plays the list from the given position with the stored launch mode: 0 opens PlayerActivity
     * with the extras "videoLists" and "videoPosition"; the floating modes, and a call from the
     * player screen itself, broadcast ACTION_ITEM_CLICKED with the same extras to the running
     * player, and only for a position inside the list. The list is copied without the null loading
     * row that paged lists keep at their end.
     */
    public static void playVideo(Context context, ArrayList<VideoObject> videos, int position) {
        // Filtering keeps the remaining videos in order. A paged list holds a null only as its
        // trailing loading row, so a tapped position still points at the same video in the copy.
        ArrayList<VideoObject> list = new ArrayList<VideoObject>();
        for (VideoObject video : videos) {
            if (video != null) {
                list.add(video);
            }
        }
        // The launch mode is read on every call. PlayerActivity always takes the broadcast branch,
        // so a tap inside the player updates the running screen instead of stacking a new one.
        if (new AppPreferences(context).getEnablePlayer() == 0 && !(context instanceof PlayerActivity)) {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putParcelableArrayListExtra("videoLists", list);
            intent.putExtra("videoPosition", position);
            // A service or application context cannot start an activity outside a new task, hence
            // the flag.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else if (position >= 0 && position < list.size()) {
            Intent intent = new Intent(ACTION_ITEM_CLICKED);
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(context.getPackageName());
            intent.putParcelableArrayListExtra("videoLists", list);
            intent.putExtra("videoPosition", position);
            context.sendBroadcast(intent);
        }
    }

    /** Opens a web or store link. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no installed app can view the URI, the exception is logged and the call returns
        // quietly.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Opens the share chooser with a text. */
    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick a target each time instead of using a default share app.
        Intent chooser = Intent.createChooser(send, "Share");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** Shares the video's title and its YouTube link. */
    public static void shareVideo(Context context, VideoObject video) {
        // The link is built from the video id alone, with the title in front and a space between
        // them.
        shareText(context, video.getTitle() + " https://www.youtube.com/watch?v=" + video.getVideoId());
    }

    /** Opens the mail app with a feedback message about this app. */
    public static void sendFeedback(Context context) {
        // ACTION_SENDTO with a mailto: URI restricts handlers to mail apps. No recipient is set,
        // so the user fills one in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // The subject uses the app's label as shown on the device.
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + appName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The stored theme colour; 0 (not chosen) is black. Toolbars and the player use it. */
    public static int getPrimaryColor(Context context) {
        // A stored 0 returns Color.BLACK, and darken keeps black black, so every derived shade is
        // also black.
        int color = new AppPreferences(context).getThemeColor();
        return color == 0 ? Color.BLACK : color;
    }

    /** A dark shade of the theme colour for the screens' content and the side menu. */
    public static int getBackgroundColor(Context context) {
        // Factor 0.6 turns a channel value of 200 into 120.
        return darken(getPrimaryColor(context), 0.6f);
    }

    /** A slightly darker shade of the theme colour for the status bar. */
    public static int getStatusBarColor(Context context) {
        return darken(getPrimaryColor(context), 0.8f);
    }

    /**
     * Scales each RGB channel by factor and truncates toward zero, keeping alpha; factors below 1
     * darken. For example, red 255 at 0.8 gives 204.
     */
    private static int darken(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    /** True when the system's auto-rotate setting is on. */
    public static boolean isAutoRotateOn(Context context) {
        // The default of 0 makes a missing setting count as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /** Height of a 16:9 video of the given width. */
    public static int getVideoHeight(int width) {
        // Multiplying before dividing keeps integer precision: width 1080 gives 1080*9/16 = 607,
        // with 607.5 truncated.
        return width * 9 / 16;
    }

    /** Height of the system status bar in pixels, 0 when the system names none. */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no such platform dimen exists, hence the id > 0 test.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * True only when there is an active network and it is connected; with no active network, info
     * is null and the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sets the list's height to the height of all its rows, so a list inside a ScrollView shows
     * every row.
     */
    public static void updateListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Measuring rows with AT_MOST of the current width lets their text wrap as it will on
        // screen. Before the first layout the width is 0, so rows are measured without a width
        // limit.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for every row, so the cost
            // grows with the item count.
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers lie only between rows. With 4 rows of 100px, divider 2 and padding 8+8, the
        // height is 400 + 6 + 16 = 422; max(0, ...) keeps an empty list from subtracting a
        // divider.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        // Applying the new params and requesting layout makes the parent re-measure with the full
        // height.
        listView.requestLayout();
    }

    /** The channel id as the server's channel videos request takes it. */
    public static String formatChannelId(String channelId) {
        // Only surrounding whitespace is removed; a null id throws NullPointerException.
        return channelId.trim();
    }

    /** The channel id as the server's channel playlists request takes it. */
    public static String formatId(String channelId) {
        // Same trimming as formatChannelId, kept separate for the playlists request.
        return channelId.trim();
    }

    /** Lower case without accents, for searching ("Café" and "cafe" match). */
    public static String normalizeText(String text) {
        // NFD splits an accented letter into its base letter plus a combining mark, and the regex
        // then strips the marks. Locale.ROOT avoids locale-specific lowercasing such as the
        // Turkish dotless i.
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase(Locale.ROOT);
    }

    /** Deletes a file; an empty path or a missing file deletes nothing. */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // File.delete returns false for a missing file too, so false covers both a missing file
        // and a failed delete.
        return new File(path).delete();
    }

    /**
     * Fetches the video's stream links from the server (GET SERVER_URL/links/{id}, a blocking call
     * for a worker thread) and stores them in hdUrl and sdUrl. A quality the server lacks gets the
     * other one's link. Returns false, leaving the video unchanged, when no link came back.
     */
    public static boolean loadVideoLinks(Context context, VideoObject video) {
        // The id is URI-encoded so it stays a single path segment.
        String response = NetworkUtils.request(
                ApiConfig.SERVER_URL + "/links/" + Uri.encode(video.getVideoId()), null);
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            JSONObject links = new JSONObject(response);
            String hd = links.optString("hd", "");
            String sd = links.optString("sd", "");
            // Returning before any setter runs leaves the video's earlier links in place.
            if (TextUtils.isEmpty(hd) && TextUtils.isEmpty(sd)) {
                return false;
            }
            // Example: with hd empty and sd "x", both hdUrl and sdUrl become "x".
            video.setHdUrl(TextUtils.isEmpty(hd) ? sd : hd);
            video.setSdUrl(TextUtils.isEmpty(sd) ? hd : sd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Fetches the video's stream links again (the players' retry), with the same contract. */
    public static boolean reloadVideoLinks(Context context, VideoObject video) {
        // All behaviour lives in loadVideoLinks, so changing that method changes the retry too.
        return loadVideoLinks(context, video);
    }
}
