/*
 * Used as a start command rather than a check. It starts the local server unless told not to,
 * launches to the main screen, prints the screen's class, its title and the menu labels, and
 * renders the root view into a PNG file. Native graphics mode is needed so that drawing into the
 * bitmap produces real pixels.
 */
package com.meldanex.playerss;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import unnamed.ApiConfig;

/**
 * The start command (see README): starts the local server, launches GoMainActivity, lets start-up
 * reach the main screen, prints it and saves target/start.png. -Dlaunch.mode=0|1|2 sets the config's
 * isEnablePlayer; -Dserver.down=true starts no server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        LocalServer server = null;
        // With server.down set, the app's server URL is pointed at this address instead of a
        // started server, and no LocalServer exists to stop afterwards.
        if (Boolean.getBoolean("server.down")) {
            ApiConfig.setServerUrl("http://127.0.0.1:9");
        } else {
            server = AppLaunch.startServer(Integer.getInteger("launch.mode", 0));
        }
        Activity main = AppLaunch.launch();
        View root = main.getWindow().getDecorView();
        List<String> menu = new ArrayList<String>();
        collectMenu(root, menu);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Title: " + ((TextView) main.findViewById(R.id.title)).getText());
        System.out.println("Menu: " + menu);
        // The bitmap takes the laid-out size of the root view. PNG is lossless, so the quality
        // argument of 100 has no effect on the output.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: target/start.png");
        // The server is stopped only if this run started it.
        if (server != null) {
            server.stop();
        }
    }

    private static void collectMenu(View view, List<String> menu) {
        // Descends into non-item views only to find ResideMenuItems, then collects the text of
        // every TextView inside each item, in tree order.
        if (view instanceof ResideMenuItem) {
            collectText(view, menu);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectMenu(((ViewGroup) view).getChildAt(i), menu);
            }
        }
    }

    private static void collectText(View view, List<String> menu) {
        if (view instanceof TextView) {
            menu.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), menu);
            }
        }
    }
}
