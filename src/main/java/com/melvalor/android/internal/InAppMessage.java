/*
 * Shows one in-app message campaign as a floating panel in its own application window above the
 * last running Activity, built from the campaign's JSON: a title, a body and an optional row of
 * buttons. The constructor settles every layout and gesture setting from defaults, global config
 * and campaign data. showOrUpdateView finds the Activity's decor view and waits for its window
 * token if needed, then updateViewWindow creates a BaseLayout and adds it to the WindowManager.
 * BaseLayout fades in and records one impression once fully shown. It routes touches through
 * SwipeAndTapListener, which drags the window, springs it back or flings it off screen and runs
 * the matching Action. Actions track events, hide the panel through the UIManager and open links
 * after the fade-out, and all view state belongs to the main thread.
 */
package com.melvalor.android.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvalor.android.LogLevel;
import com.melvalor.android.R;
import com.melvalor.android.internal.util.DeviceUtil;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.NetworkingUtil;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds one campaign's resolved settings and at most one live BaseLayout at a time. When the
 * message moves to another Activity, a new BaseLayout replaces the old one while the old one fades
 * out on its own.
 */
class InAppMessage {
    private static final String TAG = "InAppMessage";

    /**
     * Application context from DependencyManager; every view is built with it, and both
     * showOrUpdateView and updateViewWindow return early when it is null.
     */
    @Nullable
    private Context appContext;
    /**
     * Package-visible so other classes can tell which campaign this message shows; BaseLayout
     * reads its data JSON again for title, body, buttonMap and interactionMap, and it is passed to
     * every tracking call.
     */
    @NonNull
    final CampaignImpl.InAppMessageCampaign campaign;
    /**
     * Receives the impression, clickthrough, dismissal and custom action tracking calls made by
     * BaseLayout and its Actions.
     */
    @NonNull
    private com.melvalor.android.Context globalContext;
    /**
     * Before hiding, the code compares uiManager.currentInAppMessage() with this object, so a
     * stale message never hides the one that is now current.
     */
    @NonNull
    private UIManager uiManager;
    /**
     * Fade duration in ms for adding and removing the panel; it also caps the length of the
     * swipe-out animation.
     */
    private long animDurationMs;
    /**
     * Always one of "top", "bottom" or "center" after construction; it chooses the window gravity
     * in addViewToWindow and the vertical exit limits in updateExitThresholds.
     */
    private String position;
    /**
     * This field and the others down to buttonsSpacing are in dp, apart from the colors;
     * BaseLayout converts them to pixels with the display metrics when it is built.
     */
    private int heightMin;
    private int widthMin;
    private int marginHorizontal;
    private int marginVertical;
    private int paddingHorizontal;
    private int paddingVertical;
    /**
     * ARGB color of the panel fill; the default is opaque black and the border default is opaque
     * white.
     */
    private int backgroundColor;
    /**
     * Panel corner radius in dp, kept as a float because the campaign gives it as a double.
     */
    private float cornerRadius;
    private int borderWidth;
    private int borderColor;
    private int buttonsHeightMin;
    private int buttonsWidthMin;
    private int buttonsSpacing;
    /**
     * When true, every button gets weight 1 and zero width and the row measures with its largest
     * child, so buttons share the row width evenly; when false, buttons wrap their text and split
     * only the leftover space.
     */
    private boolean buttonsWidthStrict;
    /**
     * Distance in dp a drag must cover before it locks onto one axis; zero or less turns axis
     * locking off.
     */
    private int swipeAxisLockThreshold;
    /**
     * Margin in dp beyond the panel's edges that a pointer may wander on an axis that cannot move
     * before the drag lets go; zero or less turns this check off.
     */
    private int swipeKeepHoldThreshold;
    /**
     * Longest pause in ms between the last move and the release that still counts as a swipe.
     */
    private long swipeTimeThresholdMs;
    /**
     * Minimum release speed in dp per second for a swipe; converted to px per second in
     * BaseLayout.
     */
    private int swipeVelocityThreshold;
    /**
     * Duration in ms of the spring-back animation to the resting place.
     */
    private long swipeResetAnimDurationMs;
    /**
     * Longest touch in ms, from down to up, that can still count as a tap.
     */
    private long tapThresholdMs;
    /**
     * When true, a panel moving to a new Activity starts from the old panel's alpha instead of 0.
     */
    private boolean animAcrossActivities;
    /**
     * Set to false for the rest of this message's life as soon as any reflective step fails, both
     * in the constructor and in getCoords.
     */
    private boolean usePrivateRawCoords;
    /**
     * Controls whether the visible display frame is read on attach for the exit threshold
     * calculation.
     */
    private boolean useDisplayFrame;
    /**
     * Controls whether the display size is read on construction, on attach and on every global
     * layout.
     */
    private boolean useDisplaySize;
    /**
     * Sample capacity and lookback window in ms for the VelocityTracker that each
     * SwipeAndTapListener creates.
     */
    private int velMaxSamples;
    private int velLookbackIntervalMs;
    /**
     * Only to be accessed from main thread.
     */
    @Nullable
    private BaseLayout baseLayout;
    /**
     * Set the first time the panel reaches full alpha, so the impression is tracked at most once
     * for this message, even when it moves across Activities and a new BaseLayout fades in.
     */
    private boolean trackedImpression;
    /**
     * Reflective handles into MotionEvent; they are only used while usePrivateRawCoords is true,
     * and they are filled in the constructor.
     */
    private Field fieldNativePtr;
    private int historyPos;
    private Method methodNativeGetRawAxisValue;

    /**
     * Fills every setting with a default, then overrides it from global config keys, then from the
     * campaign data and its nested interactionSettings object. A key whose lookup returns null
     * keeps the default value.
     */
    InAppMessage(@NonNull CampaignImpl.InAppMessageCampaign campaign) {
        final Config config = DependencyManager.getConfig();
        appContext = DependencyManager.getAppContext();
        globalContext = DependencyManager.getGlobalContext();
        uiManager = DependencyManager.getUiManager();
        this.campaign = campaign;
        JSONObject data = campaign.getData();
        // defaults
        animDurationMs = 300L;
        position = "top";
        heightMin = 44;
        // The minimum width defaults to the minimum height, 44 dp, until the campaign overrides
        // either one.
        widthMin = heightMin;
        marginHorizontal = 10;
        marginVertical = 10;
        paddingHorizontal = 10;
        paddingVertical = 10;
        backgroundColor = 0xff000000;
        cornerRadius = 0.f;
        borderWidth = 0;
        borderColor = 0xffffffff;
        buttonsSpacing = 10;
        buttonsHeightMin = 36;
        // The default minimum button width is three times the button height, so 36 dp gives 108
        // dp.
        buttonsWidthMin = buttonsHeightMin * 3;
        buttonsWidthStrict = true;
        swipeAxisLockThreshold = 10;
        swipeKeepHoldThreshold = 20;
        swipeTimeThresholdMs = 100L;
        swipeVelocityThreshold = 500;
        swipeResetAnimDurationMs = 300L;
        tapThresholdMs = 300L;
        animAcrossActivities = true;
        usePrivateRawCoords = true;
        useDisplayFrame = true;
        useDisplaySize = true;
        velMaxSamples = 20;
        velLookbackIntervalMs = 100;
        Double doubleVal;
        // Config durations are given in seconds and are multiplied by 1000, with the cast
        // truncating toward zero: 0.25 becomes 250 ms and 0.0004 becomes 0 ms.
        if ((doubleVal = config.doubleForKey("tapThreshold")) != null) {
            tapThresholdMs = (long)(doubleVal * 1000.f);
        }
        Boolean boolVal;
        if ((boolVal = config.boolForKey("uiAnimAcrossActivities")) != null) {
            animAcrossActivities = boolVal;
        }
        if ((boolVal = config.boolForKey("uiUseRawCoords")) != null) {
            usePrivateRawCoords = boolVal;
        }
        if ((boolVal = config.boolForKey("uiUseDisplayFrame")) != null) {
            useDisplayFrame = boolVal;
        }
        if ((boolVal = config.boolForKey("uiUseDisplaySize")) != null) {
            useDisplaySize = boolVal;
        }
        Integer intVal;
        if ((intVal = config.intForKey("velMaxSamples")) != null) {
            velMaxSamples = intVal;
        }
        if ((doubleVal = config.doubleForKey("velLookbackInterval")) != null) {
            // The lookback is also given in seconds; 0.1 becomes 100 ms, and a non-positive result
            // makes VelocityTracker use 100 ms.
            velLookbackIntervalMs = (int)(doubleVal * 1000.f);
        }
        // animDuration in the campaign data is in seconds as well; 0.5 becomes 500 ms.
        if ((doubleVal = JSONUtil.getDouble(data, "animDuration")) != null) {
            animDurationMs = (long)(doubleVal * 1000.f);
        }
        String stringVal;
        if ((stringVal = JSONUtil.getString(data, "position")) != null) {
            // Lower-casing with a fixed POSIX locale keeps the comparison the same whatever the
            // device language is, so "TOP" always matches "top".
            final String lowerCasePosition = stringVal.toLowerCase(Constants.LOCALE_POSIX);
            // only known positions are accepted, otherwise the default stays
            switch (lowerCasePosition) {
                case "top":
                case "bottom":
                case "center":
                    position = lowerCasePosition;
                    break;
            }
        }
        if ((intVal = JSONUtil.getInteger(data, "heightMin")) != null) {
            heightMin = intVal;
        }
        if ((intVal = JSONUtil.getInteger(data, "widthMin")) != null) {
            widthMin = intVal;
        }
        if ((intVal = JSONUtil.getInteger(data, "marginHorizontal")) != null) {
            marginHorizontal = intVal;
        }
        if ((intVal = JSONUtil.getInteger(data, "marginVertical")) != null) {
            marginVertical = intVal;
        }
        if ((intVal = JSONUtil.getInteger(data, "paddingHorizontal")) != null) {
            paddingHorizontal = intVal;
        }
        if ((intVal = JSONUtil.getInteger(data, "paddingVertical")) != null) {
            paddingVertical = intVal;
        }
        // Colors arrive as hex strings; when colorFromHexString returns null the default color
        // stays and the message is still shown.
        if ((stringVal = JSONUtil.getString(data, "backgroundColor")) != null) {
            if ((intVal = StringUtil.colorFromHexString(stringVal)) != null) {
                backgroundColor = intVal;
            }
        }
        if ((doubleVal = JSONUtil.getDouble(data, "cornerRadius")) != null) {
            // The corner radius is kept fractional here; it is converted and truncated to whole
            // pixels only in BaseLayout.
            cornerRadius = doubleVal.floatValue();
        }
        if ((intVal = JSONUtil.getInteger(data, "borderWidth")) != null) {
            borderWidth = intVal;
        }
        if ((stringVal = JSONUtil.getString(data, "borderColor")) != null) {
            if ((intVal = StringUtil.colorFromHexString(stringVal)) != null) {
                borderColor = intVal;
            }
        }
        // Gesture and button settings live in this nested object; without it they all keep their
        // defaults. Note that its keys use the "swipes" prefix while the fields use "swipe".
        final JSONObject interactionSettings = JSONUtil.getJSONObject(data, "interactionSettings");
        if (interactionSettings != null) {
            if ((intVal = JSONUtil.getInteger(interactionSettings, "buttonsHeightMin")) != null) {
                buttonsHeightMin = intVal;
            }
            if ((intVal = JSONUtil.getInteger(interactionSettings, "buttonsWidthMin")) != null) {
                buttonsWidthMin = intVal;
            }
            if ((intVal = JSONUtil.getInteger(interactionSettings, "buttonsSpacing")) != null) {
                buttonsSpacing = intVal;
            }
            if ((boolVal = JSONUtil.getBoolean(interactionSettings, "buttonsWidthStrict")) != null) {
                buttonsWidthStrict = boolVal;
            }
            if ((intVal = JSONUtil.getInteger(interactionSettings, "swipesAxisLockThreshold")) != null) {
                swipeAxisLockThreshold = intVal;
            }
            if ((intVal = JSONUtil.getInteger(interactionSettings, "swipesKeepHoldThreshold")) != null) {
                swipeKeepHoldThreshold = intVal;
            }
            if ((doubleVal = JSONUtil.getDouble(interactionSettings, "swipesTimeThreshold")) != null) {
                // Seconds to ms again: 0.1 gives the default 100 ms.
                swipeTimeThresholdMs = (long)(doubleVal * 1000.f);
            }
            if ((intVal = JSONUtil.getInteger(interactionSettings, "swipesVelocityThreshold")) != null) {
                swipeVelocityThreshold = intVal;
            }
            if ((doubleVal = JSONUtil.getDouble(interactionSettings, "swipesResetAnimDuration")) != null) {
                swipeResetAnimDurationMs = (long)(doubleVal * 1000.f);
            }
        }
        if (usePrivateRawCoords) {
            try {
                // private MotionEvent internals, used to read raw screen coords for any pointer
                fieldNativePtr = MotionEvent.class.getDeclaredField("mNativePtr");
                fieldNativePtr.setAccessible(true);
                // The value of this static field is read once and passed as the history argument
                // on every raw coordinate lookup in getCoords.
                final Field fieldHistoryPos = MotionEvent.class.getDeclaredField("HISTORY_CURRENT");
                fieldHistoryPos.setAccessible(true);
                historyPos = fieldHistoryPos.getInt(null);
                try {
                    methodNativeGetRawAxisValue = MotionEvent.class.getDeclaredMethod("nativeGetRawAxisValue", long.class, int.class, int.class, int.class);
                } catch (final NoSuchMethodException e) {
                    // older platforms use an int native pointer
                    methodNativeGetRawAxisValue = MotionEvent.class.getDeclaredMethod("nativeGetRawAxisValue", int.class, int.class, int.class, int.class);
                }
                // fail early rather than read bad data if the signature is not the expected one
                if (methodNativeGetRawAxisValue.getReturnType() != float.class) {
                    throw new RuntimeException("Expected float class but found: " + methodNativeGetRawAxisValue.getReturnType());
                }
                methodNativeGetRawAxisValue.setAccessible(true);
            } catch (final Exception e) {
                usePrivateRawCoords = false;
                Logger.log(LogLevel.DEBUG, TAG, e, "Unable to access private raw coords, falling back to public relative coords");
            }
        }
    }

    /**
     * Entry point that shows the message or moves it to the current Activity. It returns quietly
     * when no Activity is running yet and defers to an attach listener when the decor view has no
     * window token.
     */
    @MainThread
    void showOrUpdateView() {
        SafetyUtil.assertOnMain();
        // appContext set on construction
        if (appContext == null) {
            return;
        }
        final Activity activity = ScreenImpl.lastRunningActivity();
        if (activity == null) {
            Logger.log(LogLevel.DEBUG, TAG, null, "Unable to show/update view, no running activity yet");
            return;
        }
        final View activityView = viewForActivity(activity);
        if (activityView == null) {
            SafetyUtil.assertFail(LogLevel.WARN, "Unable to show/update view, no view for Activity: " + activity.toString(), null, false);
            return;
        }
        // A null application window token means the decor view is not attached yet, and adding a
        // window with that Activity's WindowManager cannot work until it is.
        final IBinder token = activityView.getApplicationWindowToken();
        if (token == null) {
            Logger.log(LogLevel.DEBUG, TAG, null, "Waiting for activity to attach to window");
            // The listener runs once. On attach it rechecks that this message is still current and
            // that the same Activity is still the last running one, since either can change while
            // waiting.
            activityView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    if (uiManager.currentInAppMessage() != InAppMessage.this) {
                        return;
                    }
                    final Activity activity = ScreenImpl.lastRunningActivity();
                    if (activity == null || v != viewForActivity(activity)) {
                        return;
                    }
                    updateViewWindow(activity);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Also removed on detach, so the listener never stays registered past one
                    // attach cycle.
                    v.removeOnAttachStateChangeListener(this);
                }
            });
            return;
        }
        updateViewWindow(activity);
    }

    /**
     * Asks the layout to remove itself and drops the reference at once. An animated removal
     * finishes later on its own, so a following updateViewWindow can build a fresh layout in the
     * meantime.
     */
    @MainThread
    void removeView(final boolean animated) {
        SafetyUtil.assertOnMain();
        if (baseLayout == null) {
            return;
        }
        baseLayout.removeViewFromWindow(animated);
        baseLayout = null;
    }

    /**
     * Static cleanup for one Activity: finds the panel through the tag that addViewToWindow put on
     * its decor view and removes that panel at once, with no animation.
     */
    @MainThread
    static void removeViewFromActivityIfFound(@NonNull Activity activity) {
        SafetyUtil.assertOnMain();
        final View activityView = viewForActivity(activity);
        if (activityView == null) {
            return;
        }
        final Object tag = activityView.getTag(R.id.melvalor_in_app_message);
        if (tag == null) {
            return;
        }
        // Only a BaseLayout is expected under this tag id; any other object is logged and left in
        // place.
        if (!(tag instanceof BaseLayout)) {
            Logger.log(LogLevel.WARN, TAG, null, "Unexpectedly found as tag on Activity: " + String.valueOf(tag));
            return;
        }
        final BaseLayout baseLayout = (BaseLayout)tag;
        // When the tag's layout belongs to another Activity, the tag is cleared here, because
        // removeViewFromWindow clears only the tag of the layout's own parent Activity; the layout
        // is still removed.
        if (baseLayout.weakParentActivity.get() != activity) {
            Logger.log(LogLevel.WARN, TAG, null, "Unexpectedly found Activity mismatch on tag");
            activityView.setTag(R.id.melvalor_in_app_message, null);
        }
        baseLayout.removeViewFromWindow(false);
    }

    /**
     *
     * @param parentActivity Never null
     */
    private void updateViewWindow(@NonNull Activity parentActivity) {
        // appContext set on construction
        if (appContext == null) {
            return;
        }
        // Every BaseLayout adds and removes itself through the WindowManager of the Activity it is
        // shown over, taken here.
        final WindowManager windowManager = parentActivity.getWindowManager();
        if (windowManager == null) {
            SafetyUtil.assertFail(LogLevel.WARN, "Unable to update view, windowManager null, activity: " + parentActivity.toString(), null, false);
            return;
        }
        // The start alpha for the new layout: 0 for a fresh fade-in, or with animAcrossActivities
        // the old panel's current alpha, for example 0.6, so the fade continues instead of
        // starting over.
        float alpha = 0.f;
        if (baseLayout != null) {
            // The same Activity with the panel still attached needs nothing, so repeated show
            // calls leave the existing panel alone.
            if (baseLayout.weakParentActivity.get() == parentActivity && baseLayout.getParent() != null) {
                return;
            }
            if (animAcrossActivities) {
                alpha = baseLayout.contentLayout.getAlpha();
            }
            // The old layout fades out and removes itself; its callbacks touch only that layout,
            // while baseLayout already points elsewhere.
            removeView(true);
        }
        try {
            // Building the layout can throw a ConstructionException; in that case the message is
            // hidden, but only if it is still the current one.
            baseLayout = new BaseLayout(appContext, windowManager, alpha, parentActivity);
            baseLayout.addViewToWindow();
        } catch (SafetyUtil.ConstructionException e) {
            if (uiManager.currentInAppMessage() == this) {
                Logger.log(LogLevel.ERROR, TAG, e, "Unable to parse view");
                uiManager.hideInAppMessage();
            }
        }
    }

    /**
     * Returns the Activity's decor view, or null when the Activity has no window. This view
     * supplies the window token and carries the tag that links the Activity to its panel.
     */
    @Nullable
    private static View viewForActivity(@NonNull Activity activity) {
        if (activity.getWindow() == null) {
            return null;
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * The cast truncates toward zero: 10 dp at density 2.625 is 26.25, which gives 26 px.
     */
    private static int dpToPx(@NonNull DisplayMetrics displayMetrics, final float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Maps an alignment name, case-insensitively, to a gravity; every horizontal choice also
     * centers vertically. Null or unknown names log a warning and return defaultVal. The lint
     * check is suppressed because "left" and "right" map to the absolute gravities next to "start"
     * and "end".
     */
    @SuppressLint("RtlHardcoded")
    private static int gravityFromString(@Nullable String alignment, final int defaultVal) {
        if (alignment != null) {
            alignment = alignment.toLowerCase(Constants.LOCALE_POSIX);
            switch (alignment) {
                case "center": return Gravity.CENTER;
                case "left": return Gravity.LEFT | Gravity.CENTER_VERTICAL;
                case "right": return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                case "start": return Gravity.START | Gravity.CENTER_VERTICAL;
                case "end": return Gravity.END | Gravity.CENTER_VERTICAL;
            }
        }
        Logger.log(LogLevel.WARN, TAG, null, "Gravity/Alignment not supported: ", alignment);
        return defaultVal;
    }

    /**
     * Reads the textSize attribute of a platform TextAppearance style and returns it in sp. It
     * returns null for a null, unknown or unreadable style, and the caller then keeps the current
     * size.
     */
    @Nullable
    private static Float textSizeForStyle(@NonNull Context context, @Nullable String style) {
        // Zero means no style matched, and then nothing is read.
        int styleRes = 0;
        if (style != null) {
            style = style.toLowerCase(Constants.LOCALE_POSIX);
            switch (style) {
                case "small": styleRes = android.R.style.TextAppearance_Small; break;
                case "medium": styleRes = android.R.style.TextAppearance_Medium; break;
                case "large": styleRes = android.R.style.TextAppearance_Large; break;
            }
        }
        if (styleRes != 0) {
            TypedArray styleArray = null;
            try {
                // A one-entry attribute array, so the size is always at index 0 of the returned
                // array.
                final int[] attrArray = { android.R.attr.textSize };
                styleArray = context.obtainStyledAttributes(styleRes, attrArray);
                if (styleArray.length() != 0) {
                    // getString returns the raw dimension text. Only text ending in "sp" with at
                    // least one character before the unit is parsed, so "18.0sp" gives 18.0, while
                    // other units or a parse error swallowed below lead to null.
                    final String textSizeSpString = styleArray.getString(0);
                    if (textSizeSpString != null && textSizeSpString.length() >= 3 && textSizeSpString.endsWith("sp")) {
                        return Float.parseFloat(textSizeSpString.substring(0, textSizeSpString.length() - 2));
                    }
                }
            } catch (Exception ignore) {
            } finally {
                // The styled array is recycled on every path, including after an early return or
                // an exception.
                if (styleArray != null) {
                    styleArray.recycle();
                }
            }
        }
        // Reached for a null, unknown or unparsable style, and after a successful read that did
        // not end in "sp".
        Logger.log(LogLevel.WARN, TAG, null, "Style not obtainable: ", style);
        return null;
    }

    /**
     * Root view of the floating window: a FrameLayout holding the rounded contentLayout with
     * title, body and buttons. It owns adding and removing the window, the fade animations and
     * touch handling. It stays disabled, swallowing touches, until its fade-in completes.
     */
    private class BaseLayout extends FrameLayout {
        @NonNull
        private final WindowManager windowManager;
        @NonNull
        private final DisplayMetrics displayMetrics;
        /**
         * A weak reference so the panel does not keep a finished Activity alive; updateViewWindow
         * and removeViewFromActivityIfFound compare it with the Activity at hand.
         */
        @NonNull
        private final WeakReference<Activity> weakParentActivity;
        /**
         * Gesture thresholds converted to pixels once, with the display metrics read at
         * construction.
         */
        private final int swipeAxisLockThresholdPx;
        private final int swipeKeepHoldThresholdPx;
        private final int swipeVelocityThresholdPx;
        // only to be modified from main thread
        @NonNull
        private final LinearLayout contentLayout;
        // the following fields are only to be modified from main thread
        @NonNull
        private final Rect displayFrame;
        @NonNull
        private final Point displaySize;
        /**
         * Set once removal has started, by a swipe or a fade-out, and never cleared. The layout
         * then never enables itself again, and a second animateRemoveAlpha call does nothing.
         */
        private boolean removingOnAnimationEnd;
        /**
         * Only to be accessed from main thread.
         */
        @Nullable
        private String urlToOpenOnAnimationEnd;
        @Nullable
        private ValueAnimator positionAnimator;

        /**
         *
         * @throws SafetyUtil.ConstructionException
         */
        private BaseLayout(@NonNull Context context, @NonNull WindowManager windowManager, final float alpha, @NonNull Activity parentActivity) throws SafetyUtil.ConstructionException {
            // Builds the whole view tree up front: panel background, title, body, button row and
            // touch listener. The layout ends up disabled and at the given alpha, ready for
            // addViewToWindow.
            super(context);
            this.windowManager = windowManager;
            weakParentActivity = new WeakReference<>(parentActivity);
            displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics); // onAttach can change things, so at least get first guess now
            displayFrame = new Rect(0, 0, 0, 0);
            displaySize = new Point(0, 0);
            // A first reading of the display size; it is read again on attach and after each
            // layout pass.
            if (useDisplaySize) {
                windowManager.getDefaultDisplay().getSize(displaySize);
            }
            // Every dp setting is converted with the same metrics: 44 dp at density 3 gives 132
            // px.
            final int heightMinPx = dpToPx(displayMetrics, heightMin);
            final int widthMinPx = dpToPx(displayMetrics, widthMin);
            final int marginHorizontalPx = dpToPx(displayMetrics, marginHorizontal);
            final int marginVerticalPx = dpToPx(displayMetrics, marginVertical);
            final int paddingHorizontalPx = dpToPx(displayMetrics, paddingHorizontal);
            final int paddingVerticalPx = dpToPx(displayMetrics, paddingVertical);
            final int buttonsHeightMinPx = dpToPx(displayMetrics, buttonsHeightMin);
            final int buttonsWidthMinPx = dpToPx(displayMetrics, buttonsWidthMin);
            final int buttonsSpacingPx = dpToPx(displayMetrics, buttonsSpacing);
            swipeAxisLockThresholdPx = dpToPx(displayMetrics, swipeAxisLockThreshold);
            swipeKeepHoldThresholdPx = dpToPx(displayMetrics, swipeKeepHoldThreshold);
            swipeVelocityThresholdPx = dpToPx(displayMetrics, swipeVelocityThreshold);
            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setGravity(Gravity.CENTER);
            final GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setColor(backgroundColor);
            // The radius passes through dpToPx, so it is truncated to whole pixels before it
            // reaches the drawable.
            bgDrawable.setCornerRadius(dpToPx(displayMetrics, cornerRadius));
            // The border width is 0 by default, which draws no visible stroke.
            bgDrawable.setStroke(dpToPx(displayMetrics, borderWidth), borderColor);
            // setBackground exists from API 16; older platforms use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentLayout.setBackground(bgDrawable);
            } else {
                contentLayout.setBackgroundDrawable(bgDrawable);
            }
            contentLayout.setMinimumWidth(widthMinPx);
            contentLayout.setMinimumHeight(heightMinPx);
            contentLayout.setPadding(paddingHorizontalPx, paddingVerticalPx, paddingHorizontalPx, paddingVerticalPx);
            // The panel fills the root frame minus the margins; the window's own height wraps the
            // content.
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            frameLayoutParams.setMargins(marginHorizontalPx, marginVerticalPx, marginHorizontalPx, marginVerticalPx);
            addView(contentLayout, frameLayoutParams);
            JSONObject contentJSON;
            // The title gets one bold line and is added only when StringUtil considers its text
            // valid, so a title object without text adds nothing.
            if ((contentJSON = JSONUtil.getJSONObject(campaign.getData(), "title")) != null) {
                final TextView titleTextView = new MeasureStateTextView(context);
                configureTextView(titleTextView, contentJSON, 1, "small");
                titleTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                if (StringUtil.isValid(titleTextView.getText())) {
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    contentLayout.addView(titleTextView, linearLayoutParams);
                }
            }
            // The body allows two lines before it ellipsizes and is added under the same text
            // check as the title.
            if ((contentJSON = JSONUtil.getJSONObject(campaign.getData(), "body")) != null) {
                final TextView bodyTextView = new MeasureStateTextView(context);
                configureTextView(bodyTextView, contentJSON, 2, "small");
                if (StringUtil.isValid(bodyTextView.getText())) {
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    contentLayout.addView(bodyTextView, linearLayoutParams);
                }
            }
            LinearLayout linearLayout = null;
            // Buttons are read under the keys "0", "1" and so on, up to buttonMap.length(). The
            // loop stops at the first missing key, so keys "0" and "2" show only button 0. A
            // button that buttonFromJSON rejects is skipped without ending the loop.
            JSONObject buttonMap = JSONUtil.getJSONObject(campaign.getData(), "buttonMap");
            if (buttonMap != null) {
                linearLayout = new LinearLayout(context);
                // With strict widths each button measures as wide as the widest one, which
                // together with zero width and equal weight gives equal-width buttons.
                linearLayout.setMeasureWithLargestChildEnabled(buttonsWidthStrict);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER);
                Button lastButton = null;
                for (int i = 0; i < buttonMap.length(); i++) {
                    final String indexString = Integer.toString(i);
                    final JSONObject buttonJSON = JSONUtil.getJSONObject(buttonMap, indexString);
                    if (buttonJSON == null) {
                        break;
                    }
                    final Button button = buttonFromJSON(buttonJSON, indexString);
                    if (button != null) {
                        button.setMinHeight(buttonsHeightMinPx);
                        button.setMinimumHeight(buttonsHeightMinPx);
                        button.setMinWidth(buttonsWidthMinPx);
                        button.setMinimumWidth(buttonsWidthMinPx);
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        // Weight 1 on every button splits the row evenly when the width is 0; with
                        // wrapped widths it only spreads the spare space.
                        linearLayoutParams.weight = 1.f;
                        if (buttonsWidthStrict) {
                            linearLayoutParams.width = 0;
                        }
                        // spacing only between buttons, not before the first
                        if (lastButton != null) {
                            linearLayoutParams.leftMargin = buttonsSpacingPx;
                        }
                        linearLayout.addView(button, linearLayoutParams);
                        lastButton = button;
                    }
                }
                // The row is added only when at least one button was built. The top margin that
                // separates it from text above is applied only when a title or body is already
                // present.
                if (lastButton != null) {
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                            buttonsWidthStrict ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    if (contentLayout.getChildCount() > 0) {
                        linearLayoutParams.topMargin = paddingVerticalPx;
                    }
                    contentLayout.addView(linearLayout, linearLayoutParams);
                } else {
                    // no valid buttons, so the panel itself takes the tap action
                    linearLayout = null;
                }
            }
            // the panel only handles taps when there are no buttons
            final boolean interactivityOnPanelWithoutButton = linearLayout == null;
            // The interaction map may be null; SwipeAndTapListener then has no swipe directions,
            // and its panel tap, when allowed, uses the default action.
            JSONObject interactionMapJSON = JSONUtil.getJSONObject(campaign.getData(), "interactionMap");
            // The listener sits on contentLayout, so only touches inside the panel, not in its
            // margins, start a drag or tap.
            contentLayout.setOnTouchListener(new SwipeAndTapListener(interactionMapJSON, interactivityOnPanelWithoutButton));
            if (useDisplaySize) {
                // Refreshes the display size after each layout pass, for example after a rotation,
                // so the next exit threshold calculation uses the new size.
                contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (useDisplaySize) {
                            windowManager.getDefaultDisplay().getSize(displaySize);
                        }
                    }
                });
            }
            // The layout starts disabled, so onInterceptTouchEvent swallows touches until
            // animateAddAlpha's end callback enables it at full alpha.
            setEnabled(false);
            contentLayout.setAlpha(alpha);
        }

        /**
         * Shared by title, body and buttons. It sets the line limit with end ellipsis, then
         * applies textStyle (falling back to defaultStyle), textColor (white when missing or
         * unparsable), textAlignment (centered when missing, and also when unknown) and the text.
         */
        private void configureTextView(@NonNull TextView textView, @NonNull JSONObject json, final int maxLines, @Nullable String defaultStyle) {
            textView.setMaxLines(maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTypeface(Typeface.DEFAULT);
            textView.setAllCaps(false);
            String stringVal;
            if ((stringVal = JSONUtil.getString(json, "textStyle")) != null) {
                defaultStyle = stringVal;
            }
            Float floatVal;
            // setTextSize with a float uses sp, matching the unit that textSizeForStyle returns.
            if (defaultStyle != null && (floatVal = textSizeForStyle(textView.getContext(), defaultStyle)) != null) {
                textView.setTextSize(floatVal);
            }
            Integer intVal;
            if ((stringVal = JSONUtil.getString(json, "textColor")) != null && (intVal = StringUtil.colorFromHexString(stringVal)) != null) {
                textView.setTextColor(intVal);
            } else {
                textView.setTextColor(0xffffffff);
            }
            if ((stringVal = JSONUtil.getString(json, "textAlignment")) != null) {
                textView.setGravity(gravityFromString(stringVal, Gravity.CENTER));
            } else {
                textView.setGravity(Gravity.CENTER);
            }
            if ((stringVal = JSONUtil.getString(json, "text")) != null) {
                textView.setText(stringVal);
            }
        }

        /**
         * Builds one button from its JSON and returns null with a log entry when it has no valid
         * text. Defaults: transparent fill, 10 dp corners, a black border of width 0, 10 dp
         * horizontal padding and no vertical padding.
         */
        @Nullable
        private Button buttonFromJSON(@NonNull JSONObject json, @NonNull String key) {
            // Key is the button's index string, for example "0", so logs name the button.
            final String logPrefix = "Button [" + key + "]: ";
            if (json == null) {
                Logger.log(LogLevel.WARN, TAG, null, logPrefix, "Missing JSON");
                return null;
            }
            // MeasureStateButton reports when its single line of text was ellipsized.
            final Button button = new MeasureStateButton(getContext());
            configureTextView(button, json, 1, "small");
            if (!StringUtil.isValid(button.getText())) {
                Logger.log(LogLevel.WARN, TAG, null, logPrefix, "Missing text");
                return null;
            }
            final GradientDrawable bgDrawable = new GradientDrawable();
            Integer intVal;
            int fillColor = 0x00000000;
            float cornerRadiusPx = dpToPx(displayMetrics, 10.f);
            int borderColor = 0xff000000;
            int borderWidthPx = 0;
            int paddingHorizontalPx = dpToPx(displayMetrics, 10);
            int paddingVerticalPx = 0;
            Double doubleVal;
            String stringVal;
            if ((stringVal = JSONUtil.getString(json, "backgroundColor")) != null) {
                if ((intVal = StringUtil.colorFromHexString(stringVal)) != null) {
                    fillColor = intVal;
                }
            }
            if ((doubleVal = JSONUtil.getDouble(json, "cornerRadius")) != null) {
                cornerRadiusPx = dpToPx(displayMetrics, doubleVal.floatValue());
            }
            if ((stringVal = JSONUtil.getString(json, "borderColor")) != null) {
                if ((intVal = StringUtil.colorFromHexString(stringVal)) != null) {
                    borderColor = intVal;
                }
            }
            if ((doubleVal = JSONUtil.getDouble(json, "borderWidth")) != null) {
                // The width goes through intValue before conversion, so 1.5 dp becomes 1 dp before
                // scaling, while padding and radius keep their fraction.
                borderWidthPx = dpToPx(displayMetrics, doubleVal.intValue());
            }
            if ((doubleVal = JSONUtil.getDouble(json, "paddingHorizontal")) != null) {
                paddingHorizontalPx = dpToPx(displayMetrics, doubleVal.floatValue());
            }
            if ((doubleVal = JSONUtil.getDouble(json, "paddingVertical")) != null) {
                paddingVerticalPx = dpToPx(displayMetrics, doubleVal.floatValue());
            }
            bgDrawable.setColor(fillColor);
            bgDrawable.setCornerRadius(cornerRadiusPx);
            bgDrawable.setStroke(borderWidthPx, borderColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackground(bgDrawable);
            } else {
                button.setBackgroundDrawable(bgDrawable);
            }
            button.setPadding(paddingHorizontalPx, paddingVerticalPx, paddingHorizontalPx, paddingVerticalPx);
            JSONObject actionJSON = JSONUtil.getJSONObject(json, "tap");
            // A missing "tap" object becomes an empty one, so Action's defaults apply: hide the
            // message and track a dismissal.
            if (actionJSON == null) {
                actionJSON = new JSONObject();
                Logger.log(LogLevel.DEBUG, TAG, null, "No button action defined, will use default tap action");
            }
            // Log names look like "button0-tap".
            final Action tapAction = new Action(actionJSON, "button" + key + "-tap");
            // Button clicks reach this listener only while the layout is enabled, because a
            // disabled layout intercepts every touch.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tapAction.performAction();
                }
            });
            return button;
        }

        /**
         * While disabled, every touch is intercepted so buttons and the panel listener see
         * nothing; when enabled, children receive touches as usual.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return !isEnabled(); // swallow touches while disabled
        }

        /**
         * While disabled, the intercepted touches are consumed so they go no further; when
         * enabled, FrameLayout's own handling decides.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return !isEnabled() || super.onTouchEvent(event);
        }

        /**
         * Touch state machine for the panel. DOWN records the start and lets the window move past
         * the screen edges, MOVE drags the window along allowed axes and fades it, POINTER_UP
         * hands the drag to another finger, and UP or CANCEL taps, swipes out or springs back.
         * Per-gesture fields are reset on DOWN and in the finally block of UP and CANCEL.
         */
        private class SwipeAndTapListener implements View.OnTouchListener {
            // only to be modified from main thread
            @NonNull
            private final Map<String, Action> swipeDirectionActionMap;
            @Nullable
            private final Action tapAction;
            /**
             * -1 means no gesture is active, so MOVE is ignored and UP is handled as a cancel.
             */
            private int activePointerId = -1;
            // the following fields are only modified from the main thread
            private float startX = 0.f;
            private float startY = 0.f;
            private float totalDX = 0.f;
            private float totalDY = 0.f;
            /**
             * Window offsets in px from the resting place at which the panel has left the visible
             * area; they are empty when the container size is unknown.
             */
            private Rect exitThresholds = new Rect();
            /**
             * Signed threshold taken off the locked axis once locking happens, so the drag
             * continues from where the lock was reached instead of jumping ahead; zero on both
             * means no lock yet.
             */
            private float axisLockOffsetX;
            private float axisLockOffsetY;
            private float lastX = 0.f;
            private float lastY = 0.f;
            /**
             * Event time of the last coordinate read; on release, the gap to the up event tells a
             * fling from a drag that paused.
             */
            private long lastTimeMs = 0L;
            @NonNull
            private VelocityTracker velocityTracker;

            /**
             * Decides the panel tap action from the button presence and the map, then builds one
             * Action per defined swipe direction.
             */
            private SwipeAndTapListener(@Nullable JSONObject interactionMapJSON, final boolean interactivityOnPanelWithoutButton) {
                // panel tap action
                JSONObject tapActionJSON = null;
                if (interactionMapJSON != null) {
                    tapActionJSON = JSONUtil.getJSONObject(interactionMapJSON, "tap");
                }
                // With buttons present, the panel tap is dropped even when defined, so taps go to
                // buttons only.
                if (!interactivityOnPanelWithoutButton) {
                    if (tapActionJSON != null) {
                        Logger.log(LogLevel.DEBUG, TAG, null, "Ignoring defined tap action: ", tapActionJSON.toString());
                    }
                    tapAction = null;
                } else if (tapActionJSON == null) {
                    tapActionJSON = new JSONObject();
                    Logger.log(LogLevel.DEBUG, TAG, null, "No tap action defined, will use default tap action");
                    tapAction = new Action(tapActionJSON, "message-tap");
                } else {
                    tapAction = new Action(tapActionJSON, "message-tap");
                }
                // panel swipe actions
                Map<String, Action> map = new HashMap<>();
                if (interactionMapJSON != null) {
                    final String[] interactionNames = {
                            "swipeLeft",
                            "swipeRight",
                            "swipeUp",
                            "swipeDown",
                    };
                    for (String interactionName : interactionNames) {
                        JSONObject actionJSON = JSONUtil.getJSONObject(interactionMapJSON, interactionName);
                        if (actionJSON != null) {
                            Action action = new Action(actionJSON, interactionName);
                            map.put(interactionName, action);
                        }
                    }
                }
                // The map is built once here and only read afterwards.
                swipeDirectionActionMap = Collections.unmodifiableMap(map);
                Logger.log(LogLevel.DEBUG, TAG, null, "Swipe directions: ", map.keySet().toString());
                // The tracker starts at time 0 and is reset to the down time at the start of each
                // gesture.
                velocityTracker = new VelocityTracker(0L, velMaxSamples, velLookbackIntervalMs);
            }

            /**
             * @param motionEvent Never null
             */
            private void getCoords(@NonNull MotionEvent motionEvent, final int pointerIndex) {
                // Stores the event time and the coordinates of pointerIndex in lastX and lastY.
                // With raw coords these are screen coordinates from the private native accessor;
                // otherwise they come from getX and getY, which are relative to the view and shift
                // as the window itself moves.
                lastTimeMs = motionEvent.getEventTime();
                if (usePrivateRawCoords) {
                    try {
                        // the native pointer is a long or an int depending on platform version
                        if (fieldNativePtr.getType() == long.class) {
                            final long nativePtr = fieldNativePtr.getLong(motionEvent);
                            // The method is static, so the target is null; the boxed Float result
                            // is unboxed by the cast.
                            lastX = (float) methodNativeGetRawAxisValue.invoke(null, nativePtr, MotionEvent.AXIS_X, pointerIndex, historyPos);
                            lastY = (float) methodNativeGetRawAxisValue.invoke(null, nativePtr, MotionEvent.AXIS_Y, pointerIndex, historyPos);
                        } else {
                            final int nativePtr = fieldNativePtr.getInt(motionEvent);
                            lastX = (float) methodNativeGetRawAxisValue.invoke(null, nativePtr, MotionEvent.AXIS_X, pointerIndex, historyPos);
                            lastY = (float) methodNativeGetRawAxisValue.invoke(null, nativePtr, MotionEvent.AXIS_Y, pointerIndex, historyPos);
                        }
                        return;
                    } catch (final Exception e) {
                        // A failure turns raw coords off for the rest of this message's life and
                        // falls through to getX and getY for this same call.
                        usePrivateRawCoords = false;
                        Logger.log(LogLevel.DEBUG, TAG, e, "Unable to get private raw coords, falling back to public relative coords");
                    }
                }
                lastX = motionEvent.getX(pointerIndex);
                lastY = motionEvent.getY(pointerIndex);
            }

            /**
             * Container size is the smaller positive value of the display frame and display size
             * on each axis. If either axis has neither, the thresholds become empty and callers
             * skip alpha and swipe work. The panel is centered horizontally, so it has left once
             * moved by half of container plus panel width: a 1080 px container and a 1000 px panel
             * give right 1040 and left -1040.
             */
            private void updateExitThresholds() {
                int containerWidth = Integer.MAX_VALUE;
                if (displayFrame.width() > 0) {
                    containerWidth = displayFrame.width();
                }
                if (displaySize.x > 0 && displaySize.x < containerWidth) {
                    containerWidth = displaySize.x;
                }
                int containerHeight = Integer.MAX_VALUE;
                if (displayFrame.height() > 0) {
                    containerHeight = displayFrame.height();
                }
                if (displaySize.y > 0 && displaySize.y < containerHeight) {
                    containerHeight = displaySize.y;
                }
                if (containerWidth == Integer.MAX_VALUE || containerHeight == Integer.MAX_VALUE) {
                    exitThresholds.set(0, 0, 0, 0);
                    return;
                }
                exitThresholds.right = (containerWidth + contentLayout.getWidth()) / 2;
                exitThresholds.left = -exitThresholds.right;
                // A top panel leaves when moved up by its own height or down by the whole
                // container height; a bottom panel mirrors this, and a centered one uses half of
                // container plus panel both ways.
                if ("top".equals(position)) {
                    exitThresholds.top = -contentLayout.getHeight();
                    exitThresholds.bottom = containerHeight;
                } else if ("bottom".equals(position)) {
                    exitThresholds.top = -containerHeight;
                    exitThresholds.bottom = contentLayout.getHeight();
                } else {
                    exitThresholds.bottom = (containerHeight + contentLayout.getHeight()) / 2;
                    exitThresholds.top = -exitThresholds.bottom;
                }
            }

            /**
             * Do additional UI state updates of alpha based on view translation.
             */
            private void updateAlphaForTranslation(@NonNull WindowManager.LayoutParams layoutParams) {
                // Refreshed on every call, so a changed display size or panel size is picked up at
                // once.
                updateExitThresholds();
                if (exitThresholds.isEmpty()) {
                    return;
                }
                // Alpha falls linearly with the offset toward each axis's exit threshold, and the
                // lower of the two axes wins: x 520 against right 1040 gives 0.5, and with y at 0
                // the alpha is 0.5.
                float targetAlpha = 1.f;
                final int translationX = layoutParams.x;
                final int translationY = ((layoutParams.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) ? -layoutParams.y : layoutParams.y; // bottom-anchored windows have y inverted
                // take the minimum alpha of both axes
                if (translationX > 0) {
                    targetAlpha = Math.min(targetAlpha, Math.max(0.f, 1.f - (float) translationX / (float) exitThresholds.right));
                } else if (translationX < 0) {
                    // left is negative, so a negative offset divided by it gives a positive ratio:
                    // -260 divided by -1040 gives alpha 0.75.
                    targetAlpha = Math.min(targetAlpha, Math.max(0.f, 1.f - (float) translationX / (float) exitThresholds.left));
                }
                if (translationY > 0) {
                    targetAlpha = Math.min(targetAlpha, Math.max(0.f, 1.f - (float) translationY / (float) exitThresholds.bottom));
                } else if (translationY < 0) {
                    targetAlpha = Math.min(targetAlpha, Math.max(0.f, 1.f - (float) translationY / (float) exitThresholds.top));
                }
                contentLayout.setAlpha(targetAlpha);
            }

            /**
             * Always returns true, so the panel keeps receiving the whole gesture, including the
             * events it ignores.
             */
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    // Each gesture starts from cleared state, even if the previous one ended
                    // without UP or CANCEL.
                    case MotionEvent.ACTION_DOWN:
                        Logger.log(LogLevel.INFO, TAG, null, "onTouch down");
                        activePointerId = -1;
                        startX = 0.f;
                        startY = 0.f;
                        totalDX = 0.f;
                        totalDY = 0.f;
                        axisLockOffsetX = 0.f;
                        axisLockOffsetY = 0.f;
                        lastX = 0.f;
                        lastY = 0.f;
                        lastTimeMs = 0L;
                        // With neither a display frame nor a full display size the gesture is not
                        // started: activePointerId stays -1, later MOVEs are ignored and UP is
                        // handled as a cancel.
                        if (displayFrame.isEmpty() && (displaySize.x == 0 || displaySize.y == 0)) {
                            Logger.log(LogLevel.WARN, TAG, null, "Unable to move/drag window, couldn't determine display frame/size");
                            break;
                        }
                        try {
                            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)getLayoutParams();
                            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS; // allow the window to be dragged past the screen edges
                            windowManager.updateViewLayout(BaseLayout.this, layoutParams);
                        } catch (Exception e) {
                            Logger.log(LogLevel.WARN, TAG, e, "Unable to move/drag window, couldn't update window flags");
                            break;
                        }
                        // The down pointer becomes the active one; it is tracked by id because
                        // indexes can change as other fingers come and go.
                        final int pointerIndex = motionEvent.getActionIndex();
                        activePointerId = motionEvent.getPointerId(pointerIndex);
                        getCoords(motionEvent, pointerIndex);
                        startX = lastX;
                        startY = lastY;
                        // The first tracker sample is the down time with zero deltas.
                        velocityTracker.reset(motionEvent.getEventTime());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (activePointerId == -1) {
                            Logger.log(LogLevel.DEBUG, TAG, null, "Ignoring unexpected move while active pointer invalid");
                            break;
                        }
                        // The active pointer may sit at a different index on each event, so it is
                        // looked up by id; a missing id ends this move without dragging.
                        final int actionPointerIndex = motionEvent.findPointerIndex(activePointerId);
                        if (actionPointerIndex < 0) {
                            Logger.log(LogLevel.WARN, TAG, null, "Unable to move/drag window, couldn't find pointer index");
                            break;
                        }
                        getCoords(motionEvent, actionPointerIndex);
                        if (usePrivateRawCoords) {
                            // raw coords are screen based, so the total is relative to the start
                            totalDX = lastX - startX;
                            totalDY = lastY - startY;
                        } else {
                            totalDX += lastX - startX;
                            totalDY += lastY - startY;
                        }
                        // Offsets are what the window follows; totals stay raw for the axis
                        // decision and velocity.
                        float offsetDX = totalDX;
                        float offsetDY = totalDY;
                        // Once locked, the locked axis is shifted by the lock amount and the other
                        // axis is pinned to zero.
                        if (axisLockOffsetX != 0.f) {
                            offsetDX -= axisLockOffsetX;
                            offsetDY = 0.f;
                        } else if (axisLockOffsetY != 0.f) {
                            offsetDX = 0.f;
                            offsetDY -= axisLockOffsetY;
                        }
                        final float absDX = Math.abs(totalDX);
                        final float absDY = Math.abs(totalDY);
                        boolean hasSwipeHorizontal = false;
                        // An axis moves only toward a direction that has an action: with only
                        // swipeLeft defined, dragging right keeps x at 0.
                        if (offsetDX < 0.f && swipeDirectionActionMap.get("swipeLeft") != null || offsetDX > 0.f && swipeDirectionActionMap.get("swipeRight") != null) {
                            hasSwipeHorizontal = true;
                        }
                        boolean hasSwipeVertical = false;
                        if (offsetDY < 0.f && swipeDirectionActionMap.get("swipeUp") != null || offsetDY > 0.f && swipeDirectionActionMap.get("swipeDown") != null) {
                            hasSwipeVertical = true;
                        }
                        // With 10 dp at density 3 the threshold is 30 px. A drag of dx -35 and dy
                        // 8 with only swipeLeft defined locks horizontal, axisLockOffsetX becomes
                        // -30, and the window moves to x -5.
                        if (swipeAxisLockThresholdPx > 0 && axisLockOffsetX == 0.f && axisLockOffsetY == 0.f) {
                            // lock onto one axis once movement passes the threshold
                            if (hasSwipeHorizontal && absDX >= swipeAxisLockThresholdPx && (!hasSwipeVertical || absDX >= absDY)) {
                                hasSwipeVertical = false;
                                axisLockOffsetX = Math.copySign(swipeAxisLockThresholdPx, offsetDX);
                                offsetDX -= axisLockOffsetX;
                            } else if (hasSwipeVertical & absDY >= swipeAxisLockThresholdPx) {
                                hasSwipeHorizontal = false;
                                axisLockOffsetY = Math.copySign(swipeAxisLockThresholdPx, offsetDY);
                                offsetDY -= axisLockOffsetY;
                            } else {
                                // Below the threshold neither axis moves, so the window stays put
                                // until a lock is reached.
                                hasSwipeHorizontal = false;
                                hasSwipeVertical = false;
                            }
                        }
                        if (swipeKeepHoldThresholdPx > 0) {
                            // release the drag once the pointer leaves the view on a non-swipeable axis
                            final float locInViewX = motionEvent.getX(actionPointerIndex);
                            final float locInViewY = motionEvent.getY(actionPointerIndex);
                            if (!hasSwipeHorizontal && (locInViewX < 0 - swipeKeepHoldThresholdPx || locInViewX > contentLayout.getWidth() + swipeKeepHoldThresholdPx)
                                    || !hasSwipeVertical && (locInViewY < 0 - swipeKeepHoldThresholdPx || locInViewY > contentLayout.getHeight() + swipeKeepHoldThresholdPx)) {
                                Logger.log(LogLevel.DEBUG, TAG, null, "Swipe lost hold");
                                setEnabled(false);
                                break;
                            }
                        }
                        try {
                            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)getLayoutParams();
                            // An axis that cannot move is set back to 0 on every move, so the
                            // window returns to its resting place on that axis.
                            layoutParams.x = hasSwipeHorizontal ? (int) offsetDX : 0;
                            layoutParams.y = hasSwipeVertical ? ((layoutParams.gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? -(int) offsetDY : (int) offsetDY) : 0; // bottom-anchored windows have y inverted
                            windowManager.updateViewLayout(BaseLayout.this, layoutParams);
                            // Alpha follows the new position right away, so dragging toward an
                            // edge fades the panel.
                            updateAlphaForTranslation(layoutParams);
                        } catch (Exception e) {
                            Logger.log(LogLevel.WARN, TAG, null, "Unable to move/drag window, couldn't update window position");
                        }
                        // The tracker gets total deltas, not window offsets, so the release
                        // velocity includes movement made before the axis locked.
                        velocityTracker.addMovement(motionEvent.getEventTime(), totalDX, totalDY);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        final int upPointerIndex = motionEvent.getActionIndex();
                        final int pointerId = motionEvent.getPointerId(upPointerIndex);
                        if (pointerId != activePointerId) {
                            // ignore secondary pointer up
                            break;
                        }
                        // hand the drag over to the remaining pointer, keeping the current offset
                        getCoords(motionEvent, upPointerIndex);
                        final float deltaLastX = lastX - startX;
                        final float deltaLastY = lastY - startY;
                        // Only the other one of the first two pointers can take over: with the
                        // lifted pointer at index 0, index 1 becomes active.
                        final int newPointerIndex = upPointerIndex == 0 ? 1 : 0;
                        activePointerId = motionEvent.getPointerId(newPointerIndex);
                        getCoords(motionEvent, newPointerIndex);
                        // The start is shifted so the new finger keeps the delta the lifted one
                        // had reached and the window does not jump: a delta of 50 with the new
                        // finger at 300 gives startX 250.
                        startX = lastX - deltaLastX;
                        startY = lastY - deltaLastY;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        boolean up = motionEvent.getActionMasked() == MotionEvent.ACTION_UP;
                        if (activePointerId == -1) {
                            Logger.log(LogLevel.DEBUG, TAG, null, "Unexpected ", up ? "up" : "cancel", " while active pointer invalid, processing as cancel");
                            up = false;
                        }
                        Logger.log(LogLevel.INFO, TAG, null, "onTouch ", up ? "up" : "cancel");
                        // The duration runs from the gesture's first down, not from the last
                        // pointer change.
                        final long touchDuration = motionEvent.getEventTime() - motionEvent.getDownTime();
                        try {
                            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)getLayoutParams();
                            // A tap needs a real UP, a panel tap action, a duration within
                            // tapThresholdMs (300 ms by default) and a window that never left its
                            // resting place.
                            final boolean isTap = up && tapAction != null && touchDuration <= tapThresholdMs && layoutParams.x == 0 && layoutParams.y == 0;
                            if (isTap) {
                                tapAction.performAction();
                            }
                            // Short-circuit order matters here: a cancel or a tap springs back
                            // without trying a swipe, and otherwise animateSwipe runs and a
                            // spring-back follows only when it declines. The gap since the last
                            // coordinate read lets animateSwipe reject a release after a pause.
                            if (!up || isTap || !animateSwipe(motionEvent.getEventTime() - lastTimeMs, layoutParams)) {
                                animateRecenter(layoutParams);
                            }
                        } catch (Exception e) {
                            // hide the message rather than leave it stuck
                            Logger.log(LogLevel.WARN, TAG, e, "Unable to recenter/swipe");
                            animateRemoveAlpha();
                            if (uiManager.currentInAppMessage() == InAppMessage.this) {
                                uiManager.hideInAppMessage();
                            }
                        } finally {
                            // The gesture state is cleared whatever happened above, so the next
                            // DOWN starts fresh.
                            activePointerId = -1;
                            startX = 0.f;
                            startY = 0.f;
                            totalDX = 0.f;
                            totalDY = 0.f;
                            axisLockOffsetX = 0.f;
                            axisLockOffsetY = 0.f;
                            lastX = 0.f;
                            lastY = 0.f;
                            lastTimeMs = 0L;
                            velocityTracker.reset(0L);
                        }
                        break;
                }
                return true;
            }

            /**
             * @return true if a swipe animation was started, false if the view should be recentered instead.
             */
            private boolean animateSwipe(final long timeSincePositionUpdate, @NonNull WindowManager.LayoutParams layoutParams) {
                // Positions are taken in screen direction: y is flipped back for bottom-anchored
                // windows so that positive always means down, matching the exit thresholds.
                final int startX = layoutParams.x;
                final int startY = ((layoutParams.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) ? -layoutParams.y : layoutParams.y; // bottom-anchored windows have y inverted
                // Velocities are in px per second, taken from the tracker's recent samples.
                velocityTracker.computeCurrentVelocity();
                float velX = velocityTracker.getXVelocity();
                float velY = velocityTracker.getYVelocity();
                Logger.log(LogLevel.DEBUG, TAG, null, "View drag release, evaluating for swipe, ", "timeSincePositionUpdate: ", Long.toString(timeSincePositionUpdate), " X: ", Float.toString(startX), " Y: ", Float.toString(startY), " velX: ", Float.toString(velX), " velY: ", Float.toString(velY));
                updateExitThresholds();
                if (exitThresholds.isEmpty()) {
                    return false;
                }
                float finalDeltaX;
                float finalDeltaY;
                float finalDeltaMax;
                // keep only the locked axis, if any
                if (axisLockOffsetX != 0.f) {
                    velY = 0.f;
                } else if (axisLockOffsetY != 0.f) {
                    velX = 0.f;
                }
                boolean hasSwipeHorizontal = false;
                if (velX < 0.f && swipeDirectionActionMap.get("swipeLeft") != null || velX > 0.f && swipeDirectionActionMap.get("swipeRight") != null) {
                    hasSwipeHorizontal = true;
                }
                boolean hasSwipeVertical = false;
                if (velY < 0.f && swipeDirectionActionMap.get("swipeUp") != null || velY > 0.f && swipeDirectionActionMap.get("swipeDown") != null) {
                    hasSwipeVertical = true;
                }
                float absVelX = Math.abs(velX);
                float absVelY = Math.abs(velY);
                // A swipe needs an allowed direction whose speed reaches the threshold; 500 dp per
                // second at density 3 is 1500 px per second, and a speed exactly equal to it
                // passes.
                if (hasSwipeHorizontal && !(absVelX < swipeVelocityThresholdPx) || hasSwipeVertical && !(absVelY < swipeVelocityThresholdPx)) {
                    if (timeSincePositionUpdate > swipeTimeThresholdMs) {
                        // the pointer rested too long before release, so this is not a swipe
                        Logger.log(DeviceUtil.isEmulator() ? LogLevel.WARN : LogLevel.INFO, TAG, null, "Will recenter instead of swipe animation, ms between last movement and 'release' : ", Long.toString(timeSincePositionUpdate), " ms. If using an emulator, try physically clicking & releasing the mouse/trackpad.");
                        return false;
                    }
                    Logger.log(LogLevel.INFO, TAG, null, "View swipe");
                    // The distance left to each exit edge, clamped at 0, and the time to cover it
                    // at release speed; an axis that cannot swipe gets the largest float as its
                    // time.
                    final float finalDXDistance = Math.max(0.f, velX >= 0.f ? exitThresholds.right - startX : startX - exitThresholds.left);
                    final float finalDYDistance = Math.max(0.f, velY >= 0.f ? exitThresholds.bottom - startY : startY - exitThresholds.top);
                    final float finalDXTime = (absVelX != 0.f && hasSwipeHorizontal) ? finalDXDistance / absVelX : Float.MAX_VALUE;
                    final float finalDYTime = (absVelY != 0.f && hasSwipeVertical) ? finalDYDistance / absVelY : Float.MAX_VALUE;
                    final String actionDirection;
                    // the axis that reaches its exit edge first decides the direction
                    if (finalDXTime <= finalDYTime) {
                        finalDeltaMax = finalDXTime;
                        actionDirection = velX < 0.f ? "swipeLeft" : "swipeRight";
                    } else {
                        finalDeltaMax = finalDYTime;
                        actionDirection = velY < 0.f ? "swipeUp" : "swipeDown";
                    }
                    // Both axes move for the same time, so the path follows the release direction:
                    // startX 100, right 1040 and velX 2000 px/s give 0.47 s and 940 px of travel.
                    finalDeltaX = hasSwipeHorizontal ? velX * finalDeltaMax : 0.f;
                    finalDeltaY = hasSwipeVertical ? velY * finalDeltaMax : 0.f;
                    final float startAlpha = contentLayout.getAlpha();
                    // The cap shortens the time but not the distances computed above, so a long
                    // swipe covers the same ground faster: 0.47 s becomes 0.3 s with the default.
                    if (finalDeltaMax > animDurationMs / 1000.f) {
                        finalDeltaMax = animDurationMs / 1000.f;
                    }
                    // Marks the layout as being removed before the animation starts, so
                    // spring-back and fade logic will not enable it again.
                    removingOnAnimationEnd = true;
                    if (positionAnimator != null) {
                        positionAnimator.cancel();
                    }
                    setEnabled(false);
                    positionAnimator = ValueAnimator.ofFloat(0.f, 1.f);
                    positionAnimator.setDuration((long)(finalDeltaMax * 1000));
                    positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            try {
                                // The animated value runs from 0 to 1, moving the window along the
                                // straight line from its start.
                                final float value = (float)animation.getAnimatedValue();
                                final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                                layoutParams.x = (int)(startX + (value * finalDeltaX));
                                final int y = (int)(startY + (value * finalDeltaY));
                                // bottom-anchored windows have y inverted
                                layoutParams.y = ((layoutParams.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) ? -y : y;
                                windowManager.updateViewLayout(BaseLayout.this, layoutParams);
                                // Alpha falls linearly from its value at release to 0 as the
                                // window reaches the edge.
                                contentLayout.setAlpha(startAlpha * (1.f - value));
                            } catch (Exception e) {
                                Logger.log(LogLevel.WARN, TAG, null, "Unable to animate swipe, couldn't update window position");
                                // Cancelling ends the animation at once when the window can no
                                // longer be moved.
                                animation.cancel();
                            }
                        }
                    });
                    positionAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Logger.log(LogLevel.DEBUG, TAG, null, "Swiped ", actionDirection);
                            removeViewFromWindow(false);
                            if (uiManager.currentInAppMessage() == InAppMessage.this) {
                                uiManager.hideInAppMessage();
                            }
                            final Action action = swipeDirectionActionMap.get(actionDirection);
                            if (action != null) {
                                action.performAction();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    positionAnimator.start();
                    return true;
                }
                return false;
            }

            /**
             * Animates the window from its current offset back to 0,0 over
             * swipeResetAnimDurationMs and enables the layout at the end, unless removal has
             * started meanwhile.
             */
            private void animateRecenter(@NonNull WindowManager.LayoutParams startLayoutParams) {
                final int startX = startLayoutParams.x;
                final int startY = startLayoutParams.y;
                // A window that was never moved needs no animation and is re-enabled at once,
                // unless the layout is being removed.
                if (startX == 0 && startY == 0) {
                    if (!removingOnAnimationEnd) {
                        setEnabled(true);
                    }
                    return;
                }
                Logger.log(LogLevel.INFO, TAG, null, "View recenter");
                // A running swipe or spring-back is cancelled so only one animator moves the
                // window.
                if (positionAnimator != null) {
                    positionAnimator.cancel();
                }
                // Stays disabled while springing back, so a new gesture cannot start midway.
                setEnabled(false);
                // animate
                positionAnimator = ValueAnimator.ofFloat(1.f, 0.f);
                positionAnimator.setDuration(swipeResetAnimDurationMs);
                positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        try {
                            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)getLayoutParams();
                            // Scaling the stored values by a factor falling from 1 to 0 also works
                            // for bottom-anchored windows, since the sign flip cancels out: y 200
                            // passes 100 halfway and ends at 0.
                            layoutParams.x = (int)(startX * (float)animation.getAnimatedValue());
                            layoutParams.y = (int)(startY * (float)animation.getAnimatedValue());
                            windowManager.updateViewLayout(BaseLayout.this, layoutParams);
                            if (!removingOnAnimationEnd) { // alpha is handled by the removal animation
                                updateAlphaForTranslation(layoutParams);
                            }
                        } catch (Exception e) {
                            Logger.log(LogLevel.WARN, TAG, null, "Unable to recenter, couldn't update window position");
                            animation.cancel();
                        }
                    }
                });
                positionAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Enables the layout only if no removal began during the spring-back.
                        if (!removingOnAnimationEnd) {
                            setEnabled(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                positionAnimator.start();
            }
        }

        /**
         * Adds this layout as an application window that spans the full width and is as tall as
         * its content. It is not focusable and not touch modal, so touches outside the panel reach
         * the Activity beneath. Then it tags the Activity's decor view so
         * removeViewFromActivityIfFound can find it later.
         */
        private void addViewToWindow() {
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSPARENT
            );
            layoutParams.setTitle("MelvalorInAppMessage");
            // "center" leaves the gravity unset, and any unexpected value falls back to top.
            switch (position) {
                case "top":
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    break;
                case "bottom":
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    break;
                case "center":
                    break;
                default:
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            Logger.log(LogLevel.INFO, TAG, null, "Adding view");
            final Activity parentActivity = weakParentActivity.get(); // allowed to be null
            try {
                windowManager.addView(this, layoutParams);
                final View activityView;
                if (parentActivity != null && (activityView = viewForActivity(parentActivity)) != null) {
                    // The tag is set only after addView succeeds, so a failed add leaves no tag
                    // behind.
                    activityView.setTag(R.id.melvalor_in_app_message, this);
                }
            } catch (Exception e) {
                // A failure is logged and not thrown; the layout stays detached, and later
                // removals find no parent and return.
                SafetyUtil.assertFail(LogLevel.WARN, "Unable to add view to windowManager, parentActivity: " + (parentActivity == null ? null : parentActivity.toString()), e, false);
            }
        }

        /**
         * Reads the display size and visible frame again now that the window exists, since
         * updateExitThresholds depends on them, then starts the fade-in.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            Logger.log(LogLevel.DEBUG, TAG, null, "View attached");
            if (useDisplaySize) {
                windowManager.getDefaultDisplay().getSize(displaySize);
            }
            if (useDisplayFrame) {
                getWindowVisibleDisplayFrame(displayFrame);
            }
            animateAddAlpha();
        }

        /**
         * Shouldn't be called outside main thread.
         */
        private void removeViewFromWindow(final boolean animated) {
            // An animated removal only starts the fade-out, whose end callback calls back here
            // with false.
            if (animated) {
                animateRemoveAlpha();
                return;
            }
            // Running animations are cancelled first so none of them touches the window after
            // removal.
            if (positionAnimator != null) {
                positionAnimator.cancel();
            }
            contentLayout.animate().cancel();
            // Already detached, either never added or removed earlier, so there is nothing left to
            // do.
            if (getParent() == null) {
                return;
            }
            Logger.log(LogLevel.INFO, TAG, null, "Removing view");
            final Activity parentActivity = weakParentActivity.get(); // allowed to be null
            try {
                windowManager.removeViewImmediate(this);
                final View activityView;
                if (parentActivity != null && (activityView = viewForActivity(parentActivity)) != null) {
                    // The tag is cleared only on the parent Activity's decor view, and only after
                    // a successful removal.
                    activityView.setTag(R.id.melvalor_in_app_message, null);
                }
            } catch (Exception e) {
                SafetyUtil.assertFail(LogLevel.ERROR, "Unable to remove view from windowManager, parentActivity: " + (parentActivity == null ? null : parentActivity.toString()), e, false);
                setVisibility(View.GONE); // at least hide the view if it couldn't be removed
            }
        }

        private void animateAddAlpha() {
            // fade in from the current alpha, scaled to the remaining distance
            long finalDelta;
            // The duration scales with the distance still to cover: from alpha 0.6 with 300 ms it
            // runs 120 ms, and from 1 it runs 0 ms.
            finalDelta = (long)(animDurationMs * (1.f - contentLayout.getAlpha() / 1.f));
            contentLayout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Checks for full alpha, so an end reached short of 1 neither enables the
                    // panel nor counts an impression.
                    if (contentLayout.getAlpha() == 1.f) {
                        Logger.log(LogLevel.INFO, TAG, null, "View enabled");
                        setEnabled(true);
                        // track the impression once, when fully visible
                        if (!trackedImpression) {
                            trackedImpression = true;
                            globalContext.trackImpression(campaign);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            })
                    .setDuration(finalDelta)
                    .alpha(1.f);
        }

        /**
         * Parsed action for a panel tap, a button or a swipe. By default it hides the message and
         * tracks a dismissal; a link and a custom action to track are optional.
         */
        private class Action {
            private boolean actionHide = true;
            private boolean actionDismiss = true;
            @Nullable
            private String actionLink = null;
            @Nullable
            private String actionTrack = null;
            private final String logPrefix;
            /**
             *
             * @param logName Non-user-facing parameter to prefix logged line(s) with: "button1-tap", "swipeUp" etc
             */
            private Action(@NonNull JSONObject actionJSON, @NonNull String logName) {
                // logName only labels log lines; it takes no part in the behavior.
                logPrefix = "Action [" + logName + "]: ";
                Boolean boolVal;
                if ((boolVal = JSONUtil.getBoolean(actionJSON, "hide")) != null) {
                    actionHide = boolVal;
                }
                if ((boolVal = JSONUtil.getBoolean(actionJSON, "trackDismissal")) != null) {
                    actionDismiss = boolVal;
                }
                String stringVal;
                if ((stringVal = JSONUtil.getString(actionJSON, "link")) != null) {
                    actionLink = stringVal;
                }
                if ((stringVal = JSONUtil.getString(actionJSON, "trackAction")) != null) {
                    actionTrack = stringVal;
                }
            }

            /**
             * Runs in this order: track a clickthrough when a link exists, track a dismissal,
             * store the link, hide by fading out and telling UIManager, track the custom action,
             * then open the link now only when no fade-out is pending.
             */
            @MainThread
            private void performAction() {
                SafetyUtil.assertOnMain();
                Logger.log(LogLevel.INFO, TAG, null, logPrefix, "Performing");
                if (StringUtil.isValid(actionLink)) {
                    globalContext.trackClickthrough(campaign);
                }
                if (actionDismiss) {
                    globalContext.trackDismissal(campaign);
                }
                // Stored before hiding, so the fade-out started below can open it when it ends; a
                // null link clears any earlier one.
                urlToOpenOnAnimationEnd = actionLink;
                if (actionHide) {
                    animateRemoveAlpha();
                    if (uiManager.currentInAppMessage() == InAppMessage.this) {
                        uiManager.hideInAppMessage();
                    }
                }
                if (StringUtil.isValid(actionTrack)) {
                    globalContext.trackAction(actionTrack);
                }
                if (StringUtil.isValid(actionLink)) {
                    // Opens at once when the panel is detached or not being removed: with hide
                    // false the link opens now and the panel stays, while with hide true and an
                    // attached panel the fade-out opens it.
                    if (getParent() == null || !removingOnAnimationEnd) {
                        NetworkingUtil.openURLFromString(getContext(), actionLink);
                        urlToOpenOnAnimationEnd = null;
                    } // else the remove animation opens urlToOpenOnAnimationEnd when it ends
                }
            }
        }

        /**
         * Runs once per layout. Its duration scales with the current alpha, so alpha 0.5 with 300
         * ms gives 150 ms. When detached it only marks removal, and performAction then opens any
         * link itself.
         */
        private void animateRemoveAlpha() {
            if (removingOnAnimationEnd) {
                return;
            }
            removingOnAnimationEnd = true;
            // Cancels a running fade-in so that it cannot enable the panel in the middle of the
            // removal.
            contentLayout.animate().cancel();
            // nothing to animate if not attached
            if (getParent() == null) {
                return;
            }
            Logger.log(LogLevel.DEBUG, TAG, null, "View animating out");
            long finalDelta;
            finalDelta = (long)(animDurationMs * contentLayout.getAlpha() / 1.f);
            // Touches are swallowed while fading out.
            setEnabled(false);
            contentLayout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The window is removed first and the stored link is opened afterwards, with
                    // the view's context.
                    removeViewFromWindow(false);
                    if (urlToOpenOnAnimationEnd != null) {
                        NetworkingUtil.openURLFromString(getContext(), urlToOpenOnAnimationEnd);
                        urlToOpenOnAnimationEnd = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            })
                    .setDuration(finalDelta)
                    .alpha(0.f);
        }
    }

    /**
     * TextView whose measured width carries MEASURED_STATE_TOO_SMALL when any line is ellipsized,
     * so a parent that reads measure state learns the text did not fit.
     */
    private static class MeasureStateTextView extends TextView {
        private MeasureStateTextView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            final Layout layout = getLayout();
            if (layout != null) {
                // The layout is null before the first measure; the width state is then left
                // unchanged.
                final int length = layout.getLineCount();
                for(int i = 0; i < length; i++) {
                    if(layout.getEllipsisCount(i) > 0) {
                        // report too small when the text got ellipsized
                        setMeasuredDimension(getMeasuredWidthAndState() | MEASURED_STATE_TOO_SMALL, getMeasuredHeightAndState());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Button counterpart of MeasureStateTextView: any ellipsized line sets
     * MEASURED_STATE_TOO_SMALL on the measured width.
     */
    private static class MeasureStateButton extends Button {
        private MeasureStateButton(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            final Layout layout = getLayout();
            if (layout != null) {
                final int length = layout.getLineCount();
                for(int i = 0; i < length; i++) {
                    if(layout.getEllipsisCount(i) > 0) {
                        // report too small when the text got ellipsized
                        setMeasuredDimension(getMeasuredWidthAndState() | MEASURED_STATE_TOO_SMALL, getMeasuredHeightAndState());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Keeps recent total drag deltas to estimate the release velocity.
     */
    private static class VelocityTracker {
        // array storage
        private long[] timesMs;
        /**
         * Parallel arrays of capacity maxHistory; index 0 holds the oldest sample and length
         * counts the filled entries, never less than 1 after reset.
         */
        private float[] xTotalDeltas;
        private float[] yTotalDeltas;
        // computed values API
        private float xVelComputed;
        private float yVelComputed;
        // only to be modified from main thread
        private int length;
        // settings
        private int lookbackMs;

        /**
         * A non-positive history or lookback falls back to 20 samples and 100 ms.
         */
        private VelocityTracker(final long startTimeMs, int maxHistory, int lookbackIntervalMs) {
            if (maxHistory <= 0) {
                maxHistory = 20;
            }
            lookbackMs = lookbackIntervalMs > 0 ? lookbackIntervalMs : 100;
            timesMs = new long[maxHistory];
            xTotalDeltas = new float[maxHistory];
            yTotalDeltas = new float[maxHistory];
            xVelComputed = 0.f;
            yVelComputed = 0.f;
            reset(startTimeMs);
        }

        /**
         * Keeps a single sample at the given time with zero deltas, so the first movement is
         * measured from the down time.
         */
        private void reset(final long timeMs) {
            timesMs[0] = timeMs;
            xTotalDeltas[0] = 0.f;
            yTotalDeltas[0] = 0.f;
            length = 1;
        }

        /**
         * Appends a sample and drops the oldest when the arrays are full: with capacity 3 and
         * samples at t0, t1 and t2, adding t3 leaves t1, t2 and t3.
         */
        private void addMovement(final long timeMs, final float xTotalDelta, final float yTotalDelta) {
            if (length == timesMs.length) {
                // drop the oldest sample when full
                System.arraycopy(timesMs, 1, timesMs, 0, length - 1);
                System.arraycopy(xTotalDeltas, 1, xTotalDeltas, 0, length - 1);
                System.arraycopy(yTotalDeltas, 1, yTotalDeltas, 0, length - 1);
                length -= 1;
            }
            timesMs[length] = timeMs;
            xTotalDeltas[length] = xTotalDelta;
            yTotalDeltas[length] = yTotalDelta;
            length += 1;
        }

        /**
         * Velocity in px per second from the oldest sample within lookbackMs of the newest up to
         * the newest one; it is zero with fewer than two samples or no elapsed time.
         */
        private void computeCurrentVelocity() {
            long endTimeMs = timesMs[length - 1];
            if (length < 2 || timesMs[0] == endTimeMs) {
                xVelComputed = 0.f;
                yVelComputed = 0.f;
                return;
            }
            // find the oldest sample within the lookback interval
            int startTimeOffset = length - 2;
            // Walks back until the first sample older than the lookback, ending at -1 when every
            // sample is inside it.
            while (startTimeOffset >= 0 && endTimeMs - timesMs[startTimeOffset] <= lookbackMs) {
                --startTimeOffset;
            }
            // Steps forward to the oldest sample inside the window, unless that one is the newest
            // sample itself; the sample just outside is then used so the elapsed time stays
            // positive. Times 80 and 200 with a 100 ms lookback use 80, giving 0.12 s.
            if (timesMs[startTimeOffset + 1] != endTimeMs) {
                startTimeOffset += 1;
            }
            // Elapsed seconds between the chosen samples: times 150 and 200 give 0.05 s.
            float deltaS = (endTimeMs - timesMs[startTimeOffset]) / 1000.f;
            // The difference in total deltas over elapsed time: 60 px over 0.05 s is 1200 px per
            // second.
            xVelComputed = (xTotalDeltas[length - 1] - xTotalDeltas[startTimeOffset]) / deltaS;
            yVelComputed = (yTotalDeltas[length - 1] - yTotalDeltas[startTimeOffset]) / deltaS;
        }

        /**
         * Returns the value from the last computeCurrentVelocity call; it starts at 0.
         */
        private float getXVelocity() {
            return xVelComputed;
        }

        private float getYVelocity() {
            return yVelComputed;
        }
    }
}
