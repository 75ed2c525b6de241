/*
 * Reports basic device facts as text: a device label and the OS release from android.os.Build, and
 * the default time zone ID.
 */
package com.melvalor.android.internal.util;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.TimeZone;

public class DeviceUtil {

    @NonNull
    public static String machine() {
        if (isEmulator()) {
            return "Android emulator";
        } else {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }
    }

    /**
     * Treats a build fingerprint containing "generic" or "vbox" as an emulator, in which case
     * machine() returns a fixed label instead of the manufacturer and model.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("vbox");
    }

    @NonNull
    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }

    @Nullable
    public static String timeZoneString() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone != null ? timeZone.getID() : null;
    }
}
