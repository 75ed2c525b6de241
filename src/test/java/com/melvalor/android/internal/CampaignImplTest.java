/*
 * Checks how CampaignImpl.campaignWithJSON turns a campaign JSON object plus a routing id into a
 * data campaign, an in-app message campaign or null. It also checks what a parsed campaign
 * carries: control-group marking, its statistics array, the test flag and an expiration time.
 * Variants are made by string replacement on the CampaignTest fixtures. Each replacement must
 * match the fixture text exactly, or the variant equals the fixture and the case checks nothing
 * new.
 */
package com.melvalor.android.internal;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CampaignImplTest extends HostTest {
    /**
     * Shared with the dispatcher and context tests. It puts the routing id into the JSON under
     * routingId before parsing; the cases below show the result depends on it.
     */
    static CampaignImpl campaign(String json, String routingId) throws Exception {
        return CampaignImpl.campaignWithJSON(new JSONObject(json).put("routingId", routingId));
    }

    /**
     * Swaps the fixture's target entry for the given text, which can change the target or add
     * fields such as ttl beside it.
     */
    private static String data(String message) {
        return CampaignTest.DATA_CAMPAIGN.replace("\"targetName\": \"recs\"", message);
    }

    @Test
    public void dataAndInAppMessagesAreToldApartByTheirTarget() throws Exception {
        assertTrue(campaign(CampaignTest.DATA_CAMPAIGN, "0") instanceof CampaignImpl.DataCampaign);
        // The target EVG_recs is refused for a data message. The in-app fixture is accepted only
        // with routing id Global and its evg_mn target: routing id 0 or target banner gives null.
        assertNull(campaign(data("\"targetName\": \"EVG_recs\""), "0"));
        assertTrue(campaign(CampaignTest.IN_APP_CAMPAIGN, "Global") instanceof CampaignImpl.InAppMessageCampaign);
        assertNull(campaign(CampaignTest.IN_APP_CAMPAIGN, "0"));
        assertNull(campaign(CampaignTest.IN_APP_CAMPAIGN.replace("\"targetName\": \"evg_mn\"", "\"targetName\": \"banner\""), "Global"));
    }

    @Test
    public void requiredFieldsAndOneMessageOfTheRightType() throws Exception {
        // Each variant breaks one rule and must give null: no campaign id, an empty routing id, an
        // empty target, no message id, the wrong message type, a second empty message, or the
        // messages under another key.
        assertNull(campaign(CampaignTest.DATA_CAMPAIGN.replace("\"campaignId\": \"c1\",", ""), "0"));
        assertNull(campaign(CampaignTest.DATA_CAMPAIGN, ""));
        assertNull(campaign(data("\"targetName\": \"\""), "0"));
        assertNull(campaign(CampaignTest.DATA_CAMPAIGN.replace("\"id\": \"m1\",", ""), "0"));
        assertNull(campaign(CampaignTest.DATA_CAMPAIGN.replace("\"type\": \"evg_md\"", "\"type\": \"evg_mn\""), "0"));
        assertNull(campaign(CampaignTest.DATA_CAMPAIGN.replace("}]}", "}, {}]}"), "0"));
        assertNull(campaign(CampaignTest.DATA_CAMPAIGN.replace("mobileDataMessages", "otherMessages"), "0"));
    }

    @Test
    public void controlGroupAndTestCampaignsAreMarked() throws Exception {
        CampaignImpl control = campaign(CampaignTest.DATA_CAMPAIGN.replace("Default", "Control"), "0");
        CampaignImpl other = campaign(CampaignTest.DATA_CAMPAIGN.replace("Default", "Other"), "0");
        JSONObject testJson = new JSONObject(CampaignTest.DATA_CAMPAIGN).put("test", true);

        assertTrue(control.isControlGroup());
        // For the control group, the user group appears as ug on the second entry of the
        // statistics array. For any other group, the first entry has no ug.
        assertEquals("Control", CampaignImpl.statsForCampaign(control, "i").getJSONObject(1).getString("ug"));
        assertFalse(other.isControlGroup());
        assertFalse(CampaignImpl.statsForCampaign(other, "i").getJSONObject(0).has("ug"));
        assertFalse(other.test);
        assertTrue(campaign(testJson.toString(), "0").test);
    }

    @Test
    public void expiryComesFromTheMessageTtlOrTheConfig() throws Exception {
        long now = System.currentTimeMillis();
        // Both differences are measured from one now. With ttl 60 the expiry lies 60000 to 61000
        // ms ahead, which leaves a second for the work in between.
        long withTtl = campaign(data("\"targetName\": \"recs\", \"ttl\": 60"), "0").expirationTime.getTime() - now;
        long withoutTtl = campaign(CampaignTest.DATA_CAMPAIGN, "0").expirationTime.getTime() - now;

        assertTrue(withTtl >= 60000 && withTtl < 61000);
        // Without a ttl the expiry is 300000 ms ahead. After campaignTTL 0 is set in the server
        // layer, there is no expiration time at all.
        assertTrue(withoutTtl >= 300000 && withoutTtl < 301000);
        DependencyManager.getConfig().setConfiguration(new JSONObject("{\"campaignTTL\": 0}"), Config.ConfigurationLayer.SERVER);
        assertNull(campaign(CampaignTest.DATA_CAMPAIGN, "0").expirationTime);
    }
}
