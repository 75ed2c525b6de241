/*
 * The SDK's main implementation. `initialize()` runs once on the main thread and sets the static
 * `initialized` flag. `start` stores a client configuration in config layer 1. From then on,
 * control comes from lifecycle, connectivity and sender callbacks, and goes through
 * `startSystemsAsNecessary`/`stopSystemsAsNecessary` to the subsystems obtained from
 * `DependencyManager`. A launch or a return to foreground expires the config and sends a config
 * request. The response is written to layer 3, and `onConfigUpdate` then applies logging,
 * enable/disable and subsystem settings. Events are built from base parameters and queued on the
 * event sender, and event responses feed identity corrections back into config and campaigns to
 * the dispatcher.
 */
package com.melvalor.android.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.ClientConfiguration;
import com.melvalor.android.Context;
import com.melvalor.android.LogLevel;
import com.melvalor.android.Melvalor;
import com.melvalor.android.Screen;
import com.melvalor.android.internal.util.DeviceUtil;
import com.melvalor.android.internal.util.HostAppUtil;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.NetworkingUtil;
import com.melvalor.android.internal.util.PromoteUtil;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// Config keys read here:

// logLevel number
// disable boolean
// trackLaunch boolean
// testExperienceTimeout number
// trackInstallUpgrade boolean
// trackForeground boolean
// trackBackground boolean
// ignorableClasses array of strings
// enableManifestComponents boolean

final class MelvalorImpl extends Melvalor {

    /**
     * Subsystem references assigned by `updateDependenciesAndState`; they remain unassigned when
     * the SDK never finished `initialize()`, because that method returns before reaching them.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Assigned on every `updateDependenciesAndState` call, including the uninitialized path, so
     * `config` is the one dependency read even when everything else is stubbed.
     */
    private Config config;
    private AppLifecycleManager appLifecycleManager;
    private Sender sender;
    private ContextImpl globalContext;
    private QueuedEventSender eventSender;
    private UIManager uiManager;
    private CampaignDispatcher campaignDispatcher;
    private PushTokenManager pushTokenManager;

    @MainThread
    static void initialize() {
        // `compareAndSet` lets exactly one caller through even if two threads race; every later
        // call asserts and returns without touching state.
        if (!initializeCalled.compareAndSet(false, true)) {
            SafetyUtil.assertFail(Integer.MAX_VALUE,
                    "Melvalor.initialize() can only be called once, and should be called in Application onCreate()",
                    null, false);
            return;
        }
        // The single allowed call has already been consumed by the flag above, so a call rejected
        // here leaves the SDK permanently uninitialized for this process.
        if (Looper.myLooper() != SafetyUtil.sMainLooper) {
            SafetyUtil.assertFail(Integer.MAX_VALUE,
                    "Melvalor.initialize() called from non-main thread.  Should be called in Application onCreate()",
                    null, false);
            return;
        }

        Application application = DependencyManager.getApplication();
        if (application == null) {
            SafetyUtil.assertFail(Integer.MAX_VALUE,
                    "Melvalor cannot initialize, no Application provided", null,
                    false);
            return;
        }

        // Returning here leaves `initialized` false, so any instance constructed later wires null
        // callbacks and stays disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Logger.log(LogLevel.WARN, TAG, null,
                    "Will not initialize, Android API < 14");
            return;
        }

        Logger.log(LogLevel.INFO, TAG, null, "Initializing, v",
                "1.3.0");

        // Set before any instance exists; the constructor reads this flag to choose between real
        // callbacks and null stubs.
        initialized = true;
        // Create the lifecycle manager right away.
        DependencyManager.getAppLifecycleManager();
    }

    @Override
    public void start(@NonNull ClientConfiguration configuration) {
        // Converted to the same JSON shape the account/dataset overload builds, so both entry
        // points share one validation and start path.
        JSONObject jsonConfig = Config
                .clientConfigurationToJson(configuration);
        startWithConfiguration(jsonConfig);
    }

    @Override
    public void start(@NonNull final String account,
                      @NonNull final String dataset) {
        // Only `account` and `dataset` are supplied; whether that is enough is decided later by
        // `config.clientConfigValid`.
        JSONObject jsonConfig = new JSONObject();
        JSONUtil.put(jsonConfig, "account", account);
        JSONUtil.put(jsonConfig, "dataset", dataset);
        startWithConfiguration(jsonConfig);
    }

    private void startWithConfiguration(@NonNull final JSONObject jsonConfig) {
        // Posted to the main thread, so the checks below run against state that is mutated only
        // there, and a start issued before `initialize()` completes is silently dropped.
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            @MainThread
            public void runImpl() {
                SafetyUtil.assertOnMain();
                if (!initialized) {
                    return;
                }
                if (started) {
                    Logger.log(LogLevel.WARN, TAG, null,
                            "Ignoring start request, already started");
                    return;
                }
                if (!config.clientConfigValid(jsonConfig)) {
                    Logger.log(LogLevel.ERROR, TAG, null,
                            "Cannot start, invalid client configuration: ",
                            jsonConfig.toString());
                    return;
                }
                // Marked started before the reset check so the reset path and the log below treat
                // this as a live start.
                started = true;
                // When config decides the new client configuration differs enough to need a reset,
                // stored state is reset with `clearProperties` false, keeping the user id, account
                // id and pending attributes.
                if (config.clientConfigRequiresReset(jsonConfig)) {
                    resetAndClearProperties(false);
                    // Need to restore started flag after reset
                    started = true;
                }
                Logger.log(LogLevel.INFO, TAG, null,
                        "Starting with client configuration: ",
                        jsonConfig.toString());
                // The client values go into layer 1; `sendConfigRequestIfNecessary` refuses to run
                // while layer 1 is empty, so no config request can leave before a successful
                // start.
                config.replaceConfiguration(jsonConfig, 1);
                // Applies the new values, and because `started` is now true,
                // `startSystemsAsNecessary` inside it brings the subsystems up.
                onConfigUpdate();
            }
        });
    }

    void stop() {
        // Package-private stop always clears properties; the public `reset` reaches the same
        // routine through `resetAndClearProperties`.
        stopAndClearProperties(true);
    }

    private void stopAndClearProperties(final boolean clearProperties) {
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            @MainThread
            public void runImpl() {
                SafetyUtil.assertOnMain();
                Logger.log(LogLevel.WARN, TAG, null, "Stopping");
                // Captured before clearing, because `stopSystemsAsNecessary` only saves the queue
                // while `started` is true, and by then it is already false; the save below covers
                // that case.
                boolean wasStarted = started;
                started = false;
                stopSystemsAsNecessary();
                if (wasStarted && eventSender != null) {
                    eventSender.saveToFile();
                }
                campaignDispatcher.clearAllCampaignsHeld();
                // Passing true means an alert is shown only when a test experience id is currently
                // set, so stopping with no test active stays silent.
                updateTestExperienceId(null, true);
                if (clearProperties) {
                }
            }
        });
    }

    @Override
    public void reset() {
        resetAndClearProperties(true);
    }

    private void resetAndClearProperties(final boolean clearProperties) {
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            @MainThread
            public void runImpl() {
                SafetyUtil.assertOnMain();
                // Stopping first ensures the subsystems and the event queue are quiesced before
                // their state is reset below.
                stopAndClearProperties(clearProperties);
                Logger.log(LogLevel.WARN, TAG, null, "Resetting");
                // Cleared so the `updateDependenciesAndState` call at the end can process a launch
                // again.
                processedLaunch = false;
                // Dropping the id makes the config callbacks ignore any in-flight response, since
                // they require the response uuid to equal this field.
                configRequestUUID = null;
                PromoteUtil.resetPromoteWarnings();

                // Public `reset` passes true and forgets identity, attributes and the log
                // threshold; the reset triggered from `startWithConfiguration` passes false and
                // keeps them.
                if (clearProperties) {
                    userId = null;
                    accountId = null;
                    attributes = new JSONObject();
                    Logger.setLogThresholdToDefault(false);
                }
                // Config is reset before the subsystems so that, when they are re-fetched and
                // reconfigured afterwards, they read the reset values.
                config.reset();
                if (appLifecycleManager != null) {
                    appLifecycleManager.reset();
                }
                if (connectivityManager != null) {
                    connectivityManager.reset();
                }
                if (sender != null) {
                    sender.reset();
                }
                if (eventSender != null) {
                    eventSender.reset();
                }
                if (uiManager != null) {
                    uiManager.reset();
                }
                if (globalContext != null) {
                    globalContext.reset();
                }
                if (pushTokenManager != null) {
                    pushTokenManager.reset();
                }
                if (campaignDispatcher != null) {
                    campaignDispatcher.reset();
                }
                ScreenImpl.resetAllScreens();


                // Re-fetch dependencies and state after the reset
                updateDependenciesAndState();
            }
        });
    }

    /**
     * Synchronized with the setters so a caller on any thread sees a consistent value.
     */
    @Override
    @Nullable
    public synchronized String getUserId() {
        return userId;
    }

    @Override
    public synchronized void setUserId(@Nullable String newUserId) {
        // The value is trimmed first; a literal "0" is rejected and the previous user id is kept.
        newUserId = StringUtil.trimString("userId", newUserId);
        if ("0".equals(newUserId)) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Ignoring attempt to set userId to \"0\".");
            return;
        }
        // Any value `StringUtil.isValid` rejects clears both ids, so removing the user also
        // removes its account, while `setAccountId` alone never touches the user id.
        if (!StringUtil.isValid(newUserId)) {
            newUserId = null;
            accountId = null;
            Logger.log(LogLevel.INFO, TAG, null,
                    "Cleared userId and accountId");
        }
        userId = newUserId;
        // The userId changed, so enqueue another push token update.
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                pushTokenManager.enqueuePushTokenUpdateEvent();
            }
        });
    }

    @Override
    @Nullable
    public String getAnonymousId() {
        // Returns null rather than a config value whenever the SDK is stubbed or turned off by the
        // `disable` config key.
        if (isDisabledOrNotInitialized()) {
            return null;
        }
        return config.uniqueIdentifier();
    }

    @Override
    public void setUserAttribute(@NonNull String name, @Nullable String value) {
        // User and account attributes are handled the same way internally.
        setAttributeValue(name, value);
    }

    @Override
    @Nullable
    public synchronized String getAccountId() {
        return accountId;
    }

    @Override
    public synchronized void setAccountId(@Nullable String newAccountId) {
        // Same rules as `setUserId`: trimmed, "0" refused, and an invalid value clears the account
        // id only.
        newAccountId = StringUtil.trimString("accountId", newAccountId);
        if ("0".equals(newAccountId)) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Ignoring attempt to set accountId to \"0\".");
            return;
        }
        if (!StringUtil.isValid(newAccountId)) {
            newAccountId = null;
            Logger.log(LogLevel.INFO, TAG, null,
                    "Cleared accountId");
        }
        accountId = newAccountId;
    }

    @Override
    public void setAccountAttribute(@NonNull String name, @Nullable String value) {
        // Writes into the same attribute map as `setUserAttribute`, so a user attribute and an
        // account attribute with the same name overwrite each other.
        setAttributeValue(name, value);
    }

    @Override
    public void setFirebaseToken(String token) {
        // Forwarded directly, without the main-thread hop or initialization check that the other
        // setters use.
        pushTokenManager.handlePushToken(token);
    }

    private void setAttributeValue(@NonNull final String name,
                                   @Nullable final String value) {
        // Attributes are only buffered here; they leave the device merged into the next action
        // built by `sendAction`.
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            @MainThread
            public void runImpl() {
                SafetyUtil.assertOnMain();
                if (isDisabledOrNotInitialized()) {
                    return;
                }
                String trimmedName = StringUtil.trimString("name", name);
                String trimmedValue = StringUtil.trimString("value", value);
                if (!validateAttributeName(trimmedName)) {
                    Logger.log(LogLevel.ERROR, TAG, null,
                            "Ignoring invalid attribute: ", trimmedName, " ",
                            trimmedValue);
                    return;
                }
                // A null value is stored as `JSONObject.NULL` instead of being removed, so the
                // next action carries an explicit null for that name.
                if (trimmedValue == null) {
                    JSONUtil.put(attributes, trimmedName, JSONObject.NULL);
                    Logger.log(LogLevel.INFO, TAG, null,
                            "Clearing attribute ", trimmedName);
                } else {
                    // The value is truncated by `StringUtil.truncate`, which is given the
                    // attribute name alongside the value.
                    String truncatedValue = StringUtil.truncate(trimmedName,
                            trimmedValue);
                    JSONUtil.put(attributes, trimmedName, truncatedValue);
                    Logger.log(LogLevel.INFO, TAG, null,
                            "Setting attribute ", trimmedName, " to the value ",
                            truncatedValue);
                }
            }
        });
    }

    /**
     * Rejects empty names and any name in `EventConstants.ALL_OUTGOING`; `sendAction` merges
     * attributes after its own fields, so a matching key would replace that field.
     */
    private boolean validateAttributeName(String name) {
        if (!StringUtil.isValid(name)) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Attribute name must be a non-empty value");
            return false;
        } else if (EventConstants.ALL_OUTGOING.contains(name)) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Attribute is invalid because it uses a reserved name: ",
                    name);
            return false;
        }
        return true;
    }

    @Override
    @Nullable
    public Context getGlobalContext() {
        // Returns null when disabled even if the context object exists, so callers cannot track
        // through a disabled SDK.
        if (isDisabledOrNotInitialized()) {
            return null;
        }
        return globalContext;
    }

    @Override
    @Nullable
    public Screen getScreenForActivity(@NonNull Activity activity) {
        // Delegates straight to `ScreenImpl` with no initialization or disabled check.
        return ScreenImpl.forActivity(activity);
    }

    /**
     * Guards the single allowed `initialize()` call; the constructor also reads it to tell "never
     * called" apart from "called but refused".
     */
    @NonNull
    private static AtomicBoolean initializeCalled = new AtomicBoolean(false);

    /**
     * True only after every check in `initialize()` has passed; it is never set back to false.
     */
    private static volatile boolean initialized;

    // Lifecycle management

    private volatile boolean started;
    /**
     * Driven by the `disable` config key, and forced true in `updateDependenciesAndState` when the
     * SDK is not initialized.
     */
    private volatile boolean disabled;
    /**
     * Ensures launch handling (config expiry, request and the optional "App Launch" action)
     * happens once per reset cycle.
     */
    private boolean processedLaunch = false;

    // Client information

    private String userId;
    private String accountId;
    /**
     * Pending attributes awaiting the next action; `sendAction` replaces this object with an empty
     * one after merging it.
     */
    private JSONObject attributes;

    // Test campaigns

    private String testExperienceId;
    /**
     * Main-thread timer that clears `testExperienceId` after the configured
     * `testExperienceTimeout`.
     */
    private SafetyUtil.Timer clearTestExperienceIdTimer;

    /**
     * The managers receive only `WeakReference`s to these callbacks, so these final fields are
     * what keep them reachable for the lifetime of this instance.
     */
    private final AppLifecycleManager.Callback appLifecycleCallback;

    private final ConnectivityManager.ConnectivityCallback connectivityCallback;

    private final Sender.SuccessJsonCallback configSuccessCallback;
    private final Sender.FailureCallback configFailureCallback;
    private final Sender.SuccessJsonArrayCallback eventsSuccessCallback;
    private final Sender.FailureCallback eventsFailureCallback;

    /**
     * Id of the in-flight config request; while non-null no new request is sent, and responses
     * carrying any other id are dropped.
     */
    private UUID configRequestUUID;

    // Construction

    MelvalorImpl() {
        attributes = new JSONObject();
        // If we are not initialized wire up null stubs
        if (!initialized) {
            // Asserts only when `initialize()` was never called; if it was called but refused, the
            // stubs are wired silently.
            if (!initializeCalled.get()) {
                SafetyUtil
                        .assertFail(
                                Integer.MAX_VALUE,
                                "Melvalor initialize() must called in Application onCreate() before getInstance()",
                                null, false);
            }
            // With null callbacks the managers end up holding weak references to null, so they
            // have nothing to notify.
            appLifecycleCallback = null;
            configSuccessCallback = null;
            configFailureCallback = null;
            eventsSuccessCallback = null;
            eventsFailureCallback = null;
            connectivityCallback = null;
        } else {
            appLifecycleCallback = new AppLifecycleManager.Callback() {
                @MainThread
                @Override
                public void onAppStateChange(@NonNull String newState,
                                             @NonNull String oldState) {
                    MelvalorImpl.this.onAppStateChange(newState, oldState);
                }
            };

            configSuccessCallback = new Sender.SuccessJsonCallback() {
                @MainThread
                @Override
                public void onSendSuccessJson(@NonNull Object sender,
                                              @NonNull UUID uuid,
                                              @NonNull Sender.Response response,
                                              @NonNull JSONObject json) {
                    SafetyUtil.assertOnMain();
                    // A reset replaces the sender and clears the request id, so a response from an
                    // earlier request or sender is discarded here.
                    if (sender != MelvalorImpl.this.sender
                            || !uuid.equals(configRequestUUID)) {
                        return;
                    }
                    // Cleared before processing so that `sendConfigRequestIfNecessary`, reachable
                    // through `onConfigUpdate`, can issue a new request if the config is still
                    // expired.
                    configRequestUUID = null;
                    processConfigResponse(response, json, null);
                }
            };

            configFailureCallback = new Sender.FailureCallback() {
                @MainThread
                @Override
                public void onSendFailure(@NonNull Object sender,
                                          @NonNull UUID uuid,
                                          @Nullable Sender.Response response,
                                          @NonNull Exception exception) {
                    SafetyUtil.assertOnMain();
                    if (sender != MelvalorImpl.this.sender
                            || !uuid.equals(configRequestUUID)) {
                        return;
                    }
                    configRequestUUID = null;
                    processConfigResponse(response, null, exception);
                }
            };

            eventsSuccessCallback = new Sender.SuccessJsonArrayCallback() {

                @Override
                @MainThread
                public void onSendSuccessJsonArray(@NonNull Object sender,
                                                   @NonNull UUID uuid,
                                                   @NonNull Sender.Response response,
                                                   @NonNull JSONArray array) {
                    // Only the sender identity is checked; unlike config responses, event
                    // responses carry no request id to match.
                    if (sender != eventSender) {
                        return;
                    }
                    handleEventResponses(array);
                }
            };

            eventsFailureCallback = new Sender.FailureCallback() {
                @MainThread
                @Override
                public void onSendFailure(@NonNull Object sender,
                                          @NonNull UUID uuid,
                                          @Nullable Sender.Response response,
                                          @NonNull Exception exception) {
                    // Event delivery failures are ignored.
                }
            };

            connectivityCallback = new ConnectivityManager.ConnectivityCallback() {
                @Override
                @MainThread
                public void onConnectivityChange(boolean connected) {
                    SafetyUtil.assertOnMain();
                    // Losing connectivity triggers nothing here; regaining it restarts systems and
                    // retries the config request if it is still due.
                    if (connected) {
                        startSystemsAsNecessary();
                        sendConfigRequestIfNecessary();
                    }
                }
            };
        }

        // Runs in both branches; when uninitialized it only sets `config` and marks the SDK
        // disabled.
        updateDependenciesAndState();
    }

    private void updateDependenciesAndState() {
        config = DependencyManager.getConfig();
        // Everything below needs a completed `initialize()`, so the uninitialized case stops with
        // only `config` assigned.
        if (!initialized) {
            disabled = true;
            return;
        }

        // NB: We intentionally check these even before we are started.
        Object disableValue = config.objectForKey(Boolean.class,
                "disable", false);
        // A missing value leaves `disabled` unchanged.
        if (disableValue != null) {
            disabled = (Boolean) disableValue;
        }

        Object logLevelValue = config.objectForKey(Number.class,
                "logLevel", false);
        if (logLevelValue != null) {
            // `intValue()` truncates a fractional setting, so a logLevel of 2.7 becomes threshold
            // 2.
            Logger.setLogThreshold(((Number) logLevelValue).intValue());
        }

        appLifecycleManager = DependencyManager.getAppLifecycleManager();
        globalContext = DependencyManager.getGlobalContext();
        sender = DependencyManager.getSender();
        connectivityManager = DependencyManager.getConnectivityManager();
        campaignDispatcher = DependencyManager.getCampaignDispatcher();
        eventSender = DependencyManager.getQueuedEventSender();
        pushTokenManager = DependencyManager.getPushTokenManager();
        uiManager = DependencyManager.getUiManager();

        // Callbacks are installed as weak references on freshly fetched managers, so after a reset
        // the new instances report to this object.
        appLifecycleManager.weakCallback = new WeakReference<AppLifecycleManager.Callback>(
                appLifecycleCallback);
        connectivityManager.weakCallback = new WeakReference<ConnectivityManager.ConnectivityCallback>(
                connectivityCallback);
        eventSender.weakSuccessCallback = new WeakReference<Sender.SuccessJsonArrayCallback>(
                eventsSuccessCallback);
        eventSender.weakFailureCallback = new WeakReference<Sender.FailureCallback>(
                eventsFailureCallback);

        // Apply the config and process the launch on the main thread.
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                onConfigUpdate();
                processLaunchIfNecessary();
            }
        });
    }

    // Lifecycle

    @MainThread
    private void startSystemsAsNecessary() {
        SafetyUtil.assertOnMain();
        if (!initialized) {
            return;
        }

        // Connectivity monitoring starts whenever the app is active, even if not started or
        // disabled, so a reconnect can still trigger a config request.
        if ("active".equals(appLifecycleManager.getAppState())) {
            connectivityManager.startMonitoring();
        }

        // Everything past this point requires a started and enabled SDK.
        if (disabled || !started) {

            return;
        }

        // Install or upgrade tracking runs before the subsystems start, on every call while
        // running; the stored version code keeps it from repeating.
        trackInstallOrUpgradeAsNecessary();

        globalContext.startSystemsAsNecessary();
        ScreenImpl.startSystemsAllScreens();

        pushTokenManager.startSystemsAsNecessary();

        uiManager.startSystemsAsNecessary();

        if ("active".equals(appLifecycleManager.getAppState())) {
            // With no config response yet, request one first.
            if (config.hasEmptyLayer(3)) {
                sendConfigRequestIfNecessary();
            } else {
                // Queued events are sent only after a config response exists in layer 3. For
                // example, on a first launch layer 3 is empty, so a request goes out instead; when
                // the response is processed, `onConfigUpdate` calls this method again and sending
                // starts.
                eventSender.startSendingQueuedEvents();
            }
        }
    }

    @MainThread
    private void stopSystemsAsNecessary() {
        SafetyUtil.assertOnMain();
        if (!initialized) {
            return;
        }

        // Monitoring stops only in background; an inactive app keeps monitoring so it can resume
        // quickly.
        if ("background"
                .equals(appLifecycleManager.getAppState())) {
            connectivityManager.stopMonitoring();
        }

        // Queued sending stops when the SDK is not started, is disabled, or the app is
        // backgrounded.
        if (!started || disabled
                || "background".equals(appLifecycleManager
                .getAppState())) {
            eventSender.stopSendingQueuedEvents();
            if (started) {
                // Save queued events in case the app gets closed
                eventSender.saveToFile();
            }
        }

        // UI is hidden only when the SDK is not running, not merely because the app is inactive or
        // in background.
        if (!started || disabled) {
            uiManager.hideAll();
        }

        // Disabling drops every queued event and unregisters all campaigns, so events queued
        // before the disable are never sent.
        if (disabled) {
            eventSender.clear();
            campaignDispatcher.unregisterAll();
        }

        // Subsystems are stopped in the reverse of the order `startSystemsAsNecessary` starts
        // them, and each decides for itself whether there is anything to stop.
        uiManager.stopSystemsAsNecessary();
        pushTokenManager.stopSystemsAsNecessary();

        ScreenImpl.stopSystemsAllScreens();
        globalContext.stopSystemsAsNecessary();
    }

    // Package private SDK
    boolean isStarted() {
        return started;
    }

    boolean isDisabled() {
        return disabled;
    }

    /**
     * True for the stubbed instance, where `disabled` is also forced true, and for an instance
     * turned off by config.
     */
    boolean isDisabledOrNotInitialized() {
        return !initialized || disabled;
    }

    // Both "started" and "not disabled".
    boolean isRunning() {
        return started && !disabled;
    }

    // Same as isRunning().
    boolean isRunningAndNotDesignMode() {
        return isRunning();
    }

    @MainThread
    private void disable() {
        SafetyUtil.assertOnMain();
        // Idempotent: repeated disable values from successive config updates do not re-run the
        // stop or log again.
        if (disabled) {
            return;
        }
        disabled = true;
        Logger.log(LogLevel.WARN, TAG, null, "Melvalor is disabled.");
        stopSystemsAsNecessary();
    }

    @MainThread
    private void enable() {
        SafetyUtil.assertOnMain();
        // Idempotent, so a config that keeps `disable` false does not restart systems on every
        // update.
        if (!disabled) {
            return;
        }
        disabled = false;
        Logger.log(
                LogLevel.WARN,
                TAG,
                null,
                "Melvalor has been re-enabled. May need to re-navigate",
                " to screens or relaunch app for full Melvalor functionality after being disabled.");
        startSystemsAsNecessary();
    }

    // Config handling

    @MainThread
    private void onConfigUpdate() {
        SafetyUtil.assertOnMain();

        // The log level is re-read here because a config response can change it after
        // `updateDependenciesAndState` applied the stored value.
        Integer logLevelValue = config.intForKey("logLevel");
        if (logLevelValue != null) {
            Logger.setLogThreshold(logLevelValue);
        }

        Boolean disableValue = config.boolForKey("disable");
        // An absent `disable` key leaves the enabled state as it is; only an explicit value
        // toggles it.
        if (disableValue != null) {
            if (disableValue) {
                disable();
            } else {
                enable();
            }
        }

        if (appLifecycleManager != null) {
            appLifecycleManager.updateConfig();
        }

        if (sender != null) {
            sender.updateConfig();
        }

        if (eventSender != null) {
            eventSender.updateConfig();
        }

        // Screens consult these class names when deciding which classes to ignore.
        ScreenImpl.setIgnorableClassNames(config.jsonArrayForKey("ignorableClasses"));

        if (pushTokenManager != null) {
            pushTokenManager.onConfigUpdate();
        }

        Boolean enableManifestComponentsValue = config.boolForKey("enableManifestComponents");
        // State is 1 when `enableManifestComponents` is true or the host app is a debug or
        // debuggable build, otherwise 0. For example, a release build with the key absent yields
        // 0.
        int state =
            enableManifestComponentsValue != null && enableManifestComponentsValue || HostAppUtil.appIsDebugBuildOrDebuggable() ?
                1 :
                0;
        HostAppUtil.updateManifestComponents(state);

        // Runs last so that subsystems start only after every setting above, including
        // enable/disable, has been applied.
        startSystemsAsNecessary();
    }

    @MainThread
    private void sendConfigRequestIfNecessary() {
        SafetyUtil.assertOnMain();

        if (!initialized) {
            return;
        }

        // Three guards: no client configuration in layer 1 yet (start not called), config not yet
        // expired, or a request already in flight.
        if (config.hasEmptyLayer(1)
                || !config.isExpired()
                || configRequestUUID != null) {
            return;
        }
        Logger.log(LogLevel.INFO, TAG, null, "Config: update attempt");

        // The current config's last-modified time travels with the request; a 304 reply is handled
        // in `processConfigResponse` without touching layer 3's values.
        Long  lastModifiedOfCurrentConfig = config.lastModified();
        ArrayList<String> requestParams = buildConfigRequestParams();
        // Null means some request parameter was invalid and has already been logged.
        if (requestParams == null) {
            SafetyUtil.assertFail(LogLevel.ERROR,
                    "Config: Need params for request", null, false);
            return;
        }
        // Storing the returned id both blocks duplicate requests and lets the callbacks recognize
        // this request's response.
        configRequestUUID = sender.requestConfigWithParams(requestParams, lastModifiedOfCurrentConfig,
                new WeakReference<Sender.SuccessJsonCallback>(configSuccessCallback),
                new WeakReference<Sender.FailureCallback>(configFailureCallback));
    }

    @MainThread
    private void processConfigResponse(
            @Nullable Sender.Response response,
            @Nullable JSONObject json, @Nullable Exception fatalError) {
        // A missing response counts as code 0. For example, a network exception with no response
        // gives code 0 and a non-null error, so the existing config is kept.
        Integer code = response == null ? 0 : response.code;
        if (code == 304) {
            Logger.log(LogLevel.DEBUG, TAG, null,
                    "Config: not modified, setting updated timestamp only");
            // Layer 3 receives an empty object and the method returns without `onConfigUpdate`,
            // since no configuration values changed.
            config.setConfiguration(new JSONObject(), 3);
            return;
        } else if (code == 400 || code == 404) {
            // A 400 or 404 disables the SDK until a later valid config response re-enables it.
            Logger.log(LogLevel.ERROR, TAG, fatalError,
                    "Config: not found, disabling");
            // This replaces the whole of layer 3 with just the disable flag, so every previously
            // received server value is discarded.
            json = new JSONObject();
            JSONUtil.put(json, "disable", true);
        } else if (fatalError != null || response == null) {
            Logger.log(LogLevel.ERROR, TAG, fatalError,
                    "Config: update error, keeping existing config");
            return;
        } else {
            Logger.log(LogLevel.INFO, TAG, null,
                    "Config: update success");
            if (json == null) {
                json = new JSONObject();
            }
            // The first `Last-Modified` header value is parsed to epoch millis and stored under
            // `__lastModified` in the same layer as the server values; an unparseable date is
            // skipped.
            final List<String> lastModified = response.headers == null ? null : response.headers.get("Last-Modified");
            if (lastModified != null && !lastModified.isEmpty()) {
                String lastModifiedStr = lastModified.get(0);
                Long lastModifiedMillis = NetworkingUtil.millisFromHttpDateString(lastModifiedStr);
                if (lastModifiedMillis != null) {
                    JSONUtil.put(json, "__lastModified", lastModifiedMillis);
                }
            }
        }
        // `replaceConfiguration` swaps the whole layer rather than merging, so keys absent from
        // the new response disappear.
        config.replaceConfiguration(json, 3);
        onConfigUpdate();
    }

    // Application lifecycle

    @MainThread
    private boolean processLaunchIfNecessary() {
        SafetyUtil.assertOnMain();
        // The boolean tells `onAppStateChange` whether a launch was handled now or had already
        // been processed.
        if (!initialized || processedLaunch) {
            return false;
        }
        // A launch seen while backgrounded is deferred; `onAppStateChange` calls this again when
        // the app leaves background.
        if ("background".equals(appLifecycleManager.getAppState())) {
            return false;
        }
        processedLaunch = true;
        // A launch always expires the config so a request gets sent.
        config.setExpired();
        sendConfigRequestIfNecessary();

        Boolean trackLaunch = config.boolForKey("trackLaunch");
        // Only an explicit true enables launch tracking; null or false skip it.
        if (trackLaunch != null && trackLaunch) {
            globalContext.trackAction("App Launch");
        }
        return true;
    }

    @MainThread
    private void trackInstallOrUpgradeAsNecessary() {
        SafetyUtil.assertOnMain();
        // Tracking needs a started, enabled SDK because it queues actions through the global
        // context.
        if (!isRunningAndNotDesignMode()) {
            return;
        }

        // determine if we need to track install or upgrade
        Integer currentAppVersionCode = HostAppUtil.appVersionCode();
        if (currentAppVersionCode == null) {
            Logger.log(LogLevel.WARN, TAG, null,
                    "Could not determine app version");
            return;
        }
        Integer lastAppVersionCode = config
                .intForKey("__lastAppVersionCode");
        // use versionCode in constant to detect install or upgrade
        if (!currentAppVersionCode.equals(lastAppVersionCode)) {
            Long appUpgradedDateLong = HostAppUtil.appUpgradedDateInMillis();
            // Returning before the code is saved means a later call tries again once both dates
            // are available.
            if (appUpgradedDateLong == null) {
                return;
            }
            Long appInstalledDateLong = HostAppUtil.appInstallDateInMillis();
            if (appInstalledDateLong == null) {
                return;
            }
            // Save the current app version code
            JSONObject jsonConfigUpdate = new JSONObject();
            JSONUtil.put(jsonConfigUpdate, "__lastAppVersionCode", currentAppVersionCode);
            // Saved in layer 2 before the tracking decision, so the next call finds equal codes
            // and skips, whether or not tracking is enabled.
            config.setConfiguration(jsonConfigUpdate, 2);
            Boolean trackInstallUpgrade = config.boolForKey("trackInstallUpgrade");
            if (trackInstallUpgrade != null && trackInstallUpgrade) {
                // Count as an upgrade only if the upgrade time is more
                // than a second after the install time.
                if (appUpgradedDateLong > appInstalledDateLong + 1000) {
                    globalContext.trackAction("App Upgrade");
                } else {
                    globalContext.trackAction("App Install");
                }
            }
        }
    }

    // Application state tracking

    @MainThread
    private void onAppStateChange(@NonNull String newAppState,
                                  @NonNull String oldAppState) {
        SafetyUtil.assertOnMain();
        if (!initialized) {
            return;
        }

        // Returning from background
        if ("background".equals(oldAppState)) {
            if (!processLaunchIfNecessary()) {
                // Launch already processed, so expire the config to request
                // it again on return from background.
                config.setExpired();
                sendConfigRequestIfNecessary();
            }
            // The foreground action is skipped while disabled, but the config refresh above still
            // runs so a server response can re-enable the SDK.
            if (!disabled) {
                Logger.log(LogLevel.DEBUG, TAG, null,
                        "Application entered foreground");
                Boolean trackForeground = config
                        .boolForKey("trackForeground");
                if (trackForeground != null && trackForeground) {
                    globalContext.trackAction("App Foreground");
                }
            }
        }

        // States other than these three fall through without any action.
        switch (newAppState) {
            case "active": {
                startSystemsAsNecessary();
                break;
            }
            case "inactive": {
                // Inactive stops only a running SDK; since the state is not background, monitoring
                // and queued sending continue and only the subsystems' own stop routines run.
                if (isRunning()) {
                    stopSystemsAsNecessary();
                }
                break;
            }
            case "background": {
                if (!disabled) {
                    Boolean trackBackground = config
                            .boolForKey("trackBackground");
                    if (trackBackground != null && trackBackground) {
                        // Tracked before `stopSystemsAsNecessary` runs below for the background
                        // state.
                        globalContext.trackAction("App Background");
                    }
                }
                stopSystemsAsNecessary();
                break;
            }
        }
    }

    // Url events

    @Override
    public boolean processIntent(@NonNull Intent intent) {
        // A notification click carries its experience id as an extra.
        if (intent != null && intent.hasExtra(Constants.PUSH_EXPERIENCE_ID)) {
            // Notification clicks are handled synchronously, without the initialization check used
            // for URL handling below, and always report the intent as consumed.
            DependencyManager.getGlobalContext().trackClickthrough(intent);
            return true;
        }
        final Uri data = intent != null ? intent.getData() : null;
        if (data == null || data.getScheme() == null
                || !data.getScheme().toLowerCase(Constants.LOCALE_POSIX).startsWith("evg")) {
            return false;
        }
        // Handling is posted to the main thread, so this method reports true before the URL has
        // been acted on.
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            @MainThread
            public void runImpl() {
                if (!initialized) {
                    return;
                }

                String host = data.getHost();
                List<String> path = data.getPathSegments();
                if ("test".equalsIgnoreCase(host) && path.size() == 1) {
                    updateTestExperienceId(data.getLastPathSegment(), false);
                } else {
                    String message = "Unrecognized Uri: " + data;
                    uiManager.showOrReplaceAlert("Melvalor Testing", message);
                }
            }
        });
        return true;
    }

    @MainThread
    private void updateTestExperienceId(@Nullable String newTestExperienceId,
                                        boolean alertOnlyIfTestExperienceIdChanging) {
        SafetyUtil.assertOnMain();
        if (!initialized) {
            return;
        }
        newTestExperienceId = StringUtil.trimString("testId",
                newTestExperienceId);
        boolean allowUpdate = true;
        String alertString;
        // Null or "none" (in any case) clears testing; "all" is stored as the string "true";
        // anything else must pass `validateTestExperienceId`.
        if (newTestExperienceId == null
                || "none".equals(newTestExperienceId
                .toLowerCase(Constants.LOCALE_POSIX))) {
            alertString = "Not including any test campaigns";
            newTestExperienceId = null;
        } else if ("all".equals(newTestExperienceId
                .toLowerCase(Constants.LOCALE_POSIX))) {
            alertString = "Including all test campaigns";
            newTestExperienceId = "true";
        } else {
            String canonicalTestExperienceId = validateTestExperienceId(newTestExperienceId);
            if (canonicalTestExperienceId != null) {
                newTestExperienceId = canonicalTestExperienceId;
                alertString = "Including specific campaign experience: "
                        + newTestExperienceId;
            } else {
                alertString = "Ignoring invalid campaign experience: "
                        + newTestExperienceId;
                allowUpdate = false;
            }
        }
        // While disabled, every request, including a clear, is refused with its own alert, so the
        // current id stays as it is.
        if (disabled) {
            alertString = "Ignoring test campaigns, Melvalor is currently disabled.";
            allowUpdate = false;
        }
        // When `alertOnlyIfTestExperienceIdChanging` is true, the alert appears only if the id
        // changes in either direction. For example, clearing with null while "AB12C" is active
        // alerts, but clearing when nothing is set does not.
        if (!alertOnlyIfTestExperienceIdChanging
                || (newTestExperienceId != null && !newTestExperienceId
                .equals(testExperienceId))
                || (testExperienceId != null && !testExperienceId
                .equals(newTestExperienceId))) {
            uiManager.showOrReplaceAlert("Melvalor Testing", alertString);
        }
        if (!allowUpdate) {
            return;
        }
        testExperienceId = newTestExperienceId;

        // Any earlier timeout is cancelled so it cannot clear the id that is being set now.
        if (clearTestExperienceIdTimer != null) {
            clearTestExperienceIdTimer.cancel();
        }
        clearTestExperienceIdTimer = null;
        if (newTestExperienceId == null) {
            return;
        }

        Long timeout = config.longForKey("testExperienceTimeout");
        long timeoutMillis;

        // `testExperienceTimeout` is in seconds. For example, 300 yields a 300,000 ms timer; a
        // missing value, or a value that is non-positive after conversion, leaves the id active
        // until changed.
        if (timeout != null && (timeoutMillis = timeout * 1000L) > 0) {
            clearTestExperienceIdTimer = new SafetyUtil.Timer(
                    SafetyUtil.sMainHandler,
                    new SafetyUtil.SafeRunnable() {
                        @Override
                        @MainThread
                        public void runImpl() {
                            SafetyUtil.assertOnMain();
                            // A null timer means the id was already replaced or cleared, so this
                            // run must not clear the newer state.
                            if (clearTestExperienceIdTimer == null) {
                                return;
                            }
                            clearTestExperienceIdTimer.cancel();
                            clearTestExperienceIdTimer = null;
                            testExperienceId = null;
                            String alertString = "No longer including any test campaigns.  Reopen URL to start again.";
                            uiManager.showOrReplaceAlert(
                                    "Melvalor Testing", alertString);
                        }
                    });
            clearTestExperienceIdTimer.restartWithDelay(timeoutMillis);
        }
    }

    @Nullable
    private static String validateTestExperienceId(
            @NonNull String testExperienceId) {
        // An id is accepted only if it is exactly five alphanumeric characters after trimming. For
        // example, "AB12C" passes, while "AB12" or "AB-2C" return null.
        String result = StringUtil.trimString("textExperienceId", testExperienceId);
        if (result != null && result.length() == 5
                && StringUtil.onlyAlphaNumericCharsInString(result)) {
            return result;
        }
        Logger.log(LogLevel.WARN, "Testing", null,
                "Invalid experience id: ", result);
        return null;
    }

    @MainThread
    void sendAction(@NonNull String action, @NonNull String contextId,
                    @Nullable JSONObject itemAction) {
        SafetyUtil.assertOnMain();
        // Unlike `sendPingForItem`, an action is accepted even before `start`, as long as the SDK
        // is initialized and enabled.
        if (isDisabledOrNotInitialized()) {
            return;
        }
        if (!StringUtil.isValid(action) || !StringUtil.isValid(contextId)) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Action: Ignoring since incomplete: action ", action,
                    " contextId ", contextId);
            return;
        }

        Logger.log(LogLevel.INFO, "Action", null, "[", action,
                "] contextId [", contextId, "]");

        // Null here means no anonymous id is available, and the action is dropped.
        JSONObject json = buildFullEventParams();
        if (json == null) {
            return;
        }
        JSONUtil.put(json, "action", action);
        JSONUtil.put(json, ".ri", contextId);

        if (attributes.length() > 0) {
            // Pending attributes ride on exactly one action and are then cleared, so each buffered
            // attribute is sent once.
            JSONUtil.putAll(json, attributes);
            attributes = new JSONObject();
        }

        if (itemAction != null) {
            // `itemAction` is merged last, so its keys override both the base fields and the
            // attributes.
            JSONUtil.putAll(json, itemAction);
        }

        eventSender.addEvent(json);
    }

    @MainThread
    void sendPingForItem(@NonNull String itemString, long ms) {
        SafetyUtil.assertOnMain();
        if (isDisabledOrNotInitialized()) {
            return;
        }
        // Both a valid item string and a positive duration are required; a ping of 0 ms is dropped
        // with a warning.
        if (!StringUtil.isValid(itemString) || ms <= 0) {
            Logger.log(LogLevel.WARN, TAG, null, "Ping: Ignoring, invalid",
                    Long.toString(ms), "ms ", itemString);
            return;
        }
        if (!started) {
            Logger.log(LogLevel.WARN, TAG, null,
                    "Ping: Ignoring, Melvalor not started or in design mode",
                    Long.toString(ms), "ms ", itemString);
            return;
        }

        // Build payload
        JSONObject json = buildBaseParams();
        if (json == null) {
            return;
        }
        JSONUtil.put(json, ".item", itemString);
        JSONUtil.put(json, ".top", ms);
        JSONUtil.put(json, ".se", "p");

        // Log
        Logger.log(LogLevel.INFO, TAG, null, "Ping: sending ",
                Long.toString(ms), "ms ", itemString);

        // Send
        eventSender.addEvent(json);
    }

    @MainThread
    void sendCampaignStats(@NonNull String statsEntries, boolean test) {
        SafetyUtil.assertOnMain();
        if (isDisabledOrNotInitialized()) {
            return;
        }

        // Empty stats produce no event, rather than an event with an empty stats field.
        if (!StringUtil.isValid(statsEntries)) {
            return;
        }
        JSONObject json = buildBaseParams();
        if (json == null) {
            return;
        }

        JSONUtil.put(json, ".cStat", statsEntries);
        JSONUtil.put(json, ".se", "m");

        if (test) {
            JSONUtil.put(json, ".test", "true");
        }
        eventSender.addEvent(json);
    }

    @MainThread
    private void handleEventResponses(@NonNull JSONArray jsonArray) {
        SafetyUtil.assertOnMain();
        if (isDisabledOrNotInitialized()) {
            return;
        }
        // Responses arriving after a stop are ignored, so no campaigns are dispatched while not
        // started.
        if (!started) {
            Logger.log(
                    LogLevel.DEBUG,
                    "Events",
                    null,
                    "Ignoring response, Melvalor not started or in design mode");
            return;
        }

        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject json = JSONUtil.arrayGetJSONObject(jsonArray, i);
            if (json == null) {
                Object unknownObj = JSONUtil.arrayGet(jsonArray, i);
                Logger.log(LogLevel.ERROR, "Events", null,
                        "Unexpected event class: ",
                        unknownObj == null ? null : unknownObj.getClass().getCanonicalName(),
                        " in events: ", jsonArray.toString());
                continue;
            }

            // Process correction first, this way we may have a successful correction and an
            // error condition.

            String correctionId = JSONUtil.getString(json,
                    "anonAffinityId");
            if (StringUtil.isValid(correctionId)) {
                JSONObject jsonConfig = new JSONObject();
                JSONUtil.put(jsonConfig, "__visitorAffinityId", correctionId);
                config.setConfiguration(jsonConfig, 2);
            }

            // Log any errors

            Integer errorCode = JSONUtil.getInteger(json,
                    "errorCode");
            JSONArray validationErrors = JSONUtil.getJSONArray(json,
                    "validationErrors");
            String errorString = null;
            // Code 0 or a missing code means success; codes 1, 2, 3 and 5 map to readable strings,
            // and other codes are logged as numbers.
            if (errorCode != null && errorCode != 0) {
                switch (errorCode) {
                    case 1:
                        errorString = "missing encrypted user id parameter";
                        break;
                    case 2:
                        errorString = "invalid encrypted user id parameter";
                        break;
                    case 3:
                        errorString = "busy";
                        break;
                    case 4:
                        Logger.log(LogLevel.INFO, "Events", null,
                                "Response contained an anonymous id correction");
                        // `continue` also skips this entry's campaign responses, not just the
                        // error log.
                        continue;
                    case 5:
                        errorString = "invalid event";
                        break;
                    default:
                        errorString = errorCode.toString();
                        break;
                }
                if (validationErrors != null) {
                    Logger.log(LogLevel.ERROR, "Events", null,
                            "Response contained the error code [",
                            errorString,
                            "] with the validation errors: ",
                            validationErrors.toString());
                } else {
                    Logger.log(LogLevel.ERROR, "Events", null,
                            "Response contained the error code [",
                            errorString, "]");
                }
            }

            // Campaigns

            JSONArray campaignResponses = JSONUtil.getJSONArray(json,
                    "campaignResponses");
            if (campaignResponses == null) {
                continue;
            }
            for (int j = 0; j < campaignResponses.length(); ++j) {
                JSONObject campaignResponse = JSONUtil
                        .arrayGetJSONObject(campaignResponses, j);
                if (campaignResponse == null) {
                    Object unknownObj = JSONUtil.arrayGet(campaignResponses, j);
                    Logger.log(LogLevel.WARN, "Campaign",
                            null, "Ignoring, found unexpected class: ",
                            unknownObj == null ? null : unknownObj.getClass()
                                    .getCanonicalName());
                    continue;
                }
                CampaignImpl campaign = CampaignImpl
                        .campaignWithJSON(campaignResponse);
                // Entries that `CampaignImpl.campaignWithJSON` cannot turn into a campaign are
                // skipped without logging here.
                if (campaign != null) {
                    campaignDispatcher.handleCampaign(campaign);
                }
            }
        }
    }

    /**
     * The result holds the platform, package name, version name and SDK version in that order. An
     * invalid value is logged and the result is null, so that no request goes out with misplaced
     * values.
     */
    private ArrayList<String> buildConfigRequestParams() {
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<String> invalidParamNames = new ArrayList<String>();

        String platformString = "Android";
        if (StringUtil.isValid(platformString)) {
            result.add(platformString);
        } else {
            invalidParamNames.add("os name");
        }

        String appBundleId = HostAppUtil.packageName();
        if (StringUtil.isValid(appBundleId)) {
            result.add(appBundleId);
        } else {
            invalidParamNames.add("bundle id");
        }

        String bundleVersionString = HostAppUtil.appVersionName();
        if (StringUtil.isValid(bundleVersionString)) {
            result.add(bundleVersionString);
        } else {
            invalidParamNames.add("bundle version");
        }

        // Always valid
        result.add("1.3.0");

        // Any invalid value voids the whole list. For example, a missing version name gives
        // ["bundle version"], and the result is null.
        if (!invalidParamNames.isEmpty()) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Missing params for config request: ",
                    invalidParamNames.toString());
            return null;
        }
        return result;
    }

    @MainThread
    @Nullable
    private JSONObject buildFullEventParams() {
        SafetyUtil.assertOnMain();
        JSONObject json = buildBaseParams();
        if (json == null) {
            return null;
        }
        // In "all" mode `testExperienceId` holds the string "true", which is sent as-is.
        String testMessages = testExperienceId;
        if (StringUtil.isValid(testMessages)) {
            JSONUtil.put(json, ".testMessages", testMessages);
        }
        return json;
    }

    @MainThread
    @Nullable
    JSONObject buildBaseParams() {
        SafetyUtil.assertOnMain();

        JSONObject json = new JSONObject();
        JSONUtil.put(json, ".mbv", "1.3.0");
        JSONUtil.put(json, ".on", "Android");

        // Without an anonymous id no event can be built; callers treat the null result as "drop
        // this event".
        String anonId = config.uniqueIdentifier();
        if (!StringUtil.isValid(anonId)) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Cannot build event, no anonId");
            return null;
        }

        JSONUtil.put(json, ".anonId", anonId);
        String visitorAffId = config.stringForKey("__visitorAffinityId");
        if (StringUtil.isValid(visitorAffId)) {
            JSONUtil.put(json, ".aaId", visitorAffId);
        }

        // Read once into a local, so the validity check and the put use the same value.
        String userId = this.userId;
        if (StringUtil.isValid(userId)) {
            JSONUtil.put(json, "userId", userId);
        } else {
            // Exactly one of `userId` or `_anon` is present on every event built here.
            JSONUtil.put(json, "_anon", "true");
        }

        String accountId = this.accountId;
        if (StringUtil.isValid(accountId)) {
            JSONUtil.put(json, "company", accountId);
        }

        long epochTime = System.currentTimeMillis();
        if (epochTime > 0) {
            JSONUtil.put(json, "timestamp", epochTime);
        }

        String deviceString = DeviceUtil.machine();
        if (StringUtil.isValid(deviceString)) {
            JSONUtil.put(json, ".d", deviceString);
        }

        String osVersionString = DeviceUtil.osVersion();
        if (StringUtil.isValid(osVersionString)) {
            JSONUtil.put(json, ".ov", osVersionString);
        }

        String appName = HostAppUtil.packageName();
        String appVersion = HostAppUtil.appVersionName();
        // The app version is added only together with the package name, so ".av" never appears
        // without ".an".
        if (StringUtil.isValid(appName)) {
            JSONUtil.put(json, ".an", appName);
            if (StringUtil.isValid(appVersion)) {
                JSONUtil.put(json, ".av", appVersion);
            }
        }
        return json;
    }
}
