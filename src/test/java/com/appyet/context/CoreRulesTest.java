/*
 * Checks three shared helpers without any screen: BackgroundTask's step order, threads and early
 * cancel; Settings resolving paths against the server address; and ColorUtils picking icon
 * colours. RecordingTask logs each step together with whether it ran on the main looper, which the
 * test compares against the expected sequence.
 */
package com.appyet.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.core.util.BackgroundTask;
import app.core.util.ColorUtils;
import testsupport.Wait;

/** The rules the start screen and every list rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private static class RecordingTask extends BackgroundTask<String, Void, String> {
        /**
         * Each entry pairs a step with whether it ran on the main looper.
         */
        final List<String> calls = new ArrayList<>();
        Thread backgroundThread;
        boolean cancelBeforeWork;

        @Override
        public void onPreExecute() {
            calls.add("pre:" + (Looper.myLooper() == Looper.getMainLooper()));
            if (cancelBeforeWork) {
                // Cancelling from onPreExecute stops the task before its background work begins.
                cancel(false);
            }
        }

        @Override
        public String doInBackground(String... params) {
            // Stays null when the background step never runs.
            backgroundThread = Thread.currentThread();
            return params[0] + "!";
        }

        @Override
        public void onPostExecute(String result) {
            calls.add("post:" + result + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @Test
    public void backgroundTaskRunsItsStepsInOrderOnTheirThreads() {
        RecordingTask task = new RecordingTask();
        assertEquals(BackgroundTask.TaskStatus.PENDING, task.getStatus());
        task.execute("done");
        // The status is already RUNNING when execute returns.
        assertEquals(BackgroundTask.TaskStatus.RUNNING, task.getStatus());
        Wait.until(() -> task.getStatus() == BackgroundTask.TaskStatus.FINISHED, 20000);
        assertEquals(List.of("pre:true", "post:done!:true"), task.calls);
        // The work ran on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), task.backgroundThread);

        RecordingTask cancelled = new RecordingTask();
        cancelled.cancelBeforeWork = true;
        cancelled.execute("x");
        Wait.until(() -> cancelled.getStatus() == BackgroundTask.TaskStatus.FINISHED, 20000);
        // Even with no work and no result, the cancelled task still reaches FINISHED.
        assertEquals("a task cancelled before its work gets no work and no result", List.of("pre:true"), cancelled.calls);
        assertNull(cancelled.backgroundThread);
    }

    @Test
    public void pathsResolveAgainstTheServerAddress() {
        Settings settings = ((ApplicationContext) RuntimeEnvironment.getApplication()).settings;
        // The default address is localhost:8080 with an http prefix.
        assertEquals("http://localhost:8080/feeds/news.rss", settings.resolveUrl("/feeds/news.rss"));
        settings.setServerAddress("localhost:4711");
        // A new Settings instance sees the address, so setServerAddress stores it where later
        // instances read it.
        assertEquals("http://localhost:4711/forum/rpc", new Settings(RuntimeEnvironment.getApplication()).resolveUrl("/forum/rpc"));
        // Full addresses are returned unchanged.
        assertEquals("https://example.org/a.rss", settings.resolveUrl("https://example.org/a.rss"));
    }

    @Test
    public void iconsAreWhiteOnDarkBarsAndGreyOnLightOnes() {
        assertEquals(Color.WHITE, ColorUtils.getContrastColor("#1B5E20"));
        // A dark green bar gets white icons, a light yellow one the grey 0xFF757575.
        assertEquals(0xFF757575, ColorUtils.getContrastColor("#FFEB3B"));
    }
}
