/*
 * Checks VideoViewActivity, which is started with the video's location in its "url" extra. When a
 * clip ends it asks "Play the video again?": no finishes the activity, and yes plays again to the
 * end and asks again. Pausing clears the private player field and resuming builds it again. A
 * missing file only logs a playerFailed error and shows no dialog.
 */
package com.downloader.social.fbbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static Activity play(String url) {
        Intent intent = new Intent().putExtra("url", url);
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }

    /**
     * Parent folders are made so names with a folder, such as "media/clip.mp4", work; the file is
     * 4096 zero bytes.
     */
    private static File clip(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[4096]);
        return file;
    }

    /** Waits for a replay question other than the one given, and checks its message. */
    private static AlertDialog replayQuestion(AlertDialog previous) throws Exception {
        // The wait needs a showing dialog that is not previous, because the first question stays
        // the latest dialog until a new one is made.
        AppHost.runUntil("the replay question", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != previous && dialog.isShowing();
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Play the video again?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void theEndAsksToReplayAndNoFinishes() throws Exception {
        File file = clip(Files.createTempDirectory("clips").toFile(), "clip.mp4");
        Activity player = play(Uri.fromFile(file).toString());
        // null accepts any showing dialog as the first question.
        AlertDialog question = replayQuestion(null);
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingThePlayerReleasesItAndComingBackBuildsItAgain() throws Exception {
        File file = clip(Files.createTempDirectory("clips").toFile(), "clip.mp4");
        ActivityController<VideoViewActivity> screen = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("url", Uri.fromFile(file).toString())).setup();
        screen.pause();
        // The field is read by reflection under the name "player", so renaming it breaks this
        // test.
        assertNull(ReflectionHelpers.getField(screen.get(), "player"));
        screen.resume();
        assertNotNull(ReflectionHelpers.getField(screen.get(), "player"));
    }

    @Test
    public void yesPlaysALinkAgainToTheEnd() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // The clip is written under app.data/media so that the URL under app.graph.url()
            // reaches it.
            clip(app.data, "media/clip.mp4");
            Activity player = play(app.graph.url() + "/media/clip.mp4");
            AlertDialog first = replayQuestion(null);
            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A second, different question proves the replay reached the end again.
            replayQuestion(first);
            assertFalse(player.isFinishing());
        } finally {
            // stop runs in finally so the server ends even when an assertion fails.
            app.stop();
        }
    }

    @Test
    public void aMissingFileIsAnErrorWithoutTheReplayQuestion() throws Exception {
        File missing = new File(Files.createTempDirectory("clips").toFile(), "gone.mp4");
        play(Uri.fromFile(missing).toString());
        // The failure is found only through a log message that starts with "playerFailed" and
        // carries a throwable.
        AppHost.runUntil("the player error", () -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.startsWith("playerFailed") && log.throwable != null));
        // Idle first, so that any dialog posted after the error would be there for the check.
        AppDriver.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
