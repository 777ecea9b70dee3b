package com.downloader.social.fbbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

/** The video lists of a liked page's feed, the uploaded and the tagged videos; helpers shared with NewsFeedTest and CacheTest. */
@RunWith(RobolectricTestRunner.class)
public class VideoListsTest {
    private AppDriver app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void pageFeedListsTheLikedPagesVideoPosts() throws Exception {
        app = new AppDriver();
        // Only the video post of the liked page's feed is listed. The photo post is dropped,
        // leaving one row.
        app.put("/me/likes", q("{'data':[{'id':'3001','name':'Cats','likes':5}]}"));
        app.put("/3001/feed", q("{'data':[" + post("3001_4001", "photo", "p.jpg", "a photo") + ","
                + post("3001_4002", "video", "cat.mp4", "Cat jumps") + "]}"));
        // The high quality source is fetched by the part of the id after the underscore: post
        // 3001_4002 gives /4002.
        app.put("/4002", q("{'source':'{base}/hd/cat-hd.mp4'}"));
        app.signIn();
        openPageFeed(app);
        ListView list = rows(app, PageFeed.class);
        assertEquals(1, list.getAdapter().getCount());
        checkRowPlaysAndDownloads(app, list.getChildAt(0), "cat.mp4", "Cat jumps", "/media/cat.mp4", "/hd/cat-hd.mp4");
    }

    @Test
    public void uploadedVideosAreListedByTitleOrFileName() throws Exception {
        app = new AppDriver();
        // A video with a title shows it. Without one, the row shows the file name of its source:
        // dog.mp4.
        app.put("/me/videos/uploaded", q("{'data':[{'id':'1000_4101','title':'My trip','source':'{base}/media/trip.mp4'},"
                + post("1000_4102", null, "dog.mp4", "Dog") + "]}"));
        app.put("/4102", q("{'source':'{base}/hd/dog-hd.mp4'}"));
        app.signIn();
        app.openMenu(5);
        ListView list = rows(app, VideosUploaded.class);
        assertEquals("My trip", text(list.getChildAt(0), R.id.textviewButton));
        checkRowPlaysAndDownloads(app, list.getChildAt(1), "dog.mp4", "Dog", "/media/dog.mp4", "/hd/dog-hd.mp4");
    }

    @Test
    public void taggedVideosAreListedByTitleOrFileName() throws Exception {
        app = new AppDriver();
        app.put("/me/videos/tagged", q("{'data':[{'id':'1000_4201','title':'Party','source':'{base}/media/party.mp4'},"
                + post("1000_4202", null, "bike.mp4", "Bike") + "]}"));
        app.put("/4202", q("{'source':'{base}/hd/bike-hd.mp4'}"));
        app.signIn();
        // Menu entry 5 is the uploaded videos and entry 7 is the tagged videos.
        app.openMenu(7);
        ListView list = rows(app, TaggedVideos.class);
        assertEquals("Party", text(list.getChildAt(0), R.id.textviewButton));
        checkRowPlaysAndDownloads(app, list.getChildAt(1), "bike.mp4", "Bike", "/media/bike.mp4", "/hd/bike-hd.mp4");
    }

    @Test
    public void uploadedVideosShowNoVideoOnAnErrorAndOnEmptyData() throws Exception {
        app = new AppDriver();
        app.signIn();
        app.openMenu(5);
        // No data has been put for /me/videos/uploaded yet, so this is the error case. The empty
        // list served next must show the same view, with its text.
        noVideo(app, VideosUploaded.class);
        app.put("/me/videos/uploaded", "{\"data\":[]}");
        reopenMenu(app, 5);
        assertEquals("No videos found in Videos/Uploaded", noVideo(app, VideosUploaded.class));
    }

    @Test
    public void aViewMadeAgainListsEachUploadedAndTaggedVideoOnce() throws Exception {
        app = new AppDriver();
        app.put("/me/videos/uploaded", q("{'data':[" + post("1", null, "a.mp4", "A") + "]}"));
        app.put("/me/videos/tagged", q("{'data':[" + post("2", null, "b.mp4", "B") + "]}"));
        app.signIn();
        app.openMenu(5);
        // Detach and attach remake the view on the same fragment. A count still at 1 means the
        // rows were not added a second time.
        assertEquals(1, viewMadeAgain(app, VideosUploaded.class).getAdapter().getCount());
        reopenMenu(app, 7);
        assertEquals(1, viewMadeAgain(app, TaggedVideos.class).getAdapter().getCount());
    }

    /** Once the screen lists rows, makes its view again on the same instance (as a return from the back stack does); returns the new list. */
    static ListView viewMadeAgain(AppDriver app, Class<?> screen) throws Exception {
        rows(app, screen);
        Fragment shown = app.shown();
        // commitNow runs each transaction at once, so the attach only ever follows a finished
        // detach.
        app.main.getFragmentManager().beginTransaction().detach(shown).commitNow();
        app.main.getFragmentManager().beginTransaction().attach(shown).commitNow();
        return rows(app, screen);
    }

    // ---- helpers shared by the video list tests ----

    /** JSON written with ' for ". */
    static String q(String json) {
        // Works only for JSON whose values hold no apostrophe, since every ' becomes ".
        return json.replace('\'', '"');
    }

    /** A feed post whose source is {base}/media/FILE; type null leaves it out. */
    static String post(String id, String type, String file, String description) {
        // The description is inserted without escaping, so a test text must not contain a quote.
        return "{'id':'" + id + "'," + (type == null ? "" : "'type':'" + type + "',")
                + "'source':'{base}/media/" + file + "','description':'" + description + "'}";
    }

    /** Opens the liked pages (menu 1) and taps the first page, which opens its PageFeed. */
    static void openPageFeed(AppDriver app) throws Exception {
        app.openMenu(1);
        ListView likes = rows(app, FeedLike.class);
        likes.performItemClick(likes.getChildAt(0), 0, 0);
    }

    /** The list of the screen shown, once it is of this class and shows rows. */
    static ListView rows(AppDriver app, Class<?> screen) throws Exception {
        // The class check is needed because the previous screen's list also has the id button_list
        // and already has rows.
        app.waitFor(screen.getSimpleName() + " rows", () -> screen.isInstance(app.shown())
                && AppDriver.shown(list(app)) && list(app).getChildCount() > 0);
        return list(app);
    }

    static ListView list(AppDriver app) {
        View root = app.shown().getView();
        // Returns null while the shown fragment has no view yet.
        return root == null ? null : (ListView) root.findViewById(R.id.button_list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the screen's no-video view and returns its text; the list is hidden. */
    static String noVideo(AppDriver app, Class<?> screen) throws Exception {
        app.waitFor("the no-video view", () -> screen.isInstance(app.shown()) && app.shown().getView() != null
                && AppDriver.shown(app.shown().getView().findViewById(R.id.no_video)));
        View root = app.shown().getView();
        assertFalse(AppDriver.shown(list(app)));
        // On no-video, both the list and the loading wheel are hidden.
        assertFalse(AppDriver.shown(root.findViewById(R.id.wheel_container)));
        return text(root, R.id.tv_no_video);
    }

    /** Lets the app run a while, long enough for the stand-in server to answer. */
    static void settle() throws Exception {
        // This waits 1.5 s of wall-clock time, not looper time. runUntil only keeps the main
        // looper running while real time passes.
        long end = System.currentTimeMillis() + 1500;
        AppHost.runUntil("a pause", () -> System.currentTimeMillis() > end);
    }

    /**
     * Goes back one screen as the framework's Activity.onBackPressed does (Robolectric's shadow
     * of it only finishes the activity).
     */
    static void back(AppDriver app) {
        app.main.getFragmentManager().popBackStackImmediate();
    }

    /** Goes back to the menu and taps the entry again. */
    static void reopenMenu(AppDriver app, int entry) throws Exception {
        back(app);
        // Waits for MenuSelection with its rows laid out before tapping the entry again.
        app.waitFor("the menu", () -> app.shown() instanceof MenuSelection && app.list(R.id.button_list_lv).getChildCount() > 0);
        app.openMenu(entry);
    }

    /** Checks the row's texts, its play button and its low and high quality downloads. */
    static void checkRowPlaysAndDownloads(AppDriver app, View row, String title, String description,
            String low, String high) throws Exception {
        String base = app.graph.url();
        assertEquals(title, text(row, R.id.textviewButton));
        assertEquals(description, text(row, R.id.textviewDescription));
        assertEquals(base + low, play(app, row));
        // Low quality comes first, since it uses the row's own source and toasts with the title.
        // High quality goes through the separate fetch by the video's id.
        assertDownload(download(app, row, false), base + low);
        assertEquals("Download of " + title + " is starting", ShadowToast.getTextOfLatestToast());
        assertDownload(download(app, row, true), base + high);
    }

    /** Taps the row's play button; returns the "url" extra of the VideoViewActivity it starts. */
    static String play(AppDriver app, View row) {
        row.findViewById(R.id.play_button).performClick();
        Intent intent = shadowOf(app.main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    /** Taps the row's download button, then the dialog's high or low quality button, and returns the request queued. */
    static ShadowRequest download(AppDriver app, View row, boolean high) throws Exception {
        // Waiting on the count also covers high quality, whose request is queued only after its
        // extra fetch.
        int before = downloads().getRequestCount();
        tapQuality(row, high);
        app.waitFor("the download", () -> downloads().getRequestCount() > before);
        return shadowOf(downloads().getRequest(before));
    }

    static void tapQuality(View row, boolean high) {
        row.findViewById(R.id.download_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download in which quality?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(high ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    static ShadowDownloadManager downloads() {
        // Uses the DownloadManager that MainActivity holds, so the requests seen are the ones the
        // app queued.
        return shadowOf(MainActivity.getDownloadManager());
    }

    /** The request fetches the URL into VDFSM/<its last segment>. */
    static void assertDownload(ShadowRequest request, String url) {
        assertEquals(url, request.getUri().toString());
        // For example, "{base}/hd/cat-hd.mp4" is expected at VDFSM/cat-hd.mp4.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "VDFSM"), Uri.parse(url).getLastPathSegment());
        assertEquals(Uri.fromFile(file), request.getDestination());
    }
}
