/*
 * Registers a handler for the "recommendations" campaign on the activity's Screen, then reports a
 * product view and a "wishlist" action. The handler prints each campaign it receives, keeps it in
 * shown and tracks an impression for it.
 */
package com.melvalor.example;

import android.app.Activity;
import android.os.Bundle;

import com.melvalor.android.Campaign;
import com.melvalor.android.CampaignHandler;
import com.melvalor.android.Melvalor;
import com.melvalor.android.Screen;
import com.melvalor.android.promote.Product;

/** The example product page: it shows the recommendations campaign and tracks what the user does. */
public class ExampleActivity extends Activity {
    /**
     * The last campaign given to the handler. It stays null until one arrives, and the run test
     * polls it.
     */
    Campaign shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen screen = Melvalor.getInstance().getScreenForActivity(this);
        screen.setCampaignHandler(new CampaignHandler() {
            @Override
            public void handleCampaign(Campaign campaign) {
                System.out.println("[example] campaign for " + campaign.getTarget() + ": "
                        + campaign.getCampaignName() + " " + campaign.getData());
                shown = campaign;
                screen.trackImpression(campaign);
            }
        }, "recommendations");
        // The product needs only an id to be built. Name, price and currency are filled in
        // afterwards through public fields.
        Product product = new Product("p1");
        product.name = "Trail shoe";
        product.price = 89.0;
        product.currency = "EUR";
        screen.viewItem(product);
        screen.trackAction("wishlist");
    }
}
