package com.melvalor.android.internal;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.Melvalor;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;

/**
 * A lazy dependency registry class that ties together the sub-systems of the SDK.
 */
@SuppressLint("StaticFieldLeak")
public class DependencyManager {

    /**
     * Each field caches one SDK-wide instance; every accessor is synchronized on the class, so
     * reads, writes and lazy creation never interleave.
     */
    private static Application application;
    private static Config config;
    private static AppLifecycleManager appLifecycleManager;
    private static ConnectivityManager connectivityManager;
    private static Sender sender;
    private static QueuedEventSender queuedEventSender;
    private static CampaignDispatcher campaignDispatcher;
    private static UIManager uiManager;
    private static PushTokenManager pushTokenManager;
    private static MelvalorImpl melvalor;
    private static ContextImpl globalContext;


    /**
     * Called once upon Melvalor initialization to provide a valid native Application instance,
     * and to initialize logging and runtime features that must be set as early as possible.
     * @param application the valid, native Application instance
     */
    public synchronized static void initialize(@NonNull Application application) {
        // Cache application context.
        setApplication(application);

        // Set before MelvalorImpl.initialize() so any logging during that initialization already
        // uses the default threshold.
        Logger.setLogThresholdToDefault(true);

        // Initialize Melvalor singleton instance.
        MelvalorImpl.initialize();
    }

    /** Cache application context. */
    private synchronized static void setApplication(@NonNull Application application) {
        //noinspection ConstantConditions - Check type for null.
        if (!(application instanceof Application)) {
            // instanceof is also false for null, so a null argument is logged and clears the
            // cached application instead of throwing.
            Logger.log(Integer.MAX_VALUE, "Melvalor", null, "Expected instance of Application "
                    + "but given: " + application);
            // Callers then see null from getApplication() and getAppContext(), the same as before
            // initialize() was called.
            DependencyManager.application = null;
        } else {
            DependencyManager.application = application;
        }
    }

    /** Returns the application object, or null if none is available. */
    @Nullable
    public synchronized static Application getApplication() {
        return application;
    }

    /**
     * Returns the application context available via {@link #getApplication()}, or null if
     * getApplication() is null.
     */
    @Nullable
    public synchronized static Context getAppContext() {
        // Null until initialize() succeeds, so callers must handle the uninitialized case.
        return application == null ? null : application.getApplicationContext();
    }


    /**
     * Passing null to this or any setter with a lazy getter makes the next get call build a fresh
     * default instance.
     */
    private synchronized static void setConfig(@Nullable Config config) {
        DependencyManager.config = config;
    }

    /**
     * Returns the current Config instance.  Creates a default Config instance if none is set.
     */
    @NonNull
    synchronized static Config getConfig() {
        // Created under the class lock, so concurrent first callers share one Config.
        if (config == null) {
            config = new Config();
        }
        return config;
    }


    private synchronized static void setAppLifecycleManager(@Nullable AppLifecycleManager appLifecycleManager) {
        DependencyManager.appLifecycleManager = appLifecycleManager;
    }

    /** Returns the AppLifecycleManager instance, or null if none is available. */
    @Nullable
    synchronized static AppLifecycleManager getAppLifecycleManager() {
        // Below API 14 no manager is ever created or cached, and callers must accept null.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return null;
        }
        if (appLifecycleManager == null) {
            appLifecycleManager = new AppLifecycleManager();
        }
        return appLifecycleManager;
    }


    private synchronized static void setConnectivityManager(@Nullable ConnectivityManager connectivityManager) {
        DependencyManager.connectivityManager = connectivityManager;
    }

    /** Returns the ConnectivityManager instance. */
    @NonNull
    synchronized static ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = new ConnectivityManager();
        }
        return connectivityManager;
    }

    /**
     * The connected flag is ignored; the runnable runs on every connectivity change, whether
     * gained or lost.
     */
    static ConnectivityManager.ConnectivityCallback generateConnectivityCallback(
            final SafetyUtil.SafeRunnable runnable) {
        return new ConnectivityManager.ConnectivityCallback() {
            @Override
            public void onConnectivityChange(boolean connected) {
                runnable.run();
            }
        };
    }


    private synchronized static void setSender(@Nullable Sender sender) {
        DependencyManager.sender = sender;
    }

    /** Returns the Sender instance. */
    @NonNull
    synchronized static Sender getSender() {
        if (sender == null) {
            sender = new Sender();
        }
        return sender;
    }


    private synchronized static void setQueuedEventSender(@Nullable QueuedEventSender queuedEventSender) {
        DependencyManager.queuedEventSender = queuedEventSender;
    }

    /** Returns the QueuedEventSender instance. */
    @NonNull
    synchronized static QueuedEventSender getQueuedEventSender() {
        if (queuedEventSender == null) {
            queuedEventSender = new QueuedEventSender();
        }
        return queuedEventSender;
    }


    private synchronized static void setCampaignDispatcher(@Nullable CampaignDispatcher campaignDispatcher) {
        DependencyManager.campaignDispatcher = campaignDispatcher;
    }

    /** Returns the CampaignDispatcher instance. */
    @NonNull
    synchronized static CampaignDispatcher getCampaignDispatcher() {
        if (campaignDispatcher == null) {
            campaignDispatcher = new CampaignDispatcher();
        }
        return campaignDispatcher;
    }


    private synchronized static void setUiManager(@Nullable UIManager uiManager) {
        DependencyManager.uiManager = uiManager;
    }

    /** Returns the UIManager instance. */
    @NonNull
    static synchronized UIManager getUiManager() {
        if (uiManager == null) {
            uiManager = new UIManager();
        }
        return uiManager;
    }


    private synchronized static void setPushTokenManager(@Nullable PushTokenManager pushTokenManager) {
        DependencyManager.pushTokenManager = pushTokenManager;
    }

    /** Returns the PushTokenManager instance. */
    @NonNull
    static synchronized PushTokenManager getPushTokenManager() {
        if (pushTokenManager == null) {
            pushTokenManager = new PushTokenManager();
        }
        return pushTokenManager;
    }


    private synchronized static void setMelvalor(@Nullable MelvalorImpl melvalorImpl) {
        melvalor = melvalorImpl;
    }

    /** Returns the MelvalorImpl singleton instance. */
    @NonNull
    public synchronized static Melvalor getMelvalor() {
        // Exposed as the public Melvalor type while the field stays MelvalorImpl, so casting this
        // result back to MelvalorImpl always succeeds.
        if (melvalor == null) {
            melvalor = new MelvalorImpl();
        }
        return melvalor;
    }

    @NonNull
    static LazyNonNull<MelvalorImpl> lazyGetMelvalor() {
        return new LazyNonNull<MelvalorImpl>() {

            @Override
            @NonNull
            protected MelvalorImpl provideOnce() {
                return (MelvalorImpl) getMelvalor();
            }
        };
    }


    private synchronized static void setGlobalContext(@Nullable ContextImpl globalContextImpl) {
        globalContext = globalContextImpl;
    }

    /**
     * Returns the ContextImpl instance for the global context.
     */
    @NonNull
    static synchronized ContextImpl getGlobalContext() {
        if (globalContext == null) {
            // The global context is identified by the name "Global".
            globalContext = new ContextImpl("Global");
        }
        return globalContext;
    }


    // Marker meaning a lazy variable has not been provided yet, so that null can be a
    // legitimately cached value.
    private static final Object LAZY_NOT_SET = new Object();

    /** Encapsulation of a private and nullable lazy variable. */
    abstract static class LazyNullable<T> {
        /**
         * Double-checked locking: volatile makes the value written inside the lock visible to
         * threads that skip the lock. The sentinel lets a null result be cached, so provideOnce()
         * runs at most once per wrapper. If provideOnce() throws, the sentinel stays and the next
         * get() tries again.
         */
        private volatile Object cached = LAZY_NOT_SET;

        @Nullable
        public T get() {
            if (cached == LAZY_NOT_SET) {
                synchronized (this) {
                    if (cached == LAZY_NOT_SET) {
                        cached = provideOnce();
                    }
                }
            }
            // Unchecked cast; only values from provideOnce() are ever stored here, so it matches
            // T.
            return (T)cached;
        }

        @Nullable
        protected abstract T provideOnce();
    }

    /**
     * Encapsulation of a private and non-null lazy variable.  Providing a null value is
     * prohibited, and garbage-in will cause garbage-out, e.g., a get() call might throw an
     * exception at runtime.
     */
    abstract static class LazyNonNull<T> {
        private volatile Object cached = LAZY_NOT_SET;

        @NonNull
        public T get() {
            if (cached == LAZY_NOT_SET) {
                synchronized (this) {
                    if (cached == LAZY_NOT_SET) {
                        cached = provideOnce();
                    }
                }
            }
            return (T)cached;
        }

        @NonNull
        protected abstract T provideOnce();
    }
}
