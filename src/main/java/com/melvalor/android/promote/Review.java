package com.melvalor.android.promote;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.StringUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Represents a Review to be sent as an interaction parameter.
 */
public class Review {

    /**
     * The unique identifier of the product or entity being reviewed.
     *
     * Required
     */
    @NonNull
    @SuppressWarnings("unused")
    public String itemId;

    /**
     * The time the review was posted by the user.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public Date date;

    /**
     * The rating of the item from 1 to 100. If your scale is base 5 (e.g. 0 to 5), then multiply your rating value by 20 to fit this scale.
     *
     * Optional
     */
    @Nullable
    @IntRange(from = 1, to = 100)
    @SuppressWarnings("unused")
    public Integer rating;

    /**
     * The title text of the review, if applicable. Truncated before sending.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public String title;

    /**
     * The body text of the review. Truncated before sending.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public String content;

    /**
     * The public username, nickname, or full name of the user writing the review.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public String userDisplayName;

    /**
     * A flag if the user creating the review has made a purchase for the item.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public Boolean purchased;

    /**
     * Create a new Review.
     *
     * @param itemId       The unique identifier of the product or entity being reviewed.
     * @param date         The time the review was posted by the user.
     * @param rating       The rating of the item from 1 to 100. If your scale is base 5 (e.g. 0 to 5), then multiply your rating value by 20 to fit this scale.
     * @param title        The title text of the review, if applicable.
     * @param purchased    A flag if the user creating the review has made a purchase for the item.
     */
    @SuppressWarnings("WeakerAccess")
    public Review(@NonNull String itemId, @Nullable Date date, @Nullable @IntRange(from = 1, to = 100) Integer rating, @Nullable String title, @Nullable Boolean purchased) {
        // An invalid itemId is only logged here. The exception is never thrown; it only gives the
        // log entry a stack trace.
        if (!StringUtil.isValid(itemId)) {
            Exception e = new IllegalArgumentException();
            Logger.log(LogLevel.ERROR, "Review", e, "Review created with invalid field: itemId is null or empty.");
            // Still allow the review to be created, but drop the review before sending it to the server.
        }
        this.itemId = itemId;
        this.date = date;
        this.rating = rating;
        this.title = title;
        this.purchased = purchased;
    }

    @Nullable
    public JSONObject toJSONObject() {
        // A null result tells the caller to leave this review out. This is where a review built
        // with a bad itemId gets dropped.
        if (!StringUtil.isValid(itemId)) {
            Logger.log(LogLevel.ERROR, "Review", null, "Dropping Review before sending to server: itemId is null or empty.");
            return null;
        }
        JSONObject reviewJSON = new JSONObject();
        JSONUtil.put(reviewJSON, "itemId", itemId);
        if (date != null) {
            // Sent as milliseconds since the epoch, so new Date(1500) is written as 1500. The date
            // is left out when it is null.
            JSONUtil.put(reviewJSON, "date", date.getTime());
        }
        // The 1 to 100 range is only an annotation and is not checked here. A rating of 0 or 500
        // is sent as it is.
        JSONUtil.put(reviewJSON, "rating", rating);
        // Only title and content are truncated, each by its own field name. userDisplayName is
        // sent as it is.
        JSONUtil.put(reviewJSON, "title", StringUtil.truncate("title", title));
        JSONUtil.put(reviewJSON, "content", StringUtil.truncate("content", content));
        JSONUtil.put(reviewJSON, "userDisplayName", userDisplayName);
        JSONUtil.put(reviewJSON, "purchased", purchased);
        return reviewJSON;
    }

    @Nullable
    public static Review fromJSONObject(@NonNull JSONObject reviewJSON) {
        //noinspection ConstantConditions
        if (reviewJSON == null) {
            return null;
        }
        String itemId = JSONUtil.getString(reviewJSON, "itemId");
        // A review without a valid itemId is rejected here. It is not built and dropped later.
        if (!StringUtil.isValid(itemId)) {
            return null;
        }
        Long date = JSONUtil.getLong(reviewJSON, "date");
        // Turns the millisecond value written by toJSONObject back into a Date.
        Date reviewDate = date == null ? null : new Date(date);
        Integer rating = JSONUtil.getInteger(reviewJSON, "rating");
        String title = JSONUtil.getString(reviewJSON, "title");
        Boolean purchased = JSONUtil.getBoolean(reviewJSON, "purchased");
        Review review = new Review(itemId, reviewDate, rating, title, purchased);
        // content and userDisplayName are not constructor parameters, so they are set after
        // construction.
        review.content = JSONUtil.getString(reviewJSON, "content");
        review.userDisplayName = JSONUtil.getString(reviewJSON, "userDisplayName");
        return review;
    }
}
