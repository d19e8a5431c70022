/*
 * Gives each one-shot task a cached worker pool shared by all tasks and a handler on the main
 * looper. execute queues the work, and the result is posted back to the main thread.
 */
package app.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and the other callbacks on the main thread, in the order
 * onPreExecute, doInBackground, onPostExecute. A task runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile TaskStatus status = TaskStatus.PENDING;

    public TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // A second execute, even after the task has finished, throws.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task runs once");
        }
        status = TaskStatus.RUNNING;
        // Runs synchronously on the thread that called execute, before the work is queued.
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = null;
            try {
                result = doInBackground(params);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            final Result done = result;
            MAIN.post(() -> {
                // Set on the main thread just before onPostExecute, so getStatus reads RUNNING
                // until then.
                status = TaskStatus.FINISHED;
                onPostExecute(done);
            });
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
