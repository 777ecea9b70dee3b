package com.downloader.social.fbbrowser;

import android.view.View;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the app in Robolectric from the launcher, prints what the main screen
 * shows and saves its screenshot to target/screenshot.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final MainActivity main = AppHost.launch();
        AppHost.runUntil("the sign-in screen", new Callable<Boolean>() {
            public Boolean call() {
                View button = main.findViewById(R.id.login_button);
                return button != null && button.isShown();
            }
        });
        System.out.println("== The screen shows:\n" + AppHost.screenText(main.getWindow().getDecorView()));
        File shot = new File("target/screenshot.png");
        AppHost.screenshot(main, shot);
        System.out.println("== Screenshot: " + shot.getAbsolutePath());
    }
}
