package com.melvalor.android.internal.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SafetyUtil {

    private static final String TAG = "SafetyUtil";

    /**
     * Created at class load, so the handler is bound to the main looper whichever thread first
     * touches this class.
     */
    public static final Looper sMainLooper;
    public static final Handler sMainHandler;
    static {
        sMainLooper = Looper.getMainLooper();
        sMainHandler = new Handler(sMainLooper);
    }

    /**
     * When set, assertFail throws the created Error.
     */
    static volatile boolean throwAsserts = false;

    /**
     * Logs if the current thread is not the app main thread.
     */
    public static void assertOnMain() {
        // With throwAsserts set this throws on any other thread; otherwise it only logs at level
        // 0.
        if (Looper.myLooper() != sMainLooper) {
            assertFail(LogLevel.OFF, "Called on non-main thread", null, false);
        }
    }

    /**
     * The standard way to log and fail, throwing an error on the current thread based on throwAsserts.
     *
     * @param level for the log statement
     * @param message a short error message
     * @param optionalCause to wrap in the created Error
     * @param logError whether the created Error is passed to the log statement
     */
    public static void assertFail(int level, @NonNull String message, @Nullable Throwable optionalCause,
                                  boolean logError) {
        // When throwAsserts is false the caller carries on, so each caller must return its own
        // failure value, as the run methods here do.
        final Error error = new Error(message, optionalCause);
        Logger.log(level, TAG, logError ? error : null, message);
        if (throwAsserts) {
            throw error;
        }
    }

    /**
     * Logs as soon as it is constructed, whether or not it is ever thrown; a level of 0 or below
     * skips the log.
     */
    public static class ConstructionException extends Exception {
        public ConstructionException(int level, @NonNull String tag, @Nullable Throwable cause,
                                     @NonNull String message) {
            super(message, cause);
            if (level > 0) {
                Logger.log(level, tag, cause, message);
            }
        }
    }

    /**
     * Closes the closeable quietly, logging any exception if requested.
     */
    public static void closeSafely(Closeable closeable, boolean log) {
        if (closeable == null) {
            return;
        }
        // Only IOException is swallowed; a RuntimeException from close() still reaches the caller.
        try {
            closeable.close();
        } catch (IOException e) {
            if (log) {
                Logger.log(LogLevel.WARN, TAG, e, "Error closing");
            }
        }
    }

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            // Threads are named "EVG #1", "EVG #2" and so on, numbered across all threads this
            // factory creates.
            return new Thread(r, "EVG #" + mCount.getAndIncrement());
        }
    };

    private static final Executor sThreadPoolExecutor;
    static {

        /*
         * Core pool is the larger of the network request type count and the available processors, plus one
         */
        int numNetworkRequestTypes = 3;
        // Example: with 4 processors, core = max(3, 4) + 1 = 5 and maximum = 5 * 2 + 1 = 11; with
        // 2 processors, core = 4 and maximum = 9.
        int initialCorePool = Math.max(numNetworkRequestTypes, Runtime.getRuntime().availableProcessors()) + 1;
        int maximumPoolSize = (initialCorePool * 2) + 1;

        // ThreadPoolExecutor starts threads beyond the core size only once the 128-slot queue is
        // full, and rejects work when the queue and maximumPoolSize are both used up. Idle threads
        // above the core size exit after 1 second.
        sThreadPoolExecutor =
            new ThreadPoolExecutor(
                initialCorePool, maximumPoolSize,
                1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(128),
                sThreadFactory
            );
    }

    /**
     * A timer which manages a Runnable to be run on the specified handler thread after a given delay.
     * The handler only holds a weak reference to the runnable.
     */
    public static class Timer {

        private final Handler handler;
        private final SafeRunnable safeRunnable;
        private WeakSafeRunnable weakSafeRunnable;

        public Timer(@NonNull Handler handler, @NonNull SafeRunnable safeRunnable) {
            this.handler = handler;
            this.safeRunnable = safeRunnable;
        }

        /**
         * Cancels any outstanding timer and restarts the delivery of the delegate runnable after the specified delay.
         */
        public void restartWithDelay(long delayMillis) {
            // Cancelling first keeps at most one pending post per Timer.
            cancel();

            // Wrap the safeRunnable in a WeakSafeRunnable
            if (safeRunnable instanceof WeakSafeRunnable) {
                weakSafeRunnable = (WeakSafeRunnable) safeRunnable;
            } else {
                weakSafeRunnable = new WeakSafeRunnable(safeRunnable);
            }

            final boolean runAfterDelay = SafetyUtil.runAfterDelay(delayMillis, handler, weakSafeRunnable);
            // On rejection the timer reads as cancelled or not started.
            if (!runAfterDelay) {
                weakSafeRunnable = null;
            }
        }

        /**
         * Cancels any outstanding timer.
         */
        public void cancel() {
            // Must have been started to have something to cancel
            if (handler == null || weakSafeRunnable == null) {
                return;
            }
            handler.removeCallbacks(weakSafeRunnable);
            // Clearing matters if the message was already taken off the queue: the wrapper then
            // finds no delegate and only logs. The caller's own WeakSafeRunnable is not cleared, so
            // that later restarts still run it.
            if (weakSafeRunnable != safeRunnable) {
                weakSafeRunnable.weakDelegate.clear(); // Ensure the delegate is dead
            }
            weakSafeRunnable = null; // Ensure the wrapped delegate can be collected
        }

        /**
         * After the delayed run has fired this still returns false, since nothing clears the field
         * then.
         */
        public boolean isCancelledOrNotStarted() {
            return weakSafeRunnable == null;
        }
    }

    /**
     * A convenient subclass which holds a weak reference to another runnable, useful with Timer or anytime a handler
     * should not be keeping some other alive.
     */
    public static class WeakSafeRunnable extends SafeRunnable {

        final WeakReference<SafeRunnable> weakDelegate;

        public WeakSafeRunnable(@NonNull SafeRunnable delegate) {
            this.weakDelegate = new WeakReference<>(delegate);
        }

        @Override
        public void runImpl() {
            // A collected delegate is not treated as a failure; it is logged at level 4000 and
            // skipped.
            SafeRunnable delegate = weakDelegate.get();
            if (delegate == null) {
                Logger.log(LogLevel.DEBUG, TAG, null, "WeakSafeRunnable run, instance null");
            } else {
                delegate.run();
            }
        }
    }

    /**
     * A runnable that catches all exceptions thrown by its implementation.
     */
    public static abstract class SafeRunnable implements Runnable {

        /**
         * Counts down once, after the first run; later runs leave waitUntilFinished returning true
         * at once.
         */
        private final CountDownLatch finishedLatch = new CountDownLatch(1);

        abstract public void runImpl();

        // Timing and exception state of the run
        volatile long started;
        volatile long finished;
        volatile Exception exceptionCaught;

        public volatile String exceptionLogMessage; // Replaces "SafeRunnable run exception" if set

        public final boolean waitUntilFinished(long timeout) {
            boolean okay;
            try {
                okay = finishedLatch.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                okay = false;
            }
            return okay;
        }

        @Override
        public final void run() {
            // Only Exception is caught; Errors, including the one assertFail throws with
            // throwAsserts set, propagate after finally has recorded finished and released the
            // latch.
            try {
                started = System.currentTimeMillis();
                runImpl();
            } catch (Exception e) {
                exceptionCaught = e;
                String message = exceptionLogMessage;
                if (message == null || message.isEmpty()) {
                    message = "SafeRunnable run exception";
                }
                SafetyUtil.assertFail(LogLevel.ERROR, message, e, true);
            } finally {
                finished = System.currentTimeMillis();
                finishedLatch.countDown();
            }
        }
    }

    /**
     * Runs and catches exceptions, executing synchronously if called on the main thread.
     *
     * @param r the runnable to run on the main thread
     * @return true if the runnable was executed
     */
    public static boolean runOnMain(@NonNull SafeRunnable r) {
        // Defensive
        if (r == null) {
            Exception e = new NullPointerException("null safeRunnable");
            assertFail(LogLevel.WARN, "RunOnMain exception", e, true);
            return false;
        }

        // Run if on main thread
        if (Looper.myLooper() == sMainLooper) {
            // Runs inline on main, so it has finished when this returns; true means it ran, not
            // that it succeeded.
            r.run();
            return true;
        }

        // Else post to main handler
        return runAsyncOnHandler(sMainHandler, r);

    }

    /**
     * Runs a plain runnable on the main thread without catching its exceptions,
     * executing synchronously if called on the main thread.
     *
     * @param r a runnable to be run on the UI thread from an external client
     * @return true iff the runnable was run or accepted by the main thread handler
     */
    public static boolean runOnMainUNSAFE(@NonNull Runnable r) {
        // Defensive
        if (r == null) {
            Exception e = new NullPointerException("null runnable");
            assertFail(LogLevel.WARN, "RunOnMainExternal exception", e, true);
            return false;
        }

        // Run if on main and avoid bouncing messages on the main handler
        if (Looper.myLooper() == sMainLooper) {
            // On main, exceptions from r propagate straight to the caller.
            r.run(); // No protection on exceptions for externals
            return true;
        }

        // Else post to main handler
        final boolean handlerAccepted = sMainHandler.post(r);

        if (!handlerAccepted) {
            Exception e = new IllegalThreadStateException("post rejected");
            assertFail(LogLevel.ERROR, "RunOnMainExternal exception", e, true);
            return false;
        }

        return true;
    }

    /**
     * Runs and catches exceptions, queueing an async runnable to the given handler
     * after the specified delay.
     *
     * @param delayMillis delay in milliseconds
     * @param h the handler to run the runnable on, if possible
     * @param r the runnable to run after the specified delay
     * @return true if the runnable was accepted by the handler
     */
    public static boolean runAfterDelay(long delayMillis, @NonNull Handler h, @NonNull WeakSafeRunnable r) {
        // Defensive
        if (h == null) {
            Exception e = new NullPointerException("null handler");
            assertFail(LogLevel.ERROR, "RunAfterDelay exception", e, true);
            return false;
        }

        // Defensive
        if (r == null) {
            Exception e = new NullPointerException("null weakSafeRunnable");
            assertFail(LogLevel.WARN, "RunAfterDelay exception", e, true);
            return false;
        }

        // The delay is measured on SystemClock.uptimeMillis, so time spent in deep sleep does not
        // count toward it.
        final boolean handlerAccepted = h.postDelayed(r, delayMillis);

        if (!handlerAccepted) {
            Exception e = new IllegalThreadStateException("postDelayed rejected");
            assertFail(LogLevel.ERROR, "RunAfterDelay exception", e, true);
            return false;
        }

        return true;
    }

    /**
     * Runs and catches exceptions, queueing an async runnable to the given handler.
     *
     * @param h the handler to run the runnable on, if possible
     * @param r the runnable to run async
     * @return true if the runnable was accepted by the handler
     */
    public static boolean runAsyncOnHandler(@NonNull Handler h, @NonNull SafeRunnable r) {
        // Defensive
        if (h == null) {
            Exception e = new NullPointerException("null handler");
            assertFail(LogLevel.ERROR, "RunAsyncOnHandler exception", e, true);
            return false;
        }

        // Defensive
        if (r == null) {
            Exception e = new NullPointerException("null safeRunnable");
            assertFail(LogLevel.WARN, "RunAsyncOnHandler exception", e, true);
            return false;
        }

        final boolean handlerAccepted = h.post(r);

        if (!handlerAccepted) {
            Exception e = new IllegalThreadStateException("post rejected");
            assertFail(LogLevel.ERROR, "RunAsyncOnHandler exception", e, true);
            return false;
        }

        return true;
    }

    /**
     * Runs and catches exceptions in the thread pool executor.
     *
     * @param r the runnable to run in the thread pool executor
     * @return true if the runnable was accepted by the executor
     */
    public static boolean runInBackground(@NonNull SafeRunnable r) {
        // Defensive
        if (r == null) {
            Exception e = new NullPointerException("null safeRunnable");
            assertFail(LogLevel.WARN, "RunInBackground exception", e, true);
            return false;
        }

        try {
            // Returns false when the pool is saturated rather than running r on the caller's
            // thread.
            sThreadPoolExecutor.execute(r);
            return true;
        } catch (RejectedExecutionException e) {
            assertFail(LogLevel.ERROR, "RunInBackground exception", e, true);
            return false;
        }
    }
}
