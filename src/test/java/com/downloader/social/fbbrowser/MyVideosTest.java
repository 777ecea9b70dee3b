/*
 * Tests the grid of saved videos, which lists the files in the VDFSM folder of external storage,
 * newest first. video() writes a file with a chosen modification time, cells() flattens the grid's
 * rows into cells, and choose() taps a cell, checks the four-item dialog, picks an item and
 * returns the intent it started. The tests reach the grid from the menu and also through
 * MyVideoActivity on its own.
 */
package com.downloader.social.fbbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {
    private AppDriver app;

    @After
    public void tearDown() {
        if (app != null)
            app.stop();
    }

    /**
     * Writes 2048 zero bytes and then sets the modification time, which decides the cell's place
     * in the grid.
     */
    static File video(String name, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "VDFSM");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[2048]);
        file.setLastModified(modified);
        return file;
    }

    /** The grid's cells in order (the RecyclerView stand-in holds rows of cells). */
    static List<View> cells(Activity activity) {
        // The grid's first child holds one view per row and each row holds its cells, so reading
        // row by row gives the cells in display order.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.grid_videos)).getChildAt(0);
        List<View> cells = new ArrayList<View>();
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                cells.add(row.getChildAt(c));
        }
        return cells;
    }

    /** Taps a cell and picks an entry of the dialog it opens; returns the activity it started. */
    static Intent choose(Activity activity, int cell, int item) {
        cells(activity).get(cell).performClick();
        AppDriver.idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"View", "View with other player", "Share", "Delete"}, dialog.getItems());
        dialog.clickOnItem(item);
        AppDriver.idle();
        // getNextStartedActivity returns null when the chosen item started nothing, as Delete
        // does.
        return shadowOf(activity).getNextStartedActivity();
    }

    private MainActivity openMyVideos() throws Exception {
        app = new AppDriver();
        app.signIn();
        app.openMenu(9);
        app.waitFor("my videos", () -> app.shown() instanceof MyVideos && app.main.findViewById(R.id.grid_videos) != null);
        return app.main;
    }

    @Test
    public void gridShowsNewestFirstAndViewOpensThePlayer() throws Exception {
        long now = System.currentTimeMillis();
        // Times of now-30 s, now and now-10 s give the order b.mp4, c.mp4, a.mp4, which is the
        // expected array.
        File old = video("a.mp4", now - 30000), newest = video("b.mp4", now), middle = video("c.mp4", now - 10000);
        MainActivity main = openMyVideos();
        assertEquals(3, cells(main).size());
        File[] expected = {newest, middle, old};
        for (int i = 0; i < 3; i++) {
            Intent view = choose(main, i, 0);
            assertEquals(VideoViewActivity.class.getName(), view.getComponent().getClassName());
            // The player receives the file's Uri as a string in the "url" extra.
            assertEquals(Uri.fromFile(expected[i]).toString(), view.getStringExtra("url"));
        }
    }

    @Test
    public void otherPlayerShareAndDelete() throws Exception {
        File keep = video("keep.mp4", System.currentTimeMillis() - 10000);
        File gone = video("gone.mp4", System.currentTimeMillis());
        MainActivity main = openMyVideos();

        // gone.mp4 is newest, so it is cell 0, and "View with other player" wraps an ACTION_VIEW
        // of type video/mp4 in a chooser.
        Intent chooser = choose(main, 0, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent player = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.fromFile(gone), player.getData());
        assertEquals("video/mp4", player.getType());

        // Share also goes through a chooser, whose inner ACTION_SEND carries the file in
        // EXTRA_STREAM.
        Intent share = choose(main, 0, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(gone), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete starts no activity, removes the file and its cell, and leaves keep.mp4 as cell 0.
        assertNull(choose(main, 0, 3));
        assertFalse(gone.exists());
        assertEquals(1, cells(main).size());
        assertEquals(Uri.fromFile(keep).toString(), choose(main, 0, 0).getStringExtra("url"));
    }

    @Test
    public void standaloneGridStartsThePlayerFromMyVideoActivity() throws Exception {
        File file = video("clip.mp4", System.currentTimeMillis());
        AppHost.pointAtThisMachine();
        // Built directly, without signing in, so the grid in MyVideoActivity must start the player
        // by itself.
        Activity activity = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        Intent view = choose(activity, 0, 0);
        assertEquals(VideoViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Uri.fromFile(file).toString(), view.getStringExtra("url"));
    }
}
