package com.melvalor.android.internal;

import android.annotation.SuppressLint;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.ClientConfiguration;
import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.Persistence;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface to all configuration keys. Abstracts away the internal storage (local file), and
 * contains the locally configured default values. The getters and setters should be called on
 * the main thread. The getters are accurate as of the end of the last call to setters and reset().
 */
class Config {
    private static final String TAG = "Config";

    /** local file name */
    private static final String FILE_NAME = "Melvalor-config";

    /** file key for the client layer */
    private static final String FILE_KEY_CLIENT = "client";

    /** file key for internal SDK state */
    private static final String FILE_KEY_SDK = "sdk";

    /** file key for the server layer */
    private static final String FILE_KEY_SERVER = "server";

    /** the time a layer was last updated in milliseconds since epoch (Long) */
    private static final String KEY_UPDATED = "__updated";

    /** the last modified value provided by the server (Long) */
    static final String KEY_LAST_MODIFIED = "__lastModified";

    /** {@value}: last app version code recorded (Integer) */
    static final String KEY_LAST_APP_VERSION_CODE = "__lastAppVersionCode";

    /** {@value}: last visitor affinity id recorded (String) */
    static final String KEY_VISITOR_AFFINITY_ID = "__visitorAffinityId";

    /** {@value}: anonymous id persisted across process lifetimes (String) */
    static final String KEY_ANON_ID = "__anonId";

    /** {@value}: Melvalor account (String) */
    static final String KEY_ACCOUNT = "account";

    /** {@value}: Melvalor dataset (String) */
    static final String KEY_DATASET = "dataset";

    /** {@value}: should we use push notifications from the server? */
    static final String KEY_USE_PUSH_NOTIFICATIONS = "usePushNotifications";

    /** {@value}: disable client communication for most purposes (Boolean) */
    static final String KEY_DISABLE = "disable";

    /** {@value}: send pageview when entering foreground (Boolean) */
    static final String KEY_TRACK_FOREGROUND = "trackForeground";

    /** {@value}: send timeOnPage when entering background (Boolean) */
    static final String KEY_TRACK_BACKGROUND = "trackBackground";

    /** {@value}: send pageview when app process first starts (Boolean) */
    static final String KEY_TRACK_LAUNCH = "trackLaunch";

    /** {@value}: track install/upgrade activity (Boolean) */
    static final String KEY_TRACK_INSTALL_UPGRADE = "trackInstallUpgrade";

    /** {@value}: track orientation changes */
    static final String KEY_TRACK_ORIENTATION = "trackOrientation";

    /** {@value}: classes that may be ignored */
    static final String KEY_IGNORABLE_CLASSES = "ignorableClasses";

    /** {@value}: call itemsViewed/itemsActioned handler with exceptions caught */
    static final String KEY_CALL_HANDLERS_SAFELY = "callHandlersSafely";

    /** {@value}: server port (Integer) */
    static final String KEY_PORT = "port";

    /** {@value}: server protocol (String, "https" or "http") */
    static final String KEY_PROTOCOL = "protocol";

    /** {@value}: server domain (String) */
    static final String KEY_DOMAIN = "domain";

    /** {@value}: configuration fetch server URI (String) */
    static final String KEY_URI_CONFIG = "urlConfig";

    /** {@value}: events upload server URI (String) */
    static final String KEY_URI_EVENTS = "urlEvents";

    /** {@value}: time (sec) until configuration expiry (after which we will re-fetch) (Integer) */
    static final String KEY_CONFIG_MAX_AGE = "configMaxAge";

    /** {@value}: log level per {@link com.melvalor.android.internal.util.Logger} (Integer) */
    static final String KEY_LOG_LEVEL = "logLevel";

    /** {@value}: time in seconds before reverting to production experience (Integer) */
    static final String KEY_TEST_EXPERIENCE_TIMEOUT = "testExperienceTimeout";

    /** {@value}: delay of the resume event publication after onResume (Integer) */
    static final String KEY_DELAY_ON_RESUME = "delayOnResume";

    /** {@value}: use a CDN (Boolean) */
    static final String KEY_USE_CDN = "useCDN";

    /** {@value}: time in seconds before a screen view is considered to have ended (Integer) */
    static final String KEY_TIME_ON_PAGE_TIMEOUT = "timeOnPageTimeout";

    /** {@value}: number of most recent screens to remember (Integer) */
    static final String KEY_MAX_SCREENS = "maxScreens";

    /** {@value}: max number of events in queue (Integer) */
    static final String KEY_MAX_EVENTS_IN_QUEUE = "maxEventsInQueue";

    /** {@value}: time in seconds for campaign dispatch (Integer) */
    static final String KEY_CAMPAIGN_DISPATCH_TIMEOUT = "campaignDispatchTimeout";

    /** {@value}: consider a campaign delivery valid for this many seconds (Integer) */
    static final String KEY_CAMPAIGN_TTL = "campaignTTL";

    /** {@value}: limit items sent to the server to this number within the throttle interval (Integer) */
    static final String KEY_EVENT_THROTTLE_LIMIT = "eventThrottleLimit";

    /** {@value}: limit items sent to the server to within this throttle period (in seconds; Integer) */
    static final String KEY_EVENT_THROTTLE_INTERVAL = "eventThrottleInterval";

    /** {@value}: event handlers can choose not to call handlers if the screen isn't visible enough (Boolean) */
    static final String KEY_CONTEXT_CHECKS_APP_STATE = "contextChecksAppState";

    /** {@value}: if screen coverage is below this fraction, context checks should fail (Double) */
    static final String KEY_APP_STATE_THRESHOLD = "appStateThreshold";

    /** {@value}: app state visibility check should use the app context's trimMemory callback (Boolean) */
    static final String KEY_APP_STATE_USE_TRIM = "appStateUseTrim";

    /** {@value}: enable manifest components (Boolean) */
    static final String KEY_ENABLE_MANIFEST_COMPONENTS = "enableManifestComponents";

    /** {@value}: pixel threshold beneath which we should treat multiple
         taps or clicks on the screen as the same: (Double) */
    static final String KEY_TAP_THRESHOLD = "tapThreshold";

    /** {@value}: item animations are recorded and handled either right away
         (true) or after onResume (false): (Boolean) */
    static final String KEY_UI_ANIM_ACROSS_ACTIVITIES = "uiAnimAcrossActivities";

    /** {@value}: use raw pixel coords of touches/clicks within the screen,
         as opposed to density-independent pixels (Boolean) */
    static final String KEY_UI_USE_RAW_COORDS = "uiUseRawCoords";

    /** {@value}: allow the display metrics frame [0,0,dpy_w,dpy_h] to determine
         when a view is out of sight in a given direction (Boolean) */
    static final String KEY_UI_USE_DISPLAY_FRAME = "uiUseDisplayFrame";

    /** {@value}: allow the display metrics size [dpy_w,dpy_h] to determine if
         a view has been clipped (Boolean) */
    static final String KEY_UI_USE_DISPLAY_SIZE = "uiUseDisplaySize";

    /** {@value}: only allow up to this many velocity points to remain in calculations (Integer) */
    static final String KEY_VELOCITY_MAX_SAMPLES = "velMaxSamples";

    /** {@value}: minimum time between velocity average samples in a lookback (in seconds; Double) */
    static final String KEY_VELOCITY_LOOKBACK_INTERVAL = "velLookbackInterval";

    /** {@value}: time in seconds before a connection timeout (Double) */
    static final String KEY_CONNECT_TIMEOUT = "connectTimeout";

    /** {@value}: time in seconds before a read error on an HTTP stream (Double) */
    static final String KEY_READ_TIMEOUT = "readTimeout";

    /** {@value}: time in seconds before alert is shown for successful designer load (Double) */
    static final String KEY_DESIGNER_ALERT_TIME = "designerAlertTime";

    /**
     * Defaults for all configuration keys recognized by the sdk.
     *
     * @return defaults
     */
    private @NonNull JSONObject defaults() {
        // A fresh object is built on every call, so the defaults layer is rebuilt at each load and
        // is never written to file.
        final @NonNull JSONObject defaults = new JSONObject();
        // A zero update time here means lastUpdatedForLayer on DEFAULTS reports epoch 0 rather
        // than null.
        JSONUtil.put(defaults, KEY_UPDATED, 0L);
        JSONUtil.put(defaults, KEY_USE_PUSH_NOTIFICATIONS, false);
        JSONUtil.put(defaults, KEY_DISABLE, false);
        JSONUtil.put(defaults, KEY_TRACK_FOREGROUND, true);
        JSONUtil.put(defaults, KEY_TRACK_BACKGROUND, true);
        JSONUtil.put(defaults, KEY_TRACK_LAUNCH, true);
        JSONUtil.put(defaults, KEY_TRACK_INSTALL_UPGRADE, true);
        JSONUtil.put(defaults, KEY_TRACK_ORIENTATION, false);
        JSONUtil.put(defaults, KEY_CALL_HANDLERS_SAFELY, false);
        // Port and protocol defaults go together; a client overriding only one of them still gets
        // the other from this layer.
        JSONUtil.put(defaults, KEY_PORT, 443);
        JSONUtil.put(defaults, KEY_PROTOCOL, "https");
        // 2 minutes
        JSONUtil.put(defaults, KEY_CONFIG_MAX_AGE, 120);
        // Seconds, per the key's description: 1800 is 30 minutes before reverting to the
        // production experience.
        JSONUtil.put(defaults, KEY_TEST_EXPERIENCE_TIMEOUT, 1800);
        JSONUtil.put(defaults, KEY_DELAY_ON_RESUME, 0);
        JSONUtil.put(defaults, KEY_USE_CDN, true);
        // Seconds: 120 is two minutes before a screen view is treated as ended.
        JSONUtil.put(defaults, KEY_TIME_ON_PAGE_TIMEOUT, 120);
        JSONUtil.put(defaults, KEY_MAX_SCREENS, 50);
        JSONUtil.put(defaults, KEY_MAX_EVENTS_IN_QUEUE, 1000);
        JSONUtil.put(defaults, KEY_CAMPAIGN_DISPATCH_TIMEOUT, 5);
        // 5 minutes
        JSONUtil.put(defaults, KEY_CAMPAIGN_TTL, 300);
        // At most 50 events per 10 seconds
        JSONUtil.put(defaults, KEY_EVENT_THROTTLE_LIMIT, 50);
        // The interval is in seconds, so with the limit above this caps sending at 50 items per
        // 10-second window.
        JSONUtil.put(defaults, KEY_EVENT_THROTTLE_INTERVAL, 10);
        JSONUtil.put(defaults, KEY_CONTEXT_CHECKS_APP_STATE, true);
        // A fraction of screen coverage: below 0.3, that is 30 percent, context checks fail.
        JSONUtil.put(defaults, KEY_APP_STATE_THRESHOLD, 0.3D);
        JSONUtil.put(defaults, KEY_APP_STATE_USE_TRIM, true);
        JSONUtil.put(defaults, KEY_UI_ANIM_ACROSS_ACTIVITIES, true);
        JSONUtil.put(defaults, KEY_UI_USE_RAW_COORDS, true);
        JSONUtil.put(defaults, KEY_UI_USE_DISPLAY_FRAME, true);
        JSONUtil.put(defaults, KEY_UI_USE_DISPLAY_SIZE, true);
        JSONUtil.put(defaults, KEY_VELOCITY_MAX_SAMPLES, 20);
        JSONUtil.put(defaults, KEY_VELOCITY_LOOKBACK_INTERVAL, 0.1D);
        // Stored as Doubles; doubleForKey also accepts an Integer or Long override for these keys.
        JSONUtil.put(defaults, KEY_CONNECT_TIMEOUT, 15D);
        JSONUtil.put(defaults, KEY_READ_TIMEOUT, 30D);
        JSONUtil.put(defaults, KEY_DESIGNER_ALERT_TIME, 3D);
        return defaults;
    }

    /**
     * Configuration layers of preference in order:
     * 1. Defaults: in-code defaults available via {@link #stringForKey(String)} (and similar API)
     * 2. Client: a config provided by the client representing an account
     * 3. SDK State: internal values used by the SDK
     * 4. Server: config provided by the server
     * 5. User State: session values that can change at any time
     */
    private final @NonNull JSONObject[] configLayers = new JSONObject[5];

    /** Unique identifier for this anonymous user, which could persist through process deaths */
    private final @NonNull String uniqueId;

    /**
     * Initialize the application configuration with defaults, and then the locally persisted
     * layers. If no anonymous user id is stored yet, one is generated and saved.
     */
    Config() {
        // Must run first: it fills every layer, including the SDK state the anonymous id is read
        // from below.
        loadFromFile();
        // The thread check is skipped here; only the file write below is moved to the main thread.
        String anonId = (String) objectForKeyInLayer(String.class,
                KEY_ANON_ID, ConfigurationLayer.SDKSTATE, false);
        if (anonId != null) {
            uniqueId = anonId;
        } else {
            // Random UUID as the anonymous id
            uniqueId = anonId = UUID.randomUUID().toString();
            // Stored in memory right away so later lookups see the id even before the posted file
            // write has run.
            JSONUtil.put(configLayers[ConfigurationLayer.SDKSTATE], KEY_ANON_ID, anonId);
            // only alert about it the first time it is created
            Logger.log(LogLevel.INFO, TAG, null,
                    "Generated anon id: ", anonId);
            // saveToFile asserts the main thread, so the write is posted there instead of being
            // made directly.
            SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
                @Override
                public void runImpl() {
                    saveToFile();
                }
            });
        }
    }

    /**
     * Load the defaults and the persisted client, SDK state and server layers from file.
     */
    private void loadFromFile() {
        // Every slot gets an object before the file is read, so a missing file or section never
        // leaves a null layer for hasEmptyLayer or the lookups.
        configLayers[ConfigurationLayer.DEFAULTS] = defaults();

        configLayers[ConfigurationLayer.CLIENT] = new JSONObject();
        configLayers[ConfigurationLayer.SDKSTATE] = new JSONObject();
        configLayers[ConfigurationLayer.SERVER] = new JSONObject();
        // User state is never read from file, so it always starts empty in a new process.
        configLayers[ConfigurationLayer.USERSTATE] = new JSONObject();

        JSONObject jsonObject = Persistence.loadJSONFromFile(FILE_NAME);
        // No file, as on first run or after deleteFile, keeps the empty layers set above.
        if (jsonObject == null) {
            return;
        }
        JSONObject storedObject;
        // A section that comes back null keeps its empty layer.
        if ((storedObject = JSONUtil.getJSONObject(jsonObject, FILE_KEY_CLIENT)) != null) {
            configLayers[ConfigurationLayer.CLIENT] = storedObject;
        }
        if ((storedObject = JSONUtil.getJSONObject(jsonObject, FILE_KEY_SDK)) != null) {
            configLayers[ConfigurationLayer.SDKSTATE] = storedObject;
        }
        if ((storedObject = JSONUtil.getJSONObject(jsonObject, FILE_KEY_SERVER)) != null) {
            configLayers[ConfigurationLayer.SERVER] = storedObject;
        }
    }

    /**
     * Reset the configuration to defaults, keeping the anonymous user id.
     */
    @MainThread
    void reset() {
        SafetyUtil.assertOnMain();
        // Every layer but the defaults is emptied; the anonymous id survives in the field and is
        // written back below.
        configLayers[ConfigurationLayer.USERSTATE] = new JSONObject();
        configLayers[ConfigurationLayer.SERVER] = new JSONObject();
        configLayers[ConfigurationLayer.SDKSTATE] = new JSONObject();
        configLayers[ConfigurationLayer.CLIENT] = new JSONObject();
        // The file is deleted before the save below rewrites it with only the anonymous id in SDK
        // state.
        deleteFile();
        // Without this the next process would find no id and generate a new one.
        JSONUtil.put(configLayers[ConfigurationLayer.SDKSTATE], KEY_ANON_ID, uniqueId);
        saveToFile();
    }

    /**
     * Determine if the config is expired and needs refreshing from the server.
     * Must be called from the main thread.
     *
     * @return {@code true} if client server config info is expired
     */
    @MainThread
    boolean isExpired() {
        // intForKey truncates a stored fractional value, e.g. 90.9 becomes 90, and asserts the
        // main thread.
        Integer maxAge = intForKey(KEY_CONFIG_MAX_AGE);
        if (maxAge == null || maxAge <= 0) {
            // Fall back to the default if KEY_CONFIG_MAX_AGE is invalid
            maxAge = 120;
        }
        final long t = System.currentTimeMillis();
        // A null stamp (server layer never set, or stamp not read as a Long) counts as epoch 0, so
        // the config is then always expired.
        Long modTime = lastUpdatedForLayer(ConfigurationLayer.SERVER);
        if (modTime == null) { modTime = 0L; }
        // 1000L widens to long before multiplying, so large max ages cannot overflow int. Example:
        // updated at 1,000,000 ms with maxAge 120 is expired from 1,120,000 ms on.
        return t >= (modTime + maxAge * 1000L);
    }

    /**
     * Marks the server configuration as expired and clears its last modified value.
     */
    @MainThread
    void setExpired() {
        SafetyUtil.assertOnMain();
        // Only an existing stamp is zeroed; a missing stamp already makes isExpired return true.
        if (lastUpdatedForLayer(ConfigurationLayer.SERVER) != null) {
            JSONUtil.put(configLayers[ConfigurationLayer.SERVER], KEY_UPDATED, 0L);
        }
        if (configLayers[ConfigurationLayer.SERVER] != null) {
            // Only the in-memory server layer changes; nothing is saved, so the file keeps its
            // values until the next save.
            JSONUtil.put(configLayers[ConfigurationLayer.SERVER], KEY_LAST_MODIFIED, null);
        }
    }

    /**
     * Gets the "lastModified" value from the server.
     *
     * @return the last modified time (in ms) as provided by the server layer of configuration
     */
    @MainThread
    @Nullable Long lastModified() {
        // Read from the server layer alone, not through the layered lookup.
        return (Long) objectForKeyInLayer(Long.class, KEY_LAST_MODIFIED,
                ConfigurationLayer.SERVER, true);
    }

    /**
     * Check to see if a configuration layer is empty.
     *
     * @param layer configuration layer to check
     * @return {@code true} if the layer has no elements, or the layer is out of range
     */
    boolean hasEmptyLayer(int layer) {
        // Out-of-range layers count as empty rather than throwing. Unlike most getters this does
        // not assert the main thread.
        if (layer < 0 || layer >= configLayers.length) {
            return true;
        }
        final JSONObject j = configLayers[layer];
        // A layer holding only the __updated stamp is not empty.
        return j.length() == 0;
    }

    /**
     * Save the client, SDK state and server layers to file.
     */
    @MainThread
    private void saveToFile() {
        // Only the client, SDK state and server layers are written; defaults are rebuilt in code
        // and user state lasts one process.
        SafetyUtil.assertOnMain();
        JSONObject wrapperObject = new JSONObject();

        JSONUtil.put(wrapperObject, FILE_KEY_CLIENT, configLayers[ConfigurationLayer.CLIENT]);
        JSONUtil.put(wrapperObject, FILE_KEY_SDK, configLayers[ConfigurationLayer.SDKSTATE]);
        JSONUtil.put(wrapperObject, FILE_KEY_SERVER, configLayers[ConfigurationLayer.SERVER]);

        String configString = wrapperObject.toString();
        // The whole configuration, including the anonymous id, goes to the log at level 4000.
        Logger.log(LogLevel.DEBUG, TAG, null, "Saving: ", configString);

        Persistence.saveRawJSONToFile(FILE_NAME, configString);
    }

    /**
     * Delete the configuration file.
     */
    @MainThread
    void deleteFile() {
        SafetyUtil.assertOnMain();
        Persistence.deleteFilename(FILE_NAME);
    }

    /**
     * Converts a client configuration into a JSON representation.
     *
     * @param config client configuration to convert
     * @return JSON representation, empty if config is null
     */
    static @NonNull JSONObject clientConfigurationToJson(
            @Nullable ClientConfiguration config) {
        final @NonNull JSONObject result = new JSONObject();
        if (config == null) {
            return result;
        }
        // Account and dataset are put unconditionally; push notifications only when the client set
        // it, so an unset value falls back to the default.
        JSONUtil.put(result, KEY_ACCOUNT, config.getAccount());
        JSONUtil.put(result, KEY_DATASET, config.getDataset());
        if (config.usePushNotifications() != null) {
            JSONUtil.put(result, KEY_USE_PUSH_NOTIFICATIONS, config.usePushNotifications());
        }
        return result;
    }

    /**
     * Checks whether the generated client configuration is valid.
     *
     * @param clientConfig client configuration to check
     * @return {@code true} if the client configuration is valid.
     */
    boolean clientConfigValid(@NonNull JSONObject clientConfig) {
        // Every bad key is collected before returning, so one log line lists all of them.
        final List<String> invalidKeys = new ArrayList<>();
        String s;
        Integer i;
        Boolean b;
        // Account and dataset are required; the remaining keys are optional but must have the
        // right type and form when present.
        if (!StringUtil.isValid(s = (String) JSONUtil.objectOfType(String.class, KEY_ACCOUNT, clientConfig))) {
            invalidKeys.add(KEY_ACCOUNT);
        }
        if (!StringUtil.isValid(s = (String) JSONUtil.objectOfType(String.class, KEY_DATASET, clientConfig))) {
            invalidKeys.add(KEY_DATASET);
        }
        // A present protocol must be exactly "https" or "http", case included.
        s = (String) JSONUtil.objectOfType(String.class, KEY_PROTOCOL, clientConfig);
        if (JSONUtil.get(clientConfig, KEY_PROTOCOL) != null
                && !"https".equals(s) && !"http".equals(s)) {
            invalidKeys.add(KEY_PROTOCOL);
        }
        // Domain may be absent, but if present it must be a valid string.
        if (JSONUtil.get(clientConfig, KEY_DOMAIN) != null
                && !StringUtil.isValid(s = (String) JSONUtil.objectOfType(String.class, KEY_DOMAIN, clientConfig))) {
            invalidKeys.add(KEY_DOMAIN);
        }
        i = (Integer) JSONUtil.objectOfType(Integer.class, KEY_PORT, clientConfig);
        // A port that is present but not read back as an Integer counts as invalid, not as
        // missing.
        if (JSONUtil.get(clientConfig, KEY_PORT) != null && i == null) {
            invalidKeys.add(KEY_PORT);
        }
        b = (Boolean) JSONUtil.objectOfType(Boolean.class, KEY_USE_CDN, clientConfig);
        if (JSONUtil.get(clientConfig, KEY_USE_CDN) != null && b == null) {
            invalidKeys.add(KEY_USE_CDN);
        }
        b = (Boolean) JSONUtil.objectOfType(Boolean.class, KEY_USE_PUSH_NOTIFICATIONS, clientConfig);
        if (JSONUtil.get(clientConfig, KEY_USE_PUSH_NOTIFICATIONS) != null && b == null) {
            invalidKeys.add(KEY_USE_PUSH_NOTIFICATIONS);
        }
        if (!invalidKeys.isEmpty()) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Invalid keys: ", invalidKeys.toString());
            return false;
        }
        return true;
    }

    /**
     * Checks whether the proposed client configuration is different from the current configuration
     * to the point that a reset may be required of the SDK, as is currently the case with changing
     * the account or dataset.
     *
     * @param clientConfig client configuration to check against current used client configuration
     * @return {@code true} if a configuration change to the sdk will require a restart
     */
    boolean clientConfigRequiresReset(@NonNull JSONObject clientConfig) {
        final JSONObject formerClientConfig = configLayers[ConfigurationLayer.CLIENT];
        final String sNewDataset = (String) JSONUtil.objectOfType(String.class, KEY_DATASET, clientConfig);
        final String sNewAccount = (String) JSONUtil.objectOfType(String.class, KEY_ACCOUNT, clientConfig);
        final String sOldDataset = (String) JSONUtil.objectOfType(String.class, KEY_DATASET, formerClientConfig);
        final String sOldAccount = (String) JSONUtil.objectOfType(String.class, KEY_ACCOUNT, formerClientConfig);
        // A reset is needed only when an old value existed and changed, including to null; with no
        // prior account or dataset, as on first configuration, this is false.
        if ((sOldDataset != null && !(sOldDataset.equals(sNewDataset)))
                || (sOldAccount != null && !(sOldAccount.equals(sNewAccount)))) {
            Logger.log(LogLevel.WARN, TAG, null,
                    "Will require reset to update from old client configuration: ",
                    formerClientConfig.toString());
            return true;
        }
        return false;
    }

    /**
     * Merges a configuration into a layer and saves it.
     * This method must be called on the main thread.
     *
     * @param config configuration to merge
     * @param layer the layer to set the configuration (only
     *              {@link ConfigurationLayer#SDKSTATE}, {@link ConfigurationLayer#SERVER} or
     *              {@link ConfigurationLayer#USERSTATE})
     */
    @SuppressLint("SwitchIntDef")
    @MainThread
    void setConfiguration(@NonNull JSONObject config, @ConfigurationLayer int layer) {
        SafetyUtil.assertOnMain();
        // CLIENT can only be replaced through replaceConfiguration, and DEFAULTS not at all.
        switch (layer) {
            case ConfigurationLayer.SDKSTATE:
            case ConfigurationLayer.SERVER:
            case ConfigurationLayer.USERSTATE: {
                JSONObject valid = filteredConfiguration(config, layer);
                if (valid == null) {
                    return;
                }
                // Stamped after filtering so the update time is always present in the layer;
                // isExpired reads it for the server layer.
                JSONUtil.put(valid, KEY_UPDATED, System.currentTimeMillis());
                JSONObject configLayer = configLayers[layer];
                // Merge: keys absent from config keep their old values in the layer.
                JSONUtil.putAll(configLayer, valid);
                // Also runs for USERSTATE, which is not in the file; the save then rewrites only
                // the other layers.
                saveToFile();
                return;
            }
            default:
                Logger.log(LogLevel.WARN, TAG, null,
                        "Ignoring attempt to set layer ", Integer.toString(layer));
        }
    }

    /**
     * Replaces a layer with a configuration and saves it.
     *
     * @param config configuration to use as the new layer
     * @param layer the layer to replace (only
     *              {@link ConfigurationLayer#CLIENT}, {@link ConfigurationLayer#SERVER} or
     *              {@link ConfigurationLayer#USERSTATE})
     */
    @SuppressLint("SwitchIntDef")
    @MainThread
    void replaceConfiguration(@NonNull JSONObject config, @ConfigurationLayer int layer) {
        SafetyUtil.assertOnMain();
        // SDKSTATE cannot be replaced, so the stored anonymous id cannot be dropped this way;
        // DEFAULTS is fixed.
        switch (layer) {
            case ConfigurationLayer.CLIENT:
            case ConfigurationLayer.SERVER:
            case ConfigurationLayer.USERSTATE: {
                JSONObject valid = filteredConfiguration(config, layer);
                if (valid == null) {
                    return;
                }
                JSONUtil.put(valid, KEY_UPDATED, System.currentTimeMillis());
                // Replace: keys absent from config are gone from the layer.
                configLayers[layer] = valid;
                saveToFile();
                return;
            }
            default:
                Logger.log(LogLevel.WARN, TAG, null,
                        "Ignoring attempt to replace layer ", Integer.toString(layer));
        }
    }

    /**
     * Shallow copies the configuration, dropping entries with invalid keys or with values that
     * are not NULL, Strings, Longs, Doubles, Integers, Booleans, JSONObjects or JSONArrays.
     *
     * @param config configuration object to filter
     * @param layer configuration layer interpreting filtered config
     * @return the filtered config, or null if it could not be copied
     */
    private @Nullable JSONObject filteredConfiguration(@NonNull JSONObject config, int layer) {
        final JSONObject newConfig = JSONUtil.shallowCopy(config);
        if (newConfig == null) {
            return null;
        }
        // Iterates the source's keys while removing from the copy, so the map being iterated is
        // never modified.
        Iterator<String> iterator = config.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object o = JSONUtil.get(newConfig, key);
            Class c;
            // Classes must match exactly, so other Number types such as Float or Short are
            // dropped, while JSONObject.NULL is kept.
            if (!StringUtil.isValid(key) || o == null
                    || (o != JSONObject.NULL
                            && !(((c = o.getClass()).equals(String.class))
                                    || c.equals(Long.class)
                                    || c.equals(Double.class)
                                    || c.equals(Integer.class)
                                    || c.equals(Boolean.class)
                                    || c.equals(JSONObject.class)
                                    || c.equals(JSONArray.class)))) {
                Logger.log(LogLevel.WARN, TAG, null,
                        "Filter rejecting entry: layer ", Integer.toString(layer),
                        " key ", key, " value ", o == null ? null : o.toString());
                newConfig.remove(key);
            }
        }
        return newConfig;
    }

    /**
     * Gets the time a configuration layer was last updated. Must be called from the main thread.
     *
     * @param layer layer to return last updated information for
     * @return last updated time for an object in milliseconds since 1970
     */
    @MainThread
    Long lastUpdatedForLayer(@ConfigurationLayer int layer) {
        SafetyUtil.assertOnMain();
        // Out of range yields null rather than throwing.
        if (layer < 0 || layer >= configLayers.length) {
            return null;
        }
        // Also null when the stamp is missing or not read as a Long.
        Long aLong = (Long) JSONUtil.objectOfType(Long.class, KEY_UPDATED,
                configLayers[layer]);
        if (aLong == null) {
            return null;
        }
        return aLong;
    }

    /**
     * Gets the String for the key.
     *
     * @param key configuration key to look up value for
     * @return value String, or null if not found (or found and invalid)
     */
    @MainThread
    @Nullable String stringForKey(@NonNull final String key) {
        return (String) objectForKey(String.class, key, true);
    }

    /**
     * Gets the Integer for the key, from any stored number.
     *
     * @param key configuration key to look up value for
     * @return value Integer, or null if not found (or found and invalid)
     */
    @MainThread
    @Nullable Integer intForKey(@NonNull final String key) {
        // Any stored Number is accepted: a Long beyond int range wraps and a Double is truncated,
        // e.g. 2.9 gives 2.
        final Number n = (Number) objectForKey(Number.class, key, true);
        return n != null ? n.intValue() : null;
    }

    /**
     * Gets the Long for the key, from any stored number.
     *
     * @param key configuration key to look up value for
     * @return value Long, or null if not found (or found and invalid)
     */
    @MainThread
    @Nullable Long longForKey(@NonNull final String key) {
        // A Double is truncated toward zero, e.g. -2.9 gives -2.
        final Number n = (Number) objectForKey(Number.class, key, true);
        return n != null ? n.longValue() : null;
    }

    /**
     * Gets the Double for the key, from any stored number.
     *
     * @param key configuration key to look up value for
     * @return value Double, or null if not found (or found and invalid)
     */
    @MainThread
    public @Nullable Double doubleForKey(@NonNull final String key) {
        // An Integer or Long is widened; Longs beyond 2^53 lose precision.
        final Number n = (Number) objectForKey(Number.class, key, true);
        return n != null ? n.doubleValue() : null;
    }

    /**
     * Gets the Boolean for the key.
     *
     * @param key configuration key to look up value for
     * @return value Boolean, or null if not found (or found and invalid)
     */
    @MainThread
    public @Nullable Boolean boolForKey(@NonNull final String key) {
        return (Boolean) objectForKey(Boolean.class, key, true);
    }

    /**
     * Gets the JSONObject for the key.
     *
     * @param key configuration key to look up value for
     * @return value JSONObject, or null if not found (or found and invalid)
     */
    @MainThread
    @Nullable JSONObject jsonObjectForKey(@NonNull final String key) {
        return (JSONObject) objectForKey(JSONObject.class, key, true);
    }

    /**
     * Gets the JSONArray for the key.
     *
     * @param key configuration key to look up value for
     * @return value JSONArray, or null if not found (or found and invalid)
     */
    @MainThread
    @Nullable JSONArray jsonArrayForKey(@NonNull final String key) {
        return (JSONArray) objectForKey(JSONArray.class, key, true);
    }
    /**
     * Get the unique identifier for this configuration, which is the anonymous id.
     *
     * @return unique identifier for this configuration instance
     */
    @NonNull String uniqueIdentifier() {
        // Fixed at construction; reset() writes the same id back.
        return uniqueId;
    }

    /**
     * Get the first found object of the specified type and key by searching for it in this order:
     *
     * 1. User State (values that can change at any time)
     * 2. Server Config (values from server)
     * 3. SDK State (values from the sdk)
     * 4. Client Config (values provided by the customer (client))
     * 5. In-code defaults
     *
     * A null return value is a suitable response for a non-existent, invalid, or NULL value.
     *
     * @param cls class of item to retrieve
     * @param key key to use to find item
     * @param checkThread should verify that we are operating on the main thread
     * @return object that was retrieved, or null if none found
     */
    @Nullable Object objectForKey(final Class cls, final String key, final boolean checkThread) {
        if (checkThread) {
            SafetyUtil.assertOnMain();
        }
        if (!StringUtil.isValid(key)) {
            return null;
        }
        Object result;
        // Highest index first, so user state wins over server, SDK state, client and defaults in
        // that order; a layer yielding null falls through to the next lower one.
        for (int i = configLayers.length - 1; i >= 0; --i) {
            if ((result = objectForKeyInLayer(cls, key, i, checkThread)) != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Get the first found object of the specified type and key by searching just the provided layer.
     *
     * @param cls class of item to retrieve
     * @param key key to use to find item
     * @param layer layer to restrict key, value lookup to
     * @param checkThread should verify that we are operating on the main thread
     * @return object that was retrieved, or null if none found
     */
    @Nullable Object objectForKeyInLayer(final Class cls, final String key, int layer,
                                         final boolean checkThread) {
        if (checkThread) {
            SafetyUtil.assertOnMain();
        }
        // An invalid key or out-of-range layer yields null instead of an array index error.
        if (!(StringUtil.isValid(key)) || layer < 0 || layer >= configLayers.length) {
            return null;
        }
        final JSONObject configLayer = configLayers[layer];
        return JSONUtil.objectOfType(cls, key, configLayer);
    }

    /**
     * Configuration layers from lowest precedence to highest precedence.
     * The values double as indices into the layer array.
     */
    @IntDef(value = { ConfigurationLayer.DEFAULTS, ConfigurationLayer.CLIENT,
            ConfigurationLayer.SDKSTATE, ConfigurationLayer.SERVER,
            ConfigurationLayer.USERSTATE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConfigurationLayer {
        /** Fallback nominal values in-code */
        int DEFAULTS = 0;

        /** Overrides from the client */
        int CLIENT = 1;

        /** Internal SDK state */
        int SDKSTATE = 2;

        /** Overrides from the server */
        int SERVER = 3;

        /** User-specific state, not saved to file */
        int USERSTATE = 4;
    }
}
