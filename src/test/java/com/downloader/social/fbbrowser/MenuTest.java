/*
 * Checks the menu after a fresh sign-in in each test, on a screen tall enough that all ten rows
 * are child views at once. The tests cover the titles in order with icons loaded by Glide, that an
 * entry adds its fragment to the back stack and back returns to the menu, and that the upload
 * entry only opens a dialog.
 */
package com.downloader.social.fbbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu and its upload entry. A tall screen shows all ten entries at once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MenuTest {
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.signIn();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void menuShowsTenTitlesInOrderWithLoadedIcons() throws Exception {
        final ListView menu = app.list(R.id.button_list_lv);
        // Glide loads the icons asynchronously, so the test waits until ten rows exist and every
        // icon's drawable is a GlideDrawable. On a shorter screen getChildCount would stay below
        // 10.
        app.waitFor("the ten menu icons", () -> {
            if (menu.getChildCount() < 10)
                return false;
            for (int i = 0; i < 10; i++) {
                if (!(((ImageView) menu.getChildAt(i).findViewById(R.id.imageButton)).getDrawable() instanceof GlideDrawable))
                    return false;
            }
            return true;
        });
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getChildCount(); i++)
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.textviewButton)).getText().toString());
        // The list index is the position openMenu takes, from 0 for News Feed to 9 for My Videos.
        assertEquals(Arrays.asList("News Feed", "Page Feed", "Bookmarks", "Funny Pages", "Liked Pages",
                "Uploaded Videos", "Upload Video", "Tagged Videos", "Search Pages", "My Videos"), titles);
    }

    @Test
    public void tapOpensTheEntrysScreen() throws Exception {
        app.openMenu(3);
        assertTrue(app.shown() instanceof FunnyPages);
        // Opening an entry adds exactly one back-stack entry on top of the menu.
        assertEquals(1, app.main.getFragmentManager().getBackStackEntryCount());
        back();
        assertTrue(app.shown() instanceof MenuSelection);

        app.openMenu(5);
        assertTrue(app.shown() instanceof VideosUploaded);
        back();

        app.openMenu(9);
        assertTrue(app.shown() instanceof MyVideos);
        // My Videos is added under the tag "myvideos".
        assertEquals(app.shown(), app.main.getFragmentManager().findFragmentByTag("myvideos"));
    }

    /** Back as the activity does it (Robolectric's activity finishes on onBackPressed). */
    private void back() {
        // popBackStackImmediate pops synchronously, and idle then runs any work it posted.
        app.main.getFragmentManager().popBackStackImmediate();
        AppDriver.idle();
    }

    @Test
    public void uploadEntryShowsTheInDevelopmentDialogAndOpensNothing() throws Exception {
        // Entry 6 is Upload Video.
        app.openMenu(6);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Upload Videos are disabled because it is in developerment and will be enabled in the next release",
                shadowOf(dialog).getMessage().toString());
        assertTrue(app.shown() instanceof MenuSelection);
        // The dialog is the only effect: no fragment is added and the menu stays shown.
        assertEquals(0, app.main.getFragmentManager().getBackStackEntryCount());
    }
}
