/*
 * Each public method builds a service path, passes it to firstPage or nextPage (both of which go
 * through fetch), and turns the JSON body into objects with a parse method. firstPage resets
 * lastUrl, nextPageToken and totalCount before fetching, and fetch updates the token and total
 * from each good page. A load-more call therefore only continues the request most recently started
 * on the same instance. Because every public instance method is synchronized, a page request and
 * the state it writes never interleave with another request.
 */
package unnamed;

import android.content.Context;

import com.meldanex.playerss.object.ChannelObject;
import com.meldanex.playerss.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the video-data service (ApiConfig.SERVER_URL): searches, popular videos, a channel's
 * videos and playlists, a playlist's videos, related videos and search suggestions. Every call
 * blocks (callers run it on a background thread) and returns a list, empty on failure, never null.
 * One instance keeps the paging state of its last first-page request (the request, the next page
 * token and the total the service reported); the matching load-more method fetches the next page
 * of that request and returns an empty list once there is none.
 */
public class ContentRepository {

    /**
     * Page size asked for the channel videos, channel playlists and playlist videos: their callers
     * page only once 20 rows are shown. Searches, popular and related use the service's own page
     * size (10).
     */
    private static final String PAGE_OF_20 = "?maxResults=20";

    /**
     * lastUrl and nextPageToken are read and written only inside the synchronized methods, which
     * keeps them under the instance lock.
     */
    private String lastUrl = "";
    private String nextPageToken = "";
    /** Read by the screens on the main thread while a page may be loading, so not behind the lock. */
    private volatile int totalCount = 0;

    /** The context is not needed to read the service; callers pass one for each list. */
    public ContentRepository(Context context) {
    }

    /** The total number of results the service reported for the last request. */
    public int getTotalCount() {
        return totalCount;
    }

    // ---------------------------------------------------------------- searches

    public synchronized ArrayList<VideoObject> searchVideos(String query) {
        // The search, popular and related paths carry no maxResults, so the service's own page
        // size applies.
        return parseVideos(firstPage("/search?type=video&q=" + encode(query)));
    }

    /**
     * Continues whatever first-page request ran last on this instance, which is the search only if
     * nothing else ran since. The other load-more methods share the same state.
     */
    public synchronized ArrayList<VideoObject> loadMoreSearchResults() {
        return parseVideos(nextPage());
    }

    public synchronized ArrayList<PlaylistItem> searchPlaylists(String query) {
        return parsePlaylists(firstPage("/search?type=playlist&q=" + encode(query)));
    }

    public synchronized ArrayList<PlaylistItem> loadMorePlaylists() {
        return parsePlaylists(nextPage());
    }

    public synchronized ArrayList<ChannelObject> searchChannels(String query) {
        return parseChannels(firstPage("/search?type=channel&q=" + encode(query)));
    }

    public synchronized ArrayList<ChannelObject> loadMoreChannels() {
        return parseChannels(nextPage());
    }

    // ---------------------------------------------------------------- popular (DiscoverFragment)

    public synchronized ArrayList<VideoObject> getPopularVideos() {
        return parseVideos(firstPage("/popular"));
    }

    public synchronized ArrayList<VideoObject> loadMorePopularVideos() {
        return parseVideos(nextPage());
    }

    // ---------------------------------------------------------------- channels and playlists

    /** The first page of a channel's videos; channelId as the channel items carry it. */
    public synchronized ArrayList<VideoObject> getChannelVideos(String channelId) {
        // PAGE_OF_20 puts a query string on the URL already, which is why nextPage then joins the
        // token with &.
        return parseVideos(firstPage("/channel/" + encode(channelId) + "/videos" + PAGE_OF_20));
    }

    /** The next page of the channel videos. */
    public synchronized ArrayList<VideoObject> getNextPage() {
        // Like every load-more method, this continues the last first-page request, whichever kind
        // it was.
        return parseVideos(nextPage());
    }

    /** The first page of a channel's playlists. */
    public synchronized ArrayList<PlaylistItem> getPlaylists(String channelId) {
        return parsePlaylists(firstPage("/channel/" + encode(channelId) + "/playlists" + PAGE_OF_20));
    }

    public synchronized ArrayList<PlaylistItem> getMorePlaylists() {
        return parsePlaylists(nextPage());
    }

    public synchronized ArrayList<VideoObject> getPlaylistVideos(String playlistId) {
        return parseVideos(firstPage("/playlist/" + encode(playlistId) + "/videos" + PAGE_OF_20));
    }

    public synchronized ArrayList<VideoObject> loadMorePlaylistVideos() {
        return parseVideos(nextPage());
    }

    public synchronized ArrayList<VideoObject> getRelatedVideos(String videoId) {
        return parseVideos(firstPage("/related/" + encode(videoId)));
    }

    public synchronized ArrayList<VideoObject> getMoreRelatedVideos() {
        return parseVideos(nextPage());
    }

    // ---------------------------------------------------------------- suggestions

    /** Search suggestions for the typed text; an empty list on failure. */
    public static List<String> getSuggestions(String query, String apiKey) {
        // The method is static, so it reads and writes no paging state and can run alongside a
        // paged load.
        ArrayList<String> result = new ArrayList<String>();
        String url = ApiConfig.SERVER_URL + "/suggest?q=" + encode(query);
        // The key parameter is added only when a key is given.
        if (apiKey != null && apiKey.length() > 0) url += "&key=" + encode(apiKey);
        String body = NetworkUtils.request(url, null);
        // An empty body means the request failed, and the result stays an empty list.
        if (body.length() == 0) return result;
        try {
            JSONArray array = new JSONArray(body);
            // If an element fails to parse, the suggestions already added are still returned.
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    // ---------------------------------------------------------------- paging

    /** Starts a new paged request and returns its first page ("" on failure). */
    private String firstPage(String pathAndQuery) {
        // The token and total are cleared first, so a failed first page leaves nextPage nothing to
        // continue and getTotalCount at 0.
        lastUrl = ApiConfig.SERVER_URL + pathAndQuery;
        nextPageToken = "";
        totalCount = 0;
        return fetch(lastUrl);
    }

    /** The next page of the last request, or "" when there is none. */
    private String nextPage() {
        if (nextPageToken.length() == 0) return "";
        // The token is joined with ? or & depending on whether lastUrl already has a query:
        // /popular gets ?pageToken=T, while .../videos?maxResults=20 gets &pageToken=T.
        return fetch(lastUrl + (lastUrl.indexOf('?') < 0 ? "?" : "&") + "pageToken=" + encode(nextPageToken));
    }

    /** Fetches a page and records its total and next page token; "" on failure (state kept). */
    private String fetch(String url) {
        String body = NetworkUtils.request(url, null);
        if (body.length() == 0) return "";
        try {
            JSONObject page = new JSONObject(body);
            // A page without totalResults keeps the previous total. A page without nextPageToken
            // clears the token, which ends the paging.
            totalCount = page.optInt("totalResults", totalCount);
            nextPageToken = page.optString("nextPageToken", "");
            return body;
        } catch (JSONException e) {
            // new JSONObject throws before either field is written, so a malformed body leaves the
            // token and total as they were.
            e.printStackTrace();
            return "";
        }
    }

    private static JSONArray items(String body) throws JSONException {
        // A failed fetch and a page without items both become an empty array, so the parsers
        // return empty lists.
        if (body.length() == 0) return new JSONArray();
        JSONArray items = new JSONObject(body).optJSONArray("items");
        return items != null ? items : new JSONArray();
    }

    /**
     * Missing fields default to empty text or 0, so every object item yields a video. An element
     * that is not an object throws, ending the loop with the videos parsed so far.
     */
    private static ArrayList<VideoObject> parseVideos(String body) {
        ArrayList<VideoObject> list = new ArrayList<VideoObject>();
        try {
            JSONArray items = items(body);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                VideoObject video = new VideoObject();
                video.setVideoId(item.optString("id", ""));
                video.setTitle(item.optString("title", ""));
                video.setAuthor(item.optString("author", ""));
                video.setThumbnail(item.optString("thumbnail", ""));
                video.setDuration(item.optLong("duration", 0));
                list.add(video);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same pattern as parseVideos, with the playlist fields.
     */
    private static ArrayList<PlaylistItem> parsePlaylists(String body) {
        ArrayList<PlaylistItem> list = new ArrayList<PlaylistItem>();
        try {
            JSONArray items = items(body);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                PlaylistItem playlist = new PlaylistItem();
                playlist.setId(item.optString("id", ""));
                playlist.setName(item.optString("name", ""));
                playlist.setThumbnail(item.optString("thumbnail", ""));
                playlist.setAuthor(item.optString("author", ""));
                playlist.setVideoCount(item.optLong("videoCount", 0));
                list.add(playlist);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same pattern as parseVideos, with the channel fields.
     */
    private static ArrayList<ChannelObject> parseChannels(String body) {
        ArrayList<ChannelObject> list = new ArrayList<ChannelObject>();
        try {
            JSONArray items = items(body);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ChannelObject channel = new ChannelObject();
                channel.setId(item.optString("id", ""));
                channel.setTitle(item.optString("title", ""));
                channel.setBannerUrl(item.optString("bannerUrl", ""));
                channel.setAvatarUrl(item.optString("avatarUrl", ""));
                channel.setSubscriberCount(item.optLong("subscriberCount", 0));
                list.add(channel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static String encode(String text) {
        try {
            // URLEncoder turns spaces into + and null into an empty value. UTF-8 support is
            // guaranteed by the Java platform, so the catch branch is not reached in practice.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
