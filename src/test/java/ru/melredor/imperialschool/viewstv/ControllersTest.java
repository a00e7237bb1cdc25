/*
 * Runs SceneController and VideoController against TestHost serving an empty directory, so every
 * fetch finds nothing, and checks the delays they schedule afterwards. Robolectric's main looper
 * holds posted tasks, so the tests can read when the next one is due and advance virtual time by
 * exactly one interval per round. VideoPolicy's delay functions are also checked directly before
 * the video controller runs.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Back-off of the still and video controllers while the server has nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControllersTest {
    /**
     * Gives the milliseconds until the next main-looper task, measured on the uptime clock the
     * looper schedules by. After a failed poll this is the delay the controller chose.
     */
    private static long nextPoll() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    /**
     * Checks the condition up to 500 times with 10 ms real sleeps, idling the main looper between
     * checks so work posted in the meantime runs. The test fails if the condition is still false
     * after about 5 seconds.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test public void stillPicturePollsBackOffOneTwoFourThenFiveMinutes() throws Exception {
        TestHost.start();
        TestHost.serve(Files.createTempDirectory("nothing").toFile());
        Application app = RuntimeEnvironment.getApplication();
        List<String> statuses = new ArrayList<>();
        SceneController controller = new SceneController(new Repository(app), new WallpaperSurface(app), new SceneController.Listener() {
            @Override public void frame(Protocol.Frame frame) {}
            @Override public void catalogue() {}
            @Override public void status(String status) { statuses.add(status); }
        });
        controller.start();
        // Back-off ladder: 1, 2 and 4 minutes, then a 5-minute cap. The fifth round checks that
        // the cap holds.
        long[] expected = {60_000, 120_000, 240_000, 300_000, 300_000};
        for (int round = 0; round < expected.length; round++) {
            int seen = round + 1;
            // A round is ready once round+1 statuses have arrived and a task is scheduled. seen is
            // a separate variable because the lambda may capture only an effectively final value.
            waitFor(() -> statuses.size() >= seen && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
            assertEquals(expected[round], nextPoll());
            // Advancing virtual time by exactly the expected delay makes the scheduled poll fire,
            // which starts the next round.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(expected[round]));
        }
        assertTrue(statuses.get(0).startsWith("Нет кадра: "));
        controller.destroy();
    }

    @Test public void videoRetriesOnTheLadderAndPollsEveryTenToTwentyMinutes() throws Exception {
        // Retry ladder values: attempt 0 waits 60 000 ms, attempt 3 waits 240 000 ms, and a high
        // attempt such as 9 stays at the 300 000 ms cap.
        assertEquals(60_000L, VideoPolicy.retryDelay(0));
        assertEquals(240_000L, VideoPolicy.retryDelay(3));
        assertEquals(300_000L, VideoPolicy.retryDelay(9));
        // nextDelay is sampled 50 times because it may differ between calls. Every sample must lie
        // within 10 to 20 minutes, bounds included.
        for (int i = 0; i < 50; i++) {
            long delay = VideoPolicy.nextDelay();
            assertTrue(delay >= 600_000L && delay <= 1_200_000L);
        }
        TestHost.start();
        TestHost.serve(Files.createTempDirectory("nothing").toFile());
        Application app = RuntimeEnvironment.getApplication();
        Repository repo = new Repository(app);
        List<String> changes = new ArrayList<>();
        VideoController video = new VideoController(repo, new VideoSurface(app, () -> {}), new VideoController.Listener() {
            @Override public void changed() { changes.add("changed"); }
            @Override public void catalogue() {}
        });
        // The wall-clock start lets the test check that nextCheckAt lands about one minute later.
        // It allows 5 seconds for the failed fetch itself.
        long start = System.currentTimeMillis();
        video.start();
        waitFor(() -> !changes.isEmpty());
        assertTrue(video.status.startsWith("Видео не получено: "));
        assertTrue(Math.abs(video.nextCheckAt - start - 60_000L) < 5_000L);
        video.destroy();
    }
}
