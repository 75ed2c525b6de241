package com.melvalor.android.internal;

import android.app.Activity;

import com.melvalor.android.Melvalor;
import com.melvalor.android.Screen;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends HostTest {
    @Test
    public void startRequestsConfigAndTracksLaunch() throws Exception {
        Melvalor.getInstance().start(ACCOUNT, DATASET);
        Activity activity = launch(Activity.class).get();

        Screen screen = Melvalor.getInstance().getScreenForActivity(activity);
        assertNotNull(screen);
        assertTrue(screen.isRunning());
        await(() -> !server.configRequests.isEmpty());
        assertEquals("/api/dataset/shop/appConfig/Android/" + app.getPackageName() + "/"
                + HostAppUtil_versionName() + "/1.3.0?_ak=acme", server.configRequests.get(0));
        assertEquals("Global", event("App Install").getString(".ri"));
        event("App Launch");
        event("App Foreground");
    }

    private static String HostAppUtil_versionName() {
        return com.melvalor.android.internal.util.HostAppUtil.appVersionName();
    }
}
