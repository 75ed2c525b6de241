package com.melvalor.android.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Constants used in Melvalor event JSON data, both for sending and receiving. */
class EventConstants {
    /** Timestamp of event. Param format: epoch millis */
    static final String TIMESTAMP = "timestamp";
    /** A JSONObject containing device information. */
    static final String DEVICE = ".d";
    /** Operating system of the device. Param format: String */
    static final String OS_NAME = ".on";
    /** Operating system version of the device. Param format: String */
    static final String OS_VERSION = ".ov";
    /** Param format: String */
    static final String APP_NAME = ".an";
    /** Param format: String */
    static final String APP_VERSION = ".av";
    /** Version of Melvalor Android SDK. Param format: String */
    static final String MOBILE_BEACON_VERSION = ".mbv";
    /** Relevant source if event came externally, such as a Push Campaign */
    static final String SOURCE_INDEX = ".s";
    /** The unique identifier for the user performing an action. Param format: String */
    static final String USER_ID = "userId";
    /** The account ID, also the user's dataset ID. Param format: String */
    static final String ACCOUNT_ID = "company";
    /** The action data. Keys and values depend on the action type. */
    static final String ACTION = "action";
    /** Represents the Id of content item(s). Param format: comma separated list. */
    static final String CONTEXT_ID = ".ri";
    /** Push token updates, keyed by platform. Param format: JSON String */
    static final String PUSH_TOKEN_UPDATES = "_ptu";
    /** The number of seconds the userid viewed a resource. Param format: Integer */
    static final String TIME_ON_PAGE = ".top";
    /** The _ak key found in the dataset's Datasource document */
    static final String ACCOUNT_KEY = "_ak";
    /** The dataset id. */
    static final String DATASET = "_ds";
    /** Simulate having a module endpoint. Param format: String */
    static final String SIMULATED_ENDPOINT = ".se";
    /** If the user is an anonymous user. */
    static final String ANON = "_anon";
    /** The anonymous user ID.  Present in outgoing event data when it is an anonymous user ID. */
    static final String ANON_ID = ".anonId";
    /** The anonymous user's affinity ID. */
    static final String ANON_AFFINITY_ID = ".aaId";
    /**
     * List of JSON test messages. This allows tests to be created manually and sent as part of a
     * batch call.
     */
    static final String TEST_MESSAGES = ".testMessages";
    /** Indicates that the message is a test (True / False). */
    static final String TEST = ".test";
    /**
     * Like the keys above, these names are part of the event JSON exchanged with the server, so
     * renaming one changes what is sent or read.
     */
    static final String CAMPAIGN_STATS = ".cStat";
    static final String PAGE_VIEW = ".pv";
    static final String ITEM = ".item";
    static final String ITEM_ACTION = ".itemAction";
    static final String LINE_ITEM = ".lineItem";
    static final String ORDER = ".order";
    static final String REVIEW = ".review";

    /**
     * Unmodifiable set of the keys this SDK writes at the top level of outgoing events; a new
     * outgoing key must be added here as well as declared above.
     */
    static final Set<String> ALL_OUTGOING = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                TIMESTAMP,
                DEVICE,
                OS_NAME,
                OS_VERSION,
                APP_NAME,
                APP_VERSION,
                MOBILE_BEACON_VERSION,
                SOURCE_INDEX,
                USER_ID,
                ACCOUNT_ID,
                ACTION,
                CONTEXT_ID,
                TIME_ON_PAGE,
                ACCOUNT_KEY,
                DATASET,
                SIMULATED_ENDPOINT,
                ANON,
                ANON_ID,
                ANON_AFFINITY_ID,
                TEST_MESSAGES,
                CAMPAIGN_STATS,
                PAGE_VIEW,
                ITEM,
                ITEM_ACTION,
                LINE_ITEM,
                ORDER,
                REVIEW
                )));

    /** The user's anonymous affinity ID */
    static final String RESPONSE_ANON_AFFINITY_ID = "anonAffinityId";
    /** An error code corresponding to an exception thrown during event processing. */
    @SuppressWarnings("WeakerAccess")
    static final String RESPONSE_ERROR_CODE = "errorCode";
    /** A JSONObject containing validation errors. */
    static final String RESPONSE_VALIDATION_ERRORS = "validationErrors";
    /** A JSONObject containing campaign responses. */
    static final String RESPONSE_CAMPAIGN_RESPONSES = "campaignResponses";
}
