/*
 * Runs the SDK against the test server to check contexts and screens. The global context is active
 * only while the SDK is started and an activity is in the foreground, and at most maxScreens
 * screens run. Classes listed as ignorable get no screen, and time on page is sent when the viewed
 * item changes or the app leaves the foreground. Control-group campaigns send only impressions,
 * and a host handler cannot take the in-app target. Server settings and rules are written before
 * the SDK starts, so that they are in the answers it fetches.
 */
package com.melvalor.android.internal;

import android.app.Activity;

import com.melvalor.android.Campaign;
import com.melvalor.android.Context;
import com.melvalor.android.Melvalor;
import com.melvalor.android.R;
import com.melvalor.android.Screen;
import com.melvalor.android.promote.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of contexts and screens: when they are active, which screens exist, time on page. */
public class ContextTest extends HostTest {
    /** An activity the server's config names as ignorable. */
    public static class Ignored extends Activity {
    }

    @Test
    public void globalContextIsActiveOnlyWhileStartedAndInTheForeground() {
        Context global = Melvalor.getInstance().getGlobalContext();
        ActivityController<Activity> activity = launch(Activity.class);
        // A foreground activity is not enough before start is called.
        assertFalse(global.isActive());

        Melvalor.getInstance().start(ACCOUNT, DATASET);
        assertTrue(global.isActive());
        activity.pause().stop();
        // A second of looper time is well past the 300 ms background grace period, so the context
        // is no longer active.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(global.isActive());
    }

    @Test
    public void onlyTheNewestScreensUpToMaxScreensRun() throws Exception {
        serverConfig("{\"maxScreens\": 1}");
        Screen first = Melvalor.getInstance().getScreenForActivity(startWithActivity().get());

        // With maxScreens 1, a second activity's screen runs and the first one's stops, although
        // the first activity was never paused.
        Screen second = Melvalor.getInstance().getScreenForActivity(launch(Activity.class).get());
        assertTrue(second.isRunning());
        assertFalse(first.isRunning());
    }

    @Test
    public void ignorableClassesGetNoScreen() throws Exception {
        serverConfig("{\"ignorableClasses\": [\"" + Ignored.class.getName() + "\"]}");
        startWithActivity();

        // Matching is by the fully qualified class name written in the config.
        assertNull(Melvalor.getInstance().getScreenForActivity(launch(Ignored.class).get()));
        assertNotNull(Melvalor.getInstance().getScreenForActivity(launch(Activity.class).get()));
    }

    @Test
    public void timeOnPageEndsWithTheItemOrTheApp() throws Exception {
        ActivityController<Activity> activity = startWithActivity();
        Context global = Melvalor.getInstance().getGlobalContext();

        global.viewItem(new Product("p1"));
        // Viewing p2 ends the time on page for p1, which is sent with the item. The 120000 ms
        // bound is only a loose upper limit.
        global.viewItem(new Product("p2"));
        JSONObject first = eventWith(".top");
        assertEquals("p1", new JSONObject(first.getString(".item")).getString("_id"));
        assertTrue(first.getLong(".top") < 120000);
        // Going to the background and back ends the time on page for p2, so a second .top event
        // arrives.
        activity.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.restart().resume();
        await(() -> server.events.stream().filter(e -> e.has(".top")).count() == 2);
    }

    @Test
    public void controlGroupOnlyCountsImpressions() throws Exception {
        startWithActivity();
        Context global = Melvalor.getInstance().getGlobalContext();
        Campaign control = CampaignImplTest.campaign(CampaignTest.DATA_CAMPAIGN.replace("Default", "Control"), "Global");

        // Clickthrough and dismissal come first, but for a control-group campaign only the
        // impression produces a stat, tagged with ug Control.
        global.trackClickthrough(control);
        global.trackDismissal(control);
        global.trackImpression(control);
        JSONObject stats = eventWith(".cStat");
        assertTrue(stats.getString(".cStat").contains("\"stat\":\"i\",\"ug\":\"Control\""));
        // Waiting for a later action gives any earlier stat event time to reach the server before
        // the single .cStat is counted.
        global.trackAction("after");
        event("after");
        assertEquals(1, server.events.stream().filter(e -> e.has(".cStat")).count());
    }

    @Test
    public void hostCannotTakeTheReservedTargets() throws Exception {
        serverRules("{\"App Launch\": [" + CampaignTest.IN_APP_CAMPAIGN + "]}");
        List<Campaign> handled = new ArrayList<>();
        Melvalor.getInstance().start(ACCOUNT, DATASET);
        // The handler for evg_mn is set before the activity opens. The message still shows as a
        // panel, and the handler receives nothing.
        Melvalor.getInstance().getGlobalContext().setCampaignHandler(handled::add, "evg_mn");
        Activity activity = launch(Activity.class).get();

        await(() -> activity.getWindow().getDecorView().getTag(R.id.melvalor_in_app_message) != null);
        assertTrue(handled.isEmpty());
    }
}
