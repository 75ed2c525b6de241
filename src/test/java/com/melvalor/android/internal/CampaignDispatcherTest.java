/*
 * Exercises the campaign dispatcher on its own, routing campaigns by context id and target name to
 * a handler set for that pair. Before each case the context id "0" is registered. A campaign
 * reaches the handler only once a handler for its target is set and dispatching for its context is
 * allowed, so the cases vary the order of handleCampaign, setHandler and setDispatchingAllowed.
 * Campaigns are built from the shared fixtures with routing id "0".
 */
package com.melvalor.android.internal;

import com.melvalor.android.Campaign;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.melvalor.android.internal.CampaignImplTest.campaign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CampaignDispatcherTest extends HostTest {
    private final CampaignDispatcher dispatcher = new CampaignDispatcher();
    /**
     * Every campaign delivered to the handler handled::add ends up here, in delivery order.
     */
    private final List<Campaign> handled = new ArrayList<>();

    @Before
    public void register() {
        dispatcher.registerContextIdIfNecessary("0");
    }

    @Test
    public void campaignIsHeldUntilThereIsAHandlerAndDispatchingIsAllowed() throws Exception {
        CampaignImpl campaign = campaign(CampaignTest.DATA_CAMPAIGN, "0");

        dispatcher.handleCampaign(campaign);
        dispatcher.setHandler(handled::add, "0", "recs");
        assertTrue(handled.isEmpty());
        dispatcher.setDispatchingAllowed(true, "0");
        assertEquals(1, handled.size());
        // Switching dispatching off and on does not deliver the held campaign again, because it
        // was used up by the first delivery. Only a new handleCampaign call yields a second one.
        dispatcher.setDispatchingAllowed(false, "0");
        dispatcher.setDispatchingAllowed(true, "0");
        assertEquals(1, handled.size());
        dispatcher.handleCampaign(campaign);
        assertEquals(2, handled.size());
    }

    @Test
    public void aNewerHeldCampaignReplacesTheOlder() throws Exception {
        dispatcher.setHandler(handled::add, "0", "recs");
        dispatcher.handleCampaign(campaign(CampaignTest.DATA_CAMPAIGN, "0"));
        // Replacing the campaign id with c9 makes a second campaign for the same target. Only this
        // newer one is delivered once dispatching opens.
        dispatcher.handleCampaign(campaign(CampaignTest.DATA_CAMPAIGN.replace("\"c1\"", "\"c9\""), "0"));

        dispatcher.setDispatchingAllowed(true, "0");
        assertEquals(1, handled.size());
        assertEquals("c9", handled.get(0).getCampaignId());
    }

    @Test
    public void unregisteringDropsHandlersAndCampaigns() throws Exception {
        dispatcher.setHandler(handled::add, "0", "recs");
        dispatcher.handleCampaign(campaign(CampaignTest.DATA_CAMPAIGN, "0"));
        // Unregistering drops the handler, and a campaign arriving for the unregistered id is not
        // kept. Registering again and allowing dispatch therefore delivers nothing.
        dispatcher.unregisterContextId("0");
        dispatcher.handleCampaign(campaign(CampaignTest.DATA_CAMPAIGN, "0"));

        dispatcher.registerContextIdIfNecessary("0");
        dispatcher.setDispatchingAllowed(true, "0");
        dispatcher.handleCampaign(campaign(CampaignTest.DATA_CAMPAIGN, "0"));
        assertTrue(handled.isEmpty());
    }

    @Test
    public void anExpiredCampaignIsNotDelivered() throws Exception {
        dispatcher.setDispatchingAllowed(true, "0");
        // A ttl of 1 second. After 1.1 s of real sleep the held campaign has expired, so setting
        // the handler delivers nothing.
        dispatcher.handleCampaign(campaign(CampaignTest.DATA_CAMPAIGN.replace("\"targetName\": \"recs\"",
                "\"targetName\": \"recs\", \"ttl\": 1"), "0"));

        sleep(1100);
        dispatcher.setHandler(handled::add, "0", "recs");
        assertTrue(handled.isEmpty());
    }
}
