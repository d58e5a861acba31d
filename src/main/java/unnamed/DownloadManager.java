/*
 * Copies a video's stream over HTTP on a worker thread into a temporary .part file, then renames
 * it to <id>.mp4. A job counter ties each worker to the download that started it. The counter and
 * the running flag are guarded by the instance lock, and download() and setRunning(false) both
 * bump the counter. The worker checks it after every read and again before it writes the result to
 * VideoCache.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.meldanex.playerss.object.VideoObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the playing video's stream into the app's external storage, folder MusicForYT, file
 * <video id>.mp4 (the player's cache mode 1). One download runs at a time: a new download or
 * setRunning(false) stops the one in progress and deletes its partial file. While it goes it
 * broadcasts update.seekbar with the percentage in "percen"; when done it records the file in
 * VideoCache and broadcasts download.video.success with the file's path in "urlLocal".
 * (Not android.app.DownloadManager.)
 */
public class DownloadManager {

    private static final String FOLDER_NAME = "MusicForYT";
    private static final String ACTION_PROGRESS = "action.movie.playerss.update.seekbar";
    private static final String ACTION_SUCCESS = "action.movie.playerss.download.video.success";
    private static final int TIMEOUT_MS = 15000;

    private static DownloadManager instance;

    private final Context context;
    private boolean running;
    /** Number of the download allowed to go on; any other download stops. */
    private int currentJob;

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /** false stops the download in progress. */
    public synchronized void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            // Bumping the counter also cuts off the current worker after a later download sets
            // running back to true, because that download takes a newer number.
            currentJob++;
        }
    }

    private synchronized boolean isActive(int job) {
        return running && currentJob == job;
    }

    /** Starts downloading the video's HD link (its SD link when the HD one is not a URL). */
    public void download(final VideoObject video) {
        final int job;
        synchronized (this) {
            // Each call takes a fresh number, and a worker holding an older one sees isActive
            // false at its next read. Example: job 3 is running, a new download makes currentJob
            // 4, and job 3's loop returns null.
            job = ++currentJob;
            running = true;
        }
        // An HD value without "http" in it falls back to the SD link, which is used without that
        // check.
        final String url = video.getHdUrl().contains("http") ? video.getHdUrl() : video.getSdUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = fetch(job, url, video);
                if (file != null) {
                    // Rechecks under the same lock setRunning takes, so a stop that came after the
                    // last read still discards the finished file. No stop can come between this
                    // check and the broadcast.
                    synchronized (DownloadManager.this) {
                        if (!isActive(job)) {
                            file.delete();
                            return;
                        }
                        record(video, file.getAbsolutePath());
                        Intent done = new Intent(ACTION_SUCCESS);
                        done.setPackage(context.getPackageName());
                        done.putExtra("urlLocal", file.getAbsolutePath());
                        context.sendBroadcast(done);
                    }
                }
            }
        }).start();
    }

    /** The download folder, made if missing. */
    private static File getFolder(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; the folder then
        // goes under internal storage.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, FOLDER_NAME);
        folder.mkdirs();
        return folder;
    }

    /** Downloads into <id>.mp4; returns the file, or null when stopped or failed. */
    private File fetch(int job, String url, VideoObject video) {
        File file = new File(getFolder(context), video.getVideoId() + ".mp4");
        // Bytes are written here first, so <id>.mp4 only ever exists complete.
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Integer division keeps every 2xx code, such as 200 or 206. A 404 gives 4 and ends
            // the download with nothing written.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            byte[] buffer = new byte[16384];
            long done = 0;
            int lastPercent = 0;
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    // A stop takes effect at the next chunk of up to 16384 bytes, after a blocking
                    // read waits up to the read timeout. The return runs both finally blocks,
                    // which close the streams and delete the partial file.
                    if (!isActive(job)) {
                        return null;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // done is a long, so done * 100 cannot overflow on large files. Example:
                        // total 200000 and done 16384 give 1638400 / 200000 = 8, so 8 is sent, and
                        // later chunks send only when the whole percentage rises.
                        int percent = (int) (done * 100 / total);
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            sendProgress(percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (lastPercent < 100) {
                sendProgress(100);
            }
            file.delete();
            return partial.renameTo(file) ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit: after a successful rename no .part is left, otherwise the
            // incomplete file is removed.
            partial.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(int percent) {
        Intent progress = new Intent(ACTION_PROGRESS);
        progress.setPackage(context.getPackageName());
        progress.putExtra("percen", percent);
        context.sendBroadcast(progress);
    }

    /** Stores the file's path and the downloaded state on the video's record. */
    private void record(VideoObject video, String path) {
        VideoCache cache = new VideoCache(context);
        VideoObject stored = cache.getVideo(video.getVideoId());
        if (stored == null) {
            stored = video;
        }
        stored.setLocalPath(path);
        stored.setDownloadState(1);
        cache.updateVideo(stored);
    }
}
