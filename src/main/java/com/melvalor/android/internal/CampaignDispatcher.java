package com.melvalor.android.internal;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.Campaign;
import com.melvalor.android.CampaignHandler;
import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * CampaignDispatcher keeps track of registered CampaignHandlers, and dispatches
 * incoming Campaigns based on applicable targets to the relevant handler. If there is
 * no handler set yet, a Campaign will be held until/unless there is a handler.
 * This insulates the campaign handling layer from dealing with arbitrary settings / registrations
 * of handlers from different places and times.
 *
 * Also provides per-contextId dispatch control, see setDispatchingAllowed().
 */
class CampaignDispatcher {
    private static final String TAG = "CampaignDispatcher";

    private Config config;

    @NonNull private HashMap<String, CampaignDispatchContextIdEntry> dispatchContextIdEntries = new HashMap<>();

    CampaignDispatcher() {
        updateDependencies();
    }

    /**
     * Reset the instance by refreshing its dependencies, such as the Config.
     * Registered contextIds, handlers and held campaigns are kept.
     */
    void reset() {
        updateDependencies();
    }

    private void updateDependencies() {
        // Config is read only here, at construction and on reset(). A replaced Config is picked up
        // only after reset().
        config = DependencyManager.getConfig();
    }

    /**
     * Internal handler for a Campaign being received - dispatches to the
     * CampaignHandler (if allowed and present) associated with the given Campaign's
     * target, or queues up the Campaign until a CampaignHandler for the target is registered.
     * @param campaign the Campaign being received now
     */
    @MainThread
    void handleCampaign(@NonNull CampaignImpl campaign) {
        SafetyUtil.assertOnMain();
        // @NonNull is not enforced at runtime, so null is still checked and logged.
        if (campaign == null) {
            Logger.log(LogLevel.ERROR, TAG, null,"Dispatch fail, campaign null");
        }
        else if (!StringUtil.isValid(campaign.contextId) || !StringUtil.isValid(campaign.getTarget())) {
            Logger.log(LogLevel.ERROR, TAG, null,"Dispatch fail, incomplete, contextId ",campaign.contextId,", target ",campaign.getTarget(), ", campaign:[" , campaign.getCampaignName(), ":" , campaign.getCampaignId() , "]");
        }
        else {
            // Campaigns for an unregistered contextId are dropped, not held. The contextId must go
            // through registerContextIdIfNecessary before campaigns for it arrive.
            CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(campaign.contextId);
            if (contextIdEntry == null) {
                Logger.log(LogLevel.WARN, TAG, null,"Dispatch fail, contextId ", campaign.contextId," not found (may be late response), campaign: [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
                return;
            }
            // The target entry is created on demand so a campaign can be held before any handler
            // is set for that target.
            CampaignDispatchTargetEntry dispatchTargetEntry = contextIdEntry.dispatchTargetEntries.get(campaign.getTarget());
            if (dispatchTargetEntry == null) {
                dispatchTargetEntry = new CampaignDispatchTargetEntry();
                contextIdEntry.dispatchTargetEntries.put(campaign.getTarget(),dispatchTargetEntry);
            }

            // A campaign is held when the target has no handler or the contextId is not yet
            // allowed to dispatch. Each target keeps at most one held campaign, so a newer one
            // replaces an older one that was never delivered.
            if (dispatchTargetEntry.handler == null || !contextIdEntry.dispatchingAllowed) {
                if (dispatchTargetEntry.campaignHeld != null) {
                    Logger.log(LogLevel.INFO, TAG, null,"Replacing existing held campaign: [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
                }
                Logger.log(LogLevel.INFO, TAG, null,"Hold for delivery," ,(dispatchTargetEntry.handler == null) ? " no handler,":"", (!contextIdEntry.dispatchingAllowed) ? " not yet allowed,":"", " contextId: ", campaign.contextId, ", target: ", campaign.getTarget()  , ", campaign: [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
                dispatchTargetEntry.campaignHeld = campaign;
            }
            else {
                // Reached only when a handler is present and dispatching is allowed. The older
                // held campaign is dropped and only the incoming one is delivered.
                if (dispatchTargetEntry.campaignHeld != null) {
                    Logger.log(LogLevel.WARN, TAG, null,"Unexpectedly found & discarding existing held campaign: [", dispatchTargetEntry.campaignHeld.getCampaignName(), ":", dispatchTargetEntry.campaignHeld.getCampaignId(), "]");
                    dispatchTargetEntry.campaignHeld = null;
                }

                dispatchCampaignToHandler(campaign, dispatchTargetEntry.handler);
            }
        }
    }

    /**
     * Register a CampaignHandler for the given target and contextId, and provide
     * a Campaign to handle now if one was queued up waiting for the handler.
     * @param handler the handler to receive Campaigns delivered for the given target and contextId
     * @param contextId the target scope that the handler will receive Campaigns for
     * @param target the target that the handler will receive Campaigns for
     */
    @MainThread
    void setHandler(@Nullable CampaignHandler handler, @NonNull String contextId, @NonNull String target) {
        SafetyUtil.assertOnMain();
        // Both values are checked with StringUtil.isValid, while registration only rejects null. A
        // contextId accepted there can still be refused here.
        if (!StringUtil.isValid(contextId) || !StringUtil.isValid(target)) {
            Logger.log(LogLevel.ERROR, TAG, null,"Set handler fail, incomplete: target ", target," contextId ",contextId);
        }
        else {
            CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(contextId);
            // Handlers can only be set for a registered contextId. Otherwise the handler is not
            // stored.
            if (contextIdEntry == null) {
                Logger.log(LogLevel.ERROR, TAG, null,"Set handler fail, target ", target,", contextId ", contextId , " not found");
                return;
            }
            CampaignDispatchTargetEntry dispatchTargetEntry = contextIdEntry.dispatchTargetEntries.get(target);
            if (dispatchTargetEntry == null) {
                dispatchTargetEntry = new CampaignDispatchTargetEntry();
                contextIdEntry.dispatchTargetEntries.put(target,dispatchTargetEntry);
            }
            // True when a handler was already set. It picks "Replaced" over "Set" in the log, and
            // it keeps the clear message from logging when nothing was set.
            boolean clearing = (dispatchTargetEntry.handler != null);
            dispatchTargetEntry.handler = handler;
            // A null handler clears the slot but keeps any held campaign for a later handler.
            if (handler == null) {
                if (clearing) {
                    Logger.log(LogLevel.INFO, TAG, null,"Cleared handler for target ",target, ", contextId ", contextId);
                }
            }
            else {
                Logger.log(LogLevel.INFO, TAG, null,(clearing ? "Replaced":"Set") , " handler for target ",target, ", contextId ", contextId);
                if (dispatchTargetEntry.campaignHeld != null) {
                    CampaignImpl campaignHeld = dispatchTargetEntry.campaignHeld;
                    // The held campaign stays in place. setDispatchingAllowed(true) delivers it
                    // later if this handler is still set.
                    if (!contextIdEntry.dispatchingAllowed) {
                        Logger.log(LogLevel.INFO, TAG, null,"Ignoring campaign held for handler, dispatching not yet allowed for contextId " , contextId, ", campaign: [", campaignHeld.getCampaignName(), ":", campaignHeld.getCampaignId(), "]");
                    }
                    else {
                        Logger.log(LogLevel.INFO, TAG, null,"Dispatch campaign held for handler");
                        // The slot is cleared before dispatching so the campaign is delivered only
                        // once.
                        dispatchTargetEntry.campaignHeld = null;
                        dispatchCampaignToHandler(campaignHeld, handler);
                    }
                }
            }
        }
    }

    /**
     * Register a context ID to begin accepting campaigns.
     * @param contextId the context ID to register.
     */
    @MainThread
    void registerContextIdIfNecessary(@NonNull String contextId) {
        SafetyUtil.assertOnMain();
        if (contextId == null) {
            Logger.log(LogLevel.ERROR, TAG, null,"Register contextId fail, null");
        }
        else {
            CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(contextId);
            // Registration is idempotent. An existing entry keeps its handlers, held campaigns and
            // dispatch flag.
            if (contextIdEntry == null) {
                Logger.log(LogLevel.DEBUG, TAG, null,"Register contextId ", contextId);
                contextIdEntry = new CampaignDispatchContextIdEntry();
                dispatchContextIdEntries.put(contextId,contextIdEntry);
            }
        }
    }

    /**
     * Unregister a context ID from the dispatcher. This ID will no longer receive campaigns, and its
     * handlers and held campaigns are cleared.
     * @param contextId the context ID to unregister.
     */
    @MainThread
    void unregisterContextId(@NonNull String contextId) {
        SafetyUtil.assertOnMain();
        if (contextId == null) {
            Logger.log(LogLevel.ERROR, TAG, null,"Unregister contextId fail, null");
        }
        else {
            CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(contextId);
            if (contextIdEntry != null) {
                Logger.log(LogLevel.DEBUG, TAG, null,"Unregister contextId ", contextId);
                // clearContextId looks the entry up by key, so it must run before the entry is
                // removed from the map.
                clearContextId(contextId);
                dispatchContextIdEntries.remove(contextId);
            }
        }
    }

    /**
     * Clear fully the state the CampaignDispatcher maintains for the given contextId, ie, all target-related
     * entries in the context. Including clearing all handlers and Campaigns being held for delivery.
     * @param contextId the context identifying the state to clear
     */
    private void clearContextId(@NonNull String contextId) {
        if (contextId == null) {
            Logger.log(LogLevel.ERROR, TAG, null,"Clear contextId fail, null");
        }
        else {
            CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(contextId);
            if (contextIdEntry == null) {
                Logger.log(LogLevel.WARN, TAG, null,"Clear contextId ", contextId , " fail, not found");
            }
            else {
                int targetCount = contextIdEntry.dispatchTargetEntries.size();
                int handlerCount = 0;
                int campaignsHeldCount = 0;
                for (CampaignDispatchTargetEntry entry : contextIdEntry.dispatchTargetEntries.values()) {
                    if (entry.handler != null) {
                        handlerCount++;
                    }
                    if (entry.campaignHeld != null) {
                        campaignsHeldCount++;
                    }
                }
                Logger.log(LogLevel.DEBUG, TAG, null,"Clear contextId ", contextId , ", ", String.valueOf(targetCount), " targets ", String.valueOf(handlerCount), " handlers ", String.valueOf(campaignsHeldCount), " campaigns held");
                // Only the target entries are removed. The contextId entry and its
                // dispatchingAllowed flag stay until the caller removes them.
                contextIdEntry.dispatchTargetEntries.clear();
            }
        }
    }

    /**
     * Clear all Campaigns being held for delivery, for any context ID.
     */
    @MainThread
    void clearAllCampaignsHeld() {
        SafetyUtil.assertOnMain();
        // The callee only changes fields of the entries and never the map itself, so iterating
        // keySet here is not disturbed.
        for(String contextId : dispatchContextIdEntries.keySet()) {
            clearAllCampaignsHeldForContextId(contextId);
        }
    }

    /**
     * Clear all Campaigns being held for delivery, for any target, for the given contextId.
     * @param contextId the context identifying the state to clear
     */
    private void clearAllCampaignsHeldForContextId(@NonNull String contextId) {
        CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(contextId);
        if (contextIdEntry == null) {
            return;
        }
        int campaignsHeldCount = 0;
        // Handlers are kept. Only the held campaigns are discarded.
        for (CampaignDispatchTargetEntry entry : contextIdEntry.dispatchTargetEntries.values()) {
            if (entry.campaignHeld != null) {
                campaignsHeldCount++;
                entry.campaignHeld = null;
            }
        }
        if (campaignsHeldCount > 0) {
            Logger.log(LogLevel.DEBUG, TAG, null,"Clear ", String.valueOf(campaignsHeldCount), " campaigns held, contextId ", contextId);
        }
    }

    /**
     * Set whether the given contextId should allow Campaign dispatching, ie "open up the spigot".
     * @param allowDispatching true to allow campaign dispatching, false to disallow
     * @param contextId the context ID to change dispatch control for
     */
    @MainThread
    void setDispatchingAllowed(boolean allowDispatching, @NonNull String contextId) {
        SafetyUtil.assertOnMain();
        String allowDisallowString = allowDispatching ? "Allow" : "Disallow";
        if (contextId == null) {
            Logger.log(LogLevel.ERROR, TAG, null,allowDisallowString," dispatching fail, contextId null");
        }
        else {
            CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(contextId);
            if (contextIdEntry == null) {
                Logger.log(LogLevel.DEBUG, TAG, null,allowDisallowString, " dispatching fail, did not find contextId ", contextId);
            }
            else {
                // Disallowing leaves handlers and held campaigns in place. Later campaigns are
                // held, and at most one per target survives.
                if (!allowDispatching) {
                    if (contextIdEntry.dispatchingAllowed) {
                        Logger.log(LogLevel.DEBUG, TAG, null,"Disallow dispatching, contextId ", contextId);
                        contextIdEntry.dispatchingAllowed = false;
                    }
                }
                else {
                    // Held campaigns are flushed only when the flag goes from false to true.
                    // Allowing an already allowed contextId does nothing.
                    if (!contextIdEntry.dispatchingAllowed) {
                        Logger.log(LogLevel.DEBUG, TAG, null,"Allow dispatching, contextId ", contextId);
                        contextIdEntry.dispatchingAllowed = true;
                        for (CampaignDispatchTargetEntry entry : contextIdEntry.dispatchTargetEntries.values()) {
                            CampaignImpl campaignHeld = entry.campaignHeld;
                            if (campaignHeld != null) {
                                // With no handler the campaign stays held. setHandler delivers it
                                // once a handler is set, since dispatching is now allowed.
                                if (entry.handler == null) {
                                    Logger.log(LogLevel.INFO, TAG, null,"Campaign still held for handler, target ", campaignHeld.getTarget(), ", campaign: [", campaignHeld.getCampaignName(), ":", campaignHeld.getCampaignId(), "]");
                                }
                                else {
                                    entry.campaignHeld = null;
                                    dispatchCampaignToHandler(campaignHeld, entry.handler);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregister all handlers for all context IDs, and clear any Campaigns held for delivery, for all
     * target, for all context IDs.
     */
    @MainThread
    void unregisterAll() {
        SafetyUtil.assertOnMain();
        if (dispatchContextIdEntries.size() > 0) {
            Logger.log(LogLevel.DEBUG, TAG, null,"Unregister all");
        }
        // All contextIds are removed, including their dispatch flags. Campaigns arriving
        // afterwards are dropped until the contextId is registered again.
        dispatchContextIdEntries.clear();
    }

    /**
     * Actually dispatch a Campaign, to the given CampaignHandler.
     * @param campaign the Campaign to deliver
     * @param handler the handler to receive Campaign
     */
    private void dispatchCampaignToHandler(@NonNull final CampaignImpl campaign, @NonNull final CampaignHandler handler) {
        // Both callers in this class check the campaign and handler first. These branches only log
        // if that ever changes.
        if (campaign == null) {
            Logger.log(LogLevel.ERROR, TAG, null,"Dispatch fail, campaign null");
        }
        else if (handler == null) {
            Logger.log(LogLevel.ERROR, TAG, null,"Dispatch fail, no handler, contextId ",campaign.contextId,", target ",campaign.getTarget(), ", campaign: [" , campaign.getCampaignName(), ":" , campaign.getCampaignId() , "]");
        }
        else if (campaign.expirationTime != null && campaign.expirationTime.before(new Date())) {
            // For example, an expirationTime 1500 ms before now logs "expired 1500 ms ago".
            Logger.log(LogLevel.INFO, TAG, null,"Dispatch fail, campaign expired ", String.valueOf(System.currentTimeMillis() - campaign.expirationTime.getTime()), " ms ago, campaign: [" , campaign.getCampaignName(), ":" , campaign.getCampaignId() , "]");
        }
        else {
            Logger.log(LogLevel.INFO, TAG, null,"Dispatching to handler, contextId ", campaign.contextId, ", target ", campaign.getTarget(), ", campaign: [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");

            // A missing key gives null, which is treated the same as false and runs the handler
            // through runOnMainUNSAFE.
            Boolean callCampaignHandlerSafely = config.boolForKey("callHandlersSafely");
            if (callCampaignHandlerSafely != null && callCampaignHandlerSafely) {
                SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
                    @Override
                    public void runImpl() {
                        // The message is assigned before the handler is called, so it already
                        // names this campaign when the handler runs.
                        exceptionLogMessage = "Exception in campaign handler for target [" + campaign.getTarget() + "] campaignId [" +
                                campaign.getCampaignId() + "] experienceId [" + campaign.getExperienceId() + "] messageId [" +
                                campaign.getMessageId() + "] data: " + campaign.getData();
                        handler.handleCampaign(campaign);
                    }
                });
            }
            else {
                SafetyUtil.runOnMainUNSAFE(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleCampaign(campaign);
                    }
                });
            }
        }
    }

    /**
     * @return whether dispatching is allowed, ie, the "open the spigot" control - the control
     * that manages, at a high level, whether campaign dispatching is enabled/disabled.
     */
    @MainThread
    private boolean dispatchAllowedForContextId(@NonNull String contextId) {
        SafetyUtil.assertOnMain();
        CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(contextId);
        // An unknown contextId reports false.
        return  (contextIdEntry != null && contextIdEntry.dispatchingAllowed);
    }

    /**
     * @return the CampaignHandler associated with the given target and contextId (if any)
     */
    @MainThread
    @Nullable
    private CampaignHandler handlerForContextId(@NonNull String contextId, @NonNull String target) {
        SafetyUtil.assertOnMain();
        CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(contextId);
        // Returns null both for an unknown contextId and for a target that has no entry.
        if (contextIdEntry == null) {
            return null;
        }
        CampaignDispatchTargetEntry dispatchTargetEntry = contextIdEntry.dispatchTargetEntries.get(target);
        if (dispatchTargetEntry == null) {
            return null;
        }
        return dispatchTargetEntry.handler;
    }

    /**
     * @return the Campaign being held for delivery (if any) for the given target and context ID
     */
    @MainThread
    @Nullable
    private Campaign campaignHeldForContextId(@NonNull String contextId, @NonNull String target) {
        SafetyUtil.assertOnMain();
        CampaignDispatchContextIdEntry contextIdEntry = dispatchContextIdEntries.get(contextId);
        if (contextIdEntry == null) {
            return null;
        }
        CampaignDispatchTargetEntry dispatchTargetEntry = contextIdEntry.dispatchTargetEntries.get(target);
        if (dispatchTargetEntry == null) {
            return null;
        }
        return dispatchTargetEntry.campaignHeld;
    }

    /**
     * Per-contextId state. dispatchingAllowed starts false, so a newly registered contextId holds
     * its campaigns until setDispatchingAllowed(true) is called.
     */
    private class CampaignDispatchContextIdEntry {
        private boolean dispatchingAllowed = false;
        @NonNull private Map<String, CampaignDispatchTargetEntry> dispatchTargetEntries = new HashMap<>();
    }

    /**
     * Per-target state. It holds at most one handler and at most one campaign waiting for
     * delivery.
     */
    private class CampaignDispatchTargetEntry {
        @Nullable private CampaignHandler handler;
        @Nullable private CampaignImpl campaignHeld;
    }

}
