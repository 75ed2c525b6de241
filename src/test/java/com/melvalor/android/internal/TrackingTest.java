/*
 * Tests identity, action tracking, commerce, time on page, push tokens, log levels and reset
 * through the public Melvalor API, against the stub server. Most tests start with an activity,
 * call the API, and then look up the sent event by its action or by a field it carries. Commerce
 * objects travel as JSON strings inside event fields, so assertions parse them again before
 * reading their keys. Some tests stop the server or send the activity to the background to show
 * that events are kept in the events file and delivered later, or dropped on reset.
 */
package com.melvalor.android.internal;

import android.app.Activity;

import com.melvalor.android.ClientConfiguration;
import com.melvalor.android.Context;
import com.melvalor.android.LogLevel;
import com.melvalor.android.Melvalor;
import com.melvalor.android.internal.util.Persistence;
import com.melvalor.android.promote.Category;
import com.melvalor.android.promote.Item;
import com.melvalor.android.promote.LineItem;
import com.melvalor.android.promote.Order;
import com.melvalor.android.promote.Product;
import com.melvalor.android.promote.Review;
import com.melvalor.android.promote.Tag;
import com.melvalor.stubs.MelvalorStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 6 and 14 to 16: identity, actions and their queue, commerce, time on page, push, logging, reset. */
public class TrackingTest extends HostTest {
    @Test
    public void identityAndAttributesRideOnTheNextAction() throws Exception {
        startWithActivity();
        Melvalor melvalor = Melvalor.getInstance();

        melvalor.setUserId("u1");
        // "0" is rejected as a user id (the log level test shows the message), so "u1" stays in
        // effect.
        melvalor.setUserId("0");
        melvalor.setAccountId("a1");
        melvalor.setUserAttribute("tier", "gold");
        melvalor.setAccountAttribute("plan", "pro");
        melvalor.getGlobalContext().trackAction("identified");
        melvalor.getGlobalContext().trackAction("again");
        // The account id is sent as "company". The anonymous id is always carried in ".anonId",
        // and "_anon" is absent once a user id is set.
        JSONObject identified = event("identified");
        assertEquals("u1", identified.getString("userId"));
        assertEquals("a1", identified.getString("company"));
        assertEquals("gold", identified.getString("tier"));
        assertEquals("pro", identified.getString("plan"));
        assertEquals(melvalor.getAnonymousId(), identified.getString(".anonId"));
        assertFalse(identified.has("_anon"));
        // Attributes are attached only to the next action, so "again" no longer has "tier".
        assertFalse(event("again").has("tier"));
    }

    @Test
    public void actionIsKeptThroughAConnectionFailureAndTheBackground() throws Exception {
        ActivityController<Activity> activity = startWithActivity();
        // The port is taken from the URL so that the restarted server can reuse it and the SDK's
        // URLs keep working.
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();

        Melvalor.getInstance().getGlobalContext().trackAction("wishlist");
        settle();
        activity.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the send fails and the app goes to the background, the action must be in the
        // persisted events file.
        assertTrue(Persistence.loadJSONArrayFromFile("Melvalor-events").toString().contains("\"wishlist\""));
        server = new MelvalorStubServer(folder.getRoot(), port);
        server.start();
        activity.restart().resume();
        // Resuming against the restarted server delivers the saved action, still tagged with the
        // global context.
        assertEquals("Global", event("wishlist").getString(".ri"));
    }

    @Test
    public void commerceActionsCarryTheirObjects() throws Exception {
        startWithActivity();
        Context global = Melvalor.getInstance().getGlobalContext();
        Product product = new Product("p1");
        product.price = 10.0;
        product.categories = Collections.singletonList(new Category("c1"));
        product.tags = Collections.singletonList(new Tag("t1", Tag.Type.Brand));
        LineItem lineItem = new LineItem(product, 2);

        // A product with an empty id produces no event; the count check below expects only one
        // View Item, the one for "p1".
        global.viewItem(new Product(""));
        global.viewItem(product);
        // The custom action name becomes the event's action, and the standard action name moves
        // into ".itemAction".
        global.viewItemDetail(product, "Browse");
        global.viewCategory(new Category("c1"));
        global.viewTag(new Tag("t1", Tag.Type.Brand));
        global.addToCart(lineItem);
        global.purchase(new Order("o1", Collections.singletonList(lineItem), 20.0));
        global.review(product, new Review("p1", null, 80, "Great", true));
        global.share(product);
        global.comment(product);
        global.favorite(product);
        event("Favorite");
        assertEquals("p1", new JSONObject(event("View Item").getString(".item")).getString("_id"));
        assertEquals(1, server.events.stream().filter(e -> "View Item".equals(e.optString("action"))).count());
        assertEquals("View Item Detail", event("Browse").getString(".itemAction"));
        // Categories are serialized with type "c", and tags carry their enum type as "tagType".
        assertEquals("c", new JSONObject(event("View Category").getString(".item")).getString("type"));
        assertEquals("Brand", new JSONObject(event("View Tag").getString(".item")).getString("tagType"));
        assertEquals(2, new JSONObject(event("Add To Cart").getString(".lineItem")).getInt("quantity"));
        assertEquals("o1", new JSONObject(event("Purchase").getString(".order")).getString("orderId"));
        assertEquals(80, new JSONObject(event("Review").getString(".review")).getInt("rating"));
        assertEquals("p1", new JSONObject(event("Share").getString(".item")).getString("_id"));
        event("Comment");
        // fromJSONString rebuilds the Product subclass, keeping its price and nested categories.
        Item copy = Item.fromJSONString(product.toJSONObject().toString());
        assertEquals(10.0, ((Product) copy).price, 0);
        assertEquals("c1", ((Product) copy).categories.get(0).id);
    }

    @Test
    public void timeOnPageIsPingedWhenTheTimeoutEnds() throws Exception {
        // With a timeout of 1, the ping reports ".top" as 1000, i.e. milliseconds, with ".se" set
        // to "p" and the viewed item attached.
        serverConfig("{\"timeOnPageTimeout\": 1}");
        startWithActivity();

        Melvalor.getInstance().getGlobalContext().viewItem(new Product("p1"));
        JSONObject ping = eventWith(".top");
        assertEquals("p", ping.getString(".se"));
        assertEquals(1000, ping.getLong(".top"));
        assertEquals("p1", new JSONObject(ping.getString(".item")).getString("_id"));
    }

    @Test
    public void pushTokenIsReported() throws Exception {
        // Push notifications must be enabled in the client configuration for the token update
        // event to be sent.
        Melvalor.getInstance().start(new ClientConfiguration.Builder().account(ACCOUNT).dataset(DATASET)
                .usePushNotifications(true).build());
        launch(Activity.class);

        Melvalor.getInstance().setFirebaseToken("token-1");
        JSONObject update = eventWith("_ptu");
        assertEquals("ptu", update.getString(".se"));
        // The token is nested in the "_ptu" JSON string under "GCM".
        assertEquals("token-1", new JSONObject(update.getString("_ptu")).getJSONObject("GCM").getString("token"));
    }

    @Test
    public void logLevelLetsThroughItsOwnLevelAndBelow() {
        // At ERROR both calls are rejected, but only one message is logged, and it is about the
        // user id, so the account id rejection is logged at a lower level.
        Melvalor.setLogLevel(LogLevel.ERROR);
        ShadowLog.clear();
        Melvalor.getInstance().setUserId("0");
        Melvalor.getInstance().setAccountId("");
        assertEquals(1, ShadowLog.getLogsForTag("Melvalor").size());
        assertTrue(ShadowLog.getLogsForTag("Melvalor").get(0).msg.contains("Ignoring attempt to set userId"));

        // At OFF the rejected user id adds nothing, so the count stays at 1.
        Melvalor.setLogLevel(LogLevel.OFF);
        Melvalor.getInstance().setUserId("0");
        assertEquals(1, ShadowLog.getLogsForTag("Melvalor").size());
    }

    @Test
    public void resetClearsAllButTheAnonymousId() throws Exception {
        ActivityController<Activity> activity = startWithActivity();
        Melvalor melvalor = Melvalor.getInstance();
        String anonymousId = melvalor.getAnonymousId();
        melvalor.setUserId("u1");
        melvalor.setAccountId("a1");
        activity.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This action is tracked while in the background, and the attribute is set after it, so
        // both are pending when reset runs.
        melvalor.getGlobalContext().trackAction("queued");
        melvalor.setUserAttribute("tier", "gold");

        melvalor.reset();
        activity.restart().resume();
        settle();
        // After reset, resuming triggers no new config request, so the SDK is stopped until
        // started again.
        assertEquals(1, server.configRequests.size());
        // The URL settings are set again on the SDKSTATE layer before restarting, so the new start
        // reaches the stub server.
        DependencyManager.getConfig().setConfiguration(urls(server.url()), Config.ConfigurationLayer.SDKSTATE);
        melvalor.start(ACCOUNT, DATASET);
        melvalor.getGlobalContext().trackAction("after reset");
        JSONObject after = event("after reset");
        // After reset the user counts as anonymous, account and attributes are gone, the anonymous
        // id is unchanged, and the queued action is never delivered.
        assertEquals("true", after.getString("_anon"));
        assertFalse(after.has("company"));
        assertFalse(after.has("tier"));
        assertEquals(anonymousId, after.getString(".anonId"));
        assertNull(find("queued"));
    }
}
