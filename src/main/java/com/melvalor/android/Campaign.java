package com.melvalor.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A campaign in Melvalor.
 * It has information regarding the item being targeted as well as meta information about the campaign.
 */
public interface Campaign {
    /**
     * Target name matching the configAttribute value in the campaign data or the content tile with a nuvola:target metadata field value that matches the configAttribute value.
     *
     * @return The target.
     */
    @NonNull
    String getTarget();

    /**
     * The campaign id for this campaign.
     *
     * @return The campaign id.
     */
    @NonNull
    String getCampaignId();

    /**
     * The campaign name for this campaign.
     *
     * @return The campaign name.
     */
    @NonNull
    String getCampaignName();

    /**
     * The experience id for this campaign.
     *
     * @return The experience id.
     */
    @NonNull
    String getExperienceId();

    /**
     * The experience name for this campaign.
     *
     * @return The experience name.
     */
    @NonNull
    String getExperienceName();

    /**
     * The message id for this campaign.
     *
     * @return The message id
     */
    @NonNull
    String getMessageId();

    /**
     * All item ids that the targeted item is promoting.
     *
     * @return The item keys, or null if the targeted item does not promote anything.
     */
    @Nullable
    JSONArray getPromotedItemKeys();

    /**
     * The rest of the data that is not used internally by the campaign.
     * @return The campaign data.
     */
    @NonNull
    JSONObject getData();

    /**
     * If this is a control group.
     *
     * @return If this is a control group.
     */
    boolean isControlGroup();

    /**
     * Declared here so equality is part of the Campaign contract. Object already supplies a
     * default, so implementations are not forced to override it.
     */
    @Override
    boolean equals(Object obj);

    /**
     * Must agree with equals: campaigns that compare equal need the same hash code, or they
     * misbehave as keys in hash-based collections.
     */
    @Override
    int hashCode();
}
