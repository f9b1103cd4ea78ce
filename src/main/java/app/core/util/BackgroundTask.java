/*
 * Queues the work that subclasses supply on one shared worker thread and hands the result to the
 * main thread. execute marks the task running, calls onPreExecute and queues the work. The worker
 * then posts finish through a main-looper Handler, which calls onPostExecute unless cancel was
 * called and then marks the task finished.
 */
package app.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a single worker thread, one task after another, and onPreExecute and
 * onPostExecute on the main thread. A task runs once. A task cancelled before its work starts
 * skips doInBackground, and a cancelled task never gets onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * One daemon thread serves all tasks, so tasks run strictly in the order queued and a long
     * task delays the rest. Being a daemon, the thread does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // A second execute throws, whether the task is still running or already finished.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Task already " + status);
        }
        status = TaskStatus.RUNNING;
        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs synchronously on the thread that called execute, before the work is queued.
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = null;
            try {
                if (!cancelled) {
                    result = doInBackground(params);
                }
            } catch (RuntimeException e) {
                ErrorLogger.log(e);
            }
            final Result finalResult = result;
            handler.post(() -> finish(finalResult));
        });
        return this;
    }

    private void finish(Result result) {
        try {
            if (!cancelled) {
                onPostExecute(result);
            }
        } finally {
            // Kept in finally, so the status reaches FINISHED even when onPostExecute throws or
            // the task was cancelled.
            status = TaskStatus.FINISHED;
        }
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        // Only sets the flag: work already inside doInBackground runs to the end, and its result
        // is then dropped.
        cancelled = true;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }
}
