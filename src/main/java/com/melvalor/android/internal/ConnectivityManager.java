package com.melvalor.android.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;

import java.lang.ref.WeakReference;

/**
 * Information about the state of network connectivity.
 */
class ConnectivityManager {
    private static final String TAG = "ConnectivityManager";

    /**
     * Observer so that an instance may know when network connectivity state changes.
     * An implementation of this should be used via weak reference logic to minimize
     * the likelihood of memory leaks.
     */
    interface ConnectivityCallback {
        /**
         * Called on the main thread when the connectivity state changes.
         *
         * @param isConnected {@code true} if and only if we now have a network connection
         */
        void onConnectivityChange(boolean isConnected);
    }

    /**
     * Weakly referenced observer of connectivity changes, or null if none.
     */
    volatile WeakReference<ConnectivityCallback> weakCallback;

    /** The application context, or null if not available. */
    private Context appContext;

    /** Access to the Android API */
    private android.net.ConnectivityManager androidConnMgr;

    /**
     * Current receiver instance. This is non-NULL if and only if we are registered.
     */
    private BroadcastReceiver receiver;

    /**
     * Current connectivity state.
     */
    private volatile boolean connected;

    /**
     * A hook to be called when we detect connectivity changes after the regular callback.
     */
    private volatile WeakReference<Runnable> postCallbackHook;

    /**
     * Initialize the connectivity manager using the application context.
     */
    ConnectivityManager() {
        // reset() also takes the app context; its stopMonitoring returns early since no receiver
        // exists yet.
        reset();
    }

    /**
     * Stop monitoring, drop the callback and refresh the context and Android connectivity manager.
     */
    void reset() {
        // Unregister first, while appContext still refers to the context the receiver was
        // registered with.
        stopMonitoring();
        weakCallback = null;
        // A null context leaves androidConnMgr null, and startMonitoring then does nothing.
        appContext = DependencyManager.getAppContext();
        androidConnMgr = (appContext == null) ? null
                : (android.net.ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Update the state from the device's actual connectivity state. This must be invoked on the
     * main UI thread. It informs the callback and the hook, if there are any, if the
     * connectivity status changes.
     *
     * @param connMgr connectivity manager (or null if it is not valid)
     */
    @MainThread
    private void updateState(final @Nullable android.net.ConnectivityManager connMgr) {
        SafetyUtil.assertOnMain();
        final boolean connectedWas = connected;
        // Not monitoring, or no Android manager, is reported as disconnected.
        if (isMonitoring() && connMgr != null) {
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            if (activeNetwork != null) {
                connected = activeNetwork.isConnected();
            } else {
                // No active network means not connected.
                connected = false;
            }
        } else {
            connected = false;
        }
        // Observers hear only about changes, not about every broadcast.
        if (connected == connectedWas) {
            // This status of connectivity is the same as it was before.
            return;
        }
        final ConnectivityCallback callback;
        if (weakCallback != null && (callback = weakCallback.get()) != null) {
            // The callback runs before the hook, and both see the new state.
            callback.onConnectivityChange(isConnected());
        }
        Runnable hook;
        if (postCallbackHook != null && (hook = postCallbackHook.get()) != null) {
            hook.run();
        }
    }

    /**
     * Activates connectivity monitoring on the main UI thread, and immediately updates the state.
     */
    @MainThread
    void startMonitoring() {
        SafetyUtil.assertOnMain();
        if (appContext == null || isMonitoring()) {
            return;
        }
        IntentFilter filter = new IntentFilter(
                android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver holds this manager weakly so its registration does not keep it alive. It is
        // set before updateState so isMonitoring() is true there; otherwise the initial state
        // would be forced to disconnected.
        receiver = new Receiver(new WeakReference<>(this));
        appContext.registerReceiver(receiver, filter);
        // Get/set the initial connection state, and inform interested callback.
        updateState(androidConnMgr);
    }

    /**
     * Deactivates connectivity monitoring, with no further callbacks.
     */
    void stopMonitoring() {
        if (appContext == null || !isMonitoring()) {
            return;
        }
        appContext.unregisterReceiver(receiver);
        // Cleared before updateState so the state becomes disconnected, notifying observers if it
        // was connected.
        receiver = null;
        // Mark as disconnected and notify the callback if that is a change.
        updateState(null);
    }

    /**
     * Get the monitoring state.
     *
     * @return {@code true} if and only if it should be listening
     */
    boolean isMonitoring() {
        return receiver != null;
    }

    /**
     * Get the current network connectivity state.
     *
     * @return {@code true} if and only if there is a network connection available.
     */
    boolean isConnected() {
        return connected;
    }

    /**
     * Forwards connectivity broadcasts to a weakly referenced manager.
     */
    static class Receiver extends BroadcastReceiver {
        private final WeakReference<ConnectivityManager> weakReference;

        Receiver(@NonNull final WeakReference<ConnectivityManager> weakRef) {
            weakReference = weakRef;
        }

        @Override
        @MainThread
        public void onReceive(@NonNull final Context context, final @NonNull Intent intent) {
            SafetyUtil.assertOnMain();
            final ConnectivityManager strongReference = weakReference.get();
            // The manager was collected while still registered: unregister so no further
            // broadcasts arrive.
            if (strongReference == null) {
                Logger.log(LogLevel.WARN, TAG, null, "Unexpected onReceive, will unregisterReceiver");
                context.unregisterReceiver(this);
                return;
            }
            final String action = intent.getAction();
            if (!(android.net.ConnectivityManager.CONNECTIVITY_ACTION).equals(action)) {
                return;
            }
            // androidConnMgr may be null, which updateState reports as disconnected.
            strongReference.updateState(strongReference.androidConnMgr);
        }
    }
}
