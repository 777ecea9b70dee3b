/*
 * Checks what MyVideoActivity does when another app opens a video with it through a VIEW intent. A
 * local file is copied into VDFSM on external storage under its own name, a content URI is copied
 * as its last segment plus ".mp4", and a web link is queued with the DownloadManager. A file
 * inside the app's own data folder is refused with a toast. Every case goes through open, then
 * waits for the toast that ends the work before it reads the result. One test recreates the screen
 * and checks that the MyVideos fragment keeps its standalone flag.
 */
package com.downloader.social.fbbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenWithTest {
    /**
     * Folder where every copy and download is expected to land; the tests read their results from
     * it.
     */
    private final File vdfsm = new File(Environment.getExternalStorageDirectory(), "VDFSM");
    /**
     * The content is arbitrary, because the tests only compare the copy with these bytes one by
     * one.
     */
    private final byte[] bytes = "not really a video, but bytes to copy".getBytes();

    /**
     * setup drives the activity through create, start and resume, so the intent is handled before
     * this returns.
     */
    private MyVideoActivity open(Uri uri) {
        AppHost.pointAtThisMachine();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
        return Robolectric.buildActivity(MyVideoActivity.class, view).setup().get();
    }

    /**
     * Only the latest toast counts, so a matching toast that a newer one has replaced does not end
     * the wait.
     */
    private static void waitForToast(String text) throws Exception {
        AppHost.runUntil(text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void fileIsCopiedIntoVdfsm() throws Exception {
        // The space in the name checks that the copy in VDFSM keeps the exact file name.
        File source = new File(Files.createTempDirectory("shared").toFile(), "beach day.mp4");
        Files.write(source.toPath(), bytes);
        MyVideoActivity activity = open(Uri.fromFile(source));
        // MyVideos is already in content_main right after setup, before the copy has finished.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_main) instanceof MyVideos);
        waitForToast("Download of beach day.mp4 is finished");
        assertArrayEquals(bytes, Files.readAllBytes(new File(vdfsm, "beach day.mp4").toPath()));
        // My videos shows the copied file.
        android.view.ViewGroup grid = (android.view.ViewGroup) activity.findViewById(R.id.grid_videos);
        // The grid gets a row only after the copy is written, so the test waits for a video_item
        // instead of looking once.
        AppHost.runUntil("the copied file in the grid", () -> grid.findViewById(R.id.video_item) != null);
    }

    @Test
    public void aFileInTheAppsPrivateDataIsNotCopied() throws Exception {
        // getFilesDir is the app's private storage; the toast carries the full path, and no copy
        // may appear in VDFSM.
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "private.mp4");
        Files.write(source.toPath(), bytes);
        open(Uri.fromFile(source));
        waitForToast("Invalid file: " + source.getPath());
        assertFalse(new File(vdfsm, "private.mp4").exists());
    }

    @Test
    public void myVideosTheSystemRecreatesStayInThisScreen() {
        AppHost.pointAtThisMachine();
        // No data is given, and recreate runs after setup as a system re-creation would.
        ActivityController<MyVideoActivity> screen = Robolectric.buildActivity(MyVideoActivity.class).setup().recreate();
        Object grid = screen.get().getFragmentManager().findFragmentByTag("myvideos");
        // The private field is read by reflection, so renaming standalone breaks this test.
        assertTrue(ReflectionHelpers.<Boolean>getField(grid, "standalone"));
    }

    @Test
    public void contentIsCopiedIntoVdfsmAsMp4() throws Exception {
        // The URI has no file name, so the last segment "42" names the toast and "42.mp4" names
        // the copy.
        Uri uri = Uri.parse("content://media/external/video/media/42");
        // The shadow resolver returns these bytes when the activity opens this URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        open(uri);
        waitForToast("Download of 42 is finished");
        assertArrayEquals(bytes, Files.readAllBytes(new File(vdfsm, "42.mp4").toPath()));
    }

    @Test
    public void linkIsDownloadedIntoVdfsmAndPlusOneOpensTheMarket() throws Exception {
        // The link is never fetched; the test only inspects the request that gets queued.
        Uri link = Uri.parse("http://127.0.0.1:9/media/clip.mp4");
        MyVideoActivity activity = open(link);
        // The starting toast is checked at once, with no wait, so it must be shown while the
        // intent is handled.
        assertEquals("Download of clip.mp4 is starting", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        Cursor row = manager.query(new DownloadManager.Query());
        assertTrue(row.moveToFirst());
        DownloadManager.Request request = shadowOf(manager).getRequest(row.getLong(row.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(link, shadowOf(request).getUri());
        // The destination is VDFSM plus the link's last path segment, clip.mp4.
        assertEquals(Uri.fromFile(new File(vdfsm, "clip.mp4")), shadowOf(request).getDestination());

        // The plus-one button starts an activity whose data is the market details page for this
        // app's package.
        activity.findViewById(R.id.plusone).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://market.android.com/details?id=" + activity.getPackageName(), market.getDataString());
    }
}
