/*
 * Tests the news feed from menu entry 0: it lists only video posts, high quality fetches a post's
 * HD source, an error or empty answer is not cached, and a cached feed is refreshed after one
 * minute. Each test writes /me/feed and, where needed, /<id> answers for the HD sources before
 * signing in.
 */
package com.downloader.social.fbbrowser;

import static com.downloader.social.fbbrowser.VideoListsTest.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    private AppDriver app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void newsFeedListsVideoPostsOnly() throws Exception {
        app = new AppDriver();
        // The status post sits between two videos and must not appear, which leaves two rows.
        app.put("/me/feed", q("{'data':[" + post("1000_2001", "video", "lake.mp4", "Sunset") + ","
                + post("1000_5001", "status", "x.mp4", "Hello") + "," + post("1000_2002", "video", "boat.mp4", "Boats") + "]}"));
        // The HD source of post 1000_2002 is read from /2002, the part of the id after the
        // underscore.
        app.put("/2002", q("{'source':'{base}/hd/boat-hd.mp4'}"));
        app.signIn();
        app.openMenu(0);
        ListView list = rows(app, NewsFeed.class);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("lake.mp4", text(list.getChildAt(0), R.id.textviewButton));
        // The row should play /media/boat.mp4 and download the HD file /hd/boat-hd.mp4.
        checkRowPlaysAndDownloads(app, list.getChildAt(1), "boat.mp4", "Boats", "/media/boat.mp4", "/hd/boat-hd.mp4");
    }

    @Test
    public void highQualityOfAnIdWithoutUnderscoreDoesNothing() throws Exception {
        app = new AppDriver();
        // Post 2001 has no underscore, so tapping its high-quality option should fetch and
        // download nothing.
        app.put("/me/feed", q("{'data':[" + post("2001", "video", "a.mp4", "A") + "," + post("1000_2002", "video", "b.mp4", "B") + "]}"));
        app.put("/2001", q("{'source':'{base}/hd/a-hd.mp4'}"));
        app.put("/2002", q("{'source':'{base}/hd/b-hd.mp4'}"));
        app.signIn();
        app.openMenu(0);
        ListView list = rows(app, NewsFeed.class);
        tapQuality(list.getChildAt(0), true);
        // The second row's download, asked after, shows when the first one's would have come.
        assertDownload(download(app, list.getChildAt(1), true), app.graph.url() + "/hd/b-hd.mp4");
        settle();
        // Only the second row's HD download reaches the download server, a single request.
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void errorAndEmptyDataShowNoVideoUncached() throws Exception {
        app = new AppDriver();
        app.signIn();
        app.openMenu(0);
        // No /me/feed file is written yet, so the server answers an error, and the screen shows
        // its message.
        assertEquals("No videos found in Newsfeed", noVideo(app, NewsFeed.class));
        app.put("/me/feed", "{\"data\":[]}");
        reopenMenu(app, 0);
        assertEquals("No videos found in Newsfeed", noVideo(app, NewsFeed.class));
        // The reopened screen shows new.mp4, which proves neither the error nor the empty answer
        // was cached.
        app.put("/me/feed", q("{'data':[" + post("1000_2001", "video", "new.mp4", "New") + "]}"));
        reopenMenu(app, 0);
        assertEquals("new.mp4", text(rows(app, NewsFeed.class).getChildAt(0), R.id.textviewButton));
    }

    @Test
    public void feedIsServedFromTheCacheForOneMinute() throws Exception {
        app = new AppDriver();
        app.put("/me/feed", q("{'data':[" + post("1000_2001", "video", "old.mp4", "Old") + "]}"));
        app.signIn();
        app.openMenu(0);
        assertEquals("old.mp4", text(rows(app, NewsFeed.class).getChildAt(0), R.id.textviewButton));
        app.put("/me/feed", q("{'data':[" + post("1000_2002", "video", "new.mp4", "New") + "]}"));
        reopenMenu(app, 0);
        assertEquals("old.mp4", text(rows(app, NewsFeed.class).getChildAt(0), R.id.textviewButton));
        // NewsFeed stamps the cached feed with System.currentTimeMillis(), which Robolectric does
        // not fake: the test ages the stamp by a minute instead of waiting one.
        JSONObject cached = Application.getFromCache("/me/feed");
        // Taking 60000 ms off the stamp makes the cached feed one minute old, so the next visit
        // fetches new.mp4.
        cached.put("time", cached.getLong("time") - 60000);
        reopenMenu(app, 0);
        assertEquals("new.mp4", text(rows(app, NewsFeed.class).getChildAt(0), R.id.textviewButton));
    }
}
