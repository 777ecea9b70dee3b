/*
 * Signs in through AppDriver and checks that the menu offers 10 entries and that the signed-in
 * user id is "1000".
 */
package com.downloader.social.fbbrowser;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private AppDriver app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void signInLoadsTheUserAndShowsTheMenu() throws Exception {
        app = new AppDriver();
        app.signIn();
        ListView menu = app.list(R.id.button_list_lv);
        // The adapter count includes entries that are not laid out as rows.
        assertEquals(10, menu.getAdapter().getCount());
        assertEquals("1000", MainActivity.getSignedInUserId());
    }
}
