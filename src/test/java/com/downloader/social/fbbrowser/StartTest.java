/*
 * Launches MainActivity, waits for the sign-in fragment's LoginButton to be shown, and checks that
 * Splash.adEnabled stays 0.
 */
package com.downloader.social.fbbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.facebook.login.widget.LoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashWithoutAdSwitchServerOpensSignIn() throws Exception {
        MainActivity main = AppHost.launch();
        // The button exists only after the splash has handed over to sign-in, so the test waits
        // for it instead of looking once.
        AppHost.runUntil("the sign-in fragment", () -> main.findViewById(R.id.login_button) != null);
        View button = main.findViewById(R.id.login_button);
        assertTrue(button instanceof LoginButton);
        assertTrue(button.isShown());
        assertEquals(0, Splash.adEnabled);
    }
}
