package com.melvalor.android;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.promote.Category;
import com.melvalor.android.promote.Item;
import com.melvalor.android.promote.LineItem;
import com.melvalor.android.promote.Order;
import com.melvalor.android.promote.Review;
import com.melvalor.android.promote.Tag;

import java.util.Map;

/**
 * Scope for telemetry and personalization.
 */
@SuppressWarnings("unused")
public interface Context {
    /**
     * If this context is active.
     * Inactive contexts cannot be used for personalization or notifying us of events.
     *
     * @return If this context is active.
     */
    boolean isActive();

    /**
     * Sets the campaign handler for this context.
     * @param handler The campaign handler; null to remove.
     * @param target The target of this context.
     */
    void setCampaignHandler(@Nullable CampaignHandler handler, @NonNull String target);

    /**
     * Notify us that you want to be tracked as having seen a campaign.
     *
     * @param campaign The campaign.
     */
    void trackImpression(@NonNull Campaign campaign);

    /**
     * Notify us that you want to be tracked as having seen a campaign then dismissed it.
     *
     * @param campaign The campaign.
     */
    void trackDismissal(@NonNull Campaign campaign);

    /**
     * Notify us that you want to be tracked as having clicked on the campaign.
     *
     * @param campaign The campaign.
     */
    void trackClickthrough(@NonNull Campaign campaign);

    /**
     * Notify us to track a click-through using a map of URL parameters.
     *
     * @param urlParameters map of URL parameters.
     */
    void trackClickthrough(@NonNull Map<String, String> urlParameters);


    /**
     * Notify us to track a notification click-through using an intent when "Close when clicked"
     * is disabled for a specific   notification campaign.
     *
     * @param intent The intent.
     */
    void trackClickthrough(@NonNull Intent intent);

    /**
     * Tracks a user looking at a product on your website (with a default source of 'same-window', i.e. directly on the item page).
     *
     * @param item The item the user is looking at.
     */
    void viewItem(@Nullable Item item);

    /**
     * Tracks a user looking at a product on your website.
     *
     * @param item The item the user is looking at.
     * @param source Where the user clicked to go to the item page (e.g. 'search-results').
     */
    void viewItem(@Nullable Item item, @Nullable String source);

    /**
     * Tracks a user looking at a product on your website (with a default source of 'same-window', i.e. directly on the item page).
     *
     * @param item The item the user is looking at.
     */
    void viewItemDetail(@Nullable Item item);

    /**
     * Tracks a user looking at a product on your website.
     *
     * @param item The item the user is looking at.
     * @param source Where the user clicked to go to the item page (e.g. 'search-results').
     */
    void viewItemDetail(@Nullable Item item, @Nullable String source);

    /**
     * Tracks a user looking at a category on your website (with a default source of 'same-window', i.e. directly on the item page).
     *
     * @param category The category the user is looking at.
     */
    void viewCategory(@Nullable Category category);

    /**
     * Tracks a user looking at a category on your website.
     *
     * @param category The category the user is looking at.
     * @param source Where the user clicked to go to the category page (e.g. 'search-results').
     */
    void viewCategory(@Nullable Category category, @Nullable String source);

    /**
     * Tracks a user looking at a tag on your website (with a default source of 'same-window', i.e. directly on the item page).
     *
     * @param tag The tag the user is looking at.
     */
    void viewTag(@Nullable Tag tag);

    /**
     * Tracks a user looking at a tag on your website.
     *
     * @param tag The tag the user is looking at.
     * @param source Where the user clicked to go to the tag page (e.g. 'search-results').
     */
    void viewTag(@Nullable Tag tag, @Nullable String source);

    /**
     * Tracks someone adding an item to their cart.
     *
     * @param item The item being bought.
     */
    void addToCart(@NonNull LineItem item);

    /**
     * Tracks someone making an order.
     *
     * @param order The entire order.
     */
    void purchase(@NonNull Order order);

    /**
     * Tracks a user reviewing an item on your website.
     *
     * @param item The item being reviewed.
     */
    void review(@NonNull Item item);

    /**
     * Tracks a user reviewing an item on your website.
     *
     * @param item The item being reviewed.
     * @param review The review the user wrote.
     */
    void review(@NonNull Item item, @Nullable Review review);

    /**
     * Tracks a user sharing an item on your website.
     *
     * @param item The item being sharedd.
     */
    void share(@NonNull Item item);

    /**
     * Tracks a user commenting about an item on your website.
     *
     * @param item The item being commeneted about.
     */
    void comment(@NonNull Item item);

    /**
     * Tracks a user favoriteing an item on your website.
     *
     * @param item The item being favorited.
     */
    void favorite(@NonNull Item item);

    /**
     * Tracks a custom user action.
     *
     * @param name A String describing the action (e.g. "wishlist"). Recommended format is all lowercase words separated by hyphens.
     */
    void trackAction(@NonNull String name);
}
