/*
 * Drives the on-screen campaign UI from the main thread. While the core instance is running, it
 * registers itself on the global context as the campaign handler, turns each in-app-message
 * campaign it receives into a displayed message, and also shows timed text alerts. At most one
 * alert and one in-app message are current at a time, and showing a new one removes the old one
 * first. The started flag gates rendering, so startSystemsAsNecessary must run before campaigns
 * are shown, and the activity lifecycle calls re-show or drop the current message's view.
 */
package com.melvalor.android.internal;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.Campaign;
import com.melvalor.android.CampaignHandler;
import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;

@MainThread
class UIManager implements CampaignHandler {

    private static final String TAG = "UIManager";

    /**
     * These dependencies are read from DependencyManager at construction and read again in reset,
     * so they reflect what DependencyManager held at the later of those two points.
     */
    private DependencyManager.LazyNonNull<MelvalorImpl> lazyMelvalor =
            DependencyManager.lazyGetMelvalor();
    @Nullable
    private Context appContext = DependencyManager.getAppContext();
    @NonNull
    private Config config = DependencyManager.getConfig();
    @NonNull
    private ContextImpl globalContext = DependencyManager.getGlobalContext();

    private boolean started;

    @Nullable
    private Alert alert;
    @Nullable
    private InAppMessage inAppMessage;
    /**
     * Calls hideAlert when the configured alert time elapses; the check makes a run do nothing
     * when the timer is cancelled or was never started.
     */
    @NonNull
    private final SafetyUtil.Timer alertTimer = new SafetyUtil.Timer(
            SafetyUtil.sMainHandler,
            new SafetyUtil.SafeRunnable() {
                @Override
                public void runImpl() {
                    if (alertTimer.isCancelledOrNotStarted()) {
                        return;
                    }

                    hideAlert();
                }
            }
    );

    UIManager() {
        started = false;
    }

    /**
     * Stops first, while the old dependencies are still in place, and only then re-reads them all;
     * the stop step does nothing if the core instance still reports running.
     */
    void reset() {
        SafetyUtil.assertOnMain();

        stopSystemsAsNecessary();

        lazyMelvalor = DependencyManager.lazyGetMelvalor();
        appContext = DependencyManager.getAppContext();
        config = DependencyManager.getConfig();
        globalContext = DependencyManager.getGlobalContext();
    }

    void startSystemsAsNecessary() {
        SafetyUtil.assertOnMain();

        // Registers only when not yet started and the core instance is running, so repeated calls
        // are no-ops.
        if (started || !lazyMelvalor.get().isRunning()) {
            return;
        }

        started = true;

        globalContext.setCampaignHandler(this, "evg_mn", false);
    }

    void stopSystemsAsNecessary() {
        SafetyUtil.assertOnMain();

        // Mirror of the start check: tears down only if started and the core instance is no longer
        // running; while it runs, the handler stays registered.
        if (!started || lazyMelvalor.get().isRunning()) {
            return;
        }

        started = false;

        hideAlert();
        // Removes the message without animation and drops the reference, so a later resume has
        // nothing to re-show.
        removeInAppMessageView(false, true);

        globalContext.setCampaignHandler(null, "evg_mn", false);
    }

    @Override
    public void handleCampaign(@NonNull final Campaign campaign) {
        SafetyUtil.assertOnMain();

        if (!started) {
            return;
        }

        new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                if (!(campaign instanceof CampaignImpl.InAppMessageCampaign)) {
                    Logger.log(LogLevel.WARN, TAG, null,
                                "Ignoring unexpected campaign: ",
                                ((CampaignImpl) campaign).json.toString());
                    return;
                }
                CampaignImpl.InAppMessageCampaign newMsgCampaign =
                        (CampaignImpl.InAppMessageCampaign) campaign;

                InAppMessage oldMessage = currentInAppMessage();
                // When no message is current, the new campaign is compared against null; an equal
                // campaign is skipped so that a repeated delivery does not rebuild the view.
                if (newMsgCampaign.equals(
                            oldMessage == null
                            ? null : oldMessage.campaign)) {
                    Logger.log(LogLevel.DEBUG, TAG, null, "Ignoring equivalent InAppMessage [",
                            newMsgCampaign.getCampaignId(), ":",
                            newMsgCampaign.getExperienceId(), ":",
                            newMsgCampaign.getMessageId(),
                            "], already showing or will show");

                    return;
                }

                InAppMessage newMessage = new InAppMessage(newMsgCampaign);
                showOrReplaceInAppMessage(newMessage);
            }
        }.run();
    }

    void hideAll() {
        SafetyUtil.assertOnMain();

        hideAlert();
        hideInAppMessage();
    }

    void showOrReplaceAlert(@NonNull String title, @NonNull String message) {
        SafetyUtil.assertOnMain();

        // Without an application context, nothing is logged or shown and the current alert is left
        // in place.
        if (appContext == null) {
            return;
        }

        // The log tag is the title with a leading "Melvalor " removed; for example, the title
        // "Melvalor Sync" logs under the tag "Sync".
        String logTag = title;
        final String melvalorTitlePrefix = "Melvalor ";
        if (logTag.startsWith(melvalorTitlePrefix)) {
            logTag = logTag.substring(melvalorTitlePrefix.length());
        }
        Logger.log(LogLevel.INFO, logTag, null, message);

        hideAlert();

        // The configured time is in seconds, and a missing or non-positive value leaves only the
        // log line with no alert; for example, 2.5 shows the alert and hides it after 2500 ms.
        Double alertTime = config.doubleForKey("designerAlertTime");
        if (alertTime == null || alertTime <= 0) {
            return;
        }

        alert = new Alert(title, message);
        alert.showView();

        alertTimer.restartWithDelay((long) (alertTime * 1000.0));
    }

    private void hideAlert() {
        alertTimer.cancel();

        if (alert == null) {
            return;
        }

        alert.removeView();
        alert = null;
    }

    private void showOrReplaceInAppMessage(@NonNull InAppMessage inAppMessage) {
        SafetyUtil.assertOnMain();

        if (appContext == null || !started) {
            return;
        }
        // Control-group campaigns record an impression but are not displayed, and any message
        // already shown stays current.
        if (inAppMessage.campaign.isControlGroup()) {
            Logger.log(LogLevel.INFO, TAG, null, "Tracking impression but not rendering, ",
                    "control group, InAppMessage [", inAppMessage.campaign.getCampaignId(),
                    ":", inAppMessage.campaign.getExperienceId(), ":",
                    inAppMessage.campaign.getMessageId(), "]");
            globalContext.trackImpression(inAppMessage.campaign);
            return;
        }

        // The old message is removed with animation and discarded before the new one becomes
        // current.
        removeInAppMessageView(true, true);

        this.inAppMessage = inAppMessage;
        inAppMessage.showOrUpdateView();
    }

    @Nullable
    InAppMessage currentInAppMessage() {
        SafetyUtil.assertOnMain();

        return inAppMessage;
    }

    void hideInAppMessage() {
        SafetyUtil.assertOnMain();

        removeInAppMessageView(true, true);
    }

    /**
     * With discard false, the view is removed but the message stays current, so
     * onResumeEligibleActivity would show it again; every caller here passes true.
     */
    private void removeInAppMessageView(boolean animated, boolean discard) {
        if (inAppMessage == null) {
            return;
        }

        inAppMessage.removeView(animated);
        if (discard) {
            inAppMessage = null;
        }
    }

    void onResumeEligibleActivity() {

        // Re-shows the current message when an eligible activity resumes; unlike most methods
        // here, it makes no main-thread assertion.
        if (inAppMessage != null) {
            inAppMessage.showOrUpdateView();
        }
    }

    void onDestroyActivity(@NonNull Activity activity) {
        InAppMessage.removeViewFromActivityIfFound(activity);
    }
}
