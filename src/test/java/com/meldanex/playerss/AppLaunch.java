/*
 * Drives the app's start in Robolectric tests against a local server. startServer serves the
 * sample config and points the app at it. launch builds GoMainActivity, polls with waitFor until
 * an activity with a component has been started, and then builds that activity. waitFor alternates
 * idling the main looper with real sleeps, so work on background threads can post back. Before any
 * of this, launch calls settle, which waits out LoadTask threads and drains the intents and logs
 * an earlier test left, so a test sees only its own.
 */
package com.meldanex.playerss;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import localserver.LocalServer;
import unnamed.ApiConfig;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the local server, and the app's start from GoMainActivity to its main screen. */
public final class AppLaunch {
    private AppLaunch() {
    }

    /** Starts the local server with the sample config, isEnablePlayer set to launchMode, and points the app at it. */
    public static LocalServer startServer(int launchMode) throws Exception {
        LocalServer server = LocalServer.start(0);
        server.setConfig(config("\"isEnablePlayer\": " + launchMode));
        ApiConfig.setServerUrl(server.getUrl());
        return server;
    }

    /** The sample config with "key": value pairs replaced, e.g. config("\"versionApp\": \"5;a;b;c;d\""). */
    public static String config(String... pairs) throws Exception {
        // The path is relative to the working directory, so tests must run from the directory that
        // holds stubs/data/config.json.
        String config = new String(Files.readAllBytes(Paths.get("stubs/data/config.json")), StandardCharsets.UTF_8);
        for (String pair : pairs) {
            // The key keeps its quotes, e.g. "\"versionApp\"". The pattern then matches that key
            // followed by a quoted string or an optionally negative integer, so values of any
            // other form are left as they are.
            String key = pair.substring(0, pair.indexOf(':'));
            // replaceAll reads backslashes and dollar signs in the replacement as escapes and
            // group references, so they are escaped first. Every occurrence of the key is
            // replaced, and a key missing from the file leaves the config unchanged.
            config = config.replaceAll(key + "\\s*:\\s*(\"[^\"]*\"|-?\\d+)", pair.replace("\\", "\\\\").replace("$", "\\$"));
        }
        return config;
    }

    /** Runs the main looper, with pauses for background threads, until the condition holds (10 s at most). */
    public static boolean waitFor(Condition condition) throws Exception {
        // 200 rounds with 50 ms sleeps bound the wait near 10 s, not counting idle time. A timeout
        // returns false rather than throwing, so callers assert on the result.
        for (int i = 0; i < 200; i++) {
            // Tasks posted to the main looper run before the check, so a condition that depends on
            // posted work sees its effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            // A real sleep lets background threads progress, which idling the looper alone does
            // not.
            Thread.sleep(50);
        }
        return false;
    }

    /** Launches GoMainActivity, waits until it starts a main screen, and starts that screen. */
    public static Activity launch() throws Exception {
        // This must come before building GoMainActivity, or an intent left by an earlier test
        // would be taken for this launch's next screen.
        settle();
        // As if the user had already answered StartupHelper's notification permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        final Activity go = Robolectric.buildActivity(GoMainActivity.class).setup().get();
        // A one-element array, so the anonymous Condition can hand back the intent it saw.
        final Intent[] next = new Intent[1];
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Each call takes the next recorded intent off the queue, so an intent without a
                // component is dropped and the next round looks at a later one.
                next[0] = shadowOf(go).getNextStartedActivity();
                // skips StartupHelper's notification-permission request, which Robolectric records at times
                return next[0] != null && next[0].getComponent() != null;
            }
        });
        // waitFor's result is not checked here, so a timeout surfaces on this line as an exception
        // from the null intent.
        Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        // The screen is built with the same intent GoMainActivity started, so that intent's extras
        // reach it.
        Activity main = Robolectric.buildActivity(cls, next[0]).setup().get();
        // Runs what the screen posted during setup before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Lets the background tasks that an earlier test left sleeping (the main screens' delayed service
     * start and splash ad) finish here, and forgets what they started and logged.
     */
    private static void settle() throws Exception {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Only an exact name match counts, and any live thread named LoadTask keeps the
                // wait going.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("LoadTask")) {
                        return false;
                    }
                }
                return true;
            }
        });
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each getNext call removes one intent, so the loop empties both the service queue and the
        // activity queue; the body does nothing.
        while (app.getNextStartedService() != null || app.getNextStartedActivity() != null) {
            continue;
        }
        // Cleared after the wait, so lines logged by the finishing threads are dropped too.
        ShadowLog.clear();
    }

    /**
     * holds may throw, and waitFor passes any such exception on to the test instead of retrying.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }
}
