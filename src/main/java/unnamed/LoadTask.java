/*
 * Subclasses override the two hooks, and start() may be called from any thread. The posted result
 * step checks the cancel flag only when it runs on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

/**
 * A one-off background job: start() runs doInBackground() on a new thread, then onPostExecute()
 * on the main thread. After cancel() the task's onPostExecute() does not run, so only the latest
 * task's result reaches the screen. Usable from activities, fragments and services.
 */
public class LoadTask {

    private final Handler mainHandler;
    private volatile boolean cancelled;

    public LoadTask(Context context) {
        // Bound to the main looper, whatever thread constructs the task.
        mainHandler = new Handler(context.getMainLooper());
    }

    /** Runs on a background thread. */
    protected void doInBackground() {
    }

    /** Runs on the main thread after doInBackground(), unless the task was cancelled. */
    protected void onPostExecute() {
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // cancel() does not stop doInBackground(); it only suppresses this step.
                        // That includes a cancel that comes after the work finished but before
                        // this step ran.
                        if (!cancelled) {
                            onPostExecute();
                        }
                    }
                });
            }
        }, "LoadTask").start();
    }

    public void cancel() {
        cancelled = true;
    }
}
