/*
 * Checks the page search on menu entry 8. setUp signs in and opens it, and search types into
 * etsearch, fires the search action and runs pending work. Results list matching page names, and a
 * tap opens that page's videos in a LikePagesSub. A search with no result shows the no-video view,
 * and an answer that arrives late for an earlier search must not replace the newer results.
 */
package com.downloader.social.fbbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page search (SearchVideos, menu 8). */
@RunWith(RobolectricTestRunner.class)
public class SearchPagesTest {
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // The stand-in server keeps the pages whose name holds q.
        app.put("/search", "{\"data\":[{\"id\":\"s1\",\"name\":\"Cat Videos\"},{\"id\":\"s2\",\"name\":\"Dogs\"},"
                + "{\"id\":\"s3\",\"name\":\"Funny cats\"}]}");
        app.signIn();
        app.openMenu(8);
        assertTrue(app.shown() instanceof SearchVideos);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void searchListsPagesAndATapOpensThePage() throws Exception {
        search("cat");
        app.waitFor("the results", () -> list().getChildCount() > 0);
        assertEquals(Arrays.asList("Cat Videos", "Funny cats"), rows());
        // The progress wheel must be hidden once results show.
        assertFalse(view(R.id.progress_wheel).isShown());

        // Registered before the tap; position 1 is "Funny cats", whose id is s3.
        app.put("/s3/videos", "{\"data\":[{\"id\":\"v1\",\"title\":\"Cat clip\",\"source\":\"{base}/media/c.mp4\"}]}");
        ListView list = list();
        list.performItemClick(list.getChildAt(1), 1, 0);
        AppDriver.idle();
        assertTrue(app.shown() instanceof LikePagesSub);
        // The page screen must be the fragment added under the tag "LikePagesSub".
        assertSame(app.shown(), app.main.getFragmentManager().findFragmentByTag("LikePagesSub"));
        // list() looks in the screen shown now, so after the tap it reads the page's list, not the
        // search results.
        app.waitFor("the page's videos", () -> list().isShown() && list().getChildCount() == 1);
        assertEquals(Arrays.asList("Cat clip"), rows());
    }

    @Test
    public void noResultShowsNoPagesUntilASearchFindsSome() throws Exception {
        search("zzz");
        app.waitFor("no pages", () -> view(R.id.no_video).isShown());
        assertFalse(list().isShown());

        search("dog");
        // The no-video view is hidden as soon as a new search starts, before its answer arrives.
        assertFalse(view(R.id.no_video).isShown());
        app.waitFor("the results", () -> list().getChildCount() > 0);
        assertEquals(Arrays.asList("Dogs"), rows());
    }

    @Test
    public void aLateAnswerToAnEarlierSearchIsNotShown() throws Exception {
        EditText field = (EditText) view(R.id.etsearch);
        field.setText("cat");
        // Fired without idle, so the answer for "cat" is not handled before "dog" is searched.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Thread.sleep(500); // the answer for "cat" waits on the main thread while "dog" is searched
        search("dog");
        app.waitFor("the results", () -> list().getChildCount() > 0);
        // Only "Dogs" may show, so the late answer for "cat" must have been dropped.
        assertEquals(Arrays.asList("Dogs"), rows());
    }

    private void search(String text) {
        EditText field = (EditText) view(R.id.etsearch);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle();
    }

    private View view(int id) {
        // Looks up the view in whichever fragment is shown now.
        return app.shown().getView().findViewById(id);
    }

    private ListView list() {
        return (ListView) view(R.id.button_list);
    }

    private List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textviewButton)).getText().toString());
        return rows;
    }
}
