/*
 * Runs the SDK end to end against the local test server that HostTest starts. Server rules map an
 * event action to campaigns. The answers deliver those campaigns to host handlers or show them as
 * in-app panels, and each tracked statistic returns to the server as an event. Cases write rules
 * first, then start the SDK with an activity, then act through the global context, touches or
 * intents. Results are awaited on the server's event list through await, event and stats. Touch
 * cases drive the panel with synthetic MotionEvents on the main looper's clock, and test-link
 * cases read the latest toast.
 */
package com.melvalor.android.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvalor.android.Campaign;
import com.melvalor.android.Context;
import com.melvalor.android.Melvalor;
import com.melvalor.android.MelvalorActivity;
import com.melvalor.android.R;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.promote.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 to 13: campaigns, their statistics, notification clicks, in-app messages, test links. */
public class CampaignTest extends HostTest {
    /**
     * Other tests derive variants by replacing exact substrings of this text, such as "c1",
     * "Default", the target entry and "}]}". Changing its spacing or quoting silently breaks them.
     */
    static final String DATA_CAMPAIGN = "{\"campaignId\": \"c1\", \"campaignName\": \"Recs\", \"experienceId\": \"e1\","
            + " \"experienceName\": \"Recs A\", \"userGroup\": \"Default\", \"mobileDataMessages\": [{\"type\": \"evg_md\","
            + " \"id\": \"m1\", \"targetName\": \"recs\", \"dataMap\": {\"title\": \"For you\"}}]}";
    /**
     * The one button's tap tracks the action promo tap. panelMessage removes the whole buttonMap
     * with a regular expression that relies on this exact nesting of braces.
     */
    static final String IN_APP_CAMPAIGN = "{\"campaignId\": \"c2\", \"campaignName\": \"Promo\", \"experienceId\": \"e2\","
            + " \"experienceName\": \"Promo A\", \"userGroup\": \"Default\", \"mobileUiMessages\": [{\"type\": \"evg_mn\","
            + " \"id\": \"m2\", \"targetName\": \"evg_mn\", \"title\": {\"text\": \"Welcome\"}, \"body\": {\"text\":"
            + " \"Ten percent off today\"}, \"buttonMap\": {\"0\": {\"text\": \"Shop now\", \"tap\": {\"trackAction\": \"promo tap\"}}}}]}";

    @Test
    public void campaignIsHeldUntilAHandlerIsSet() throws Exception {
        // The rules answer a View Item event with the data campaign.
        serverRules("{\"View Item\": [" + DATA_CAMPAIGN + "]}");
        startWithActivity();
        Context global = Melvalor.getInstance().getGlobalContext();
        List<Campaign> handled = new ArrayList<>();

        global.viewItem(new Product("p1"));
        event("View Item");
        // sent only once the answer to the batch before it has been handled
        global.trackAction("next");
        event("next");
        // The campaign was held while no handler existed, so setting the handler delivers it right
        // away, with no waiting.
        global.setCampaignHandler(handled::add, "recs");
        assertEquals(1, handled.size());
        assertEquals("c1", handled.get(0).getCampaignId());
        assertEquals("For you", handled.get(0).getData().getString("title"));
        global.setCampaignHandler(null, "recs");
    }

    @Test
    public void statsAreTrackedForACampaign() throws Exception {
        serverRules("{\"View Item\": [" + DATA_CAMPAIGN + "]}");
        startWithActivity();
        Context global = Melvalor.getInstance().getGlobalContext();
        List<Campaign> handled = new ArrayList<>();
        // Here the handler is set before the event, so the campaign arrives whenever the answer is
        // processed, which await polls for.
        global.setCampaignHandler(handled::add, "recs");
        global.viewItem(new Product("p1"));
        await(() -> handled.size() == 1);

        // Impression, clickthrough and dismissal are tracked in this order. The server's stats for
        // e1 keep that order, which the index-based checks below rely on.
        global.trackImpression(handled.get(0));
        global.trackClickthrough(handled.get(0));
        global.trackDismissal(handled.get(0));
        await(() -> stats("e1").size() == 3);
        JSONObject impression = stats("e1").get(0);
        assertEquals("m", impression.getString(".se"));
        // One entry is for the experience, and one is for message m1, which points back to it
        // through eid.
        assertEquals("[{\"id\":\"e1\",\"type\":\"e\",\"stat\":\"i\"},{\"id\":\"m1\",\"eid\":\"e1\",\"type\":\"m\",\"stat\":\"i\"}]",
                impression.getString(".cStat"));
        assertTrue(stats("e1").get(1).getString(".cStat").contains("\"stat\":\"c\""));
        assertTrue(stats("e1").get(2).getString(".cStat").contains("\"stat\":\"d\""));
        global.setCampaignHandler(null, "recs");
    }

    @Test
    public void notificationClickIsCountedOnce() throws Exception {
        startWithActivity();
        Context global = Melvalor.getInstance().getGlobalContext();
        Map<String, String> notification = new HashMap<>();
        notification.put("evg-eid", "e7");
        notification.put("evg-piks", "[{\"_id\":\"p1\",\"type\":\"p\"}]");

        // The same notification is reported twice, yet only one stat for e7 is expected.
        global.trackClickthrough(notification);
        global.trackClickthrough(notification);
        // An ordinary activity opened with an evg-eid extra counts as a clickthrough for e9, and a
        // MelvalorActivity for e10. Waiting for e10 and then settling gives any duplicate e7 or e9
        // event time to arrive before the counts are checked.
        Robolectric.buildActivity(Activity.class, new Intent().putExtra("evg-eid", "e9")).setup().pause().stop().destroy();
        Robolectric.buildActivity(MelvalorActivity.class, new Intent().putExtra("evg-eid", "e10")).create().destroy();
        await(() -> stats("e10").size() == 1);
        settle();
        // The stat carries the experience id and the notification's piks string parsed into an
        // array.
        assertEquals("[{\"id\":\"e7\",\"type\":\"e\",\"piks\":[{\"_id\":\"p1\",\"type\":\"p\"}],\"stat\":\"c\"}]",
                stats("e7").get(0).getString(".cStat"));
        assertEquals(1, stats("e7").size());
        assertEquals(1, stats("e9").size());
    }

    @Test
    public void inAppMessageShowsOverTheActivity() throws Exception {
        // App Launch rules make the in-app message show as soon as the activity starts.
        serverRules("{\"App Launch\": [" + IN_APP_CAMPAIGN + "]}");
        Activity activity = startWithActivity().get();
        View decor = activity.getWindow().getDecorView();

        // The panel's TextViews come in view-tree order: title, body, then the button.
        List<TextView> texts = panel(decor);
        assertEquals("Welcome", texts.get(0).getText().toString());
        assertEquals("Ten percent off today", texts.get(1).getText().toString());
        assertEquals("Shop now", texts.get(2).getText().toString());
        // Showing the panel sends an impression stat.
        await(() -> stats("e2").size() == 1);
        assertTrue(stats("e2").get(0).getString(".cStat").contains("\"stat\":\"i\""));

        ((Button) texts.get(2)).performClick();
        // The button's tap sends its trackAction. The panel is then dismissed, which sends a
        // dismissal stat and clears the tag on the decor view.
        event("promo tap");
        await(() -> stats("e2").size() == 2 && decor.getTag(R.id.melvalor_in_app_message) == null);
        assertTrue(stats("e2").get(1).getString(".cStat").contains("\"stat\":\"d\""));
    }

    @Test
    public void panelTapHidesTheMessageOnce() throws Exception {
        // With no buttons and an empty interactionMap, taps land on the panel itself.
        View message = panelMessage("{}");
        long now = SystemClock.uptimeMillis();

        touch(message, MotionEvent.ACTION_DOWN, now, now, 40);
        // A down and an up 50 ms apart at the same x make a tap.
        touch(message, MotionEvent.ACTION_UP, now, now + 50, 40);
        // a second tap while the message fades out
        touch(message, MotionEvent.ACTION_DOWN, now + 60, now + 60, 40);
        touch(message, MotionEvent.ACTION_UP, now + 60, now + 110, 40);
        // Two taps must still give only one dismissal, so the count is impression plus one. It is
        // checked after settling, so that a late duplicate would be counted.
        await(() -> message.getParent() == null);
        settle();
        assertEquals(2, stats("e2").size());
        assertTrue(stats("e2").get(1).getString(".cStat").contains("\"stat\":\"d\""));
    }

    @Test
    public void slowSwipeOutTakesNoLongerThanTheAnimation() throws Exception {
        // swipeRight lets a rightward swipe on the panel dismiss it.
        View message = panelMessage("{\"swipeRight\": {}}");
        // frames then come only as the clock moves, so that animations take their time
        ShadowChoreographer.setPaused(true);
        long now = SystemClock.uptimeMillis();

        touch(message, MotionEvent.ACTION_DOWN, now, now, 40);
        // Four moves 20 ms apart, 12 px each, take x from 40 to 88 in 80 ms. That gives the slow
        // speed that the comment below refers to.
        for (int i = 1; i <= 4; i++) {
            touch(message, MotionEvent.ACTION_MOVE, now, now + 20 * i, 40 + 12 * i);
        }
        touch(message, MotionEvent.ACTION_UP, now, now + 90, 88);
        // at 600 px/s the panel is over 0.4 s from the edge; the swipe-out still takes 0.3 s
        for (int i = 0; i < 35; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The panel is detached once the swipe-out finishes, and a dismissal stat follows the
        // impression.
        assertNull(message.getParent());
        await(() -> stats("e2").size() == 2);
    }

    @Test
    public void inAppLinkIsTrackedAndOpened() throws Exception {
        String link = "https://shop.test/p1";
        // The button's trackAction is replaced by a link.
        serverRules("{\"App Launch\": [" + IN_APP_CAMPAIGN.replace("\"trackAction\": \"promo tap\"", "\"link\": \"" + link + "\"") + "]}");
        // Registers a browser activity with the shadow package manager, so that a VIEW intent for
        // the link resolves in Robolectric.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        List<TextView> texts = panel(startWithActivity().get().getWindow().getDecorView());

        texts.get(2).performClick();
        // The started activity carries the link as its data. The stats then reach three, with the
        // clickthrough at index 1.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
        await(() -> stats("e2").size() == 3);
        assertTrue(stats("e2").get(1).getString(".cStat").contains("\"stat\":\"c\""));
    }

    @Test
    public void testLinkIncludesTheCampaignOnLaterActions() throws Exception {
        startWithActivity();

        // processIntent returns true for the evgtest link. The id ab12Z is confirmed in a toast
        // and is then sent as .testMessages on later events.
        assertTrue(Melvalor.getInstance().processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evgtest://test/ab12Z"))));
        assertEquals("Melvalor Testing\nIncluding specific campaign experience: ab12Z", ShadowToast.getTextOfLatestToast());
        Melvalor.getInstance().getGlobalContext().trackAction("tested");
        assertEquals("ab12Z", event("tested").getString(".testMessages"));
    }

    @Test
    public void testLinkForAllIncludesEveryCampaign() throws Exception {
        startWithActivity();

        // The path all asks for every test campaign, and later events carry the string true.
        Melvalor.getInstance().processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evgtest://test/all")));
        assertEquals("Melvalor Testing\nIncluding all test campaigns", ShadowToast.getTextOfLatestToast());
        Melvalor.getInstance().getGlobalContext().trackAction("tested");
        assertEquals("true", event("tested").getString(".testMessages"));
    }

    @Test
    public void invalidTestLinkIsRefused() {
        startWithActivity();

        // Unlike ab12Z, ab-12 is refused in a toast, and later events carry no .testMessages.
        Melvalor.getInstance().processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evgtest://test/ab-12")));
        assertEquals("Melvalor Testing\nIgnoring invalid campaign experience: ab-12", ShadowToast.getTextOfLatestToast());
        Melvalor.getInstance().getGlobalContext().trackAction("tested");
        assertFalse(event("tested").has(".testMessages"));
    }

    /** The statistics events the server received for an experience, in order. */
    private List<JSONObject> stats(String experienceId) {
        // An event is kept when its .cStat text parses to an array whose first entry has the given
        // id. In these cases that first entry is the experience entry. Events without .cStat are
        // skipped.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.events) {
            JSONArray stats = event.has(".cStat") ? JSONUtil.jsonArrayFromString(event.optString(".cStat")) : null;
            if (stats != null && experienceId.equals(stats.optJSONObject(0).optString("id"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** The texts of the in-app message panel once it shows over the activity, in order. */
    private static List<TextView> panel(View decor) {
        List<TextView> texts = new ArrayList<>();
        collect(message(decor), texts);
        return texts;
    }

    /** The in-app message over the activity, once it shows. */
    private static View message(View decor) {
        // The decor view holds the showing message under this tag id. The dismissal checks wait
        // for the same tag to be cleared.
        await(() -> decor.getTag(R.id.melvalor_in_app_message) != null);
        return (View) decor.getTag(R.id.melvalor_in_app_message);
    }

    /** An in-app message without buttons, so that the panel takes the taps and swipes given. */
    private View panelMessage(String interactionMap) throws Exception {
        // The lazy pattern stops at the first three closing braces in a row, which end buttonMap.
        // The interaction map takes its place.
        serverRules("{\"App Launch\": [" + IN_APP_CAMPAIGN.replaceFirst("\"buttonMap\": .*?\\}\\}\\}", "\"interactionMap\": " + interactionMap) + "]}");
        View decor = startWithActivity().get().getWindow().getDecorView();
        View message = message(decor);
        // Waits for the impression, so that later stat counts start from one.
        await(() -> stats("e2").size() == 1);
        return message;
    }

    private static void touch(View message, int action, long downTime, long time, float x) {
        // y stays at 30 and metaState at 0; only x and the times vary between calls.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 30, 0);
        message.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void collect(View view, List<TextView> texts) {
        // Depth-first, so texts come out in the order they appear in the view tree.
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
