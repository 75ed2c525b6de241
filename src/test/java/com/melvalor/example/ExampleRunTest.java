/*
 * Runs ExampleActivity under Robolectric with a Device application that first starts the stub
 * server on a free local port and writes an SDK setting pointing the config and event URLs at it.
 * Then it runs the normal app start-up. The test pumps the main looper until a campaign reaches
 * the handler and five events have arrived. It then stops the server and checks the received
 * actions in order.
 */
package com.melvalor.example;

import com.melvalor.stubs.MelvalorStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app in Robolectric, the host, against the stand-in server in stubs/, and prints
 * what the server received and the campaign that reached the handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRunTest.Device.class)
public class ExampleRunTest {
    /**
     * Static, so that Device.onCreate, which runs before the test method, can hand the server to
     * it.
     */
    static MelvalorStubServer server;

    /** The device the app is installed on: the SDK's setting points it at the stand-in server. */
    public static class Device extends ExampleApp {
        @Override
        public void onCreate() {
            try {
                // Port 0 lets the system choose a free port, which url() then reports.
                server = new MelvalorStubServer(new File("stubs/data"), 0);
                server.start();
                File setting = new File(getNoBackupFilesDir(), "melvalor/Melvalor-config");
                setting.getParentFile().mkdirs();
                // Written before super.onCreate, so the file already exists when ExampleApp starts
                // the SDK.
                Files.writeString(setting.toPath(), new JSONObject().put("sdk", new JSONObject()
                        .put("urlConfig", server.url() + "/api/dataset/shop/appConfig?_ak=acme")
                        .put("urlEvents", server.url() + "/mr/dataset/shop?_ak=acme")).toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void example() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // At most 1000 rounds of 10 ms looper time plus 10 ms real sleep, roughly 20 s in all. The
        // sleep gives the server thread time to answer.
        for (int i = 0; i < 1000 && (activity.shown == null || server.events.size() < 5); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        server.stop();
        List<String> actions = new ArrayList<>();
        for (JSONObject event : server.events) {
            // An event without an action is labelled "(campaign stats)" if it carries .cStat, and
            // otherwise gets an empty string.
            actions.add(event.optString("action", event.has(".cStat") ? "(campaign stats)" : ""));
        }
        System.out.println("[example] the server received: " + actions);
        assertNotNull(activity.shown);
        assertEquals("Related products", activity.shown.getCampaignName());
        assertEquals("[App Install, View Item, wishlist, App Launch, App Foreground, (campaign stats)]",
                actions.toString());
    }
}
