package com.melvalor.android;

import android.support.annotation.NonNull;

/**
 * Callback that will handle campaigns.
 */
public interface CampaignHandler {
    /**
     * This will be called for every campaign that is returned.
     * You can customize how to display the campaign to your users here.
     * @param campaign The campaign.
     */
    void handleCampaign(@NonNull Campaign campaign);
}
