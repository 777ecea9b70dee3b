package com.downloader.social.fbbrowser;

import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.io.File;
import java.util.concurrent.Callable;

import graphserver.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the stand-in Graph server on stubs/server/data and the app in
 * Robolectric from the launcher, taps the sign-in button, lets the app run until the menu shows,
 * prints what the screen shows and saves its screenshot to target/screenshot.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        GraphServer graph = GraphServer.start(new File("stubs/server/data"));
        System.setProperty("graph.url", graph.url());
        try {
            final MainActivity main = AppHost.launch();
            AppHost.runUntil("the sign-in screen", new Callable<Boolean>() {
                public Boolean call() {
                    return main.findViewById(R.id.login_button) != null;
                }
            });
            main.findViewById(R.id.login_button).performClick();
            AppHost.runUntil("the menu with its icons", new Callable<Boolean>() {
                public Boolean call() {
                    ListView menu = (ListView) main.findViewById(R.id.button_list_lv);
                    if (menu == null || menu.getChildCount() == 0)
                        return false;
                    for (int i = 0; i < menu.getChildCount(); i++) {
                        if (((ImageView) menu.getChildAt(i).findViewById(R.id.imageButton)).getDrawable() instanceof GlideDrawable == false)
                            return false;
                    }
                    return true;
                }
            });
            System.out.println("== The screen shows:\n" + AppHost.screenText(main.getWindow().getDecorView()));
            File shot = new File("target/screenshot.png");
            AppHost.screenshot(main, shot);
            System.out.println("== Screenshot: " + shot.getAbsolutePath());
        } finally {
            graph.stop();
        }
    }
}
