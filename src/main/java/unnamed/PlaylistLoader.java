/*
 * Keeps the user's playlists in two tables of VideoCache's database: one row per playlist, and one
 * membership row per playlist and video pair. Every method reaches the database through the single
 * VideoCache the constructor makes, and video details are stored through it too. A playlist's
 * videos are therefore read by joining its memberships to the video rows, and writes that touch
 * several rows run inside one transaction.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

/**
 * The user's own playlists in SQLite (the same database file as VideoCache). A playlist holds
 * video ids; the videos themselves are rows of VideoCache.
 */
public class PlaylistLoader {

    static final String TABLE_PLAYLISTS = "playlists";
    static final String COL_ID = "id";
    static final String COL_NAME = "name";
    static final String TABLE_PLAYLIST_VIDEOS = "playlist_videos";
    static final String COL_PLAYLIST_ID = "playlist_id";
    static final String COL_VIDEO_ID = "video_id";

    private final VideoCache videoCache;

    public PlaylistLoader(Context context) {
        videoCache = new VideoCache(context);
    }

    /** All playlists in the order they were created, each with its number of videos. */
    public ArrayList<Playlist> getPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        // The LEFT JOIN keeps playlists that have no memberships. COUNT over the joined video_id
        // counts only matches that are not null, so an empty playlist reports 0. Ordering by the
        // AUTOINCREMENT id gives creation order.
        Cursor cursor = videoCache.getDatabase().rawQuery(
                "SELECT p." + COL_ID + ", p." + COL_NAME + ", COUNT(pv." + COL_VIDEO_ID + ")"
                        + " FROM " + TABLE_PLAYLISTS + " p LEFT JOIN " + TABLE_PLAYLIST_VIDEOS + " pv"
                        + " ON pv." + COL_PLAYLIST_ID + " = p." + COL_ID
                        + " GROUP BY p." + COL_ID + " ORDER BY p." + COL_ID, null);
        try {
            while (cursor.moveToNext()) {
                Playlist playlist = new Playlist();
                playlist.setId(cursor.getLong(0));
                playlist.setName(cursor.getString(1));
                playlist.setVideoCount(cursor.getInt(2));
                playlists.add(playlist);
            }
        } finally {
            cursor.close();
        }
        return playlists;
    }

    /** Creates a playlist and returns its id. */
    public long addPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        // Returns the new row id, or -1 when the insert fails.
        return videoCache.getDatabase().insert(TABLE_PLAYLISTS, null, values);
    }

    /** Deletes a playlist with its video memberships. */
    public void deletePlaylist(long playlistId) {
        SQLiteDatabase db = videoCache.getDatabase();
        String[] args = new String[]{String.valueOf(playlistId)};
        // Both deletes run in one transaction, so a failure never leaves the playlist or its
        // memberships half removed.
        db.beginTransaction();
        try {
            db.delete(TABLE_PLAYLIST_VIDEOS, COL_PLAYLIST_ID + " = ?", args);
            db.delete(TABLE_PLAYLISTS, COL_ID + " = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Adds videos to a playlist; a video already in it is not added again. */
    public void addVideos(long playlistId, ArrayList<VideoObject> videos) {
        SQLiteDatabase db = videoCache.getDatabase();
        // storeIfAbsent goes through the same open database, so the video rows and membership rows
        // of the whole loop commit together or not at all.
        db.beginTransaction();
        try {
            for (VideoObject video : videos) {
                // The video row must exist, because getVideos uses an inner join and would leave
                // the video out. A video that is already stored keeps its row unchanged.
                videoCache.storeIfAbsent(video);
                ContentValues values = new ContentValues();
                values.put(COL_PLAYLIST_ID, playlistId);
                values.put(COL_VIDEO_ID, video.getVideoId());
                // The table's key is (playlist_id, video_id), so adding the same pair again is
                // ignored instead of failing the transaction.
                db.insertWithOnConflict(TABLE_PLAYLIST_VIDEOS, null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** A playlist's videos in the order they were added. */
    public ArrayList<VideoObject> getVideos(long playlistId) {
        // The inner join leaves out any membership whose video row is missing. Each new membership
        // gets a rowid above all existing ones, so ordering by rowid gives the order in which
        // videos were added.
        Cursor cursor = videoCache.getDatabase().rawQuery(
                "SELECT v.* FROM " + TABLE_PLAYLIST_VIDEOS + " pv JOIN " + VideoCache.TABLE_VIDEOS + " v"
                        + " ON v." + COL_VIDEO_ID + " = pv." + COL_VIDEO_ID
                        + " WHERE pv." + COL_PLAYLIST_ID + " = ? ORDER BY pv.rowid",
                new String[]{String.valueOf(playlistId)});
        return VideoCache.readVideos(cursor);
    }
}
