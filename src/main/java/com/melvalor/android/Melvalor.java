package com.melvalor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.internal.DependencyManager;
import com.melvalor.android.internal.util.Logger;

/**
 * The main interface you use for most everything in the Android Personalization SDK.
 * Obtain an instance with Melvalor#initialize(Application), then call
 * Melvalor#getInstance().
 * Do not keep a reference in a static member or any other place that cannot be garbage
 * collected, or you will create a memory leak.
 */
@SuppressWarnings("unused")
public abstract class Melvalor {
    /*
     * Create
     */

    // Tag for logging.
    protected static final String TAG = Melvalor.class.getSimpleName();

    /**
     * Initializes the SDK.
     * You should do this at the very beginning of your lifecycle, for example in a static block
     * of {@link android.app.Application}.
     *
     * @param app The {@link Application} instance.
     */
    @MainThread
    public static void initialize(@NonNull Application app) {
        // All setup is delegated to DependencyManager; this class keeps no static state other than
        // TAG. Marked @MainThread, so call it from the main thread before any getInstance() call.
        DependencyManager.initialize(app);
    }

    /**
     * Returns the main interface you use for most everything in the Android Personalization SDK.
     * You may call this method from anywhere.
     *
     * @return The one and only {@link Melvalor} instance.
     */
    @NonNull
    public static Melvalor getInstance() {
        // The instance is not created here; it is whatever DependencyManager holds, so
        // initialize(Application) must run first. Do not store the result in a static field: the
        // class comment warns this leaks memory.
        return DependencyManager.getMelvalor();
    }


    /*
     * Start
     */

    /**
     * Start the Melvalor SDK.
     * Note that the SDK cannot do anything until this has been called.
     *
     * @param config The configuration object.
     */
    public abstract void start(@NonNull ClientConfiguration config);

    /**
     * Start the Melvalor SDK.
     * Note that the SDK cannot do anything until this has been called.
     *
     * @param account The account ID.
     * @param dataset The dataset ID.
     */
    public abstract void start(@NonNull String account, @NonNull String dataset);

    /*
     * Class-Wide
     */

    /**
     * Puts back to a default state, much like a user having cleared local storage.
     * This is called during unit tests but probably not necessary in production.
     */
    public abstract void reset();

    /**
     * The current user ID of the user using the app.
     *
     * @return The current user ID.
     */
    @Nullable
    public abstract String getUserId();

    /**
     * Set the current user of the app.
     *
     * @param userId The user ID (or null to reset back to anonymous).
     */
    public abstract void setUserId(@Nullable String userId);

    /**
     * The anonymous ID for an app instance.
     * Retrieve this value in order to verify that it matches the
     * value seen in your Melvalor account productions list > anonymousid or
     * list > profile1Id (for segment context.user.anonymousId).
     *
     * @return The anonymous ID.
     */
    @Nullable
    public abstract String getAnonymousId();

    /**
     * Sets an attribute of the current user that may be useful for your
     * branding, or for segmentation.
     * For example, you could grab the person's screen name and set it as a user attribute
     * to be used in content or targeting for personalization.
     * Set both parameters to null to clear all attributes.
     *
     * @param name The name of the attribute (e.g. first name). Cannot be null.
     * @param value The value of the attribute (e.g. Alexandra). Null to remove this attribute.
     */
    public abstract void setUserAttribute(@NonNull String name, @Nullable String value);

    /**
     * The current account ID of the account the user is interacting with.
     *
     * @return The current account ID.
     */
    @Nullable
    public abstract String getAccountId();

    /**
     * Set the current account of the app.
     *
     * @param accountId The account ID (or null to reset back to anonymous).
     */
    public abstract void setAccountId(@Nullable String accountId);

    /**
     * Sets an attribute of the current account that may be useful for your
     * branding, or for segmentation.
     *
     * @param name The name of the attribute (e.g. sector). Cannot be null.
     * @param value The value of the attribute (e.g. software). Null to remove this attribute.
     */
    public abstract void setAccountAttribute(@NonNull String name, @Nullable String value);

    /**
     * Registers for Firebase Notifications via the token.
     *
     * @param token The token generated by the Firebase SDK.
     */
    public abstract void setFirebaseToken(String token);

    /*
     * Specific to Activity
     */

    /**
     * Returns the screen you can get interface methods from, for a given activity.
     * This is how you access push notification methods.
     *
     * @param activity The Activity instance.
     * @return The corresponding Screen.
     */
    @MainThread
    @Nullable
    public abstract Screen getScreenForActivity(@NonNull Activity activity);

    /*
     * Context Provider
     */


    /**
     * Returns the global context object.
     * Any calls to it (e.g. viewItem()) will be tracked as though they occurred on the global_context screen.
     * Note that the global context is available immediately,
     * so it can be useful for tracking events that occur in a Service or the like.
     * If this is how you are sending static Melvalor data about the pageLoad, bypass any caching or pulling of data in your calls to the Android Personalization SDK.
     *
     * @return The global context object.
     */
    @Nullable
    public abstract Context getGlobalContext();

    /*
     * Notification Handling
     */

    /**
     * Process an intent and determine if it is a notification.
     * If it is, this will handle tracking campaign clicks. Otherwise it will return false.
     * <br/>
     * This is how you handle notifications if you use {@link MelvalorActivity}. Since
     * you can do that with very simple setup you have to do to your manifest file,
     * it is the strongly preferred method.
     *
     * @param intent An intent to be evaluated; if this is null, the method will not do anything
     *               and will return false.
     * @return Whether this intent is an Melvalor intent and was handled.
     */
    public abstract boolean processIntent(@NonNull Intent intent);

    /*
     * Logging
     */

    /**
     * Set the minimum log level.
     * @param level See the {@link LogLevel} class.
     */
    public static void setLogLevel(@LogLevel int level) {
        // Static and routed straight to Logger without touching DependencyManager, so the
        // threshold can be set before initialize or start. Levels are ordered numerically. For
        // example, WARN (2000) lets ERROR (1000) and WARN through but drops INFO (3000) and DEBUG
        // (4000). OFF (0) silences everything, and ALL uses Integer.MAX_VALUE so no level is above
        // it.
        Logger.setLogThreshold(level);
    }
}
