/*
 * Sends batches of events and fetches the app configuration over HTTP. `updateConfig` turns
 * configuration values into two endpoint URIs. For each call, `sendEvents` or
 * `requestConfigWithParams` builds a `Request` that holds the final URL, headers and a gzip body.
 * `sendRequest` hands that request to `SafetyUtil.runInBackground`, then passes the raw response
 * to a per-call `InternalProcessResponseCallback` that parses the JSON. Every outcome is posted to
 * `SafetyUtil.sMainHandler` through `handleSuccessJson`, `handleSuccessJsonArray` or
 * `handleFailure`. Those methods call the weakly held listener, record the result in the matching
 * `History`, and then run that history's post-callback hook.
 */
package com.melvalor.android.internal;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.NetworkingUtil;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

class Sender {
    /**
     * Used as the log tag by every `Logger` call in this class.
     */
    protected static String TAG = "Sender";
    /**
     * An error body is kept only when its length is between 1 and 9999 bytes. A body of this size
     * or larger is dropped, and so is an empty one.
     */
    private static final int MAX_ERROR_RESPONSE_BYTES = 10000; // 10 KB

    /**
     * A class to store a list of results, as well as counts about success and failure.
     */
    static class History<T> {
        /**
         * These counters are only incremented inside runnables posted to the main handler, one
         * increment per finished request.
         */
        volatile int successCount = 0;
        volatile int failCount = 0;
        /**
         * Grows by one entry per finished request, in the order the main handler runs the results;
         * only `reset` empties it.
         */
        final List<Entry<T>> results = new ArrayList<>();
        /**
         * Held weakly, so if the referent has been collected the hook is skipped. When present, it
         * runs after the listener and after the result has been recorded.
         */
        private volatile WeakReference<Runnable> postCallbackHook;

        /**
         * Clears the stored results and counts.
         */
        private void reset() {
            // Clears the entries and both counters together, so the counts keep matching the list
            // contents.
            results.clear();
            successCount = 0;
            failCount = 0;
        }

        /**
         * A class to group together elements that make up a result
         */
        static class Entry<T> {
            /**
             * On success, `output` carries the parsed data and `exception` is null. On failure,
             * `output` is null and `exception` holds the cause; `response` may be null either way.
             */
            @NonNull
            final Request request;
            @Nullable
            final Response response;
            @Nullable
            final T output;
            @Nullable
            final Exception exception;

            Entry(@NonNull Request request, @Nullable Response response, @Nullable T output, @Nullable Exception exception) {
                this.request = request;
                this.response = response;
                this.output = output;
                this.exception = exception;
            }
        }
    }

    /**
     * Both are recomputed by `updateConfig` and are null when no URL could be parsed or built. A
     * `Request` created from a null URI records an exception and is reported as a failure.
     */
    protected Uri uriEvents;
    protected Uri uriConfig;
    /**
     * Each history is only touched after a null check, so either may be absent without breaking
     * sends.
     */
    protected History<JSONArray> eventHistory;
    protected History<JSONObject> configHistory;
    /**
     * Supplied by `DependencyManager` and replaced on every `reset`; `updateConfig` and the
     * timeout lookups read it.
     */
    private Config config;

    /**
     * Calling `reset` here loads `config` before `updateConfig` dereferences it, so the URIs exist
     * before any send.
     */
    Sender() {
        reset();
    }

    /**
     * Resets all the internal state of this object, but retains externally supplied listeners.
     */
    void reset() {
        // The histories are cleared, not replaced, so any hooks they hold survive a reset.
        if (null != configHistory) {
            configHistory.reset();
        }
        if (null != eventHistory) {
            eventHistory.reset();
        }
        // This assignment must come before `updateConfig`, which reads every endpoint value from
        // `config`.
        this.config = DependencyManager.getConfig();
        updateConfig();
    }

    /**
     * A full URL string from config takes priority for each endpoint. Only when parsing it throws
     * is a URL built from the account, dataset, domain, port and protocol. Each endpoint is
     * handled independently, so one can succeed while the other stays null.
     */
    void updateConfig() {
        String accountId = (String) config.objectForKey(String.class,
                "account", false);
        String datasetId = (String) config.objectForKey(String.class,
                "dataset", false);
        Integer port = (Integer) config.objectForKey(Integer.class,
                "port", false);
        String domain = (String) config.objectForKey(String.class,
                "domain", false);
        String protocol = (String) config.objectForKey(String.class,
                "protocol", false);

        // For the config endpoint, a null `useCDN` counts the same as true.
        Boolean useCDN = (Boolean) config.objectForKey(Boolean.class,
                "useCDN", false);

        // Without an explicit domain, one is derived from the account, so account "abc" gives
        // "abc.melvalor.com". If the account is also invalid, the URL checks below fail.
        if (!StringUtil.isValid(domain)) {
            domain = accountId + ".melvalor.com";
        }

        // Pull full config url from config
        String configUrlString = (String) config.objectForKey(String.class,
                "urlConfig", false);

        // The do-while ends with an unconditional break, so it runs exactly once. It only serves
        // as a block that the inner loop's breaks can leave.
        do {  // try once
            // Full url string present?  Parse into our url object if we can
            // If not, build it (a null string fails to parse)
            try {
                this.uriConfig = Uri.parse(configUrlString);
            } catch (Exception exception) {
                if (StringUtil.isValid(configUrlString))
                    Logger.log(LogLevel.WARN, TAG, exception, "Falling back to default URL for config, issue getting Uri from ", configUrlString);
                // This loop also makes a single pass. The early break skips building when an id is
                // invalid, and the final break ends it after one build attempt.
                while (true) {
                    if (!StringUtil.isValid(accountId) || !StringUtil.isValid(datasetId) || !StringUtil.isValid(domain)) {
                        // The warning is only logged when `config.hasEmptyLayer(1)` returns false;
                        // the URI is cleared either way.
                        if (!config.hasEmptyLayer(1))
                            Logger.log(LogLevel.WARN, TAG, exception,
                                    "Could not build URL for retrieving config: account, dataset or domain invalid");
                        this.uriConfig = null;
                        break;
                    }

                    // Build the config URL if valid ids present
                    Uri.Builder builder = new Uri.Builder()
                            .scheme(protocol);
                    builder.encodedAuthority((useCDN == null || useCDN
                            ? "cdn." + "melvalor.com"  // CDN is default
                            : domain
                    ) + ":" + port);
                    builder.appendPath("api").appendPath("dataset").appendPath(datasetId).appendPath("appConfig");
                    builder.appendQueryParameter("_ak", accountId);

                    try {
                        // If building throws, `uriConfig` is left null, so later config requests
                        // fail when their `Request` is created.
                        this.uriConfig = builder.build();
                    } catch (Exception failure) {
                        Logger.log(LogLevel.ERROR, TAG, failure,
                                "Could not build URL for retrieving config: issue with ", builder.toString());
                        this.uriConfig = null;
                    }
                    break;
                }

            }
            break; // only try once
        } while (true);


        // Pull full events url from config
        String eventsUrlString = (String) config.objectForKey(String.class,
                "urlEvents", false);
        // Same single-pass structure as the config endpoint, with its own fallback and logging.
        do {  // try once
            // Full url string present?  Parse into our url object if we can
            // If not, build it (a null string fails to parse)
            try {
                this.uriEvents = Uri.parse(eventsUrlString);
            } catch (Exception exception) {
                if (StringUtil.isValid(eventsUrlString))
                    Logger.log(LogLevel.WARN, TAG, exception, "Falling back to default URL for events, issue with ", eventsUrlString);
                while (true) { // build the url until good or break if bad
                    if (!StringUtil.isValid(accountId)
                            || !StringUtil.isValid(datasetId)
                            || !StringUtil.isValid(domain)) {
                        if (!config.hasEmptyLayer(1))
                            Logger.log(LogLevel.WARN, TAG, exception,
                                    "Could not build URL for sending events: account, dataset or domain invalid");
                        this.uriEvents = null;
                        break;
                    }

                    // Build the events URL if valid ids present
                    Uri.Builder builder = new Uri.Builder()
                            .scheme(protocol);
                    builder.encodedAuthority(domain + ":" + port);
                    builder.appendPath("mr").appendPath("dataset").appendPath(datasetId);
                    builder.appendQueryParameter("_ak", accountId);

                    try {
                        this.uriEvents = builder.build();
                    } catch (Exception failure) {
                        Logger.log(LogLevel.ERROR, TAG, failure,
                                "Could not build URL for sending events, issue with ", builder.toString());
                        this.uriEvents = null;
                    }
                    break;
                }
            }
            break; // only try once
        } while (true);

    }

    /**
     * Returns null and stores the cause in `request.exception` when the URL is missing or opening
     * the connection throws. `sendRequest` relies on that field to explain the failure. The method
     * is protected, so a subclass can supply its own connection.
     */
    @Nullable
    protected HttpURLConnection connectionForRequest(@NonNull Request request) {
        // Return if the request url is null (indicates a bad request)
        if (null == request.url) {
            request.exception = new Exception("Request URL is null");
            return null;
        }
        // Get a connection
        try {
            return (HttpURLConnection) request.url.openConnection();
        } catch (Exception e) {
            request.exception = e;
            return null;
        }
    }

    /**
     * Every outcome is reported exactly once, either through `handleFailure` or through the given
     * callback, which may itself report a failure. The connection and timeouts are prepared on the
     * caller's thread; the network work runs inside the runnable.
     */
    private void sendRequest(@NonNull final Request request, @NonNull final InternalProcessResponseCallback internalProcessResponseCallback) {
        final HttpURLConnection conn = connectionForRequest(request);
        if (null == conn) {
            // The cause recorded by `connectionForRequest` is attached here, so listeners see why
            // the connection could not be made.
            Exception exception = new Exception("Could not create connection", request.exception);
            SafetyUtil.assertFail(LogLevel.ERROR, "Sender exception: " + exception.getMessage() + " " + (request.exception == null ? "" : request.exception.toString()), exception, false);
            handleFailure(request, null, exception);
            return;
        }

        // A missing, zero or negative value falls back to 15 seconds. A value of 2.5 becomes 2500
        // ms.
        Double connectTimeoutDouble = config.doubleForKey("connectTimeout");
        if (connectTimeoutDouble == null || connectTimeoutDouble <= 0)
            connectTimeoutDouble = 15.0;
        final int connectTimeoutMs = (int) (connectTimeoutDouble * 1000);

        Double readTimeoutDouble = config.doubleForKey("readTimeout");
        // A missing, zero or negative value falls back to 30 seconds.
        if (readTimeoutDouble == null || readTimeoutDouble <= 0)
            readTimeoutDouble = 30.0;
        final int readTimeoutMs = (int) (readTimeoutDouble * 1000);

        // Returns false when the runnable could neither run nor be scheduled; that case is
        // reported after this call.
        boolean ranOrScheduled = SafetyUtil.runInBackground(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                Response response = null;
                InputStream is = null;
                OutputStream os = null;
                try {
                    // Set headers and values
                    for (Map.Entry<String, String> entry : request.headers.entrySet())
                        conn.setRequestProperty(entry.getKey(), entry.getValue());

                    // All connection settings must be applied before the connection is used,
                    // because `HttpURLConnection` rejects most of them once connected.
                    conn.setDoInput(true);
                    conn.setConnectTimeout(connectTimeoutMs);
                    conn.setReadTimeout(readTimeoutMs);
                    conn.setUseCaches(false);

                    Logger.log(LogLevel.DEBUG, TAG, null, "request : ", request.url == null ? "null" : request.url.toString());

                    // A non-empty body selects POST. The fixed streaming length is the
                    // gzip-compressed size that `Request` produced.
                    if (null != request.postBody && request.postBody.length > 0) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setFixedLengthStreamingMode(request.postBody.length);

                        os = new BufferedOutputStream(conn.getOutputStream());
                        os.write(request.postBody);
                        os.flush();
                    } else {
                        // A request with no body is sent as GET.
                        conn.setRequestMethod("GET");
                        conn.connect();
                    }

                    // Get the response
                    response = new Response(conn.getResponseCode(), conn.getResponseMessage(), conn.getHeaderFields());

                    Logger.log(LogLevel.DEBUG, TAG, null, "response code : ", " ", response.message);

                    // If response code is not 2xx, error
                    if ((response.code < 200) || (response.code >= 300)) {
                        String errorString = "Send failed: " + response.code + " " + response.message;

                        // If present, get error data (if > max, ignore it)
                        is = conn.getErrorStream();
                        byte[] errorData = NetworkingUtil.byteArrayFromInputStream(is, 0);

                        // For example, a 120-byte error body is decoded as UTF-8 and appended to
                        // the message. A body of 0 bytes or of 10000 bytes or more is left out.
                        if ((errorData.length > 0) && (errorData.length < MAX_ERROR_RESPONSE_BYTES)) {
                            response.errorString = new String(errorData, Constants.CHARSET_UTF_8);
                            errorString += " " + response.errorString;
                        }
                        Exception exception = new RuntimeException(errorString);
                        handleFailure(request, response, exception);
                        // Returning here still runs the `finally` block, which closes the streams
                        // and disconnects.
                        return;
                    }

                    // Content encoding
                    String contentEncoding = conn.getContentEncoding();

                    // Get input
                    is = conn.getInputStream();

                    // If the response is gzip encoded, use gzip stream
                    if ("gzip".equalsIgnoreCase(contentEncoding)) {
                        is = new GZIPInputStream(is, 8192);
                    }
                    // Store the data that was returned...
                    response.data = NetworkingUtil.byteArrayFromInputStream(is, 0);
                    // This runs on the background thread. The callback parses `response.data` and
                    // posts either a success or a failure to the main handler.
                    internalProcessResponseCallback.processResponse(response);
                } catch (Exception exception) {
                    // Any exception is caught here, whether it comes from setup, I/O or parsing
                    // inside `processResponse`. `response` is null if the failure happened before
                    // the status line was read.
                    handleFailure(request, response, exception);
                } finally {
                    // Streams are closed before `disconnect`, so the connection is released last,
                    // on every path.
                    SafetyUtil.closeSafely(is, true);
                    SafetyUtil.closeSafely(os, true);
                    conn.disconnect();
                }
            }

        });
        // A rejected runnable is reported as a failure, so the caller still gets exactly one
        // outcome for the returned id.
        if (!ranOrScheduled) {
            Exception exception = new RejectedExecutionException("Request runnable rejected");
            SafetyUtil.assertFail(LogLevel.ERROR, "Sender exception", exception, true);
            handleFailure(request, null, exception);
        }
    }

    /**
     * Sends a set of queued up events to the server.
     * If the optional successCallback is provided, it will be called upon success.
     * If the optional failureCallback is provided, it will be called upon failure.
     *
     * @param jsonEvents        JSON array of events to send to the server
     * @param timeZone          String representing the user's time zone.
     * @param successCallback   An optional callback that will be called upon the successful send.
     * @param failureCallback   An optional callback that will be called upon failure to send.
     */
    @NonNull
    UUID sendEvents(@NonNull final JSONArray jsonEvents, @Nullable String timeZone,
                    @Nullable final WeakReference<SuccessJsonArrayCallback> successCallback,
                    @Nullable final WeakReference<FailureCallback> failureCallback) {
        // The timestamp is milliseconds since the epoch. The time zone is only added when
        // `StringUtil` accepts it as valid.
        Map<String, String> queryParams = new HashMap<>();

        queryParams.put("clientSendTimestamp", String.valueOf(System.currentTimeMillis()));
        if (StringUtil.isValid(timeZone))
            queryParams.put("clientTimeZone", timeZone);

        // The events array becomes a gzip-compressed JSON body, which makes the request a POST.
        final Request request = new Request(Request.Type.EVENTS, uriEvents, null, queryParams, jsonEvents, null, null, null, failureCallback);

        // A request that could not be built is still reported asynchronously through
        // `handleFailure`. The returned id matches the one the failure callback receives.
        if (null != request.exception) {
            handleFailure(request, null, request.exception);
            return request.uuid;
        }

        sendRequest(request, new InternalProcessResponseCallback() {
            @Override
            public void processResponse(@NonNull Response response) {
                JSONArray jsonObject = null;
                // An empty or missing body counts as success, with a null array passed on.
                if ((response.data != null) && (response.data.length > 0)) {
                    // Deserialize into JSONArray for consumers
                    try {
                        String responseString = new String(response.data, Constants.CHARSET_UTF_8);
                        jsonObject = new JSONArray(responseString);
                    } catch (Exception cause) {
                        // A parse failure turns the whole request into a failure, so the success
                        // listener is not called.
                        Exception exception = new InvalidObjectException("Could not deserialize event response");
                        exception.initCause(cause);
                        handleFailure(request, response, exception);
                        return;
                    }
                }
                handleSuccessJsonArray(successCallback, request, response, jsonObject);
            }

        });

        // Returns before any outcome is known; the listeners later receive this same id.
        return request.uuid;
    }

    /**
     * This method fetches an app configuration as JSON
     *
     * @param pathParams      path params for the configuration
     * @param lastModified    The last modified date since this app config was recently fetched can be available in
     *                        configuration controls.If available app config will be send in response only
     *                        if it is more recent than lastModified date. Can be null.
     * @param successCallback Callback containing a JSONObject.
     * @param failureCallback An optional callback that will be called upon failure to send.
     */
    @NonNull
    UUID requestConfigWithParams(@NonNull final ArrayList<String> pathParams,
                                 Long lastModified,
                                 @NonNull final WeakReference<SuccessJsonCallback> successCallback,
                                 @Nullable final WeakReference<FailureCallback> failureCallback) {

        // Path params are appended after the base path, so ["a","b"] gives .../appConfig/a/b with
        // the `_ak` query kept. A config request has no body, so it is sent as GET.
        final Request request = new Request(Request.Type.CONFIG, uriConfig, pathParams, null, null, null, null, null, failureCallback);

        if (null != request.exception) {
            handleFailure(request, null, request.exception);
            return request.uuid;
        }
        // The millis value is formatted as an HTTP date. A server that answers 304 sends the
        // request down the failure path.
        if (lastModified != null) {
            String lastModifiedHttpString = NetworkingUtil.httpDateStringFromMillis(lastModified);
            request.headers.put("If-Modified-Since", lastModifiedHttpString);
        }

        sendRequest(request, new InternalProcessResponseCallback() {
            @Override
            public void processResponse(@NonNull Response response) {
                // Unlike the events path, an empty body yields an empty `JSONObject` rather than
                // null.
                JSONObject jsonObject = new JSONObject();
                if (response.data != null && response.data.length > 0) {
                    // Convert to JSONObject
                    try {
                        String responseString = new String(response.data, Constants.CHARSET_UTF_8);
                        jsonObject = new JSONObject(responseString);
                    } catch (Exception cause) {
                        Exception exception = new InvalidObjectException("Could not deserialize config response");
                        exception.initCause(cause);
                        handleFailure(request, response, exception);
                        return;
                    }
                }
                handleSuccessJson(successCallback, request, response, jsonObject);
            }
        });

        return request.uuid;
    }

    /**
     * Handle success response on the main queue
     *
     * @param successCallback The optional callback to notify
     * @param request         The request that succeeded
     * @param response        The HTTP response object
     * @param data            The regular data response of the JSONArray
     */
    private void handleSuccessJsonArray(@Nullable final WeakReference<SuccessJsonArrayCallback> successCallback, @NonNull final Request request, @NonNull final Response response, @NonNull final JSONArray data) {
        // The listener is called first, then the result is recorded, then the hook runs, all on
        // the main handler. The order matters: the hook already sees the updated history.
        SafetyUtil.runAsyncOnHandler(SafetyUtil.sMainHandler, new SafetyUtil.SafeRunnable() {

            @MainThread
            @Override
            public void runImpl() {

                SafetyUtil.assertOnMain();

                SuccessJsonArrayCallback callback = null;
                if (null != successCallback) callback = successCallback.get();
                if (null != callback)
                    callback.onSendSuccessJsonArray(Sender.this, request.uuid, response, data);

                Runnable postCallbackHook = null;
                // Only event requests are recorded here. A config request that reaches this method
                // triggers an assertion instead.
                if (Request.Type.EVENTS.equals(request.type)) {
                    if (null != eventHistory) {
                        ++eventHistory.successCount;
                        eventHistory.results.add(new History.Entry<>(request, response, data, null));
                        if (null != eventHistory.postCallbackHook) {
                            postCallbackHook = eventHistory.postCallbackHook.get();
                        }
                    }
                } else {
                    SafetyUtil.assertFail(LogLevel.ERROR, "Config success expects JSONObject but received JSONArray", null, false);
                }
                if (null != postCallbackHook) {
                    postCallbackHook.run();
                }
            }
        });
    }

    /**
     * Mirrors `handleSuccessJsonArray`, but for `JSONObject` results, and records only non-event
     * requests in `configHistory`.
     */
    private void handleSuccessJson(@Nullable final WeakReference<SuccessJsonCallback> successCallback, @NonNull final Request request, @NonNull final Response response, @NonNull final JSONObject data) {
        SafetyUtil.runAsyncOnHandler(SafetyUtil.sMainHandler, new SafetyUtil.SafeRunnable() {

            @MainThread
            @Override
            public void runImpl() {

                SafetyUtil.assertOnMain();

                SuccessJsonCallback callback = null;
                if (null != successCallback) callback = successCallback.get();
                if (null != callback)
                    callback.onSendSuccessJson(Sender.this, request.uuid, response, data);
                Runnable postCallbackHook = null;
                // Event requests are not expected here; they only trigger an assertion and leave
                // `eventHistory` unchanged.
                if (Request.Type.EVENTS.equals(request.type)) {
                    SafetyUtil.assertFail(LogLevel.ERROR, "Event success expects JSONArray but received JSONObject", null, false);
                } else {
                    if (null != configHistory) {
                        ++configHistory.successCount;
                        configHistory.results.add(new History.Entry<>(request, response, data, null));
                        if (null != configHistory.postCallbackHook) {
                            postCallbackHook = configHistory.postCallbackHook.get();
                        }
                    }
                }
                if (null != postCallbackHook) {
                    postCallbackHook.run();
                }
            }
        });
    }

    /**
     * Handle failure on the main queue
     *
     * @param request   The request that failed
     * @param response  The response (if one occurred)
     * @param exception The cause of the failure
     */
    private void handleFailure(@NonNull final Request request, @Nullable final Response response, @NonNull final Exception exception) {
        SafetyUtil.runAsyncOnHandler(SafetyUtil.sMainHandler, new SafetyUtil.SafeRunnable() {

            @MainThread
            @Override
            public void runImpl() {

                SafetyUtil.assertOnMain();

                FailureCallback callback = null;
                if (null != request.weakFailureCallback) callback = request.weakFailureCallback.get();
                if (null != callback)
                    callback.onSendFailure(Sender.this, request.uuid, response, exception);

                Runnable postCallbackHook = null;
                // Any type other than EVENTS is counted in `configHistory`.
                if (Request.Type.EVENTS.equals(request.type)) {
                    if (null != eventHistory) {
                        ++eventHistory.failCount;
                        eventHistory.results.add(new History.Entry<JSONArray>(request, response, null, exception));
                        if (null != eventHistory.postCallbackHook) {
                            postCallbackHook = eventHistory.postCallbackHook.get();
                        }
                    }

                } else {
                    if (null != configHistory) {
                        ++configHistory.failCount;
                        configHistory.results.add(new History.Entry<JSONObject>(request, response, null, exception));
                        if (null != configHistory.postCallbackHook) {
                            postCallbackHook = configHistory.postCallbackHook.get();
                        }
                    }
                }
                if (null != postCallbackHook) {
                    postCallbackHook.run();
                }
            }
        });
    }

    /**
     * `code`, `message` and `headers` are fixed when the status line is read. `data` is filled
     * only for 2xx replies, and `errorString` only for small, non-empty error bodies.
     */
    static class Response {
        final int code;
        final String message;
        final Map<String, List<String>> headers;
        byte[] data;

        String errorString;

        /**
         * The constructor is private, so only `Sender` creates responses.
         */
        private Response(int code, String message, Map<String, List<String>> headers) {
            super();
            this.code = code;
            this.message = message;
            this.headers = headers;
        }
    }

    /**
     * Built fully in its constructor: final URL, headers and compressed body. A non-null
     * `exception` marks the request as unusable, and callers check it right after construction.
     */
    protected static class Request {
        /**
         * This is a source-only annotation restricting `type` to the string constants below;
         * nothing about it exists at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
            String CONFIG = "config";
            String EVENTS = "events";
        }

        @NonNull
        final UUID uuid;
        @NonNull
        final @Type
        String type;
        @Nullable
        final URL url;
        @Nullable
        final WeakReference<FailureCallback> weakFailureCallback;
        @NonNull
        final Map<String, String> headers = new HashMap<>();
        @Nullable
        byte[] postBody;
        @Nullable
        Exception exception;

        /**
         * URL construction runs first and returns early on failure. Only a valid URL proceeds to
         * body encoding, which fills `postBody` and the content headers.
         */
        private Request(@NonNull @Type String description, @Nullable Uri uri, @Nullable List<String> pathParamsToAdd, @Nullable Map<String, String> queryParamsToAdd, @Nullable JSONArray postJson, @Nullable JSONObject postJsonObject, @Nullable byte[] postData, @Nullable String postDataMimeType, @Nullable WeakReference<FailureCallback> weakFailureCallback) {
            super();
            this.uuid = UUID.randomUUID();
            this.type = description;

            this.weakFailureCallback = weakFailureCallback;
            String checkString = (uri == null ? null : uri.toString());
            URL checkURL = null;
            try {
                // Path params are ignored when the base URI is null; that case then fails with the
                // null check below.
                if (pathParamsToAdd != null && uri != null) {
                    Uri.Builder builder = uri.buildUpon();
                    for (String path : pathParamsToAdd) {
                        builder.appendPath(path);
                    }
                    uri = builder.build();
                }
                if (queryParamsToAdd != null)
                    uri = NetworkingUtil.addQueryParams(queryParamsToAdd, uri);
                // A null URI is turned into an exception so the catch records it the same way as a
                // malformed URL.
                if (uri == null)
                    throw new NullPointerException("Uri null");
                checkString = uri.toString(); // String includes query params
                // Creating a `java.net.URL` throws for strings it cannot accept, such as an
                // unknown protocol, so such URLs are caught here.
                checkURL = new URL(checkString);
            } catch (Exception e) {
                // The first recorded cause is kept; later checks never overwrite it.
                if (exception == null)
                    exception = e;
                SafetyUtil.assertFail(LogLevel.ERROR, "Sender issue with " + description + " url: " + checkString + " paths: " + (pathParamsToAdd == null ? "null" : pathParamsToAdd.toString()) + " queries: " + (queryParamsToAdd == null ? "null" : queryParamsToAdd.toString()), e, false);
            }
            // `url` stays null after a failure, and `connectionForRequest` then rejects the
            // request.
            this.url = checkURL;
            if (null != exception) {
                return;
            }
            postBody = null;

            // Check to see if any outgoing model objects exist
            if (null == postJson && null == postJsonObject && null == postData) {
                return;
            }

            // Check to see if both postData and postDataMimeType existence is correct
            if ((postData == null) ^ !StringUtil.isValid(postDataMimeType)) {
                Exception anException = new RuntimeException("Unable to send request, postData and postDataMimeType must exist as pair.");
                if (exception == null)
                    exception = anException;
                SafetyUtil.assertFail(LogLevel.ERROR, "Sender exception", anException, true);
                return;
            }

            // Check to see if both postJson and postData exist... then either are used individually
            String jsonString = null;

            // Check has JSON
            if ((postJson != null) && (null == (jsonString = postJson.toString()))) {
                Exception anException = new RuntimeException("Unable to send request, could not serialize JSON");
                if (exception == null)
                    exception = anException;
                SafetyUtil.assertFail(LogLevel.ERROR, "Sender exception", anException, true);
                return;
            }

            // Check has JSONObject
            if ((postJsonObject != null) && (null == (jsonString = postJsonObject.toString()))) {
                Exception anException = new RuntimeException("Unable to send request, could not serialize JSON");
                if (exception == null)
                    exception = anException;
                SafetyUtil.assertFail(LogLevel.ERROR, "Sender exception", anException, true);
                return;
            }


            // When both JSON forms are given, `jsonString` holds the object's text, because the
            // second check overwrites it.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipBodyByteStream = null;
            try {
                gzipBodyByteStream = new GZIPOutputStream(byteStream);
                // JSON plus raw data becomes a multipart body. The request's UUID serves as the
                // boundary, so it differs per request.
                if (jsonString != null && postData != null) {
                    String uuid = this.uuid.toString();
                    headers.put("Content-Type", "multipart/form-data; boundary=" + uuid);


                    gzipBodyByteStream.write(("--" + uuid + "\r\n").getBytes(Constants.CHARSET_UTF_8));
                    gzipBodyByteStream.write("Content-Disposition: form-data; name=\"meta\"\r\n".getBytes(Constants.CHARSET_UTF_8));

                    //Data part.
                    gzipBodyByteStream.write("Content-Type: application/json\r\n\r\n".getBytes(Constants.CHARSET_UTF_8));

                    gzipBodyByteStream.write(jsonString.getBytes(Constants.CHARSET_UTF_8));
                    gzipBodyByteStream.write("\r\n".getBytes(Constants.CHARSET_UTF_8));
                    //Payload part.
                    String payloadName = "undefined";
                    // The part name is the MIME type's main type, so "image/png" gives "image". A
                    // type with no slash, or one starting with "/", keeps the name "undefined".
                    int subTypeIndex = postDataMimeType.indexOf('/');
                    if (subTypeIndex > 0) {
                        payloadName = postDataMimeType.substring(0, subTypeIndex);
                    }
                    gzipBodyByteStream.write(("--" + uuid + "\r\n").getBytes(Constants.CHARSET_UTF_8));
                    gzipBodyByteStream.write(("Content-Disposition: form-data; name=\"" + payloadName + "\"; size=" + String.valueOf(postData.length) + "\r\n").getBytes(Constants.CHARSET_UTF_8));

                    gzipBodyByteStream.write(("Content-Type: " + postDataMimeType + "\r\n\r\n").getBytes(Constants.CHARSET_UTF_8));

                    gzipBodyByteStream.write(postData);
                    gzipBodyByteStream.write("\r\n".getBytes(Constants.CHARSET_UTF_8));


                    // The trailing "--" marks the closing boundary, ending the multipart body.
                    gzipBodyByteStream.write(("--" + uuid + "--\r\n").getBytes(Constants.CHARSET_UTF_8));
                } else if (jsonString != null) {
                    // When there is JSON only, the JSON text alone is compressed.
                    headers.put("Content-Type", "application/json;charset=utf-8");
                    gzipBodyByteStream.write(jsonString.getBytes(Constants.CHARSET_UTF_8));
                } else {
                    // When there is raw data only, it is sent with its own MIME type.
                    headers.put("Content-Type", postDataMimeType);
                    gzipBodyByteStream.write(postData);
                }
                gzipBodyByteStream.flush();
                // Closing writes the gzip trailer. Without it, `toByteArray` would return an
                // incomplete stream.
                gzipBodyByteStream.close();
                postBody = byteStream.toByteArray();
                // This header is set only after the body is complete. On an exception, `postBody`
                // remains null and the header is never added.
                headers.put("Content-Encoding", "gzip");
            } catch (Exception gzipBodyByteStreamException) {
                if (exception == null)
                    exception = gzipBodyByteStreamException;
                SafetyUtil.assertFail(LogLevel.ERROR, "Sender exception, unable to create request", gzipBodyByteStreamException, true);
                return;
            } finally {
                // Runs on every path, including early exceptions, where the gzip stream may still
                // be open or was never created.
                SafetyUtil.closeSafely(gzipBodyByteStream, true);
            }
        }
    }

    /**
     * Callback interface for receiving failure notifications.
     */
    interface FailureCallback {
        /**
         * Callback invoked in case of a send failure.
         *
         * @param sender    The sender.
         * @param requestId The requestId.
         * @param response  The response.
         * @param exception A description of the error.
         */
        void onSendFailure(@NonNull Object sender, @NonNull UUID requestId, @Nullable Response response, @NonNull Exception exception);
    }

    /**
     * Callback interface for receiving success notifications, JSONObject as result.
     */
    interface SuccessJsonCallback {
        /**
         * Callback invoked in case of a send success.
         *
         * @param sender         The sender.
         * @param requestId      The requestId.
         * @param response       The response.
         * @param resultObject   The resultObject.
         */
        void onSendSuccessJson(@NonNull Object sender, @NonNull UUID requestId, @NonNull Response response, @NonNull JSONObject resultObject);
    }

    /**
     * Callback interface for receiving success notifications, JSONArray as result (typically events).
     */
    interface SuccessJsonArrayCallback {
        /**
         * Callback invoked in case of a send success.
         *
         * @param sender         The sender.
         * @param requestId      The requestId.
         * @param response       The response.
         * @param resultObject   The resultObject.
         */
        void onSendSuccessJsonArray(@NonNull Object sender, @NonNull UUID requestId, @NonNull Response response, @NonNull JSONArray resultObject);
    }

    /**
     * Invoked on the background thread, and only for 2xx replies whose body has been read into
     * `response.data`.
     */
    private interface InternalProcessResponseCallback {
        void processResponse(@NonNull Response response);
    }


}
