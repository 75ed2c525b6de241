package com.melvalor.android.internal;

import android.app.Activity;
import android.app.Application;

import com.melvalor.android.Melvalor;
import com.melvalor.stubs.MelvalorStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric plays the host app and the stand-in server in stubs/ plays Melvalor's. Each case
 * starts from a clean SDK pointed at its own server through the SDK layer of the config.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String ACCOUNT = "acme";
    static final String DATASET = "shop";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    MelvalorStubServer server;
    Application app;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        serverConfig("{}");
        server = new MelvalorStubServer(folder.getRoot(), 0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The setting in the persisted config file is read when the SDK first initializes in this
        // process; reset() puts the SDK back and clears it, so it is set again afterwards.
        File setting = new File(app.getNoBackupFilesDir(), "melvalor/Melvalor-config");
        setting.getParentFile().mkdirs();
        Files.writeString(setting.toPath(), new JSONObject().put("sdk", urls(server.url())).toString());
        Melvalor.initialize(app);
        Melvalor.getInstance().reset();
        DependencyManager.getConfig().setConfiguration(urls(server.url()), Config.ConfigurationLayer.SDKSTATE);
    }

    @After
    public void stopHost() throws Exception {
        // Every activity left over goes through the rest of its lifecycle, as on a device.
        for (ActivityController<?> activity : activities) {
            if (activity.get().isDestroyed()) {
                continue;
            }
            if (activity.get().isResumed()) {
                activity.pause();
            }
            if (!(Boolean) ReflectionHelpers.getField(activity.get(), "mStopped")) {
                activity.stop();
            }
            activity.destroy();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
    }

    static JSONObject urls(String base) throws Exception {
        return new JSONObject()
                .put("urlConfig", base + "/api/dataset/" + DATASET + "/appConfig?_ak=" + ACCOUNT)
                .put("urlEvents", base + "/mr/dataset/" + DATASET + "?_ak=" + ACCOUNT);
    }

    void serverConfig(String json) throws Exception {
        Files.writeString(new File(folder.getRoot(), DATASET + ".config.json").toPath(), json);
    }

    void serverRules(String json) throws Exception {
        Files.writeString(new File(folder.getRoot(), DATASET + ".rules.json").toPath(), json);
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        activities.add(controller);
        return controller;
    }

    /** Starts the SDK and a foreground activity, and waits for the server's config to apply. */
    ActivityController<Activity> startWithActivity() {
        Melvalor.getInstance().start(ACCOUNT, DATASET);
        ActivityController<Activity> activity = launch(Activity.class);
        await(() -> !server.configRequests.isEmpty());
        settle();
        return activity;
    }

    /** Lets the main thread run, its clock keeping pace, until the condition holds. */
    static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("timed out");
    }

    /** Lets the main thread and the network run for a while, for answers that are not to come. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the first event the server received with this action. */
    JSONObject event(String action) {
        return await(event -> action.equals(event.optString("action")));
    }

    /** Waits for the first event the server received that has this key. */
    JSONObject eventWith(String key) {
        return await(event -> event.has(key));
    }

    private JSONObject await(Predicate<JSONObject> wanted) {
        await(() -> find(wanted) != null);
        return find(wanted);
    }

    JSONObject find(String action) {
        return find(event -> action.equals(event.optString("action")));
    }

    private JSONObject find(Predicate<JSONObject> wanted) {
        return server.events.stream().filter(wanted).findFirst().orElse(null);
    }
}
