package com.melvalor.android;

/**
 * Scope for telemetry and personalization of one Activity.
 * Obtain it with {@link Melvalor#getScreenForActivity(android.app.Activity)}.
 */
public interface Screen extends Context {
    /**
     * If this screen is running, that is, its Activity is in the foreground.
     *
     * @return If this screen is running.
     */
    boolean isRunning();
}
