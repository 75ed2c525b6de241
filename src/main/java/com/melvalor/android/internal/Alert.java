package com.melvalor.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.Logger;

/**
 * A Toast showing a title and a message.
 */
class Alert {
    // String used to identify this class in logging.
    private static final String TAG = "Alert";

    /*
     * Member variables
     */

    // null if this should not show (e.g., Application is gone)
    @Nullable private Toast toast;

    /*
     * Constructor and internal support
     */

    /**
     * Create a centered Toast holding the title followed by the description.
     *
     * @param title The text of the title (first line).
     * @param description The text of the description.
     */
    @SuppressLint("ShowToast")
    Alert(@NonNull String title, @NonNull String description) {
        // Without an application context no Toast can be built. The toast is left null, which
        // turns showView and removeView into no-ops.
        Context context = DependencyManager.getAppContext();

        // Context needed in order to create the Toast.
        if (context == null) {
            toast = null;
            return;
        }

        // Override the default Toast.
        final String message = title + "\n" + description;
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Do our best to center the text in the toast (though not succeeding on all OS versions).
        // A text Toast has no view from Android 11 on, and the message view may not be found on
        // every OS version; centering is skipped then.
        View view = toast.getView();
        TextView v = view == null ? null : (TextView) view.findViewById(android.R.id.message);
        if (v != null) {
            v.setGravity(Gravity.CENTER);
        }
    }

    /*
     * Public methods (called by UI manager)
     */

    /**
     * Make the alert visible.
     */
    void showView() {
        if (toast == null) {
            return;
        }

        Logger.log(LogLevel.INFO, TAG, null, "Showing view");
        toast.show();
    }

    /**
     * Hide or delete the alert.
     */
    void removeView() {
        if (toast == null) {
            return;
        }

        Logger.log(LogLevel.INFO, TAG, null, "Removing view");
        toast.cancel();
        // Cleared after cancel so a second removeView does nothing. A removed alert cannot be
        // shown again; showView becomes a no-op.
        toast = null;
    }
}
