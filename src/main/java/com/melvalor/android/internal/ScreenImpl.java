/*
 * Tracks each Android Activity as a screen context, driven by the static lifecycle callbacks, with
 * three states: invisible (0), visible (1) and running (2). The static list activityScreens holds
 * one screen per tracked activity, and forActivity finds entries by activity equality, dropping
 * dead ones as it goes. runningScreens records running screens from oldest to newest, is capped by
 * the maxScreens config, and supplies lastRunningActivity. Every state change goes through
 * adjustState, which starts or stops the base context's systems, and which unregisters the context
 * id from the campaign dispatcher once a screen becomes invisible. Only onCreateActivity adds a
 * screen, so later callbacks for untracked or ignorable activities find nothing and do nothing;
 * all of this expects the main thread.
 */
package com.melvalor.android.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.MelvalorActivity;
import com.melvalor.android.Screen;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * A Context representing an Activity.
 * <p>
 * State values: 0 = invisible, 1 = visible, 2 = running.
 */
class ScreenImpl extends ContextImpl implements Screen {


//region private state

    // configuration
    private static final String TAG = "Screen";
    // synchronization
    private static final AtomicInteger atomicIdSource = new AtomicInteger(-1);

    // thread-safe since protected by guaranteed main-thread access: readers and writers of ignorableClassNames
    private static Set<String> ignorableClassNames = new HashSet<>();
    /**
     * Holds each screen's single weakSelfRef, oldest running first. WeakReference does not
     * override equals, so remove and add only match that exact reference object.
     */
    private static final LinkedHashSet<WeakReference<ScreenImpl>> runningScreens = new LinkedHashSet<>();

    // The master list of all Screen objects, kept consistent via Android lifecycle calls.
    private static final List<ScreenImpl> activityScreens = new LinkedList<>();
    /**
     * Created once and reused, so that the entry added to runningScreens is the same object later
     * removed; a fresh WeakReference would never match.
     */
    private final WeakReference<ScreenImpl> weakSelfRef;
    /**
     * Weak so that a screen does not keep its activity alive. forActivity treats a cleared
     * reference as a dead screen and removes it.
     */
    private final WeakReference<Activity> weakParentRef;
    /**
     * Written only by adjustState on the main thread.
     */
    private volatile int state = 0;
    /**
     * Pending delayed unregistration set up by registerContextId. Any real state change cancels
     * it.
     */
    private SafetyUtil.Timer unregisterContextIdTimer;

    //endregion

    private ScreenImpl(@Nullable Activity parent) {
        // The counter starts at -1 and increments before use, so the first screen's identifier is
        // "0", the next "1", and so on.
        super(Integer.toString(atomicIdSource.incrementAndGet()));
        this.weakSelfRef = new WeakReference<>(this);
        this.weakParentRef = new WeakReference<>(parent);
        if (parent != null) {
            Logger.log(LogLevel.DEBUG, TAG, null, "[", identifier, "], Init, parent activity [", parent.toString(), "]");
        }
    }

    @Override
    void reset() {
        super.reset();
    }


//region public non-doer methods

    @Override
    public boolean isRunning() {
        return state == 2;
    }

    private boolean isVisible() {
        return state >= 1;
    }

    // adjustFlags: 1 = skip stopping systems, 2 = skip modifying runningScreens
    @MainThread
    private void adjustState(int potentialNewState, int adjustFlags) {
        // adjustFlags bit 1 skips stopSystemsAsNecessary, which that method itself uses to avoid
        // re-entering. Bit 2 leaves runningScreens alone; makeRoomInRunningScreens uses it because
        // it is iterating that set and has already removed the entry.
        SafetyUtil.assertOnMain();

        int existingState = state;
        // Repeated callbacks for the same state are no-ops and leave any pending timer running.
        if (existingState == potentialNewState) {
            return;
        }
        // Cancelled even if the transition is later refused, such as a rejected move to running.
        if (unregisterContextIdTimer != null) {
            unregisterContextIdTimer.cancel();
        }
        unregisterContextIdTimer = null;

        final boolean skipUpdateSystems = 0 != (adjustFlags & 1);
        final boolean skipUpdateRunningScreensOrder = 0 != (adjustFlags & 2);

        // Becoming running is the only transition that needs room in runningScreens. The
        // transition is refused, and the state left as it was, when bit 2 is set or when
        // maxScreens is zero or less.
        if (potentialNewState == 2) {

            if (existingState != 1) {
                Logger.log(LogLevel.WARN, TAG, null, "[", identifier, "] Unexpected attempt to transition state from ", stringForState(existingState), " to ", stringForState(potentialNewState));
            }

            // cannot remove/add because the caller is iterating runningScreens
            if (skipUpdateRunningScreensOrder) {
                Logger.log(LogLevel.WARN, TAG, null, "[", identifier, "] Ignoring attempt to set running, cannot modify collection");
                return;
            }
            // may set older running screens to not running
            if (!makeRoomInRunningScreens()) {
                return;
            }
        }

        state = potentialNewState;
        logState();
        // Downward transitions leave the running order, stop systems and, on reaching invisible,
        // unregister the context id. For example, running to invisible in one call does all three.
        if (state < existingState) {
            if (!skipUpdateRunningScreensOrder) {
                runningScreens.remove(weakSelfRef);
            }
            if (!skipUpdateSystems) {
                stopSystemsAsNecessary();
            }

            if (state == 0) {
                Logger.log(LogLevel.INFO, TAG, null, "[", identifier, "] Clearing all handlers and held campaigns, screen no longer visible");
                this.campaignDispatcher.unregisterContextId(identifier);
            }
        } else {

            // Upward transitions: invisible to visible only starts systems, while visible to
            // running also moves this screen to the newest end of runningScreens.
            if (state == 2) {
                // moves this screen to the end of the running order
                runningScreens.remove(weakSelfRef);
                runningScreens.add(weakSelfRef);
            }

            startSystemsAsNecessary();
        }
    }

    @MainThread
    private boolean makeRoomInRunningScreens() {

        SafetyUtil.assertOnMain();

        // Defaults to 50 when not configured.
        Integer maxScreens = config.intForKey("maxScreens");
        if (maxScreens == null) maxScreens = 50;
        // Leaves room for one more screen. With maxScreens 50 and 49 entries, 49 - 49 = 0 and
        // nothing is demoted; with 50 entries, one is demoted. With maxScreens 0, max(0, -1) = 0,
        // so every entry is demoted.
        int numExtraElements = runningScreens.size() - Math.max(0, maxScreens - 1);
        if (numExtraElements > 0) {
            Logger.log(LogLevel.WARN, TAG, null, "Setting ", Integer.toString(numExtraElements), "/", Integer.toString(runningScreens.size()), " screens to not running due to ", Integer.toString(maxScreens), " max screens");
            Iterator<WeakReference<ScreenImpl>> it = runningScreens.iterator();
            // Post-decrement, so at most numExtraElements entries are visited, oldest first. Null
            // or cleared entries count toward that number too.
            while (it.hasNext() && (numExtraElements--) > 0) {
                WeakReference<ScreenImpl> weakRefScreen = it.next();
                if (weakRefScreen == null) {
                    it.remove();
                    Logger.log(LogLevel.WARN, TAG, null, "maxScreens found null element");
                    continue;
                }
                ScreenImpl strongRefScreen = weakRefScreen.get();
                if (strongRefScreen == null) {
                    it.remove();
                    Logger.log(LogLevel.WARN, TAG, null, "maxScreens found missing strong reference");
                    continue;
                }

                // removed through the iterator, so adjustState must not modify runningScreens
                it.remove();
                if (!strongRefScreen.isRunning()) {
                    // shouldn't be possible
                    SafetyUtil.assertFail(LogLevel.WARN, TAG + " [" + strongRefScreen.identifier + "] Already not running", null, false);
                    continue;
                }
                // Demoted to visible, not invisible, so the context id stays registered. Flag 2
                // keeps adjustState from touching the set being iterated.
                strongRefScreen.adjustState(1, 2);
            }
        }

        // Checked after the loop, so with zero or fewer max screens every running screen has
        // already been demoted before this request is refused.
        if (maxScreens <= 0) {
            Logger.log(LogLevel.WARN, TAG, null, "[", identifier, "] Ignoring attempt to set running, ", Integer.toString(maxScreens), " max screens");
            return false;
        }

        return true;
    }

    private void logState() {
        final Activity parentScreen = weakParentRef.get();
        Logger.log(LogLevel.INFO, TAG, null, "[", identifier, "] ", stringForState(state), ", activity: ", "[", parentScreen != null ? parentScreen.toString() : null, "]");
    }

    @Override
    @MainThread
    protected void stopSystemsAsNecessary() {

        // When the SDK is disabled or not initialized, the screen also drops to invisible. Flag 1
        // stops adjustState from calling back into this method; the drop still removes it from the
        // running order and unregisters its context id.
        super.stopSystemsAsNecessary();

        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
            adjustState(0, 1);
        }
    }

    @Override
    protected boolean allowSetActive(boolean active) {
        // Activation needs both base permission and a running screen. Deactivation is allowed if
        // the base allows it or the screen is not running.
        if (active) {
            return super.allowSetActive(true) && isRunning();
        } else {
            return super.allowSetActive(false) || !isRunning();
        }
    }

    @Override
    @MainThread
    protected void registerContextId() {

        super.registerContextId();

        // Registering while not visible starts a timer that unregisters the context id unless the
        // screen becomes visible first. The delay is in seconds: 1.5 gives 1500 ms. A null, zero
        // or negative delay sets no timer.
        if (!isVisible()) {
            if (unregisterContextIdTimer != null) {
                // cancel immediately in case config has changed since creating it
                unregisterContextIdTimer.cancel();
            }
            Double delay = config.doubleForKey("campaignDispatchTimeout");
            if (delay == null || delay <= 0) {
                unregisterContextIdTimer = null;
                return;
            }
            unregisterContextIdTimer = new SafetyUtil.Timer(SafetyUtil.sMainHandler, new SafetyUtil.SafeRunnable() {
               @Override
               @MainThread
               public void runImpl() {
                   SafetyUtil.assertOnMain();
                   // Returns early when adjustState has already cleared the timer. Otherwise it
                   // clears the timer and unregisters only if the screen is still not visible.
                   if (unregisterContextIdTimer == null) {
                       return;
                   }
                   unregisterContextIdTimer.cancel();
                   unregisterContextIdTimer = null;
                   if (isVisible()) {
                       return;
                   }
                   Logger.log(LogLevel.WARN, TAG, null, "[", identifier, "] Clearing all handlers and held campaigns, screen still not visible");
                   campaignDispatcher.unregisterContextId(identifier);
               }
            });
            unregisterContextIdTimer.restartWithDelay((long)(1000 * delay));
        }
    }

//endregion
//region public static non-doer methods

    @MainThread
    static void startSystemsAllScreens() {
        SafetyUtil.assertOnMain();
        // Iterates the master list, so screens for ignorable activities are not included.
        for (ScreenImpl screen : activityScreens) {
            screen.startSystemsAsNecessary();
        }
    }

    @MainThread
    static void stopSystemsAllScreens() {
        SafetyUtil.assertOnMain();
        for (ScreenImpl screen : activityScreens) {
            screen.stopSystemsAsNecessary();
        }
        // Each stopSystemsAsNecessary above has already dropped screens to invisible when the SDK
        // is disabled; the list is then emptied so no screen is tracked.
        if (((MelvalorImpl) DependencyManager.getMelvalor()).isDisabledOrNotInitialized()) {
            activityScreens.clear();
        }
    }

    @MainThread
    static void resetAllScreens() {
        SafetyUtil.assertOnMain();
        for (ScreenImpl screen : activityScreens) {
            screen.reset();
        }
    }

    @MainThread
    static void onCreateActivity(@NonNull Activity activity) {

        SafetyUtil.assertOnMain();

        // While disabled or uninitialized, no screen is created, and later lookups return null as
        // well.
        if (((MelvalorImpl) DependencyManager.getMelvalor()).isDisabledOrNotInitialized()) {
            return;
        }

        if (activity == null) {
            Logger.log(LogLevel.DEBUG, TAG, null, "onCreateActivity, null");
            return;
        }

        // A repeated onCreate for the same activity object replaces its screen. The old screen is
        // first dropped to invisible, which unregisters its context id.
        ScreenImpl removeScreen = forActivity(activity, false);
        if (removeScreen != null) {
            Logger.log(LogLevel.WARN, TAG, null, "onCreateActivity, removing existing screen [", removeScreen.identifier, "]");
            activityScreens.remove(removeScreen);
            removeScreen.adjustState(0, 0);
        }

        // Ignorable activities get no screen. The lookups in start, resume, pause and destroy pass
        // false, so they do not log about these activities.
        if (isIgnorableActivity(activity)) {
            Logger.log(LogLevel.DEBUG, TAG, null, "onCreateActivity, ignorable Activity: ", activity.toString());
            return;
        }

        ScreenImpl newScreen = new ScreenImpl(activity);
        activityScreens.add(newScreen);
    }

    @MainThread
    static void onStartActivity(@NonNull Activity activity) {
        ScreenImpl screen = forActivity(activity, false);
        if (screen != null) {
            screen.adjustState(1, 0);
        }
    }

    @MainThread
    static void onResumeActivity(@NonNull Activity activity) {
        // The UI manager is notified only for tracked activities, after the screen has become
        // running.
        ScreenImpl screen = forActivity(activity, false);
        if (screen != null) {
            screen.adjustState(2, 0);
            DependencyManager.getUiManager().onResumeEligibleActivity();
        }
    }

    @MainThread
    static void onPauseActivity(@NonNull Activity activity) {
        ScreenImpl screen = forActivity(activity, false);
        if (screen != null) {
            // Drops back to visible, which also removes the screen from the running order.
            screen.adjustState(1, 0);
        }
    }

    @MainThread
    static void onStopActivity(@NonNull Activity activity) {
        // Unlike the other callbacks, this lookup logs when no screen is found.
        ScreenImpl screen = forActivity(activity, true);
        if (screen != null) {
            screen.adjustState(0, 0);
        }
    }

    @MainThread
    static void onDestroyActivity(@NonNull Activity activity) {
        ScreenImpl screen = forActivity(activity, false);
        if (screen == null) return;
        Logger.log(LogLevel.DEBUG, TAG, null, "onDestroyActivity, removing screen [", screen.identifier, "]");
        // Removed from the master list before the state change, so later all-screen loops skip it.
        activityScreens.remove(screen);
        screen.adjustState(0, 0);
    }

    @MainThread
    @Nullable
    public static ScreenImpl forActivity(@NonNull Activity activity) {
        // Public lookup that logs when no screen matches.
        return forActivity(activity, true);
    }

    // null Activity OK
    // Also removes screens whose reference or activity is gone.
    @MainThread
    @Nullable
    private static ScreenImpl forActivity(@NonNull Activity activity, boolean logMissingScreen) {

        // Off the main thread, the failure is reported through SafetyUtil and null is returned
        // without touching the lists.
        if (Looper.myLooper() != SafetyUtil.sMainLooper) {
            SafetyUtil.assertFail(LogLevel.ERROR, "getScreenForActivity() called from non-main thread", null, true);
            return null;
        }

        if (((MelvalorImpl) DependencyManager.getMelvalor()).isDisabledOrNotInitialized()) {
            return null;
        }

        // Linear scan of the master list that also prunes null entries and screens whose activity
        // has been collected.
        Iterator<ScreenImpl> screenIter = activityScreens.iterator();
        while (screenIter.hasNext()) {

            ScreenImpl screen = screenIter.next();
            if (screen == null) {
                screenIter.remove();
                Logger.log(LogLevel.WARN, TAG, null, "getScreenForActivity(): cleanup found null reference");
                continue;
            }

            Activity parentScreen = screen.weakParentRef.get();
            if (parentScreen == null) {
                Logger.log(LogLevel.WARN, TAG, null, "forActivity: cleanup found screen [", screen.identifier, "] with missing activity");
                screenIter.remove();
                // A dead screen is dropped to invisible, so it also leaves the running order and
                // unregisters its context id.
                screen.adjustState(0, 0);
                continue;
            }
            // short-circuit on activity if one matches
            if (parentScreen.equals(activity)) {
                return screen;
            }
        }

        // A null activity never equals a live parent, so the whole list is scanned first. A stack
        // trace is then logged to show the caller.
        if (activity == null) {
            Exception diagnoseStack = new NullPointerException();
            Logger.log(LogLevel.WARN, TAG, diagnoseStack, "forActivity: activity null");
        } else if (logMissingScreen) {
            // primarily meant to prevent log spew of ignorable Activity which is legitimate
            Logger.log(LogLevel.WARN, TAG, null, "forActivity: screen not found, called outside lifecycle or ignorable activity: ", activity.toString());
        }
        return null;
    }

//endregion
// region static testing-facing methods

    @MainThread
    static int runningWeakRefCount() {
        SafetyUtil.assertOnMain();
        return runningScreens.size();
    }

//endregion
//region static methods needed for properly managing campaign state

    @Nullable
    @MainThread
    static Activity lastRunningActivity() {

        SafetyUtil.assertOnMain();

        // Copies the set so it can be walked newest first. Returns the most recently running
        // screen whose activity still exists and has a window, skipping cleared references.
        LinkedList<WeakReference<ScreenImpl>> lastRunningScreens = new LinkedList<>(runningScreens);
        for (Iterator<WeakReference<ScreenImpl>> weakRefScreenIter = lastRunningScreens.descendingIterator(); weakRefScreenIter.hasNext(); ) {
            WeakReference<ScreenImpl> weakRefScreen = weakRefScreenIter.next();
            ScreenImpl strongRefScreen = weakRefScreen.get();
            if (strongRefScreen == null) continue;
            if (strongRefScreen.isRunning()) {
                Activity parentScreen = strongRefScreen.weakParentRef.get();
                if (parentScreen != null && parentScreen.getWindow() != null) {
                    return parentScreen;
                }
            }
        }
        return null;
    }

    @MainThread
    static void setIgnorableClassNames(@Nullable JSONArray ignorableClassNamesArray) {

        SafetyUtil.assertOnMain();

        // Builds a new set and swaps the reference, so each call replaces the previous names
        // entirely. A null or empty array clears them.
        HashSet<String> temp = new HashSet<>();
        if (ignorableClassNamesArray != null && ignorableClassNamesArray.length() > 0) {
            for (int i = 0; i < ignorableClassNamesArray.length(); ++i) {
                // Entries that JSONUtil cannot read as strings come back null and are skipped.
                String className = JSONUtil.arrayGetString(ignorableClassNamesArray, i);
                if (className != null) {
                    temp.add(className);
                }
            }
        }
        ignorableClassNames = temp;
    }

    @MainThread
    private static boolean isIgnorableActivity(@NonNull Activity activity) {

        SafetyUtil.assertOnMain();

        if (activity == null) {
            Logger.log(LogLevel.DEBUG, TAG, null, "isIgnorableActivity: null");
            return true;
        }
        // This is an exact class match, so subclasses of MelvalorActivity are not ignored here.
        if (activity.getClass() == MelvalorActivity.class) {
            // don't track the SDK's own activity
            Logger.log(LogLevel.DEBUG, TAG, null, "isIgnorableActivity: Melvalor Activity");
            return true;
        }

        // activities started with the testing action are always tracked
        Intent intent = activity.getIntent();
        // The testing action overrides the window and class-name checks below, but not the null or
        // MelvalorActivity checks above.
        if (intent != null && "MelvalorTesting".equals(intent.getAction())) {
            return false;
        }

        if (activity.getWindow() == null) {
            Logger.log(LogLevel.DEBUG, TAG, null, "isIgnorableActivity: has no window: ", activity.toString());
            return true;
        }
        // Window types from 2000 upward are treated as ignorable; the log calls these system
        // windows.
        if (activity.getWindow().getAttributes().type > 1999) {
            Logger.log(LogLevel.DEBUG, TAG, null, "isIgnorableActivity: has system window: ", activity.toString());
            return true;
        }

        // class names configured as ignorable
        if (ignorableClassNames.contains(activity.getClass().getName())) {
            Logger.log(LogLevel.DEBUG, TAG, null, "isIgnorableActivity: ignorable class: ", activity.getClass().getName());
            return true;
        }

        return false;
    }

    @NonNull
    private static String stringForState(int state) {
        // Any value outside 0 to 2 is logged as an empty string.
        switch (state) {
            case 0:
                return "Invisible";
            case 1:
                return "Visible";
            case 2:
                return "Running";
            default:
                return "";
        }
    }

//endregion
}
