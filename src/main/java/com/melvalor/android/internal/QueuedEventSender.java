package com.melvalor.android.internal;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.DeviceUtil;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.NetworkingUtil;
import com.melvalor.android.internal.util.Persistence;
import com.melvalor.android.internal.util.SafetyUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class QueuedEventSender {
    private static final String TAG = "Events";
    private static final String EVENTS_FILENAME = "Melvalor-events";

    // Largest estimated size of the events in a single request; larger single events are dropped.
    private static final int MAX_ESTIMATED_BYTES_IN_HTTP_REQUEST = 100 * 1024;
    // Largest estimated size of all queued events; the oldest ones are dropped beyond it.
    private static final int MAX_ESTIMATED_BYTES_IN_QUEUE = 1024 * 1024;
    private static final int MAX_EVENTS_IN_BATCH = 50;

    private ArrayList<JSONObject> eventQueue = new ArrayList<>();
    private int estimatedBytesInEventQueue;

    volatile WeakReference<Sender.SuccessJsonArrayCallback> weakSuccessCallback;
    volatile WeakReference<Sender.FailureCallback> weakFailureCallback;
    /**
     * Sender is handed only weak references to this callback and the failure callback, so these
     * final fields are what keep them reachable while a batch is in flight.
     */
    private final Sender.SuccessJsonArrayCallback sendSuccessCallback = new Sender.SuccessJsonArrayCallback() {
        @MainThread
        @Override
        public void onSendSuccessJsonArray(
                @NonNull Object sender, @NonNull UUID uuid,
                @NonNull Sender.Response response, @NonNull JSONArray eventResponses) {
            SafetyUtil.assertOnMain();
            // Ignores responses from a replaced sender or for a batch that is no longer current.
            // After clear() the uuid is null, so any late response fails the equals check and is
            // dropped.
            if (sender != QueuedEventSender.this.sender || !uuid.equals(QueuedEventSender.this.uuid)) { return; }

            // We've successfully sent these events.  If there are more events to send, send them now.
            Logger.log(
                    LogLevel.INFO, TAG, null, "Successfully sent ", Integer.toString(eventsInFlight.length()),
                    " events.");

            handleSuccessCallback(uuid, response, eventResponses);

            // The timer is cancelled so sendQueuedEventsUnlessAlreadyDelayed sends right away
            // instead of waiting out a pending backoff.
            nextQueueSendTimer.cancel();
            queueSendDelayMs = 0L;
            eventsInFlight = null;
            QueuedEventSender.this.uuid = null;

            sendQueuedEventsUnlessAlreadyDelayed();
        }
    };
    private final Sender.FailureCallback sendFailureCallback = new Sender.FailureCallback() {
        @MainThread
        @Override
        public void onSendFailure(
                @NonNull Object sender, @NonNull UUID uuid,
                @Nullable Sender.Response response, @NonNull Exception exception) {
            SafetyUtil.assertOnMain();
            if (sender != QueuedEventSender.this.sender || !uuid.equals(QueuedEventSender.this.uuid)) { return; }

            handleFailureCallback(uuid, response, exception);

            int errorType = NetworkingUtil.connectivityProblemForError(exception);
            if (errorType != NetworkingUtil.ConnectivityProblem.NONE) {
                // The failed batch goes back at the head of the queue so it is retried first.
                // Trimming also drops from the head, so these events are the first lost if the
                // queue is over its limits.
                Logger.log(
                        LogLevel.INFO, TAG, null, "Re-enqueuing ", Integer.toString(eventsInFlight.length()),
                        " events to send later: ", exception.toString());
                // These events failed to send, and they should be re-enqueued.
                // Re-enqueue them at the head of the queue so they're retried first.
                addEventsToQueue(eventsInFlight, 0);
                // Exponential backoff. The first connectivity failure waits minDelayOnFailureMs,
                // and each further one doubles the wait up to maxDelayOnFailureMs. With the
                // defaults that is 1000, 2000, 4000 ... 512000, then 600000 ms.
                if (queueSendDelayMs < minDelayOnFailureMs) {
                    queueSendDelayMs = minDelayOnFailureMs;
                }
                else {
                    queueSendDelayMs = Math.min(queueSendDelayMs * 2, maxDelayOnFailureMs);
                }
                // eventsInFlight must be null before sendQueuedEventsAfterDelay, which does
                // nothing while a batch is in flight.
                eventsInFlight = null;
                QueuedEventSender.this.uuid = null;

                nextQueueSendTimer.cancel();
                sendQueuedEventsAfterDelay();
            } else {
                // It didn't re-enqueue, the data was probably bad. Drop the events.
                Logger.log(
                        LogLevel.ERROR, TAG, null, "Dropping ", Integer.toString(eventsInFlight.length()),
                        " events that failed to send: ", exception.toString());

                // Other errors are not retried. The delay is reset so the next batch is not held
                // back.
                queueSendDelayMs = 0L;
                eventsInFlight = null;
                QueuedEventSender.this.uuid = null;

                nextQueueSendTimer.cancel();
                sendQueuedEventsUnlessAlreadyDelayed();
            }
        }
    };

    private Config config;
    private Sender sender;
    private int throttleLimit;
    private long throttleIntervalMs;
    private int maxEventsInQueue;
    private long delayOnResumeMs;

    // On failure, the send delay grows exponentially from minDelayOnFailureMs up to maxDelayOnFailureMs
    // default: [1, 600] seconds
    private long minDelayOnFailureMs;
    private long maxDelayOnFailureMs;

    // If events are added, and started is true, we'll schedule some of these events to be sent
    // if we're not over quota as defined by throttleLimit, throttleIntervalMs.
    private boolean started;

    // Fires a delayed send of the queued events
    private final SafetyUtil.Timer nextQueueSendTimer = new SafetyUtil.Timer(SafetyUtil.sMainHandler,
            new SafetyUtil.SafeRunnable() {
        @Override
        public void runImpl() {
            if (nextQueueSendTimer.isCancelledOrNotStarted()) {
                return;
            }
            // Marks the timer as no longer pending before sending, so
            // sendQueuedEventsUnlessAlreadyDelayed may send directly afterwards.
            nextQueueSendTimer.cancel();
            sendQueuedEvents();
        }
    });

    // After failures, we'll raise the delay exponentially up to some maximum
    // After a successful one following a failure, we'll reduce this delay to 0.
    private long queueSendDelayMs;

    // At any given time, send only one batch of events
    private UUID uuid;
    private JSONArray eventsInFlight;

    // We must throttle the number of events that are "added" to us.
    private long countAddedIntervalStartMs;
    private int countAddedThisInterval;

    QueuedEventSender() {
        // The saved events must be read before reset(), because reset() calls clear(), which
        // deletes this file.
        JSONArray events = Persistence.loadJSONArrayFromFile(EVENTS_FILENAME);
        reset();
        if (events != null) {
            addEventsToQueue(events, 0);
        }
    }

    void reset() {
        queueSendDelayMs = 0;
        delayOnResumeMs = 0;
        throttleIntervalMs = 10000;
        throttleLimit = 50;
        maxEventsInQueue = 1000;
        minDelayOnFailureMs = 1000;
        maxDelayOnFailureMs = 600000;
        started = false;
        nextQueueSendTimer.cancel();
        clear();
        weakSuccessCallback = null;
        weakFailureCallback = null;

        config = DependencyManager.getConfig();
        sender = DependencyManager.getSender();
        updateConfig();
    }

    void clear() {
        uuid = null;
        eventsInFlight = null;
        eventQueue.clear();
        estimatedBytesInEventQueue = 0;

        countAddedIntervalStartMs = 0;
        countAddedThisInterval = 0;
        deleteFile();
    }

    void updateConfig() {
        if (config == null) { return; }

        Number n;

        n = (Number) config.objectForKey(
                Number.class, "delayOnResume", false);
        if (n != null) {
            // Converts seconds to milliseconds, e.g. 2.5 becomes 2500; fractions of a millisecond
            // are truncated.
            delayOnResumeMs = (long)(n.doubleValue() * 1000); // seconds
        }

        n = (Number) config.objectForKey(
                Number.class, "eventThrottleLimit", false);
        if (n != null) {
            throttleLimit = n.intValue();
        }

        n = (Number) config.objectForKey(
                Number.class, "eventThrottleInterval", false);
        if (n != null) {
            throttleIntervalMs = (long)(n.doubleValue() * 1000); // seconds
        }

        n = (Number) config.objectForKey(
                Number.class, "maxEventsInQueue", false);
        if (n != null) {
            maxEventsInQueue = n.intValue();
        }
    }

    @MainThread
    void addEvent(@NonNull JSONObject event){
        SafetyUtil.assertOnMain();
        // A null event is reported to the failure listener with a null uuid.
        if (event == null) {
            SafetyUtil.assertFail(LogLevel.OFF, "No event to send.", null, false);
            handleFailureCallback(null, null, new RuntimeException("No event to send."));
            return;
        }

        /******** Throttle ********/
        Long timestamp = JSONUtil.getLong(event, "timestamp");
        if(timestamp == null) {
            Logger.log(LogLevel.DEBUG, TAG, null, "Timestamp missing from event");
            timestamp = System.currentTimeMillis();
        }

        // The throttle uses a fixed window that starts at the first event's own timestamp, not the
        // wall clock, and does not slide. A zero start means no window is open yet. An event
        // stamped earlier than the start gives a negative difference and counts in the current
        // window.
        if(countAddedIntervalStartMs != 0 && timestamp - countAddedIntervalStartMs <= throttleIntervalMs) {
            // Throttle
            countAddedThisInterval += 1;
            // The count grows before the check, so dropped events also use up the window. With the
            // defaults (50 per 10000 ms), the first event at t=0 opens a window. Events 2 to 50 up
            // to t=10000 are kept, the 51st is dropped, and the first event after t=10000 opens a
            // new window.
            if(countAddedThisInterval > throttleLimit) {
                Logger.log(
                        LogLevel.ERROR, TAG, null, "Dropping event, exceeded ",
                        Integer.toString(throttleLimit), " events / ", Long.toString(throttleIntervalMs), " ms");
                return;
            }
        } else {
            // Restart count if we moved past the restart threshold
            countAddedIntervalStartMs = timestamp;
            countAddedThisInterval = 1;
        }

        JSONArray eventsArray = new JSONArray();
        eventsArray.put(event);

        enqueueEventsWithoutTriggeringSend(eventsArray);
        sendQueuedEventsUnlessAlreadyDelayed();
    }

    @MainThread
    void startSendingQueuedEvents() {
        SafetyUtil.assertOnMain();
        // delayOnResumeMs applies only on the change from stopped to started. Calling this again
        // while started keeps the current backoff.
        if (started == false) {
            Logger.log(LogLevel.DEBUG, TAG, null, "Allowing sending/attempting");
            // On startup, wait a bit before the first send
            queueSendDelayMs = delayOnResumeMs;
            started = true;
        }
        // if there's already an event batch in flight, don't do anything; otherwise, schedule a send
        // after a delay using whatever queueSendDelayMs was preserved/set prior to this
        sendQueuedEventsAfterDelay();
    }

    @MainThread
    void stopSendingQueuedEvents() {
        SafetyUtil.assertOnMain();
        nextQueueSendTimer.cancel();
        if (started) {
            Logger.log(LogLevel.DEBUG, TAG, null, "Disallowing sending/attempting");
        }
        started = false;
    }

    void deleteFile() {
        Persistence.deleteFilename(EVENTS_FILENAME);
    }

    @MainThread
    void saveToFile() {
        SafetyUtil.assertOnMain();
        // ArrayList.toString wraps each JSONObject's JSON text in brackets with ", " between them,
        // which yields a JSON array. Only queued events are saved; the batch in flight is not.
        String json = eventQueue.toString();
        Persistence.saveRawJSONToFile(EVENTS_FILENAME, json);
    }

    private void enqueueEventsWithoutTriggeringSend(@NonNull JSONArray eventsArray){
        addEventsToQueue(eventsArray, eventQueue.size());
    }

    // Schedules a send after queueSendDelayMs, unless a batch is in flight or sending hasn't started.

    private void sendQueuedEventsAfterDelay(){
        if (eventsInFlight != null) { return; }
        if (!started) { return; }
        nextQueueSendTimer.restartWithDelay(queueSendDelayMs);
    }

    /**
     * A batch in flight, or a timer already scheduled, will trigger the next send itself. Sending
     * immediately here would bypass the backoff.
     */
    private void sendQueuedEventsUnlessAlreadyDelayed(){
        if (eventsInFlight != null) { return; }
        // If a delayed send is already scheduled, let the timer trigger it
        if(!nextQueueSendTimer.isCancelledOrNotStarted()) { return; }
        if (!started) { return; }
        sendQueuedEvents();
    }

    @MainThread
    private void sendQueuedEvents() {
        SafetyUtil.assertOnMain();
        // Don't do anything if there's already some event batch in flight
        if (eventsInFlight != null){ return; }

        // With nothing to send or no events endpoint, the backoff is reset so the next event is
        // sent without delay. Events stay queued when the endpoint is missing.
        if(eventQueue.size() == 0) {
            queueSendDelayMs = 0;
            return;
        }

        if(sender.uriEvents == null) {
            queueSendDelayMs = 0;
            return;
        }

        JSONArray events = takeEvents();

        if(events.length() > 0){
            Logger.log(LogLevel.DEBUG, TAG, null, "Attempting to send ", Integer.toString(events.length()), " events");
            eventsInFlight = events;
            uuid = sender.sendEvents(
                    events, DeviceUtil.timeZoneString(),
                    new WeakReference<Sender.SuccessJsonArrayCallback>(sendSuccessCallback),
                    new WeakReference<Sender.FailureCallback>(sendFailureCallback));
        }
    }

    @NonNull
    private JSONArray takeEvents(){
        JSONArray eventsInRequest = new JSONArray();
        JSONObject event;

        int bytesInNewRequest = 0;
        int bytesTaken = 0;
        int index;
        // Every break happens before put, so the loop ends with index equal to the number of
        // events taken, and the subList clear removes exactly those. For example, with 40 KB
        // events the totals run 40, 80, then 120 KB > 100 KB, so the loop breaks at index 2 and
        // two events are sent. Index 50 breaks too, so a batch holds at most 50 events.
        for(index = 0; index < eventQueue.size(); index++){
            event = eventQueue.get(index);
            bytesInNewRequest += estimateSizeOfEvent(event);
            // There must be a maximum size that we can actually send for any event.
            // If the current size is under that maximum, then build a request as large as possible.
            // This may mean multiple batches if there are more than MAX_EVENTS_IN_BATCH events,
            // multiple batches if the maximum request size would be exceeded in serialized form,
            // or a single batch otherwise.
            boolean currentSizeUnderThreshold = bytesInNewRequest <= MAX_ESTIMATED_BYTES_IN_HTTP_REQUEST;

            // If we're over the max size, do not add this event to the request.
            if (currentSizeUnderThreshold == false) {
                break;
            }

            // If we've reached a maximum batch size, do not add this event to the request.
            if (index >= MAX_EVENTS_IN_BATCH) {
                break;
            }

            eventsInRequest.put(event);
            bytesTaken = bytesInNewRequest;
        }

        // Remove used events.
        eventQueue.subList(0, index).clear();
        // bytesInNewRequest also counts the event that was rejected, so only bytesTaken is
        // subtracted.
        estimatedBytesInEventQueue -= bytesTaken;
        return eventsInRequest;
    }

    // Drops entries that aren't JSONObject events or are too large for a single request,
    // then inserts the remaining events into the queue at the given index.

    private void addEventsToQueue(@NonNull JSONArray events, int index){
        ArrayList<JSONObject> newEventQueue = new ArrayList<>();
        int newEstimatedBytesInEventQueue = 0;

        JSONObject event;
        for(int i = 0; i < events.length(); i++) {
            event = JSONUtil.arrayGetJSONObject(events, i);

            // If this was special JSON that is not a JSONObject corresponding to an event.
            if (event == null) {
                Object bad = JSONUtil.arrayGet(events, i);
                Logger.log(
                        LogLevel.ERROR, TAG, null,
                        "Dropping non-JSONObject event: ", bad != null ? bad.toString() : null);
                continue;
            }
            int estimatedSizeOfThisEvent = estimateSizeOfEvent(event);

            // If this event is impossibly large, drop it.
            if (estimatedSizeOfThisEvent > MAX_ESTIMATED_BYTES_IN_HTTP_REQUEST) {
                Logger.log(
                        LogLevel.ERROR, TAG, null, "Dropping an event that is too large to fit in a single request");
                continue;
            }

            newEstimatedBytesInEventQueue += estimatedSizeOfThisEvent;
            newEventQueue.add(event);
        }

        // The byte total must include the new events before trimExcessEvents reads it.
        estimatedBytesInEventQueue += newEstimatedBytesInEventQueue;
        if (newEventQueue.size() > 0) {
            Logger.log(
                    LogLevel.INFO, TAG, null, "Enqueuing ", Integer.toString(newEventQueue.size()),
                    " events.");

            // insert events into queue and trim it to its limits.
            eventQueue.addAll(index, newEventQueue);
            trimExcessEvents();
        }
    }

    private int estimateSizeOfEvent(@NonNull JSONObject event) {
        // The size is the UTF-8 byte length of the compact JSON text, so a non-ASCII character
        // counts as 2 to 4 bytes.
        return event.toString().getBytes(Constants.CHARSET_UTF_8).length;
    }

    private void trimExcessEvents() {
        // Each excess event's size is subtracted before the events are removed from the head, so
        // estimatedBytesInEventQueue stays consistent.
        boolean trimmedBecauseEventCount = eventQueue.size() > maxEventsInQueue;
        // First trim by number of events.
        if (trimmedBecauseEventCount) {
            Logger.log(
                    LogLevel.ERROR, TAG, null, "The number of queued events ",
                    Integer.toString(eventQueue.size()), " exceeded the limit ",
                    Integer.toString(maxEventsInQueue), ", dropping the excess.");
            // remove the extra, oldest elements.
            int excessCount = eventQueue.size() - maxEventsInQueue;
            for (int i = 0; i < excessCount; i++) {
                estimatedBytesInEventQueue -= estimateSizeOfEvent(eventQueue.get(i));
            }
            eventQueue.subList(0, excessCount).clear();
        }
        // If we need to trim by bytes, create an estimate of how many events will need to be removed.
        // Prefer to be conservative and only trim less than or equal to the events needed.
        if (!trimmedBecauseEventCount && estimatedBytesInEventQueue <= MAX_ESTIMATED_BYTES_IN_QUEUE) {
            return;
        }
        // Removes the oldest events until the estimate is at most 1 MB. This also runs after a
        // count trim. For example, 1100 KB queued with 60 KB events at the head: two are removed,
        // leaving 980 KB.
        int expectedBytesAfterTrimming = estimatedBytesInEventQueue;
        int countToRemove = 0;
        for (JSONObject event : eventQueue) {
            // If we have taken enough, then stop.
            if (expectedBytesAfterTrimming <= MAX_ESTIMATED_BYTES_IN_QUEUE) {
                break;
            }
            countToRemove++;
            expectedBytesAfterTrimming -= estimateSizeOfEvent(event);
        }
        if (countToRemove > 0) {
            Logger.log(
                    LogLevel.ERROR, TAG, null,
                    "The number of estimated bytes in the queue exceeded the limit of ",
                    Integer.toString(MAX_ESTIMATED_BYTES_IN_QUEUE), ", dropping ", Integer.toString(countToRemove),
                    " events.");
            eventQueue.subList(0, countToRemove).clear();
        }
        estimatedBytesInEventQueue = expectedBytesAfterTrimming;
    }

    // region Calls to invoke callbacks

    @MainThread
    private void handleSuccessCallback(
            @NonNull UUID uuid, @NonNull Sender.Response response, @NonNull JSONArray eventResponses) {
        SafetyUtil.assertOnMain();
        // Listeners are held weakly. If none is set or it has been collected, nothing is notified.
        if(weakSuccessCallback == null) { return; }
        Sender.SuccessJsonArrayCallback callback = weakSuccessCallback.get();
        if(callback == null) { return; }
        callback.onSendSuccessJsonArray(this, uuid, response, eventResponses);
    }

    @MainThread
    private void handleFailureCallback(@NonNull UUID uuid, @Nullable Sender.Response response, @NonNull Exception e) {
        SafetyUtil.assertOnMain();
        if(weakFailureCallback == null) { return; }
        Sender.FailureCallback callback = weakFailureCallback.get();
        if(callback == null) { return; }
        callback.onSendFailure(this, uuid, response, e);
    }

    // endregion
}
