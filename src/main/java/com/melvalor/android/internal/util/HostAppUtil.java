/*
 * Answers questions about the host application: its package name, install and update times,
 * version name and code, and whether it is a debug build or debuggable. It also switches the
 * enabled state of the MelvalorActivity manifest component. Each method fetches the application
 * context or Application from DependencyManager on every call, and when that is absent it logs the
 * reason and returns null, false or nothing instead of throwing. The debug check combines a
 * reflective BuildConfig.DEBUG lookup, cached after its first run, with the manifest's debuggable
 * flag.
 */
package com.melvalor.android.internal.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.MelvalorActivity;
import com.melvalor.android.internal.DependencyManager;

import java.lang.reflect.Field;

public class HostAppUtil {

    private static final String TAG = "HostAppUtil";

    @Nullable
    public static Long appInstallDateInMillis() {
        Context appContext = DependencyManager.getAppContext();
        if (appContext == null) {
            Logger.log(LogLevel.DEBUG, TAG, null,
                    "App Context null, unable to get app install date");
            return null;
        }

        PackageManager pm = appContext.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(HostAppUtil.packageName(), 0);
            // firstInstallTime is in milliseconds since the epoch; a package the manager cannot
            // find is logged at error level and yields null.
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Unable to get app install date, package not found : ", packageName());
            return null;
        }
    }

    @Nullable
    public static Long appUpgradedDateInMillis() {
        Context appContext = DependencyManager.getAppContext();
        if (appContext == null) {
            Logger.log(LogLevel.DEBUG, TAG, null,
                    "App Context null, unable to get app upgraded date");
            return null;
        }

        PackageManager pm = appContext.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(HostAppUtil.packageName(), 0);
            return packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(LogLevel.ERROR, TAG, null,
                    "Unable to get app upgraded date, package not found : ", packageName());
            return null;
        }
    }

    @Nullable
    public static String packageName() {
        Context appContext = DependencyManager.getAppContext();
        if (appContext == null) {
            Logger.log(LogLevel.DEBUG, TAG, null,
                    "App Context null, unable to get app package name");
            return null;
        }

        return appContext.getPackageName();
    }

    @Nullable
    public static String appVersionName() {
        Context appContext = DependencyManager.getAppContext();
        if (appContext == null) {
            Logger.log(LogLevel.DEBUG, TAG, null,
                    "App Context null, unable to get app version name");
            return null;
        }

        try {
            PackageInfo pInfo = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            // A version name that StringUtil.isValid rejects falls back to the version code as
            // text; for example, a build with no version name and versionCode 42 reports "42".
            if (StringUtil.isValid(pInfo.versionName)) {
                return pInfo.versionName;
            } else {
                return String.valueOf(pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(LogLevel.DEBUG, TAG, e, "Unable to get app version");
            return null;
        }
    }

    @Nullable
    public static Integer appVersionCode() {
        Context appContext = DependencyManager.getAppContext();
        if (appContext == null) {
            Logger.log(LogLevel.DEBUG, TAG, null,
                    "App Context null, unable to get app version code");
            return null;
        }

        try {
            PackageInfo pInfo = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            // The int is boxed so that a failed lookup can return null instead of a sentinel
            // number.
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(LogLevel.DEBUG, TAG, e, "Unable to get app version code");
            return null;
        }
    }

    public static boolean appIsDebugBuildOrDebuggable() {
        Application application = DependencyManager.getApplication();
        if (application == null) {
            Logger.log(LogLevel.DEBUG, TAG, null,
                    "Application null, unable to determine app debug/debuggable");
            return false;
        }

        // A BuildConfig reporting DEBUG as true wins; otherwise the answer comes from the
        // FLAG_DEBUGGABLE bit in ApplicationInfo.flags.
        if (getBuildConfigDebug(application)) {
            return true;
        }

        ApplicationInfo appInfo = application.getApplicationInfo();
        if (appInfo == null) {
            Logger.log(LogLevel.WARN, TAG, null, "Unable to get ApplicationInfo");
            return false;
        }

        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Holds the cached result of the BuildConfig lookup and is guarded by the class lock of the
     * synchronized method below. Null means the lookup has not run yet; once set, the value is
     * never recomputed, even when it is a false caused by a failed lookup.
     */
    private static Boolean buildConfigDebug = null;
    private static synchronized boolean getBuildConfigDebug(Application application) {
        if (buildConfigDebug != null) {
            return buildConfigDebug;
        }

        // Tries <package>.BuildConfig first, then the package of the Application subclass; for
        // example, package com.example.app with an Application in com.example.app.core tries
        // com.example.app.BuildConfig and then com.example.app.core.BuildConfig.
        String packageName = packageName();
        Class<?> clazz = getBuildConfigClassForPackage(packageName);
        if (clazz == null) {
            // Fall back to the package of the Application class.
            packageName = application.getClass().getPackage().getName();
            // Framework and Google packages are skipped, so that a BuildConfig in those packages
            // is not read as the host app's.
            if (packageName != null
                    && !packageName.startsWith("android.")
                    && !packageName.startsWith("com.google.")) {
                clazz = getBuildConfigClassForPackage(packageName);
            }
        }

        // This is set before the lookup, so any failure below leaves a cached false.
        buildConfigDebug = false;
        if (clazz == null) {
            Logger.log(LogLevel.DEBUG, TAG, null, "Unable to find BuildConfig");
        } else {
            try {
                Field debugField = clazz.getField("DEBUG");
                Class<?> debugType = debugField.getType();
                // Only a public field named DEBUG of type boolean or Boolean counts; any other
                // type is sent into the catch and logged like a missing field.
                if (debugType == boolean.class || debugType == Boolean.class) {
                    buildConfigDebug = Boolean.TRUE.equals(debugField.get(null));
                } else {
                    throw new Exception("DEBUG unexpected type: " + debugType);
                }
            } catch (Exception e) {
                Logger.log(LogLevel.DEBUG, TAG, e, "Unable to access BuildConfig/DEBUG");
            }
        }
        return buildConfigDebug;
    }

    @Nullable
    private static Class<?> getBuildConfigClassForPackage(String packageName) {
        try {
            return Class.forName(packageName + ".BuildConfig");
        } catch (Exception e) {
            return null;
        }
    }

    public static void updateManifestComponents(int enabledSetting) {
        Context appContext = DependencyManager.getAppContext();
        if (appContext == null) {
            Logger.log(LogLevel.DEBUG, TAG, null,
                    "App Context null, unable to update manifest components");
            return;
        }

        try {
            PackageManager pm = appContext.getPackageManager();

            // Targets only MelvalorActivity and passes enabledSetting through unchanged;
            // DONT_KILL_APP asks the package manager not to kill the app process for this change.
            ComponentName cn = new ComponentName(appContext, MelvalorActivity.class);

            pm.setComponentEnabledSetting(cn, enabledSetting,
                    PackageManager.DONT_KILL_APP);
        } catch (IllegalArgumentException e) {
            Logger.log(LogLevel.DEBUG, TAG, null,
                    "Manifest components not found");
        } catch (Exception e) {
            Logger.log(LogLevel.WARN, TAG, e,
                    "Unable to update manifest components");
        }
    }
}
