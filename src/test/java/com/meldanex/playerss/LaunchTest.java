package com.meldanex.playerss;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meldanex.playerss.object.VideoObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalServer;
import unnamed.ApiConfig;
import unnamed.AppPreferences;
import unnamed.VideoCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2: the app's start with the remote configuration, and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private LocalServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launchStoresTheConfigClearsGoneDownloadsAndOpensTheChosenScreen() throws Exception {
        final VideoCache cache = new VideoCache(RuntimeEnvironment.getApplication());
        VideoObject gone = new VideoObject();
        gone.setVideoId("goneVideo01");
        gone.setLocalPath("/nowhere/MusicForYT/goneVideo01.mp4");
        gone.setDownloadState(1);
        cache.addVideo(gone);
        server = AppLaunch.startServer(1);

        Activity main = AppLaunch.launch();

        assertEquals(MainActivityFloating.class, main.getClass());
        assertEquals("local-server-key", ApiConfig.getApiKey(main));
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            @Override
            public boolean holds() {
                return cache.getVideo("goneVideo01").getLocalPath().isEmpty();
            }
        }));
        assertEquals(0, cache.getVideo("goneVideo01").getDownloadState());
    }

    @Test
    public void otherModesAndAFailedFetchStillReachAMainScreen() throws Exception {
        server = AppLaunch.startServer(0);
        assertEquals(MainActivity.class, AppLaunch.launch().getClass());
        server.setConfig(AppLaunch.config("\"isEnablePlayer\": 2"));
        assertEquals(MainActivityFloatingWebview.class, AppLaunch.launch().getClass());
        server.stop();
        server = null;
        // The stored mode 2 stays when the fetch fails.
        assertEquals(MainActivityFloatingWebview.class, AppLaunch.launch().getClass());
    }

    @Test
    public void aConfigMissingAKeyStoresNoneOfTheEarlierValues() throws Exception {
        server = AppLaunch.startServer(2);
        server.setConfig(AppLaunch.config("\"isEnablePlayer\": 2").replaceAll("\"developer\"\\s*:\\s*\\d+,", ""));

        Activity main = AppLaunch.launch();

        assertEquals(MainActivity.class, main.getClass());
        assertEquals("", ApiConfig.getApiKey(main));
    }

    @Test
    public void aNewVersionCodePromptsOnceAndOkOpensTheStorePage() throws Exception {
        server = AppLaunch.startServer(0);
        server.setConfig(AppLaunch.config("\"versionApp\": \"7;com.example.other;Other App;A fresh app;none\""));
        final Activity main = AppLaunch.launch();
        final Intent[] prompt = new Intent[1];
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            @Override
            public boolean holds() {
                prompt[0] = shadowOf(main).getNextStartedActivity();
                return prompt[0] != null;
            }
        }));
        assertEquals(DialogActivity.class.getName(), prompt[0].getComponent().getClassName());
        assertEquals(7, new AppPreferences(main).getLastVersionCode());

        Activity dialog = Robolectric.buildActivity(DialogActivity.class, prompt[0]).setup().get();
        assertEquals("Other App", ((TextView) dialog.findViewById(R.id.tv_appName)).getText().toString());
        assertEquals("A fresh app", ((TextView) dialog.findViewById(R.id.tv_description)).getText().toString());
        dialog.findViewById(R.id.bt_ok).performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", store.getDataString());

        Activity again = AppLaunch.launch();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
