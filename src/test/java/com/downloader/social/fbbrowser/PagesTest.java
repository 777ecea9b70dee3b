/*
 * Drives MainActivity through AppDriver across the funny pages list, a page's video list with its
 * bookmark toggle, and the bookmarks list. Answers are registered with put under a path, and
 * "{base}" in them becomes app.graph.url(), as the play and download URLs asserted below show.
 * Bookmarks are read straight from the "bookmark" preferences as a set of JSON strings that each
 * hold a page id and name. The tall screen lets every row be laid out as a child view, because
 * texts and waitForVideos count children, not adapter items.
 */
package com.downloader.social.fbbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bookmarked pages, funny pages, and a page's videos with its bookmark toggle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PagesTest {
    /**
     * Id of the first preset page, named "Funny Videos Page" as the bookmark tests confirm.
     */
    private static final String FUNNY_VIDEOS_PAGE = "130424607007400";
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Default answer for the first preset, a single video "Cat jumps"; a test that needs other
        // rows puts a new answer on the same path.
        app.put("/" + FUNNY_VIDEOS_PAGE + "/videos", "{\"data\":[{\"id\":\"v1\",\"title\":\"Cat jumps\","
                + "\"source\":\"{base}/media/cat.mp4\"}]}");
    }

    @After
    public void tearDown() {
        // Each test builds its own AppDriver, so stop runs after every test, failed ones included.
        app.stop();
    }

    @Test
    public void funnyPagesListsThePresetsAndATapShowsThatPagesVideos() throws Exception {
        // Each row's picture is served only at the URL the app should choose: the attachment's
        // media image, else the first format wider and taller than 150.
        new File(app.data, "media").mkdirs();
        // Only a.png and b.png exist; none.png is never created. Row one must take its attachment
        // image. For row two the formats are checked in order: 130x400 fails because 130 is not
        // wider than 150, and 400x200 is the first that passes both, so b.png is chosen over the
        // later 800x600.
        Files.copy(Paths.get("src/main/res/mipmap-mdpi/funny.png"), new File(app.data, "media/a.png").toPath());
        Files.copy(Paths.get("src/main/res/mipmap-mdpi/funny.png"), new File(app.data, "media/b.png").toPath());
        app.put("/573031789435462/videos", "{\"data\":["
                + "{\"id\":\"v1\",\"title\":\"Dog surfs\",\"description\":\"At the beach\",\"source\":\"{base}/media/dog.mp4\","
                + "\"picture\":\"{base}/none.png\",\"attachments\":{\"data\":[{\"media\":{\"image\":{\"src\":\"{base}/media/a.png\"}}}]},"
                + "\"format\":[{\"width\":400,\"height\":400,\"picture\":\"{base}/none.png\"}]},"
                + "{\"id\":\"v2\",\"source\":\"{base}/media/clip2.mp4\",\"picture\":\"{base}/none.png\",\"format\":["
                + "{\"width\":130,\"height\":400,\"picture\":\"{base}/none.png\"},{\"width\":400,\"height\":200,\"picture\":\"{base}/media/b.png\"},"
                + "{\"width\":800,\"height\":600,\"picture\":\"{base}/none.png\"}]}]}");
        app.signIn();
        // Menu entry 3 is the funny pages list.
        app.openMenu(3);
        ListView pages = app.waitForList(R.id.button_list);
        // The five presets in the order the list must show them.
        assertEquals(Arrays.asList("Funny Videos Page", "Funny Vines", "Funny Videos", "Vine", "Best Vines"), texts(pages, R.id.textviewButton));

        // Position 2 is "Funny Videos", whose videos are served under the path registered above.
        pages.performItemClick(pages.getChildAt(2), 2, 0);
        final ListView videos = waitForVideos(2);
        // v2 has no title, so its row falls back to clip2.mp4, the last segment of its source.
        assertEquals(Arrays.asList("Dog surfs", "clip2.mp4"), texts(videos, R.id.textviewButton));
        assertEquals("At the beach", ((TextView) videos.getChildAt(0).findViewById(R.id.textviewDescription)).getText().toString());
        // The test waits until both progress wheels are gone, which needs both pictures to load
        // from the URLs chosen above.
        app.waitFor("both pictures", () -> videos.getChildAt(0).findViewById(R.id.progress_sub_wheel).getVisibility() == View.GONE
                && videos.getChildAt(1).findViewById(R.id.progress_sub_wheel).getVisibility() == View.GONE);
    }

    @Test
    public void pageVideoPlaysAndDownloadsInLowAndHighQuality() throws Exception {
        // Replaces the setUp answer on the same path with two videos.
        app.put("/" + FUNNY_VIDEOS_PAGE + "/videos", "{\"data\":[{\"id\":\"v1\",\"title\":\"One\",\"source\":\"{base}/media/low1.mp4\"},"
                + "{\"id\":\"v2\",\"title\":\"Two\",\"source\":\"{base}/media/low2.mp4\"}]}");
        // The high quality source comes from the video's own path, so it is fetched only when high
        // quality is chosen.
        app.put("/v2", "{\"id\":\"v2\",\"source\":\"{base}/media/high2.mp4\"}");
        app.signIn();
        ListView videos = openFunnyPage(0, 2);
        View row = videos.getChildAt(1);

        // Play uses the low source from the list row and never asks for /v2.
        row.findViewById(R.id.play_button).performClick();
        Intent play = shadowOf(app.main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(app.graph.url() + "/media/low2.mp4", play.getStringExtra("url"));

        row.findViewById(R.id.download_button).performClick();
        AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download in which quality?", shadowOf(quality).getMessage().toString());
        // The negative button picks low quality; after idle the request is already queued, so no
        // wait is needed.
        quality.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList(download("low2.mp4")), downloads());

        row.findViewById(R.id.download_button).performClick();
        // The positive button picks high quality, which needs the /v2 answer first, so the test
        // waits until a second download appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the high quality download", () -> downloads().size() == 2);
        assertTrue(downloads().contains(download("high2.mp4")));
        // The starting toast names the high quality file, not the row's title.
        assertEquals("Download of high2.mp4 is starting", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookmarkToggleAddsThePageWhichBookmarksListsOpensAndDeletes() throws Exception {
        app.signIn();
        openFunnyPage(0, 1);
        // The toggle is item 1 of the toolbar menu; it is visible only while a page's videos are
        // shown.
        MenuItem toggle = bookmarkToggle();
        assertTrue(toggle.isVisible());
        assertFalse(toggle.isChecked());
        // onOptionsItemSelected is called directly instead of tapping the toolbar.
        app.main.onOptionsItemSelected(toggle);
        AppDriver.idle();
        assertTrue(bookmarkToggle().isChecked());
        Set<String> saved = bookmarks();
        assertEquals(1, saved.size());
        // Each saved entry is a JSON string holding the page's id and name.
        JSONObject entry = new JSONObject(saved.iterator().next());
        assertEquals(FUNNY_VIDEOS_PAGE, entry.getString("id"));
        assertEquals("Funny Videos Page", entry.getString("name"));

        // The first back leaves the page, which hides the toggle; the second returns to the main
        // menu.
        back();
        assertFalse(bookmarkToggle().isVisible());
        back();
        // Menu entry 2 is the bookmarks list.
        app.openMenu(2);
        ListView list = app.waitForList(R.id.button_list);
        assertEquals(Arrays.asList("Funny Videos Page"), texts(list, R.id.textviewButton));

        // Opening a bookmark loads the page by its saved id, so the setUp answer "Cat jumps"
        // appears and the toggle shows it as bookmarked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Arrays.asList("Cat jumps"), texts(waitForVideos(1), R.id.textviewButton));
        assertTrue(bookmarkToggle().isChecked());
        back();

        final ListView bookmarkList = app.waitForList(R.id.button_list);
        // A long press asks before deleting; yes must empty the adapter, the visible rows and the
        // saved set.
        bookmarkList.getChildAt(0).showContextMenu();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want remove this bookmark?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(0, bookmarkList.getAdapter().getCount());
        assertEquals(0, bookmarkList.getChildCount());
        assertTrue(bookmarks().isEmpty());
    }

    @Test
    public void toggleAgainRemovesTheBookmarkAndBookmarksShowsItsEmptyText() throws Exception {
        app.signIn();
        openFunnyPage(0, 1);
        app.main.onOptionsItemSelected(bookmarkToggle());
        AppDriver.idle();
        // A second toggle removes the bookmark; the toggle stays visible but unchecked.
        app.main.onOptionsItemSelected(bookmarkToggle());
        AppDriver.idle();
        assertTrue(bookmarkToggle().isVisible());
        assertFalse(bookmarkToggle().isChecked());
        assertTrue(bookmarks().isEmpty());

        back();
        back();
        app.openMenu(2);
        View view = app.shown().getView();
        // With no bookmarks the empty text is shown in place of the list.
        assertTrue(AppDriver.shown(view.findViewById(R.id.tv_no_bookmarks)));
        assertFalse(AppDriver.shown(view.findViewById(R.id.button_list)));
    }

    @Test
    public void aPageTheSystemRecreatesKeepsItsVideosAndName() throws Exception {
        app.signIn();
        openFunnyPage(0, 1);
        // After recreate, app.main is taken from MainActivity.getActivity() so later calls reach
        // the new instance. The bookmark saved afterwards must still carry the page's id and name.
        app.main.recreate();
        AppDriver.idle();
        app.main = (MainActivity) MainActivity.getActivity();
        assertEquals(Arrays.asList("Cat jumps"), texts(waitForVideos(1), R.id.textviewButton));
        app.main.onOptionsItemSelected(bookmarkToggle());
        AppDriver.idle();
        JSONObject entry = new JSONObject(bookmarks().iterator().next());
        assertEquals(FUNNY_VIDEOS_PAGE, entry.getString("id"));
        assertEquals("Funny Videos Page", entry.getString("name"));
    }

    /** Opens funny page i from the menu and waits for its videos. */
    private ListView openFunnyPage(int i, int rows) throws Exception {
        // i is the preset's position and rows is the row count expected for that page.
        app.openMenu(3);
        ListView pages = app.waitForList(R.id.button_list);
        pages.performItemClick(pages.getChildAt(i), i, 0);
        return waitForVideos(rows);
    }

    private ListView waitForVideos(final int rows) throws Exception {
        // The wait needs the exact row count, so a half-filled list or the previous screen's list
        // does not pass.
        app.waitFor("the page's videos", () -> app.shown() instanceof LikePagesSub && app.shown().getView() != null
                && ((ListView) app.shown().getView().findViewById(R.id.button_list)).getChildCount() == rows);
        return (ListView) app.shown().getView().findViewById(R.id.button_list);
    }

    private MenuItem bookmarkToggle() {
        return ((Toolbar) app.main.findViewById(R.id.toolbar)).getMenu().findItem(1);
    }

    private Set<String> bookmarks() {
        // getStringSet gives null until a bookmark has been written; the tests that call isEmpty
        // have written one before.
        return app.main.getSharedPreferences("bookmark", Context.MODE_PRIVATE).getStringSet("bookmark", null);
    }

    private void back() {
        // popBackStackImmediate pops at once, and idle then runs what the new screen posted.
        app.main.getFragmentManager().popBackStackImmediate();
        AppDriver.idle();
    }

    /** A download as "URL -> file" for a file of the server's media folder saved in VDFSM. */
    private String download(String name) {
        // Built in the same "URL -> file" form that downloads() produces, so the two compare as
        // strings.
        return app.graph.url() + "/media/" + name + " -> "
                + new File(new File(Environment.getExternalStorageDirectory(), "VDFSM"), name).getAbsolutePath();
    }

    /** The downloads the DownloadManager holds, as "URL -> file". */
    private List<String> downloads() {
        // A query with no filter returns every request the manager holds.
        Cursor c = ((DownloadManager) app.main.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        List<String> downloads = new ArrayList<String>();
        while (c.moveToNext())
            downloads.add(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)) + " -> "
                    + Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
        c.close();
        return downloads;
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        // Reads only the rows laid out as children, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }
}
