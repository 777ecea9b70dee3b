/*
 * Tests the liked pages screen reached from menu entries 1 and 4. The tests cover ordering by
 * likes, paging under "Page n" headers, retrying a failed page, the letter filter, search with its
 * saved recent searches, and a page feed that survives the activity being recreated. Each test
 * calls start() first, which creates the driver, serves the likes JSON built by likes() and
 * page(), signs in and opens the menu entry. rows() reads each row as its header text or its name,
 * and openPage() serves a one-video feed for a page id, taps its row and returns the feed's rows.
 */
package com.downloader.social.fbbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quinny898.library.persistentsearch.SearchResult;

/** The liked pages (FeedLike, menu 1 and 4). */
@RunWith(RobolectricTestRunner.class)
public class LikedPagesTest {
    private AppDriver app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void likedPagesAreSortedByLikesAndATapOpensThePageFeed() throws Exception {
        // Likes 5, 40, 900 and 40 sort to 900, 40, 40, 5, so Mid and Even tie at 40.
        start(1, likes(null, page("p1", "Small", 5), page("p2", "Mid", 40), page("p3", "Big", 900), page("p4", "Even", 40)));
        ListView list = list();
        // Descending likes; the tie keeps the response order.
        assertEquals(Arrays.asList("Big", "Mid", "Even", "Small"), rows(list));
        // getView with a null convertView builds a new row, so this check works whether or not the
        // row is on screen.
        assertEquals("900 likes", text(list.getAdapter().getView(0, null, list), R.id.textviewLikes));
        // With no paging.next link in the answer, the next page button stays hidden.
        assertFalse(shown(R.id.next_page));

        // Row 1 is Mid, whose id is p2, so the tap must open p2's feed and not that of the page
        // which was second in the response.
        assertEquals(Arrays.asList("p2.mp4"), openPage(list, 1, "p2"));
    }

    @Test
    public void nextPageIsAppendedUnderPageHeaders() throws Exception {
        List<String> first = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            first.add(page("n" + i, "Name" + i, 100 + i));
        // Ten pages with likes 100 to 109 give more rows than fit on screen, which the next
        // assertion checks.
        start(4, likes("{base}/me/likes?page=2", first.toArray(new String[0])));
        app.put("/me/likes-2", likes(null, page("q1", "Low", 1), page("q2", "Top", 5000)));
        ListView list = list();
        assertTrue(list.getLastVisiblePosition() < 9);
        assertFalse(shown(R.id.next_page));

        // The next page button only appears once the list is scrolled to its end.
        list.setSelection(9);
        app.waitFor("the next page button", () -> shown(R.id.next_page));
        view(R.id.next_page).performClick();
        // 14 rows are the 10 pages of page 1, the 2 pages of page 2, and one header for each page.
        app.waitFor("page 2", () -> list.getAdapter().getCount() == 14);
        // Each page is sorted on its own: Top (5000) comes under the Page 2 header, even though it
        // has more likes than any page-1 row.
        assertEquals(Arrays.asList("Page 1", "Name9", "Name8", "Name7", "Name6", "Name5", "Name4", "Name3", "Name2",
                "Name1", "Name0", "Page 2", "Top", "Low"), rows(list));
        // Page 2 has no next link, so once it has loaded neither the button nor the progress bar
        // is shown.
        assertFalse(shown(R.id.next_page));
        assertFalse(shown(R.id.progress_button));

        // Tapping the headers at positions 11 and 0 opens nothing, so the same FeedLike instance
        // stays shown.
        Fragment feedLike = app.shown();
        tap(list, 11);
        tap(list, 0);
        assertSame(feedLike, app.shown());
        // Position 12 is Top, id q2, the first row under the Page 2 header.
        assertEquals(Arrays.asList("q2.mp4"), openPage(list, 12, "q2"));
    }

    @Test
    public void aFailedNextPageCanBeAskedAgainAndAThirdPageGetsItsOwnHeader() throws Exception {
        // No /me/likes-2 file exists yet, so the first nextPage gets an error, and the button must
        // come back for a second try.
        start(1, likes("{base}/me/likes?page=2", page("a", "A1", 2), page("b", "A2", 1)));
        nextPage(); // no page 2 yet: the server answers an error
        app.put("/me/likes-2", likes("{base}/me/likes?page=3", page("c", "B1", 1)));
        app.put("/me/likes-3", likes(null, page("d", "C1", 1)));
        nextPage();
        nextPage();
        // The failed attempt adds no header, and page 3 gets its own header after B1.
        assertEquals(Arrays.asList("Page 1", "A1", "A2", "Page 2", "B1", "Page 3", "C1"), rows(list()));
    }

    @Test
    public void lettersFilterByInitialAndBangBringsBackThePages() throws Exception {
        // Page 1 sorts to beta 30, Alpha 20, 7up 10, apple 5, and page 2 sorts to _under 2,
        // Avocado 1.
        start(1, likes("{base}/me/likes?page=2", page("a", "beta", 30), page("b", "Alpha", 20), page("c", "7up", 10), page("d", "apple", 5)));
        app.put("/me/likes-2", likes(null, page("e", "Avocado", 1), page("f", "_under", 2)));
        ListView list = list();
        app.waitFor("the next page button", () -> shown(R.id.next_page));
        view(R.id.next_page).performClick();
        // 8 rows are the 6 pages plus two headers.
        app.waitFor("page 2", () -> list.getAdapter().getCount() == 8);

        view(R.id.list_sort).performClick();
        assertTrue(shown(R.id.alphabetlist));
        letter("A").performClick();
        AppDriver.idle();
        // Case ignored in the match, case-sensitive in the order.
        assertEquals(Arrays.asList("Alpha", "Avocado", "apple"), rows(list));
        letter("#").performClick();
        AppDriver.idle();
        // "#" keeps the names that do not start with a letter, here a digit and an underscore.
        assertEquals(Arrays.asList("7up", "_under"), rows(list));
        letter("!").performClick();
        AppDriver.idle();
        // "!" brings back the unfiltered list, with its headers and each page's own order.
        assertEquals(Arrays.asList("Page 1", "beta", "Alpha", "7up", "apple", "Page 2", "_under", "Avocado"), rows(list));
        view(R.id.list_sort).performClick();
        assertFalse(shown(R.id.alphabetlist));
    }

    @Test
    public void searchFiltersNamesAndKeepsRecentSearches() throws Exception {
        start(1, likes(null, page("p1", "Cat Videos", 3), page("p2", "Dogs", 2), page("p3", "Funny CATS", 1)));
        ListView list = list();
        View box = app.main.findViewById(R.id.searchbox);
        view(R.id.search_bar).performClick();
        assertTrue(box.isShown());
        assertFalse(app.main.findViewById(R.id.toolbar).isShown());
        // The search box's list of recent searches starts empty.
        assertEquals(0, find(box, ListView.class).getAdapter().getCount());

        // "cAt" matches "Cat Videos" and "Funny CATS", so the match ignores case and is not
        // limited to the start of the name.
        search(box, "cAt");
        assertEquals(Arrays.asList("Cat Videos", "Funny CATS"), rows(list));
        assertFalse(box.isShown());
        assertTrue(app.main.findViewById(R.id.toolbar).isShown());
        view(R.id.search_bar).performClick();
        // A search with no match leaves the previous filter in place, and the list is unchanged.
        search(box, "zzz");
        assertEquals(Arrays.asList("Cat Videos", "Funny CATS"), rows(list));
        // A filtered row maps to the filtered page.
        assertEquals(Arrays.asList("p3.mp4"), openPage(list, 1, "p3"));

        // Back twice, as the framework's back does (Robolectric's onBackPressed finishes instead):
        // FeedLike leaves the back stack and detaches.
        app.main.getFragmentManager().popBackStackImmediate();
        app.main.getFragmentManager().popBackStackImmediate();
        assertTrue(app.shown() instanceof MenuSelection);
        SharedPreferences prefs = app.main.getPreferences(Context.MODE_PRIVATE);
        // The saved searches may be written after the fragment detaches, so the test waits for the
        // key instead of reading it at once.
        app.waitFor("the saved searches", () -> prefs.contains("like_search"));
        JSONArray saved = new JSONArray(prefs.getString("like_search", null));
        assertEquals(1, saved.length());
        // Only one search is saved, stored in lower case as "cat", and "zzz" is not among them.
        assertEquals("cat", saved.getJSONObject(0).getString("name"));

        // On a new visit the saved search is listed in the box, and tapping it applies the same
        // filter again.
        app.openMenu(1);
        ListView again = list();
        view(R.id.search_bar).performClick();
        ListView recent = find(box, ListView.class);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("cat", ((SearchResult) recent.getAdapter().getItem(0)).title);
        AppDriver.idle();
        recent.performItemClick(recent.getChildAt(0), 0, 0);
        AppDriver.idle();
        assertEquals(Arrays.asList("Cat Videos", "Funny CATS"), rows(again));
    }

    @Test
    public void backFromAPageKeepsOneCopyOfEachRecentSearch() throws Exception {
        // Activity.getPreferences reads the file named after the activity's class, so seeding
        // "MainActivity" gives the screen one recent search before it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("like_search", "[{\"name\":\"cat\",\"icon\":\"\"}]").commit();
        start(1, likes(null, page("p1", "Cat", 1)));
        openPage(list(), 0, "p1");
        app.main.getFragmentManager().popBackStackImmediate();
        list();
        view(R.id.search_bar).performClick();
        // After opening a page and coming back, "cat" is still listed once and not duplicated.
        assertEquals(1, find(app.main.findViewById(R.id.searchbox), ListView.class).getAdapter().getCount());
    }

    @Test
    public void aPageFeedTheSystemRecreatesShowsTheSamePage() throws Exception {
        start(1, likes(null, page("p1", "One", 1)));
        openPage(list(), 0, "p1");
        app.main.recreate();
        AppDriver.idle();
        // recreate() builds a new activity instance, so the driver's reference is replaced before
        // the fragment is looked up.
        app.main = (MainActivity) MainActivity.getActivity();
        assertTrue(app.shown() instanceof PageFeed);
        assertEquals("p1.mp4", text(list().getChildAt(0), R.id.textviewButton));
    }

    /**
     * Leaves the liked pages of the given menu entry shown, with at least one row.
     */
    private void start(int menu, String likes) throws Exception {
        app = new AppDriver();
        app.put("/me/likes", likes);
        app.signIn();
        app.openMenu(menu);
        assertTrue(app.shown() instanceof FeedLike);
        list();
    }

    /** Taps the next page button and waits for the answer. */
    private void nextPage() throws Exception {
        app.waitFor("the next page button", () -> shown(R.id.next_page));
        view(R.id.next_page).performClick();
        // The progress bar hides after either a success or an error, so this wait covers the
        // failing request too.
        app.waitFor("the next page's answer", () -> !shown(R.id.progress_button));
    }

    private static String page(String id, String name, int likes) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"likes\":" + likes + "}";
    }

    private static String likes(String next, String... pages) {
        // For example, likes(null, page("a", "A", 1)) gives
        // {"data":[{"id":"a","name":"A","likes":1}]}, and a non-null next adds
        // "paging":{"next":...}.
        return "{\"data\":[" + String.join(",", pages) + "]" + (next == null ? "" : ",\"paging\":{\"next\":\"" + next + "\"}") + "}";
    }

    private View view(int id) {
        // Searches only the shown fragment's view, so each id resolves on the current screen.
        return app.shown().getView().findViewById(id);
    }

    private boolean shown(int id) {
        return AppDriver.shown(view(id));
    }

    /** The shown fragment's list, once it has rows. */
    private ListView list() throws Exception {
        app.waitFor("the list", () -> app.shown().getView() != null && shown(R.id.button_list)
                && ((ListView) view(R.id.button_list)).getChildCount() > 0);
        return (ListView) view(R.id.button_list);
    }

    private View letter(String text) {
        ViewGroup letters = (ViewGroup) view(R.id.alphabetlist);
        for (int i = 0; i < letters.getChildCount(); i++)
            if (((TextView) letters.getChildAt(i)).getText().toString().equals(text))
                return letters.getChildAt(i);
        // A missing letter fails the test instead of returning null.
        throw new AssertionError("no letter " + text);
    }

    /** Each row's text: the page header's, else the name. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Header rows show the page_info view and the page label, while other rows show the
            // page name.
            rows.add(row.findViewById(R.id.page_info).getVisibility() == View.VISIBLE
                    ? text(row, R.id.textviewPage) : text(row, R.id.textviewButton));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // Scrolling first makes sure the row has a child view, and children are indexed from the
        // first visible row: with first visible 5, position 9 is child 4.
        list.setSelection(position);
        AppDriver.idle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        AppDriver.idle();
    }

    /** Serves one video <id>.mp4 at /<id>/feed, taps the row and returns the rows of the PageFeed shown. */
    private List<String> openPage(ListView list, int position, String id) throws Exception {
        // Each page's feed holds one video post with the id "<id>_1", whose file name is <id>.mp4.
        app.put("/" + id + "/feed", "{\"data\":[{\"id\":\"" + id + "_1\",\"type\":\"video\",\"source\":\"{base}/media/" + id + ".mp4\"}]}");
        tap(list, position);
        assertTrue(app.shown() instanceof PageFeed);
        List<String> rows = new ArrayList<>();
        ListView feed = list();
        for (int i = 0; i < feed.getAdapter().getCount(); i++)
            rows.add(text(feed.getAdapter().getView(i, null, feed), R.id.textviewButton));
        return rows;
    }

    private static void search(View box, String text) {
        EditText input = find(box, EditText.class);
        input.setText(text);
        // Fires the same editor action the keyboard's search key sends.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle();
    }

    /**
     * Searches depth first in child order and returns the first view of the type, or null when
     * none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
