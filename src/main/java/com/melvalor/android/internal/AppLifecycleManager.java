package com.melvalor.android.internal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

/**
 * Knows which lifecycle callbacks to turn on.
 * Unlike the web version, this knows the number of activities expected to be running,
 * and therefore doesn't need to constantly ping.
 * We need to be very defensive, though, as the API version is not controlled by us,
 * and because we want to share code across versions.
 * <br><br>
 * For Android, there are 3 states (string constants in {@link AppState}):
 * <br>
 * 'active': one app activity is foreground.
 * <br>
 * 'inactive': one app activity is running but not foreground.
 * <br>
 * 'background': this seems to correspond to onStop() of the last activity,
 * though it can be interrupted by a new foreground activity starting.
 */
@SuppressWarnings("DeprecatedIsStillUsed")
class AppLifecycleManager
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    // String used to identify this class in logging.
    private static final String TAG = "AppLifecycleManager";


    /*
     * Constants (member variables up at top)
     */

    /**
     * The Melvalor-defined app states.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({AppState.ACTIVE, AppState.INACTIVE, AppState.BACKGROUND})
    public @interface AppState {
        String ACTIVE = "active";
        String INACTIVE = "inactive";
        String BACKGROUND = "background";
    }

    /**
     * UI manager must implement this interface to be notified of state changes.
     */
    interface Callback {
        /**
         * Called any time there is a state change.
         * <br>
         * Runs on main thread.
         */
        @MainThread
        void onAppStateChange(@NonNull String state, @NonNull String from);
    }


    /*
     * Member variables
     */

    /**
     * The particular Application being tracked (can change due to testing).
     */
    private Application application;

    /**
     * The UI manager as it was the last time it was assigned.
     * Does not update across tests.
     */
    private DependencyManager.LazyNonNull<UIManager> lazyUIManager;

    /**
     * The Melvalor configuration as it was the last time it was assigned.
     * Does not update across tests.
     */
    private Config config;

    /**
     * The threshold in milliseconds after which we can consider someone to be 'confirmed bg'.
     */
    private long bgThresholdMillis;

    /**
     * The background runnable (and optional weak wrapper) that can be canceled.
     */
    private SafetyUtil.WeakSafeRunnable bgRunWeak;

    /**
     * Whether to use the trim method as a factor in determining bg.
     */
    private boolean useTrim;

    /**
     * The current app state.
     */
    @NonNull private volatile String state = AppState.BACKGROUND;

    /**
     * The current weakly-held client callback.
     */
    volatile WeakReference<Callback> weakCallback;

    /**
     * Counts for each type of lifecycle (number of visible and active might be stale),
     * but accuracy isn't crucial for alive.
     */
    private int activityAliveCount;
    /**
     * Plain ints changed only in main-thread lifecycle callbacks. Each start/resume increments and
     * each pause/stop decrements. A skipped callback leaves a count off for the rest of the
     * process.
     */
    private int activityVisibleCount;
    private int activityActiveCount;

    /**
     * Flag specific to Android for the situation where the last activity goes to the background
     * but then restarts due to, e.g., configuration change.
     * We reset this on any start.
     */
    private boolean confirmedBg;

    /**
     * Keeps track whether we've been trimmed, because we may be able to skip the grace timer
     * based on this information.
     * Reset whenever an activity is started.
     */
    private boolean trimmed;

    /**
     * Whether the last activity to stop was changing configuration.
     */
    private boolean changingConfig;

    /**
     * Optional weakly-held hook run after each state-change callback, used for testing.
     */
    private volatile WeakReference<Runnable> postCallbackHook;

    /*
     * Constructor
     */

    /**
     * Creates the manager and registers it with the current application.
     */
    AppLifecycleManager() {
        // Registration happens inside reset(), because the application field starts out null and
        // differs from the first one found.
        reset();
    }


    /*
     * Public methods (Melvalor-defined interface)
     */

    /**
     * Assigns the application and config based on Melvalor. This call
     * will be made to restart the class for a new running of tests.
     */
    void reset() {
        // Always reset the callback.
        weakCallback = null;

        // Keep the old application to detect changes.
        Application oldApplication = application;
        application = DependencyManager.getApplication();
        config = DependencyManager.getConfig();

        // The UI manager is looked up on first use, in onActivityDestroyed, not during reset.
        lazyUIManager = new DependencyManager.LazyNonNull<UIManager>() {
            @NonNull
            @Override
            protected UIManager provideOnce() {
                return DependencyManager.getUiManager();
            }
        };

        // Threshold and trim settings are refreshed before callbacks are registered, so the first
        // lifecycle event already uses them.
        updateConfig();

        // Detect application changes.
        if (oldApplication != application) {
            if (oldApplication != null) {
                SafetyUtil.assertFail(
                        Integer.MAX_VALUE, "Application changed", null, false);
                //noinspection ConstantConditions
                oldApplication.unregisterActivityLifecycleCallbacks(this);
                oldApplication.unregisterComponentCallbacks(this);
            }
            // Registers for activity and memory callbacks only when the application changed.
            // Calling reset again with the same application does not register twice.
            if (application != null) {
                application.registerActivityLifecycleCallbacks(this);
                application.registerComponentCallbacks(this);
            }
        }
    }

    /**
     * Assigns the latest config values. This call will be made to update
     * the state machine when the container indicates a config change.
     */
    void updateConfig() {
        // With no config the previous values stay. On the first reset that means a 0 ms threshold
        // and useTrim false. Background is then confirmed as soon as the last activity stops.
        if (config == null) {
            return;
        }

        // Pick up defaults as needed.
        Object value;
        value = config.objectForKey(Number.class, "appStateThreshold", false);
        // appStateThreshold is in seconds; for example, 1.5 becomes 1500 ms. The default of 300 is
        // already in milliseconds (0.3 s). Zero or negative makes bgTimerRestart confirm
        // immediately.
        bgThresholdMillis = (long) (value == null ? 300 : ((Number) value).doubleValue() * 1000);
        value = config.objectForKey(Boolean.class, "appStateUseTrim", false);
        // Trim signals are used unless the config explicitly sets this to false.
        useTrim = value == null ? true : (Boolean) value;
    }

    /**
     * The current app state (e.g. {@link AppState#ACTIVE}).
     *
     * @return The current app state.
     */
    @NonNull
    String getAppState() {
        return state;
    }


    /*
     * Expected Melvalor data input
     */

    /**
     * Everything internal is triggered from here.
     */
    @MainThread
    private void recalculateState() {
        SafetyUtil.assertOnMain();

        /*
         * This object's logic is based on the following priorities:
         * (1) An active activity makes it active.
         * (2) A visible activity makes it inactive.
         * (3) Confirmed bg makes it bg.
         * (4) Otherwise (not yet confirmed) it is inactive.
         */
        String newState;

        // The order matters: an active count outweighs confirmedBg. A resumed activity always
        // yields ACTIVE even if background was confirmed and counts are stale.
        if (activityActiveCount > 0) {  // (1)
            newState = AppState.ACTIVE;
        }
        else if (activityVisibleCount > 0) {  // (2)
            newState = AppState.INACTIVE;
        }
        else if (confirmedBg) {  // (3)
            newState = AppState.BACKGROUND;
        }
        else {  // (4)
            newState = AppState.INACTIVE;
        }

        // At this point we know the newState.
        // If there's been a change, send it.
        if (!newState.equals(state)) {
            final String oldState = state;
            // The field is written before the callback runs, so a callback reading getAppState
            // sees the new value. The field is volatile for callers on other threads.
            state = newState;

            Logger.log(LogLevel.DEBUG, TAG, null, "App state ", newState);
            Callback callback;
            // The callback is held weakly; once it has been collected, state changes are not
            // reported.
            if (weakCallback != null && (callback = weakCallback.get()) != null) {
                callback.onAppStateChange(newState, oldState);
            }

            // Test callback.
            Runnable afterCallback;
            if (postCallbackHook != null && (afterCallback = postCallbackHook.get()) != null) {
                afterCallback.run();
            }
        }
    }

    /**
     * Confirm that we are in the background.
     */
    private void confirmBg(@NonNull String source) {
        // We definitely should cancel the timer now.
        bgTimerCancel();

        // We don't want to confirm if we've already confirmed.
        if (confirmedBg) {
            return;
        }

        // We also don't want to confirm if there are currently visible activities.
        if (activityVisibleCount != 0) {
            // A start between scheduling and firing makes the timer stale; background is then not
            // confirmed.
            Logger.log(
                    LogLevel.WARN, TAG, null,
                    "Could not confirm bg, count != 0, source: ", source);
            return;
        }

        confirmedBg = true;
        Logger.log(LogLevel.DEBUG, TAG, null, "Confirm bg, source: ", source);
        recalculateState();
    }

    /**
     * Cancels any pending background timer.
     */
    private void bgTimerCancel() {
        SafetyUtil.sMainHandler.removeCallbacks(bgRunWeak);
        bgRunWeak = null;
    }


    /*
     * Private methods (Android-specific)
     */

    /**
     * Timer should only run if there is a window in which a new activity starts in the
     * background and manually confirms it's NOT background. This should nuke the old one.
     */
    private void bgTimerRestart() {
        // Remove any pending run before scheduling a new one.
        SafetyUtil.sMainHandler.removeCallbacks(bgRunWeak);
        if (bgThresholdMillis <= 0) {
            // Run now, not later (this is mostly used for testing).
            bgRunStrong.run();
        }
        else {
            // The handler holds only this weak wrapper. The same instance is kept in bgRunWeak,
            // because removeCallbacks matches by identity.
            bgRunWeak = new SafetyUtil.WeakSafeRunnable(bgRunStrong);
            SafetyUtil.runAfterDelay(bgThresholdMillis, SafetyUtil.sMainHandler, bgRunWeak);
        }
    }

    /**
     * Log out the number of activities.
     */
    private void logCounters() {
        Logger.log(
                LogLevel.DEBUG, TAG, null,
                "Activities: ",  // length: 12
                Integer.toString(activityAliveCount),
                "/",
                Integer.toString(activityVisibleCount),
                "/",
                Integer.toString(activityActiveCount));
    }

    /**
     * Passes the intent to the global context to track a notification click-through.
     *
     * @param intent The intent of the resumed activity.
     */
    private void trackNotificationIfApplicable(Intent intent) {
        // Runs on every resume; the global context decides whether the intent is a notification
        // click.
        DependencyManager.getGlobalContext().trackClickthrough(intent);
    }


    /*
     * Result redirections: ActivityLifecycleCallbacks
     */

    /**
     * Called prior to activity.onCreate and should not be blocked.
     *
     * @param activity The activity being created.
     * @param savedInstanceState If non-null, the saved state.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ++activityAliveCount;
        logCounters();
        ScreenImpl.onCreateActivity(activity);
    }

    /**
     * An activity becoming visible; clears any pending or confirmed background state.
     *
     * @param activity The activity being started.
     */
    public void onActivityStarted(Activity activity) {
        // Nuke an existing timer.
        trimmed = false;
        bgTimerCancel();
        confirmedBg = false;
        changingConfig = false;
        ++activityVisibleCount;
        logCounters();

        ScreenImpl.onStartActivity(activity);
        recalculateState();
    }

    /**
     * This is equivalent to foreground.
     * This can be blocked by the application, so don't expect it to always be called.
     * Also note that this can enable multiple times between multiple calls to pause,
     * and generally the previous activity's pause will trigger after this one resumes.
     *
     * @param activity The activity being resumed.
     */
    public void onActivityResumed(Activity activity) {
        ++activityActiveCount;
        logCounters();
        ScreenImpl.onResumeActivity(activity);
        recalculateState();
        // Runs after the state is recalculated, so tracking happens while the app already reads as
        // ACTIVE.
        trackNotificationIfApplicable(activity.getIntent());
    }

    /**
     * Convenient to place things you'd like to accomplish as the app leaves the foreground.
     * This can be blocked by the application, so don't expect it to always be called.
     *
     * @param activity The activity being paused.
     */
    public void onActivityPaused(Activity activity) {
        // After a pause with the activity still visible, the state becomes INACTIVE, not
        // BACKGROUND. The previous activity's late pause leaves the new one's active count in
        // place.
        --activityActiveCount;
        logCounters();
        ScreenImpl.onPauseActivity(activity);
        recalculateState();
    }

    /**
     * Convenient to place things you're only able to do in the background.
     * In practice this can be blocked by the application, so don't expect it to always be called.
     *
     * @param activity The activity being stopped.
     */
    public void onActivityStopped(Activity activity) {
        // Stays set until the next start, so a trim arriving after a rotation stop cannot confirm
        // background.
        if (activity.isChangingConfigurations()) {
            changingConfig = true;
            Logger.log(LogLevel.DEBUG, TAG, null, "Activity changing config");
        }

        // Adjust and log current count.
        --activityVisibleCount;
        logCounters();
        ScreenImpl.onStopActivity(activity);

        // If we have no more visible activities, this means we may be in the background.
        if (activityVisibleCount == 0) {
            // If we've already been trimmed (and aren't just changing configuration),
            // confirm bg immediately; otherwise start the grace timer.
            if (trimmed && !changingConfig) {
                confirmBg("stop-after-trim");
            }
            else {
                bgTimerRestart();
            }
        }
        // With no visible activity and nothing confirmed yet, this yields INACTIVE until the timer
        // or a trim confirms background.
        recalculateState();
    }

    /**
     * Called when an activity is destroyed.
     *
     * @param activity The activity that will be destroyed.
     */
    public void onActivityDestroyed(Activity activity) {
        --activityAliveCount;
        logCounters();

        ScreenImpl.onDestroyActivity(activity);
        // Resolves the lazy UI manager here at the latest.
        lazyUIManager.get().onDestroyActivity(activity);
    }

    /**
     * Not used.
     *
     * @param activity The activity whose instance state is being saved.
     * @param outState The bundle to which state is being saved.
     */
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}


    /*
     * Result redirections: ComponentCallbacks2
     */

    /**
     * A level of TRIM_MEMORY_UI_HIDDEN or above is taken to mean the app's UI is hidden,
     * which lets us confirm background without waiting for the grace timer.
     *
     * @param level To determine how urgently memory needs to be cleaned up.
     */
    public void onTrimMemory(int level) {
        // We can't even use this method if the setting is off.
        if (!useTrim) {
            return;
        }

        // Higher levels, such as TRIM_MEMORY_BACKGROUND, also count as the UI being hidden.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // Note that this can come in before stop; in that case the stop confirms bg.
            trimmed = true;
            Logger.log(LogLevel.DEBUG, TAG, null, "Trim UI");
            // A trim while activities are still visible only sets the flag. The later stop that
            // reaches zero then confirms background immediately.
            if (activityVisibleCount == 0) {
                if (!changingConfig) {
                    confirmBg("trim-after-stop");
                }
            }
        }
    }

    /**
     * Not implemented.
     *
     * @param newConfig The new device configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {}

    /**
     * Not implemented.
     */
    public void onLowMemory() {}


    /*
     * Privates
     */

    /**
     * The "grace period" after sending background calls so someone can expect the view
     * to be shown for a while, and so a quick activity switch
     * (e.g. from pause on one activity to resume of another) won't cause a flashback.
     * Runs on the main thread.
     */
    private final SafetyUtil.SafeRunnable bgRunStrong = new SafetyUtil.SafeRunnable() {
        // The handler only holds the weak wrapper, so this field keeps the runnable alive for as
        // long as the manager exists.
        @Override
        public void runImpl() {
            // confirmBg also cancels the timer, which clears bgRunWeak once it has fired.
            confirmBg("timer");
        }
    };
}
