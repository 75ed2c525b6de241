/*
 * Implements a per-identifier tracking context that forwards campaign stats, notification clicks,
 * ecommerce actions and time-on-page pings to the shared Melvalor instance, and switches campaign
 * dispatching on or off for its identifier. Public entry points hop onto the main thread through
 * SafetyUtil.runOnMain, check that Melvalor is enabled and initialized, and register the
 * identifier with the campaign dispatcher before sending. The active flag is driven by
 * startSystemsAsNecessary and stopSystemsAsNecessary from config, run state and app lifecycle
 * state. Deactivating disallows dispatch and flushes any pending ping. Time on page keeps the last
 * viewed item as sparse JSON, and a main-handler timer sends a ping and re-arms itself every
 * configured timeout.
 */
package com.melvalor.android.internal;

import android.content.Intent;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.Campaign;
import com.melvalor.android.CampaignHandler;
import com.melvalor.android.Context;
import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.PromoteUtil;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;
import com.melvalor.android.promote.Category;
import com.melvalor.android.promote.Item;
import com.melvalor.android.promote.LineItem;
import com.melvalor.android.promote.Order;
import com.melvalor.android.promote.Review;
import com.melvalor.android.promote.Tag;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the active flag, state here is read and written on the main thread, and reset()
 * refetches every dependency from DependencyManager.
 */
class ContextImpl implements Context {
  protected final String identifier;
  static final String ID_GLOBAL = "Global";
  protected Config config;
  protected DependencyManager.LazyNonNull<MelvalorImpl> lazyMelvalor;
  @Nullable private AppLifecycleManager appLifecycleManager;
  protected CampaignDispatcher campaignDispatcher;
  private static final String TAG = "Context";
  /**
   * Volatile so the latest write from setActive is visible to any thread calling isActive.
   */
  private volatile boolean active;
  /**
   * Sparse JSON string of the last viewed item; null means there is no item to ping for.
   */
  private String currentViewItemPingableSparseJson;
  /**
   * Wall-clock start of the current ping interval in millis; 0 means the timer is not armed, and
   * sendAndClearPing then sends nothing.
   */
  private long pingViewTimeStart;
  /**
   * Timeout in millis used when the timer was last armed; reported elapsed time is capped to it.
   */
  private long pingMaxDelay;

  ContextImpl(@NonNull String identifier) {
    this.identifier = identifier;
    // Field initializers, including weakSafePingTimerRunnable, run before this body, so reset can
    // already remove that runnable's callbacks.
    reset();
  }

  void reset() {
    // Zeroing the start first means the setActive(false) below flushes no ping for the current
    // item.
    pingViewTimeStart = 0;
    // Remove possible pending handle delay
    SafetyUtil.sMainHandler.removeCallbacks(weakSafePingTimerRunnable);
    // On construction active is already false, so setActive returns at once; on later resets,
    // deactivation is reported to the dispatcher held before the reassignment below.
    setActive(false);
    // Dependencies are re-read after deactivation, so later calls use whatever DependencyManager
    // returns at this point.
    config = DependencyManager.getConfig();
    lazyMelvalor = DependencyManager.lazyGetMelvalor();
    appLifecycleManager = DependencyManager.getAppLifecycleManager();
    campaignDispatcher = DependencyManager.getCampaignDispatcher();
  }

  // *****
  // Basic context state
  @Override
  public boolean isActive() {
    return active;
  }

  // *****
  // Campaign handler
  @Override
  public void setCampaignHandler(@Nullable final CampaignHandler handler, @NonNull final String target) {
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @Override
      public void runImpl() {
        // Public callers always get the reserved-prefix check; the package-level overload lets
        // internal callers pass false to skip it.
        setCampaignHandler(handler, target, true);
      }
    });
  }

  @MainThread
  void setCampaignHandler(@Nullable CampaignHandler handler, @NonNull String target, boolean checkPrefix) {
    SafetyUtil.assertOnMain();
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    registerContextId();

    // Lowercasing makes the check case-insensitive; for example the target EvgBanner becomes
    // evgbanner and is refused with an error log.
    if (checkPrefix && target.toLowerCase(Constants.LOCALE_POSIX).startsWith("evg")) {
      Logger.log(LogLevel.ERROR, TAG, null, "[", identifier, "] Ignoring setCampaignHandler for target [",
              target, "], prefix '", "evg", "' is reserved");
      return;
    }

    // A null handler is passed through unchanged; its effect on the target is left to the
    // dispatcher.
    campaignDispatcher.setHandler(handler, identifier, target);
  }

  // *****
  // Tracking

  @Override
  public void trackImpression(@NonNull final Campaign campaign) {
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @Override
      public void runImpl() {
        // The disabled check runs on the main thread at the moment the runnable executes.
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
          return;
        }
        // Builds the stat array for this campaign with kind i; the test flag is read from the
        // CampaignImpl behind the interface.
        JSONArray stats = CampaignImpl.statsForCampaign(campaign, "i");
        Logger.log(LogLevel.INFO, TAG, null, "[", identifier, "] Tracking impression for campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
        registerContextId();
        trackStats(stats, ((CampaignImpl) campaign).test);
      }
    });
  }

  @Override
  public void trackClickthrough(@NonNull final Campaign campaign) {
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @Override
      public void runImpl() {
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
          return;
        }
        // Clicks for the control group are invalid.
        // Return early so that we don't print out a stats line.
        if (campaign.isControlGroup()) {
          Logger.log(LogLevel.ERROR, TAG, null, "[", identifier, "] Ignoring invalid clickthrough for user in control group on campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
          return;
        }

        JSONArray stats = CampaignImpl.statsForCampaign(campaign, "c");
        Logger.log(LogLevel.INFO, TAG, null, "[", identifier, "] Tracking clickthrough for campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
        registerContextId();
        trackStats(stats, ((CampaignImpl) campaign).test);
      }
    });

  }

  @Override
  public void trackDismissal(@NonNull final Campaign campaign) {
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @Override
      public void runImpl() {
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
          return;
        }
        // Dismissals for the control group are invalid.
        // Return early so that we don't print out a stats line.
        if (campaign.isControlGroup()) {
          Logger.log(LogLevel.ERROR, TAG, null, "[", identifier, "] Ignoring invalid dismissal for user in control group on campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
          return;
        }

        JSONArray stats = CampaignImpl.statsForCampaign(campaign, "d");
        Logger.log(LogLevel.INFO, TAG, null, "[", identifier, "] Tracking dismissal for campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
        registerContextId();
        trackStats(stats, ((CampaignImpl) campaign).test);
      }
    });
  }

  @Override
  public void trackClickthrough(@NonNull final Map<String, String> notificationData) {
    // Only data with an evg-eid entry is tracked; that entry is removed after tracking, so passing
    // the same map again does nothing.
    if (notificationData == null || !notificationData.containsKey("evg-eid")) {
      return;
    }
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @Override
      public void runImpl() {
        // The test flag comes from the presence of the evg-t key, not its value; a missing
        // evg-piks entry is passed as null.
        trackNotificationClickthrough(notificationData.get("evg-eid"), notificationData.get("evg-piks"), notificationData.containsKey("evg-t"));
        notificationData.remove("evg-eid");
      }
    });
  }

  @Override
  public void trackClickthrough(@NonNull final Intent notificationIntent) {
    if (notificationIntent == null || !notificationIntent.hasExtra("evg-eid")) {
      return;
    }
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @Override
      public void runImpl() {
        // As with the map variant, the test flag depends only on whether the evg-t extra exists.
        trackNotificationClickthrough(notificationIntent.getStringExtra("evg-eid"), notificationIntent.getStringExtra("evg-piks"), notificationIntent.hasExtra("evg-t"));
        // Removing the extra after tracking stops a reused Intent object from counting a second
        // click.
        notificationIntent.removeExtra("evg-eid");
      }
    });
  }

  private void trackNotificationClickthrough(String eid, String piks, boolean test) {
    SafetyUtil.assertOnMain();
    // An eid that StringUtil.isValid rejects stops here without logging or sending.
    if (!StringUtil.isValid(eid)) {
      return;
    }

    // The single stat object is wrapped in a one-element array so it follows the same trackStats
    // path as campaign stats.
    JSONObject stats = CampaignImpl.statsFromDeconstructedCampaign("c", eid, piks, false);
    JSONArray statsArray = new JSONArray();
    statsArray.put(stats);
    Logger.log(LogLevel.INFO, "Notification", null, "Found ", test ? "test" : "", " experience [", eid, "], tracking click");
    trackStats(statsArray, test);
  }

  private void trackStats(@NonNull JSONArray statsArray, boolean test) {
    // The array is serialized once, and the same string is both logged and sent.
    String stats = statsArray.toString();
    Logger.log(LogLevel.INFO, TAG, null, "[", identifier, "] Tracking ", test ? "test" : "", " stats: ", stats);
    registerContextId();
    lazyMelvalor.get().sendCampaignStats(stats, test);
  }

  // *****
  // Active context (in context, in runtime mode, and foreground if active config setting is true)
  private boolean checkAppState() {
    // A missing contextChecksAppState key counts as false, so lifecycle state is ignored unless
    // config sets it true.
    Boolean b = config.boolForKey("contextChecksAppState");
    return b != null && b;
  }

  /**
   * Becoming active needs Melvalor running outside design mode, plus a lifecycle manager reporting
   * active when app-state checks are on. Becoming inactive is allowed when not running, or when
   * checks are on and the app is backgrounded or has no lifecycle manager. For example, with
   * checks off and Melvalor running, allowSetActive(false) returns false, so the context stays
   * active through backgrounding.
   */
  protected boolean allowSetActive(boolean active) {
    if (active) {
      // Even if there's an app state failure, if we're not in runtime we can't be active
      return lazyMelvalor.get().isRunningAndNotDesignMode() &&
              (!checkAppState() || appLifecycleManager != null && "active".equals(appLifecycleManager.getAppState()));
    } else {
      // If we're not in runtime we can always become not active
      return !lazyMelvalor.get().isRunningAndNotDesignMode() || checkAppState() &&
              (appLifecycleManager == null || "background".equals(appLifecycleManager.getAppState()));
    }
  }

  private void setActive(boolean active) {
    // Repeated calls with the same value do nothing, so dispatcher calls and log lines happen only
    // on a change.
    if (active == this.active) {
      return;
    }

    if (active) {
      this.active = true;
      Logger.log(LogLevel.INFO, TAG, null, "[", identifier, "] ACTIVE");
      registerContextId();
      campaignDispatcher.setDispatchingAllowed(true, identifier);
    } else {
      this.active = false;
      Logger.log(LogLevel.INFO, TAG, null, "[", identifier, "] Not active");
      campaignDispatcher.setDispatchingAllowed(false, identifier);
      // Deactivation flushes the pending time-on-page ping and cancels its timer.
      sendAndClearPing();
    }
  }

  @MainThread
  protected void startSystemsAsNecessary() {
    SafetyUtil.assertOnMain();
    // Activation is tried first; everything after runs only if the context is active or has just
    // become so.
    if (!isActive() && allowSetActive(true)) {
      setActive(true);
    }

    if (!isActive()) {
      return;
    }

    // An already active context also gets dispatching re-allowed when checks are off or the app is
    // foregrounded, because stopSystemsAsNecessary can disallow it without deactivating.
    if (!checkAppState() || (appLifecycleManager != null && "active".equals(appLifecycleManager.getAppState()))) {
      registerContextId();
      campaignDispatcher.setDispatchingAllowed(true, identifier);
    }

    // A zero start means no ping timer is running, so one is armed, or left cleared if its
    // conditions fail.
    if (pingViewTimeStart == 0) {
      restartOrClearPingTimer();
    }
  }

  @MainThread
  protected void stopSystemsAsNecessary() {
    SafetyUtil.assertOnMain();
    if (isActive() && allowSetActive(false)) {
      setActive(false);
    }

    // When Melvalor is disabled the timed item is dropped, which first sends a final ping for it
    // if its timer is running.
    if (lazyMelvalor.get().isDisabled()) {
      setCurrentViewItemPingable(null);
    }

    if (!isActive()) {
      return;
    }

    // With app-state checks on, an active context stops dispatching while the app is not
    // foregrounded or has no lifecycle manager, yet stays active.
    if (checkAppState() && (appLifecycleManager == null || !"active".equals(appLifecycleManager.getAppState()))) {
      campaignDispatcher.setDispatchingAllowed(false, identifier);
    }

    // Outside the foreground the pending ping is flushed whatever the app-state setting, matching
    // restartOrClearPingTimer, which only times while the app is active.
    if (appLifecycleManager == null || !"active".equals(appLifecycleManager.getAppState())) {
      sendAndClearPing();
    }
  }

  @MainThread
  protected void registerContextId() {
    SafetyUtil.assertOnMain();
    // Nothing is registered while disabled or uninitialized; the dispatcher decides whether this
    // identifier still needs registering.
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    campaignDispatcher.registerContextIdIfNecessary(identifier);
  }

  // *****
  // Time on page

  @MainThread
  private void setCurrentViewItemPingable(@Nullable JSONObject item) {
    // The old item is flushed first. The new item is then sparsified and stored as a string, and
    // the timer is armed only if sparsifying gives a non-null object. Passing null, or an item
    // that sparsifies to null, leaves no item timed.
    SafetyUtil.assertOnMain();

    // If there's old one, send a final ping (with time data up to this point) for it
    if (currentViewItemPingableSparseJson != null) {
      sendAndClearPing();
    }

    // Set new pingable (if no pingable specified, just leave it unset)
    currentViewItemPingableSparseJson = null;
    // Handles null item
    if (item != null && (item = PromoteUtil.sparsifyItem(item)) != null) {
      currentViewItemPingableSparseJson = item.toString();
    }

    // Kick off ping timer
    if (currentViewItemPingableSparseJson != null) {
      restartOrClearPingTimer();
    }
  }

  /**
   * Each firing sends a ping for the elapsed interval and re-arms, so a long view yields one ping
   * per timeout period.
   */
  private SafetyUtil.SafeRunnable pingTimerSafeRunnable = new SafetyUtil.SafeRunnable() {
    @MainThread
    @Override
    public void runImpl() {
      SafetyUtil.assertOnMain();
      sendAndClearPing();
      // Schedule the next ping
      restartOrClearPingTimer();
    }
  };

  /**
   * The handler is given this weak wrapper, and both restartOrClearPingTimer and sendAndClearPing
   * remove callbacks by this same instance.
   */
  private final SafetyUtil.WeakSafeRunnable weakSafePingTimerRunnable = new SafetyUtil.WeakSafeRunnable(pingTimerSafeRunnable);

  @MainThread
  private void restartOrClearPingTimer() {
    // timeOnPageTimeout is read in seconds, so 30.0 becomes 30000 ms; a missing key leaves the
    // timer cleared.
    Double pingTimeoutSecondsRaw = config.doubleForKey("timeOnPageTimeout");
    Double pingTimeoutMillis = pingTimeoutSecondsRaw == null ? null : pingTimeoutSecondsRaw.doubleValue() * 1000;

    // Arming needs all four: an active context, an item to ping, a lifecycle manager reporting
    // active and a positive timeout; otherwise any queued firing is cancelled and the start reset
    // to 0.
    if (isActive() && currentViewItemPingableSparseJson != null &&
            appLifecycleManager != null && "active".equals(appLifecycleManager.getAppState()) &&
            pingTimeoutMillis != null && !(pingTimeoutMillis <= 0)) {
      // Start/reset timer
      pingMaxDelay = pingTimeoutMillis.longValue();
      pingViewTimeStart = System.currentTimeMillis();
      // The delay equals pingMaxDelay, so a firing that runs on time reports close to the full
      // timeout.
      SafetyUtil.runAfterDelay(pingMaxDelay, SafetyUtil.sMainHandler, weakSafePingTimerRunnable);
    } else {
      // Clear timer
      pingViewTimeStart = 0;
      SafetyUtil.sMainHandler.removeCallbacks(weakSafePingTimerRunnable);
    }
  }

  @MainThread
  private void sendAndClearPing() {
    SafetyUtil.assertOnMain();

    // A ping needs both a started interval and an item; if either is missing, this only clears the
    // timer.
    if (pingViewTimeStart != 0 && currentViewItemPingableSparseJson != null) {
      long millis = System.currentTimeMillis() - pingViewTimeStart;
      // Elapsed time is capped at the timeout; for example a start 30250 ms ago with a 30000 ms
      // timeout reports 30000.
      millis = Math.min(millis, pingMaxDelay);
      lazyMelvalor.get().sendPingForItem(currentViewItemPingableSparseJson, millis);
    }

    // Prepare for future ping
    pingViewTimeStart = 0;
    // Cancelling here means a flush caused by deactivation or an item change leaves no firing
    // queued.
    SafetyUtil.sMainHandler.removeCallbacks(weakSafePingTimerRunnable);
  }

  // *****
  // Ecommerce tracking (Promote)

  @Override
  public void viewItem(@Nullable final Item item) {
    viewItem(item, null);
  }

  @Override
  public void viewItem(@Nullable final Item item, @Nullable final String actionName) {
    // This check skips posting at all; it is repeated inside the runnable in case the state
    // changes before that runs.
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    viewItem("item", actionName, "View Item", item);
  }

  private void viewItem(@NonNull final String resourceString, @Nullable final String actionName, final @NonNull String itemActionString, @Nullable final Item item) {
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @MainThread
      @Override
      public void runImpl() {
        SafetyUtil.assertOnMain();
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
          return;
        }

        // Fast-exit for no work
        JSONObject itemJson = null;
        // A null item, a null JSON form or missing required string fields for the resource kind
        // all clear the timed item, ending time on page for whatever was viewed before.
        if ((item == null) || ((itemJson = item.toJSONObject()) == null) || !PromoteUtil.itemHasRequiredStringFields(itemJson, resourceString)) {
          setCurrentViewItemPingable(null);
          return;
        }

        PromoteUtil.logUnknownItemFields(itemJson);
        // The timed copy is sparsified inside setCurrentViewItemPingable; the .item field below
        // uses itemJson as returned by toJSONObject, with no sparsifyItem call here.
        setCurrentViewItemPingable(itemJson);

        JSONObject contextFields = new JSONObject();
        // itemJson is guaranteed non-null here
        JSONUtil.put(contextFields, ".item", itemJson.toString());

        trackItemFields(contextFields, itemActionString, actionName);
      }
    });
  }

  @Override
  public void viewItemDetail(@Nullable final Item item) {
    viewItemDetail(item, null);
  }

  @Override
  public void viewItemDetail(@Nullable final Item item, @Nullable final String actionName) {
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    // Detail views share the item path and differ only in the action string.
    viewItem("item", actionName, "View Item Detail", item);
  }

  @Override
  public void viewCategory(@Nullable final Category category) {
    viewCategory(category, null);
  }

  @Override
  public void viewCategory(@Nullable final Category category, @Nullable final String actionName) {
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    // The category is passed as an Item, so it is converted and timed like an item view under
    // resource kind category.
    viewItem("category", actionName, "View Category", category);
  }

  @Override
  public void viewTag(@Nullable final Tag tag) {
    viewTag(tag, null);
  }

  @Override
  public void viewTag(@Nullable final Tag tag, @Nullable final String actionName) {
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    viewItem("tag", actionName, "View Tag", tag);
  }

  @Override
  public void addToCart(@NonNull final LineItem lineItem) {
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @MainThread
      @Override
      public void runImpl() {
      SafetyUtil.assertOnMain();
      if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
        return;
      }

      // Fast exit for no work
      JSONObject lineItemJson = null;
      // Unlike views, invalid input here just returns and leaves any timed item untouched.
      if (lineItem == null || (lineItemJson = lineItem.toJSONObject()) == null || PromoteUtil.isRequiredObjectMissing(lineItemJson, "lineItem")) {
        return;
      }

      PromoteUtil.logUnknownLineItemFields(lineItemJson);
      // Line items are sparsified before sending; a null result drops the event.
      lineItemJson = PromoteUtil.sparsifyLineItem(lineItemJson);
      if (lineItemJson == null) {
        return;
      }

      JSONObject contextFields = new JSONObject();
      JSONUtil.put(contextFields, ".lineItem", lineItemJson.toString());

      trackItemFields(contextFields, "Add To Cart", null);
      }
    });
  }

  @Override
  public void purchase(@NonNull final Order order) {
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @MainThread
      @Override
      public void runImpl() {
      SafetyUtil.assertOnMain();
      if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
        return;
      }

      // Fast-exit for no work
      JSONObject orderJson = null;
      if (order == null || (orderJson = order.toJSONObject()) == null || PromoteUtil.isRequiredObjectMissing(orderJson, "order")) {
        return;
      }

      PromoteUtil.logUnknownOrderFields(orderJson);
      // Only the line items inside the order are sparsified; a null result drops the purchase.
      orderJson = PromoteUtil.sparsifyLineItemsInOrder(orderJson);
      if (orderJson == null) {
        return;
      }

      JSONObject contextFields = new JSONObject();
      JSONUtil.put(contextFields, ".order", orderJson.toString());

      trackItemFields(contextFields, "Purchase", null);
      }
    });
  }

  @Override
  public void review(@NonNull final Item item) {
    review(item, null);
  }

  @Override
  public void review(@NonNull final Item item, @Nullable final Review review) {
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @MainThread
      @Override
      public void runImpl() {
        SafetyUtil.assertOnMain();
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
          return;
        }

        // Fast-exit for no work
        JSONObject itemJson = null;
        // The item must be valid even when a review is given, while the review is optional.
        if (item == null || (itemJson = item.toJSONObject()) == null || PromoteUtil.isRequiredObjectMissing(itemJson, "item")) {
          return;
        }

        JSONObject contextFields = new JSONObject();

        JSONObject reviewJson;
        // The review is added only when it converts to non-null JSON, and it is stored as a string
        // under .review.
        if (review != null && (reviewJson = review.toJSONObject()) != null) {
          PromoteUtil.logUnknownReviewFields(reviewJson);
          JSONUtil.put(contextFields, ".review", reviewJson.toString());
        }

        PromoteUtil.logUnknownItemFields(itemJson);
        itemJson = PromoteUtil.sparsifyItem(itemJson);
        // If the item sparsifies to null the whole event is dropped, including any review already
        // added to contextFields.
        if (itemJson == null) {
          return;
        }

        // itemJson is guaranteed non-null here
        JSONUtil.put(contextFields, ".item", itemJson.toString());

        trackItemFields(contextFields, "Review", null);
      }
    });
  }

  @Override
  public void share(@NonNull final Item item) {
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    // Share, comment and favorite all go through trackItemInteraction and differ only in the
    // action string.
    trackItemInteraction(item, "Share");
  }

  @Override
  public void comment(@NonNull final Item item) {
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    trackItemInteraction(item, "Comment");
  }

  @Override
  public void favorite(@NonNull final Item item) {
    if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
      return;
    }
    trackItemInteraction(item, "Favorite");
  }

  private void trackItemInteraction(@Nullable final Item item, final String itemAction) {
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @MainThread
      @Override
      public void runImpl() {
        SafetyUtil.assertOnMain();
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
          return;
        }

        JSONObject itemJson = null;
        // Unlike viewItem this leaves the timed item alone, and the item sent is the sparsified
        // form.
        if (item == null || (itemJson = item.toJSONObject()) == null || PromoteUtil.isRequiredObjectMissing(itemJson, "item")) {
          return;
        }

        PromoteUtil.logUnknownItemFields(itemJson);
        itemJson = PromoteUtil.sparsifyItem(itemJson);
        if (itemJson == null) {
          return;
        }

        JSONObject contextFields = new JSONObject();
        // itemJson is guaranteed non-null here
        JSONUtil.put(contextFields, ".item", itemJson.toString());

        trackItemFields(contextFields, itemAction, null);
      }
    });
  }

  /**
   * Sends resourceItem as the action unless a valid, different actionName is given; then
   * actionName is sent and resourceItem moves to .itemAction. For example viewItem(item, "Promo
   * Tap") sends action Promo Tap with .itemAction set to View Item, while viewItem(item, "View
   * Item") sends View Item with no .itemAction.
   */
  private void trackItemFields(@NonNull JSONObject contextFields, @NonNull String resourceItem, @Nullable String actionName) {
    registerContextId();
    if (!StringUtil.isValid(actionName) || actionName.equals(resourceItem)) {
      lazyMelvalor.get().sendAction(resourceItem, identifier, contextFields);
    } else {
      JSONUtil.put(contextFields, ".itemAction", resourceItem);
      lazyMelvalor.get().sendAction(actionName, identifier, contextFields);
    }
  }

  @Override
  public void trackAction(@NonNull final String action) {
    SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
      @MainThread
      @Override
      public void runImpl() {
        SafetyUtil.assertOnMain();
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
          return;
        }

        registerContextId();
        // Plain actions carry no context fields, so null is passed in place of a JSON object.
        lazyMelvalor.get().sendAction(action, identifier, null);
      }
    });
  }
}
