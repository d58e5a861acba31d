/*
 * Stores each video once in a single SQLite table keyed by video id, and answers the library,
 * history and lookup queries from it. Three kinds of write share that row. Players write the whole
 * video through store, library and playlist adds create the row only when it is missing through
 * storeIfAbsent, and the library flag and its date are set apart from the video fields. The nested
 * helper creates this table and PlaylistLoader's two tables in one file, and readVideos turns any
 * cursor over the video columns into objects for both classes.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

/**
 * The app's store of videos in SQLite: one row per video id, holding the played history order,
 * the library flag with the date added, and the downloaded file. PlaylistLoader keeps the user's
 * playlists in the same database file.
 *
 * Stream links (hdUrl, sdUrl) are not stored: they are signed and expire, so a stored video comes
 * back with them empty and the players fetch fresh ones.
 */
public class VideoCache {

    /**
     * Package-visible so PlaylistLoader can join its memberships to this table.
     */
    static final String TABLE_VIDEOS = "videos";
    private static final String COL_ID = "video_id";
    private static final String COL_TITLE = "title";
    private static final String COL_AUTHOR = "author";
    private static final String COL_THUMBNAIL = "thumbnail";
    private static final String COL_DURATION = "duration";
    private static final String COL_LOCAL_PATH = "local_path";
    private static final String COL_DOWNLOAD_STATE = "download_state";
    private static final String COL_HISTORY_ORDER = "history_order";
    private static final String COL_IN_LIBRARY = "in_library";
    private static final String COL_DATE_ADDED = "date_added";

    /** History order of a row stored by a library or playlist add, never by a player. */
    private static final int NOT_PLAYED = -1;

    private final DatabaseHelper helper;

    public VideoCache(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Every query goes through this. SQLiteOpenHelper opens the database on first use, creating
     * the tables the first time, and returns the same open database afterwards.
     */
    SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public boolean hasVideo(String videoId) {
        return DatabaseUtils.queryNumEntries(getDatabase(), TABLE_VIDEOS, COL_ID + " = ?",
                new String[]{videoId}) > 0;
    }

    /**
     * addVideo and updateVideo perform the same write. Neither one touches the library flag or the
     * date added.
     */
    public void addVideo(VideoObject video) {
        store(video);
    }

    public void updateVideo(VideoObject video) {
        store(video);
    }

    public VideoObject getVideo(String videoId) {
        ArrayList<VideoObject> videos = query(COL_ID + " = ?", new String[]{videoId}, null);
        // The id is the primary key, so the query returns at most one row. The result is null when
        // the video is not stored.
        return videos.isEmpty() ? null : videos.get(0);
    }

    /** True when the video has a downloaded local file recorded. */
    public boolean isCached(String videoId) {
        // local_path is NOT NULL with an empty default, so an empty string means no file. The
        // empty value is bound as an argument.
        return DatabaseUtils.queryNumEntries(getDatabase(), TABLE_VIDEOS,
                COL_ID + " = ? AND " + COL_LOCAL_PATH + " <> ?", new String[]{videoId, ""}) > 0;
    }

    /** Every stored video. */
    public ArrayList<VideoObject> getVideos() {
        return query(null, null, null);
    }

    /**
     * The library's videos: 0 date added (newest first), 1 title A-Z, 2 title Z-A, 3 duration
     * (shortest first).
     */
    public ArrayList<VideoObject> getVideos(int sortOrder) {
        // Any sortOrder outside 1 to 3 falls back to newest added first.
        String orderBy;
        switch (sortOrder) {
            case 1:
                orderBy = COL_TITLE + " COLLATE NOCASE ASC";
                break;
            case 2:
                orderBy = COL_TITLE + " COLLATE NOCASE DESC";
                break;
            case 3:
                orderBy = COL_DURATION + " ASC";
                break;
            default:
                orderBy = COL_DATE_ADDED + " DESC";
                break;
        }
        return query(COL_IN_LIBRARY + " = ?", new String[]{"1"}, orderBy);
    }

    /** The played videos, most recent first (highest history order first). */
    public ArrayList<VideoObject> getHistory() {
        // NOT_PLAYED is -1, so this keeps rows to which a player has given a history order of 0 or
        // more. It leaves out rows stored only by library or playlist adds.
        return query(COL_HISTORY_ORDER + " > ?", new String[]{String.valueOf(NOT_PLAYED)},
                COL_HISTORY_ORDER + " DESC");
    }

    public void addToLibrary(VideoObject video) {
        SQLiteDatabase db = getDatabase();
        // Creates the row first if it is missing, so the update below has a row to change. An
        // existing row keeps its fields and its history.
        storeIfAbsent(video);
        // Later adds always get a later date, even within the same millisecond.
        long lastDate = DatabaseUtils.longForQuery(db,
                "SELECT MAX(" + COL_DATE_ADDED + ") FROM " + TABLE_VIDEOS, null);
        ContentValues values = new ContentValues();
        values.put(COL_IN_LIBRARY, 1);
        // Example: if the largest stored date is 5,000 and the clock also reads 5,000, the new
        // date is 5,001, which keeps the newest-first order strict. Adding a video again gives it
        // a newer date and moves it to the top.
        values.put(COL_DATE_ADDED, Math.max(System.currentTimeMillis(), lastDate + 1));
        db.update(TABLE_VIDEOS, values, COL_ID + " = ?", new String[]{video.getVideoId()});
    }

    public void removeFromLibrary(String videoId) {
        ContentValues values = new ContentValues();
        values.put(COL_IN_LIBRARY, 0);
        // The date goes back to the column default of 0, so the row no longer affects the library
        // order. The row and its history stay.
        values.put(COL_DATE_ADDED, 0);
        getDatabase().update(TABLE_VIDEOS, values, COL_ID + " = ?", new String[]{videoId});
    }

    /** Stores a video that is not stored yet, as not played; a stored row is left as it is. */
    void storeIfAbsent(VideoObject video) {
        ContentValues values = toValues(video);
        // Replaces the video's own history order, so a row created here never appears in
        // getHistory. CONFLICT_IGNORE leaves an existing row untouched, including its history and
        // library state.
        values.put(COL_HISTORY_ORDER, NOT_PLAYED);
        getDatabase().insertWithOnConflict(TABLE_VIDEOS, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Writes the video's fields into its row (adding the row if missing); library state is kept. */
    private void store(VideoObject video) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = toValues(video);
        // update returns the number of rows it changed, so 0 means no row has this id and the
        // video is inserted. The library columns are not in values, so an update leaves them as
        // they are and an insert takes their defaults.
        if (db.update(TABLE_VIDEOS, values, COL_ID + " = ?", new String[]{video.getVideoId()}) == 0) {
            db.insert(TABLE_VIDEOS, null, values);
        }
    }

    /**
     * Holds the video fields shared by both write paths. in_library and date_added are set only by
     * the library methods.
     */
    private static ContentValues toValues(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put(COL_ID, video.getVideoId());
        values.put(COL_TITLE, video.getTitle());
        values.put(COL_AUTHOR, video.getAuthor());
        values.put(COL_THUMBNAIL, video.getThumbnail());
        values.put(COL_DURATION, video.getDuration());
        values.put(COL_LOCAL_PATH, video.getLocalPath());
        values.put(COL_DOWNLOAD_STATE, video.getDownloadState());
        values.put(COL_HISTORY_ORDER, video.getHistoryOrder());
        return values;
    }

    /**
     * A null selection reads every row, and a null orderBy leaves the order to SQLite.
     */
    private ArrayList<VideoObject> query(String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = getDatabase().query(TABLE_VIDEOS, null, selection, selectionArgs, null,
                null, orderBy);
        return readVideos(cursor);
    }

    /** Reads every row of a cursor over the videos table's columns, then closes it. */
    static ArrayList<VideoObject> readVideos(Cursor cursor) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                VideoObject video = new VideoObject();
                // Columns are found by name, so a cursor from a join such as PlaylistLoader's v.*
                // works as long as it holds these columns. A cursor that lacks one of them throws.
                video.setVideoId(cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)));
                video.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)));
                video.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow(COL_AUTHOR)));
                video.setThumbnail(cursor.getString(cursor.getColumnIndexOrThrow(COL_THUMBNAIL)));
                video.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(COL_DURATION)));
                video.setLocalPath(cursor.getString(cursor.getColumnIndexOrThrow(COL_LOCAL_PATH)));
                video.setDownloadState(cursor.getInt(cursor.getColumnIndexOrThrow(COL_DOWNLOAD_STATE)));
                video.setHistoryOrder(cursor.getInt(cursor.getColumnIndexOrThrow(COL_HISTORY_ORDER)));
                videos.add(video);
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading fails, and callers
            // must not use it afterwards.
            cursor.close();
        }
        return videos;
    }

    /** The one database file of videos and playlists. */
    static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "playerss.db";
        /**
         * onCreate runs when the database file is first created.
         */
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column except the id has a NOT NULL default, so a row inserted with fewer
            // values is still complete. history_order defaults to -1, the same value as
            // NOT_PLAYED.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VIDEOS + " ("
                    + COL_ID + " TEXT PRIMARY KEY, "
                    + COL_TITLE + " TEXT NOT NULL DEFAULT '', "
                    + COL_AUTHOR + " TEXT NOT NULL DEFAULT '', "
                    + COL_THUMBNAIL + " TEXT NOT NULL DEFAULT '', "
                    + COL_DURATION + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_LOCAL_PATH + " TEXT NOT NULL DEFAULT '', "
                    + COL_DOWNLOAD_STATE + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_HISTORY_ORDER + " INTEGER NOT NULL DEFAULT -1, "
                    + COL_IN_LIBRARY + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_DATE_ADDED + " INTEGER NOT NULL DEFAULT 0)");
            // Ids grow and are not reused after a deletion, which getPlaylists relies on for
            // creation order.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PlaylistLoader.TABLE_PLAYLISTS + " ("
                    + PlaylistLoader.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PlaylistLoader.COL_NAME + " TEXT NOT NULL)");
            // The composite key makes each playlist and video pair unique, which addVideos relies
            // on to skip repeats. No foreign key ties these rows to either table, so
            // deletePlaylist removes the memberships itself.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PlaylistLoader.TABLE_PLAYLIST_VIDEOS + " ("
                    + PlaylistLoader.COL_PLAYLIST_ID + " INTEGER NOT NULL, "
                    + PlaylistLoader.COL_VIDEO_ID + " TEXT NOT NULL, "
                    + "PRIMARY KEY (" + PlaylistLoader.COL_PLAYLIST_ID + ", "
                    + PlaylistLoader.COL_VIDEO_ID + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
