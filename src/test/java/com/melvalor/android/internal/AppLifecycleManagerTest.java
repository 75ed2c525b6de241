/*
 * Checks how the app state read from the lifecycle manager moves between active, inactive and
 * background as Robolectric drives activities, the main looper's clock and memory-trim callbacks.
 * Each case launches activities through the shared host base and reads the state straight from the
 * manager held by DependencyManager. Time passes only when idleFor advances the paused looper. A
 * UI-hidden trim is expected to count only after the activity is stopped, so the order of pause,
 * stop and trim calls matters.
 */
package com.melvalor.android.internal;

import android.app.Activity;
import android.content.ComponentCallbacks2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppLifecycleManagerTest extends HostTest {
    /** An activity that is always going through a configuration change. */
    public static class Rotating extends Activity {
        @Override
        public boolean isChangingConfigurations() {
            return true;
        }
    }

    private static String state() {
        return DependencyManager.getAppLifecycleManager().getAppState();
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever became due, so the background
     * timer fires without real waiting.
     */
    private static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void backgroundIsConfirmedAfterTheGracePeriod() {
        ActivityController<Activity> activity = launch(Activity.class);
        assertEquals("active", state());

        activity.pause();
        assertEquals("inactive", state());
        activity.stop();
        // 299 ms after the stop the state is still inactive and one more millisecond makes it
        // background, which pins the grace period at exactly 300 ms of looper time.
        idleFor(299);
        assertEquals("inactive", state());
        idleFor(1);
        assertEquals("background", state());
        // A restart without a resume gives inactive, not active.
        activity.restart();
        assertEquals("inactive", state());
    }

    @Test
    public void trimConfirmsBackgroundWithoutWaiting() {
        ActivityController<Activity> activity = launch(Activity.class);

        activity.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("background", state());
        // While the activity is only paused, a trim leaves the state inactive. The stop that
        // follows gives background with no wait, unlike the stop in the first case.
        activity.restart().resume().pause();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("inactive", state());
        activity.stop();
        assertEquals("background", state());
    }

    @Test
    public void trimIsIgnoredWhenConfiguredOffOrDuringAConfigurationChange() throws Exception {
        ActivityController<Rotating> rotating = launch(Rotating.class);
        rotating.pause().stop();
        // Rotating reports a configuration change, so the trim is ignored and only the 300 ms
        // timer gives background.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("inactive", state());
        idleFor(300);
        assertEquals("background", state());

        // With appStateUseTrim off in the server layer and updateConfig called, trims are ignored
        // even for an ordinary activity.
        DependencyManager.getConfig().setConfiguration(new JSONObject("{\"appStateUseTrim\": false}"),
                Config.ConfigurationLayer.SERVER);
        DependencyManager.getAppLifecycleManager().updateConfig();
        ActivityController<Activity> activity = launch(Activity.class);
        activity.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("inactive", state());
    }
}
