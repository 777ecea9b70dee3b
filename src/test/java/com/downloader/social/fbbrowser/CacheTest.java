/*
 * Checks, through the liked pages, a page's feed and the tagged videos, that an empty answer is
 * asked for again on the next visit while the first non-empty answer is kept and shown even after
 * the server's JSON changes. Each test builds its own AppDriver, writes the JSON its screens read,
 * signs in and walks the screens; tearDown stops the Graph server.
 */
package com.downloader.social.fbbrowser;

import static com.downloader.social.fbbrowser.VideoListsTest.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Application's response cache, seen through the screens that use it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private AppDriver app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void emptyDataIsNotCachedAndDataIsServedFromTheCache() throws Exception {
        app = new AppDriver();
        // One liked page, id 3001, so its feed is read from /3001/feed.
        app.put("/me/likes", q("{'data':[{'id':'3001','name':'Cats','likes':5}]}"));
        // An empty feed first: the screen shows its no-video message, and this answer must not be
        // cached, so the feed written next is fetched on the following visit.
        app.put("/3001/feed", "{\"data\":[]}");
        app.put("/me/videos/tagged", "{\"data\":[]}");
        app.signIn();
        openPageFeed(app);
        assertEquals("No videos found in Pagefeed", noVideo(app, PageFeed.class));
        app.put("/3001/feed", q("{'data':[" + post("3001_1", "video", "first.mp4", "") + "]}"));
        back(app);
        ListView likes = rows(app, FeedLike.class);
        likes.performItemClick(likes.getChildAt(0), 0, 0);
        assertEquals("first.mp4", text(rows(app, PageFeed.class).getChildAt(0), R.id.textviewButton));
        // The server now answers second.mp4, yet the reopened page still shows first.mp4, because
        // the non-empty answer from the visit before is served from the cache.
        app.put("/3001/feed", q("{'data':[" + post("3001_2", "video", "second.mp4", "") + "]}"));
        back(app);
        likes = rows(app, FeedLike.class);
        likes.performItemClick(likes.getChildAt(0), 0, 0);
        assertEquals("first.mp4", text(rows(app, PageFeed.class).getChildAt(0), R.id.textviewButton));

        back(app);
        // Menu entry 7 is Tagged Videos, and the same three steps follow: empty, then first.mp4,
        // then second.mp4 still showing first.mp4.
        reopenMenu(app, 7);
        noVideo(app, TaggedVideos.class);
        app.put("/me/videos/tagged", q("{'data':[" + post("1", null, "first.mp4", "") + "]}"));
        reopenMenu(app, 7);
        assertEquals("first.mp4", text(rows(app, TaggedVideos.class).getChildAt(0), R.id.textviewButton));
        app.put("/me/videos/tagged", q("{'data':[" + post("2", null, "second.mp4", "") + "]}"));
        reopenMenu(app, 7);
        assertEquals("first.mp4", text(rows(app, TaggedVideos.class).getChildAt(0), R.id.textviewButton));
    }

    @Test
    public void anEntryAlreadyCachedIsKept() throws Exception {
        app = new AppDriver();
        // Page 1 carries a next link, and the ?page=2 request is answered from the file written as
        // /me/likes-2.
        app.put("/me/likes", q("{'data':[{'id':'3001','name':'First','likes':5}],'paging':{'next':'{base}/me/likes?page=2'}}"));
        app.put("/me/likes-2", q("{'data':[{'id':'3002','name':'Second','likes':3}]}"));
        app.signIn();
        app.openMenu(1);
        rows(app, FeedLike.class);
        app.shown().getView().findViewById(R.id.next_page).performClick();
        // Page 2 arrives under headers: page 1, First, page 2, Second; its response is offered to the cache too.
        app.waitFor("page 2", () -> list(app).getAdapter().getCount() == 4);
        // After page 2 was fetched, the reopened list still has only First, so the cached page-1
        // answer was not replaced by the page-2 response.
        reopenMenu(app, 1);
        ListView likes = rows(app, FeedLike.class);
        assertEquals(1, likes.getAdapter().getCount());
        assertEquals("First", text(likes.getChildAt(0), R.id.textviewButton));
    }
}
