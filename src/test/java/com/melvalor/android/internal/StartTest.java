/*
 * Runs the whole SDK through Melvalor.start and Robolectric activities against a stub server. The
 * tests check the config requests it makes, the lifecycle and action events it sends, and how it
 * reacts to network changes. Where a test needs them, it first sets the stub server's config or
 * rules, then starts with an activity and reads back what the server received. Idling the main
 * looper lets work posted or delayed on it run before an assertion. reconnect drops the network
 * and restores it through connectivity broadcasts, which is what wakes waiting config requests and
 * queued events.
 */
package com.melvalor.android.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;

import com.melvalor.android.Campaign;
import com.melvalor.android.Melvalor;
import com.melvalor.android.Screen;
import com.melvalor.android.internal.util.HostAppUtil;
import com.melvalor.stubs.MelvalorStubServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 7 and 8: starting, the server's configuration, screens, lifecycle and network. */
public class StartTest extends HostTest {
    @Test
    public void startRequestsConfigAndTracksLaunch() throws Exception {
        Melvalor.getInstance().start(ACCOUNT, DATASET);
        Activity activity = launch(Activity.class).get();

        Screen screen = Melvalor.getInstance().getScreenForActivity(activity);
        assertNotNull(screen);
        assertTrue(screen.isRunning());
        await(() -> !server.configRequests.isEmpty());
        // Only the first config request is checked. Its path embeds the package name and the app's
        // version name, so the expected string is built from the same values.
        assertEquals("/api/dataset/shop/appConfig/Android/" + app.getPackageName() + "/"
                + HostAppUtil.appVersionName() + "/1.3.0?_ak=acme", server.configRequests.get(0));
        // The install event carries the global context's ".ri" value. The launch and foreground
        // events are only looked up, with no check on their fields.
        assertEquals("Global", event("App Install").getString(".ri"));
        event("App Launch");
        event("App Foreground");
    }

    @Test
    public void emptyAccountOrDatasetStartsNothing() {
        // Each call has one empty argument. Neither may start anything, so no config request or
        // event reaches the server.
        Melvalor.getInstance().start("", DATASET);
        Melvalor.getInstance().start(ACCOUNT, "");
        launch(Activity.class);
        settle();

        assertTrue(server.configRequests.isEmpty());
        assertTrue(server.events.isEmpty());
    }

    @Test
    public void serverConfigTakesEffect() throws Exception {
        serverConfig("{\"logLevel\": 4000, \"trackBackground\": false}");
        ActivityController<Activity> activity = startWithActivity();
        // Logs are cleared after start so that only logs from the background transition are
        // searched.
        ShadowLog.clear();

        activity.pause().stop();
        // Idling for a second lets delayed background handling run. The state change is still
        // logged under the "Melvalor" tag, but with trackBackground false no App Background event
        // is sent, while returning to the foreground is tracked a second time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowLog.getLogsForTag("Melvalor").stream().anyMatch(log -> log.msg.contains("App state background")));
        activity.restart().resume();
        await(() -> count("App Foreground") == 2);
        assertNull(find("App Background"));
    }

    @Test
    public void disableFromServerStopsTheSdk() throws Exception {
        // With disable set by the server, start leaves the SDK without a global context or an
        // anonymous id.
        serverConfig("{\"disable\": true}");
        startWithActivity();

        assertNull(Melvalor.getInstance().getGlobalContext());
        assertNull(Melvalor.getInstance().getAnonymousId());
    }

    @Test
    public void unknownDatasetDisablesTheSdk() {
        // The stub server serves configs from this folder, so deleting the dataset's config file
        // makes the dataset unknown to it, and the SDK stays disabled.
        assertTrue(new java.io.File(folder.getRoot(), DATASET + ".config.json").delete());
        startWithActivity();

        assertNull(Melvalor.getInstance().getGlobalContext());
    }

    @Test
    public void lastModifiedComesBackAndNotModifiedKeepsConfig() throws Exception {
        serverConfig("{\"configMaxAge\": 1, \"trackForeground\": false}");
        ActivityController<Activity> activity = startWithActivity();
        // Recorded config requests include their headers. The first fetch has no cached date, so
        // it sends no If-Modified-Since.
        assertFalse(server.configRequests.get(0).contains("If-Modified-Since"));

        // Waiting a little longer than configMaxAge makes the config stale, so the reconnect
        // triggers a second fetch that carries If-Modified-Since.
        sleep(1100);
        reconnect();
        await(() -> server.configRequests.size() == 2);
        assertTrue(server.configRequests.get(1).contains("If-Modified-Since: "));
        settle();
        activity.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.restart().resume();
        // The test expects the second response to leave the first config in force: trackForeground
        // stays false, so App Foreground is counted once while App Background is still sent.
        event("App Background");
        settle();
        assertEquals(1, count("App Foreground"));
    }

    @Test
    public void screenIsRunningAndRoutesItsOwnCampaigns() throws Exception {
        // The rules tie the action "screen action" to a data campaign, so tracking that action on
        // the screen routes the campaign to its handler.
        serverRules("{\"screen action\": [" + CampaignTest.DATA_CAMPAIGN + "]}");
        ActivityController<Activity> activity = startWithActivity();
        Screen screen = Melvalor.getInstance().getScreenForActivity(activity.get());
        List<Campaign> handled = new ArrayList<>();

        assertTrue(screen.isActive());
        screen.setCampaignHandler(handled::add, "recs");
        screen.trackAction("screen action");
        await(() -> handled.size() == 1);
        // Screen actions carry a ".ri" other than the global context's "Global".
        assertNotEquals("Global", event("screen action").getString(".ri"));
        // Pausing alone is enough to make the screen neither running nor active.
        activity.pause();
        assertFalse(screen.isRunning());
        assertFalse(screen.isActive());
    }

    @Test
    public void eventsAndConfigWaitForTheNetwork() throws Exception {
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();
        Melvalor.getInstance().start(ACCOUNT, DATASET);
        launch(Activity.class);
        Melvalor.getInstance().getGlobalContext().trackAction("offline");
        settle();

        // The new server has its own request lists. The single expected config request is the one
        // made after the network returns, and the action tracked offline is delivered then.
        server = new MelvalorStubServer(folder.getRoot(), port);
        server.start();
        reconnect();
        event("offline");
        assertEquals(1, server.configRequests.size());
    }

    private int count(String action) {
        return (int) server.events.stream().filter(event -> action.equals(event.optString("action"))).count();
    }

    /** The network goes away and comes back. */
    private void reconnect() {
        // Switching to a disconnected WiFi network and back, idling after each broadcast, lets
        // receivers see both states in order, not just the final one.
        android.net.ConnectivityManager manager = app.getSystemService(android.net.ConnectivityManager.class);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        shadowOf(manager).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }
}
