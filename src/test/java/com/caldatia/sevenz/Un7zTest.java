/*
 * Checks 7z extraction from the app's assets in two ways: through Helper's polled state and
 * progress, and through the Un7z callback. Each test builds an activity and calls Helper.init
 * first. It then starts an extraction that runs off the test thread. waitFor keeps idling the main
 * looper until a completion value appears, so results posted back to the main thread reach the
 * fields, or Helper's state, before the assertions read them. The extracted files are checked by
 * their text under the out folder.
 */
package com.caldatia.sevenz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.res.AssetManager;

import com.lj.AndroidHelper.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Un7zTest {

    private Activity activity;
    private File outDir;
    /**
     * Stays null until the callback runs; JUnit makes a new instance for each test method, so
     * every test starts with it null.
     */
    private Un7zCompletedStatus status;
    private String completedPath;

    @Before
    public void initLikeTheGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Helper.init(activity);
        outDir = new File(activity.getFilesDir(), "out");
    }

    /** Lets the extracting threads run and the main looper hand on their messages. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with a 50 ms sleep, about 10 s in all; on timeout it returns
        // quietly and the assertions that follow fail instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(outDir, path).toPath()), "UTF-8");
    }

    private void extractWithCallback(String assetPath) throws Exception {
        AssetManager assets = activity.getAssets();
        Un7z.Extract7z(assets, assetPath, outDir.getPath(), 0, new IUn7zCompleted() {
            @Override
            public void Compeleted(Un7zCompletedStatus completedStatus, String dstPath) {
                status = completedStatus;
                completedPath = dstPath;
            }
        });
        // A non-null status is the only sign that the callback ran, so the wait keys on it.
        waitFor(() -> status != null);
    }

    @Test
    public void helperExtractsEveryArchiveAndEndsDone() throws Exception {
        Helper.extract7z(new String[] {"first.7z", "second.7z"}, outDir.getPath());
        // A state of 0 means extraction is still running; the tests expect 1 once every archive is
        // done and -1 when one fails.
        waitFor(() -> Helper.getExtract7zState() != 0);

        assertEquals(1, Helper.getExtract7zState());
        assertEquals(1.0, Helper.getExtract7zProgress(), 0);
        assertEquals("first archive\n", read("readme.txt"));
        assertEquals("config=1\n", read("data/config.txt"));
        assertEquals("level one\n", read("data/levels/1.txt"));
    }

    @Test
    public void helperEndsInErrorWhenAnArchiveIsMissing() throws Exception {
        Helper.extract7z(new String[] {"first.7z", "missing.7z"}, outDir.getPath());
        waitFor(() -> Helper.getExtract7zState() != 0);

        assertEquals(-1, Helper.getExtract7zState());
    }

    @Test
    public void callbackAnswersSuccessWithTheOutFolder() throws Exception {
        extractWithCallback("second.7z");

        assertEquals(Un7zCompletedStatus.Success, status);
        assertEquals(outDir.getPath(), completedPath);
        assertEquals("level one\n", read("data/levels/1.txt"));
    }

    @Test
    public void callbackAnswersErrorForAnAssetThatIsNoArchive() throws Exception {
        // The asset exists but is not a 7z archive, so the expected outcome is an Error status
        // delivered through the callback, not a callback that never comes.
        extractWithCallback("notify.wav");

        assertEquals(Un7zCompletedStatus.Error, status);
    }
}
