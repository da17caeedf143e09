package net.ralleria.roularta.rmgmagazine.executors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one thread pool that runs the downloads, at most {@link #POOL_SIZE} at a time (the others
 * wait in its queue), with the Future of each submitted download kept by publication key.
 */
public class DownloadThreadPoolController {

    public static final int POOL_SIZE = 2;

    /**
     * Core and maximum size are both POOL_SIZE, and the queue is unbounded. The pool never grows
     * past two threads and never rejects a submission. The zero keep-alive does not matter,
     * because core threads do not time out.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE,
            0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /** The last submitted download of each publication key. */
    private static final Map<String, Future<?>> runnables = new ConcurrentHashMap<>();

    public static ThreadPoolExecutor getThreadPoolExecutor() {
        return executor;
    }

    /** Keeps the Future of a download just submitted for the publication. */
    public static void addRunnable(String publicationKey, Future<?> future) {
        // Replaces any earlier Future for the same key. After a resubmission, cancelRunnable
        // reaches only the latest download.
        runnables.put(publicationKey, future);
    }

    /** Forgets the publication's download (it has finished). */
    public static void removeRunnable(String publicationKey) {
        runnables.remove(publicationKey);
    }

    /**
     * Cancels the publication's download and takes it out of the queue if it has not started.
     * A download already running is not interrupted: it is cancelled from inside, and carries on
     * with its own clean-up.
     */
    public static void cancelRunnable(String publicationKey) {
        // Removing before cancelling makes a second cancel for the same key a no-op.
        Future<?> future = runnables.remove(publicationKey);
        if (future != null) {
            future.cancel(false);
            // Drops cancelled tasks from the queue now, instead of when a worker thread reaches
            // them.
            executor.purge();
        }
    }
}
