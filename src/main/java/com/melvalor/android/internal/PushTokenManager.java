/*
 * Tracks the device's Firebase push token and reports it to the server as queued events.
 * startSystemsAsNecessary, gated by the "usePushNotifications" config flag, marks the manager
 * running, runs a Firebase token fetcher resolved once by reflection, and enqueues any token
 * already held. Fetchers hand tokens to Melvalor.getInstance().setFirebaseToken, while
 * handlePushToken moves to the main thread, records the new and replaced token and enqueues an
 * update event. Stopping with reset clears both tokens; stopping without reset keeps them for a
 * later restart.
 */
package com.melvalor.android.internal;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.Melvalor;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

/**
 * Helper class for managing push token updates.  Manages Melvalor-specific reacting to token
 * changes.
 */
class PushTokenManager {
    protected static final String TAG = PushTokenManager.class.getSimpleName();

    /**
     * Value stored under EventConstants.SIMULATED_ENDPOINT in every push token update event.
     */
    private static final String SIMULATED_ENDPOINT = "ptu";
    /**
     * Keys of the update payload, nested as {"GCM": {"token": latest, "previous": replaced}}.
     */
    private static final String KEY_FIREBASE_PLATFORM = "GCM";
    private static final String KEY_LATEST_TOKEN = "token";
    private static final String KEY_PREVIOUS_TOKEN = "previous";

    // Push token fetching.  At this time, we only fetch GCM/Firebase tokens.
    private static final DependencyManager.LazyNullable<Runnable> firebaseTokenFetcher =
        lazyFirebaseTokenFetcher();

    // Push token managing.
    private Config config;
    private QueuedEventSender queuedEventSender;
    /**
     * True between a successful start and the next stop; while false, handlePushToken and
     * enqueuePushTokenUpdateEvent do nothing.
     */
    private boolean running;
    private String pushToken;
    /**
     * Holds the replaced token only until the next update is enqueued, so each change reports
     * "previous" once.
     */
    private String previousPushToken;

    /**
     * Caches config and the queued event sender from DependencyManager; reset() re-reads them
     * later.
     */
    PushTokenManager() {
        getDependencies();
    }

    private void getDependencies() {
        config = DependencyManager.getConfig();
        queuedEventSender = DependencyManager.getQueuedEventSender();
    }

    void startSystemsAsNecessary() {
        SafetyUtil.assertOnMain();

        // Repeated start calls are no-ops, so the fetcher runs at most once per running period.
        if (running) {
            // Already started.
            return;
        }

        if (!usePushNotifications()) {
            // Push turned off in config, so any held tokens are dropped as well.
            stop(/*reset=*/true);
            return;
        }

        running = true;
        tryFetchingFirebaseFCMToken();
        // Sends a token kept across a stop without reset; with no token held yet, the enqueue
        // returns early.
        enqueuePushTokenUpdateEvent();
    }

    void stopSystemsAsNecessary() {
        SafetyUtil.assertOnMain();

        MelvalorImpl melvalor = DependencyManager.lazyGetMelvalor().get();

        // Disabled drops the tokens, merely not started keeps them; when started and enabled
        // nothing changes.
        if (melvalor.isDisabled()) {
            stop(/*reset=*/true);
        } else if (!melvalor.isStarted()) {
            stop(/*reset=*/false);
        }
    }

    /**
     * Re-fetches the cached dependencies.
     */
    void reset() {
        SafetyUtil.assertOnMain();
        getDependencies();
    }

    void handlePushToken(final String token) {
        // Invalid tokens are dropped at once; valid ones are checked and stored on the main
        // thread, where the token state is changed.
        if (!StringUtil.isValid(token)) {
            return;
        }

        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override @MainThread
            public void runImpl() {
                SafetyUtil.assertOnMain();

                if (!running) {
                    return;
                }

                // Rejects tokens that fail StringUtil.isValid or equal "MESSENGER" or "AP".
                if (!isFirebaseTokenValid(token)) {
                    return;
                }

                // A token equal to the current one is ignored, so no duplicate update event is
                // sent.
                if (token.equals(pushToken)) {
                    return;
                }

                previousPushToken = pushToken;
                pushToken = token;

                // Logs only the first four characters; a token "abcdef12" logs "abcd...", and a
                // three-character token logs all three.
                Logger.log(LogLevel.INFO, TAG, null, "Accepting token: "
                        + token.substring(0, Math.min(token.length(), 4)) + "...");

                enqueuePushTokenUpdateEvent();
            }
        });
    }

    void enqueuePushTokenUpdateEvent() {
        SafetyUtil.assertOnMain();

        // An event needs push enabled, the manager running, and at least one of the two tokens
        // set.
        if (!usePushNotifications() || !running || (pushToken == null
                && previousPushToken == null)) {
            return;
        }

        DependencyManager.LazyNonNull<MelvalorImpl> lazyMelvalor = DependencyManager.lazyGetMelvalor();
        JSONObject event = lazyMelvalor.get().buildBaseParams();
        // Without base params from MelvalorImpl no event can be built, and previousPushToken is
        // kept for a later attempt.
        if (event == null) {
            return;
        }

        JSONObject tokenInfoByPlatform = new JSONObject();

        JSONObject firebaseTokenInfo = new JSONObject();
        if(pushToken != null) {
            JSONUtil.put(firebaseTokenInfo, KEY_LATEST_TOKEN, pushToken);
        }
        if(previousPushToken != null) {
            JSONUtil.put(firebaseTokenInfo, KEY_PREVIOUS_TOKEN, previousPushToken);
        }
        JSONUtil.put(tokenInfoByPlatform, KEY_FIREBASE_PLATFORM, firebaseTokenInfo);
        // Stored as a string: with pushToken "t2" and previousPushToken "t1" the value is
        // {"GCM":{"token":"t2","previous":"t1"}}.
        JSONUtil.put(event, EventConstants.PUSH_TOKEN_UPDATES, tokenInfoByPlatform.toString());

        JSONUtil.put(event, EventConstants.SIMULATED_ENDPOINT, SIMULATED_ENDPOINT);

        Logger.log(LogLevel.INFO, TAG, null, "Firebase push token update event");

        queuedEventSender.addEvent(event);

        // Cleared after enqueuing, so a second call sends only {"GCM":{"token":"t2"}}.
        previousPushToken = null;
    }

    private void stop(boolean reset) {
        SafetyUtil.assertOnMain();

        running = false;

        if(reset) {
            pushToken = null;
            previousPushToken = null;
        }
    }

    private boolean isFirebaseTokenValid(String token) {
        return StringUtil.isValid(token) && !token.equals("MESSENGER") && !token.equals("AP");
    }

    private boolean usePushNotifications() {
        SafetyUtil.assertOnMain();
        // A missing key gives null, which counts as disabled.
        Boolean usePushNotif = config.boolForKey("usePushNotifications");
        return usePushNotif != null && usePushNotif;
    }

    void onConfigUpdate() {
        SafetyUtil.assertOnMain();
        // Only turns push off; turning the flag on again takes a later startSystemsAsNecessary
        // call.
        if (running && !usePushNotifications()) {
            stop(/*reset=*/true);
        }
    }



    /** Triggers push token fetching, if a Firebase fetcher is available. */
    private void tryFetchingFirebaseFCMToken() {
        // The fetcher is resolved on first use and cached, including a null result, so a failed
        // reflective lookup is not repeated.
        Runnable fetcher = firebaseTokenFetcher.get();
        if (fetcher != null) {
            fetcher.run();
        }
    }

    private static DependencyManager.LazyNullable<Runnable> lazyFirebaseTokenFetcher() {
        return new DependencyManager.LazyNullable<Runnable>() {
            @Override @Nullable
            protected Runnable provideOnce() {
                @SuppressWarnings("deprecation") Class classInstanceId;
                try {
                    // Both Firebase classes must load; otherwise no fetcher is built and token
                    // fetching is skipped.
                    classInstanceId = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
                } catch (Exception e) {
                    Logger.log(LogLevel.DEBUG, TAG, null, "Class FirebaseInstanceId not found. App not using Firebase, or an unsupported version.");
                    return null;
                }

                try {
                    Class.forName("com.google.firebase.messaging.FirebaseMessaging");
                } catch (Exception e) {
                    Logger.log(LogLevel.DEBUG, TAG, null, "Class FirebaseMessaging not found. App not using Firebase Messaging, or an unsupported version.");
                    return null;
                }

                Runnable runnable;

                // Try with the getInstanceId() approach.
                runnable = tryFetcherGetInstance(classInstanceId);
                // The getInstanceId approach is tried first; getToken is used only when it cannot
                // be set up.
                if (runnable != null) {
                    return runnable;
                }

                // Try with the getToken() approach.
                runnable = tryFetcherGetToken(classInstanceId);
                if (runnable != null) {
                    return runnable;
                }

                Logger.log(LogLevel.WARN, TAG, null, "Unable to fetch Firebase token");
                return null;
            }
        };
    }

    private static Runnable tryFetcherGetInstance(Class<?> classInstanceId) {

        // Any missing class or method makes this approach unavailable, so accept all exceptions.
        try {
            // Every reflective lookup happens before the Runnable is built, so any missing class
            // or method returns null here and lets the caller fall back.
            final Method methodGetInstance = classInstanceId
                .getDeclaredMethod("getInstance");

            final Method methodGetInstanceId = classInstanceId
                .getDeclaredMethod("getInstanceId");

            final Class<?> classInstanceIdResult = Class
                .forName("com.google.firebase.iid.InstanceIdResult");

            final Method methodGetToken = classInstanceIdResult
                .getDeclaredMethod("getToken");

            final Class classOnSuccessListener = Class
                .forName("com.google.android.gms.tasks.OnSuccessListener");

            // Define a proxy instance implementing OnSuccessListener that sets
            // the push token.
            Object onSuccessListener = Proxy.newProxyInstance(
                classOnSuccessListener.getClassLoader(),
                new Class[] { classOnSuccessListener },
                new InvocationHandler() {
                    // Handles any call on the proxy by reading the token from the first argument,
                    // expected to be an InstanceIdResult.
                    @Override
                    public Object invoke(Object o, Method method, Object[] objects) {
                        try {
                            // The cast fails if getToken returns a non-String, which lands in the
                            // catch and is logged.
                            String deviceToken = (String) methodGetToken.invoke(objects[0]);
                            Melvalor.getInstance().setFirebaseToken(deviceToken);
                        } catch (Exception e) {
                            // If we get here, something went wrong with the success handler.
                            Logger.log(LogLevel.WARN, TAG, null, "Unable to fetch Firebase token");
                        }
                        // The listener's callback returns nothing, so null is returned.
                        return null;
                    }
                }
            );

            final Class<?> classTask = Class
                .forName("com.google.android.gms.tasks.Task");

            final Method methodAddOnSuccessListener = classTask
                .getDeclaredMethod(
                    "addOnSuccessListener",
                    classOnSuccessListener
                );

            // Each run starts a new getInstanceId task and attaches the same listener proxy, which
            // reports the token when the task succeeds.
            return new Runnable() {
                @Override
                public void run() {
                    try {
                        // FirebaseInstanceId.getInstance()
                        Object instance = methodGetInstance.invoke(null);

                        // FirebaseInstanceId.getInstance().getInstanceId()
                        Object task = methodGetInstanceId.invoke(instance);

                        // FirebaseInstanceId.getInstance().getInstanceId()
                        //     .addOnSuccessListener(onSuccessListener)
                        methodAddOnSuccessListener.invoke(task, onSuccessListener);
                    } catch (Exception e) {
                        // If we get here, something went wrong in our code.
                        Logger.log(LogLevel.WARN, TAG, null, "Unable to fetch Firebase token");
                    }
                }
            };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fallback that calls getInstance().getToken() directly and passes the result to
     * setFirebaseToken.
     */
    private static Runnable tryFetcherGetToken(Class<?> classInstanceId) {
        try {
            final Method methodGetToken = classInstanceId.getDeclaredMethod("getToken");
            final Method methodGetInstance = classInstanceId.getDeclaredMethod("getInstance");

            // Wrapped in a SafeRunnable so it can be passed to SafetyUtil.runInBackground.
            final SafetyUtil.SafeRunnable bgTask =
                new SafetyUtil.SafeRunnable() {
                @Override
                public void runImpl() {
                    try {
                        // FirebaseInstanceId.getInstance().getToken(), run in the background.
                        Object instance = methodGetInstance.invoke(null);
                        String token = (String)methodGetToken.invoke(instance);
                        Melvalor.getInstance().setFirebaseToken(token);
                    } catch (Exception e) {
                        // If we get here, something went wrong when calling getToken, probably
                        // via reflection.
                        Logger.log(LogLevel.WARN, TAG, null, "Unable to fetch Firebase token");
                    }
                }
            };

            return new Runnable() {
                @Override
                public void run() {
                    // getToken is called off the calling thread, and its result is handed to
                    // setFirebaseToken from there.
                    SafetyUtil.runInBackground(bgTask);
                }
            };
        } catch (Exception e) {
            return null;
        }
    }
}
