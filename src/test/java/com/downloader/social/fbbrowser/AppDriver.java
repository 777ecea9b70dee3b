package com.downloader.social.fbbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.facebook.login.LoginManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import graphserver.GraphServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app in tests: the stand-in Graph server on data the test writes, sign-in, the menu.
 */
public class AppDriver {
    public final File data;
    public final GraphServer graph;
    public MainActivity main;

    /** Starts the Graph server on a new data folder holding the user 1000 and its picture. */
    public AppDriver() throws IOException {
        // Each driver gets its own temporary folder, so no test sees responses written by another.
        data = Files.createTempDirectory("graph").toFile();
        graph = GraphServer.start(data);
        // Set before any screen launches, so whatever reads "graph.url" reaches this driver's
        // server.
        System.setProperty("graph.url", graph.url());
        put("/me", "{\"id\":\"1000\",\"name\":\"Test User\"}");
        // The picture's address points back at the same server.
        put("/1000/picture", "{\"data\":{\"url\":\"{base}/user.png\"}}");
        // Each test starts signed out, with no cached responses and no ads.
        LoginManager.getInstance().logOut();
        RuntimeEnvironment.getApplication().onLowMemory();
        Splash.adEnabled = 0;
        // Granted up front, so no permission request interrupts a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Writes the JSON the Graph server answers for a path ("{base}" stands for its address). */
    public AppDriver put(String path, String json) throws IOException {
        // A path maps to a file under the data folder with ".json" added: "/me/likes" becomes
        // me/likes.json. Parent folders are created for nested paths.
        File file = new File(data, path + ".json");
        file.getParentFile().mkdirs();
        // Writing again replaces the answer, so a test can change what a later visit gets.
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return this;
    }

    /** Launches the app, taps the sign-in button and waits for the menu. */
    public MainActivity signIn() throws Exception {
        main = AppHost.launch();
        AppHost.runUntil("the sign-in button", () -> main.findViewById(R.id.login_button) != null);
        main.findViewById(R.id.login_button).performClick();
        // Rows are counted as well, because the list can exist before any row is laid out.
        AppHost.runUntil("the menu", () -> list(R.id.button_list_lv) != null && list(R.id.button_list_lv).getChildCount() > 0);
        return main;
    }

    /** Taps a menu entry. */
    public void openMenu(int position) {
        ListView menu = list(R.id.button_list_lv);
        // getChildAt takes an index among the visible children, so this only works while the entry
        // is on screen.
        menu.performItemClick(menu.getChildAt(position), position, 0);
        idle();
    }

    public ListView list(int id) {
        return (ListView) main.findViewById(id);
    }

    public Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.content_main);
    }

    public void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        AppHost.runUntil(what, condition);
    }

    /** Waits until the list with this id is shown with at least one row. */
    public ListView waitForList(int id) throws Exception {
        AppHost.runUntil("the list", () -> {
            ListView list = list(id);
            return list != null && list.isShown() && list.getChildCount() > 0;
        });
        return list(id);
    }

    public static void idle() {
        // Runs the work queued on the main looper, so posted UI changes land before the next
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public void stop() {
        graph.stop();
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
