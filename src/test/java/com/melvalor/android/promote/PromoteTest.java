/*
 * Tests the promote model classes' JSON output and PromoteUtil's sparsifying and field checks.
 * product() builds one Product with valid and invalid parts, and the tests check which parts
 * survive toJSONObject, a round trip through Item.fromJSONString, and sparsifyItem. Invalid
 * objects serialize to null, and containers leave out their invalid members. The sparse forms keep
 * only identifying and typed fields, and return null when a nested category or tag lacks what it
 * needs.
 */
package com.melvalor.android.promote;

import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.PromoteUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The promote classes' JSON, and how PromoteUtil sparsifies and checks it. */
@RunWith(RobolectricTestRunner.class)
public class PromoteTest {
    private static Product product() {
        Product product = new Product("p1");
        product.name = "Shoe";
        product.price = 10.0;
        product.categories = Collections.singletonList(new Category("c1"));
        // The second tag uses the lowercase string "brand", which is not accepted, so only the
        // first tag survives serialization.
        product.tags = Arrays.asList(new Tag("t1", Tag.Type.Brand), new Tag("t2", "brand"));
        product.location = new Location(48.8, 2.3);
        // promotionState is set only to show that it is left out of the JSON.
        product.promotionState = "Boosted";
        return product;
    }

    @Test
    public void invalidObjectsAndFieldsAreLeftOut() throws Exception {
        JSONObject json = product().toJSONObject();

        assertEquals(1, json.getJSONArray("tags").length());
        assertFalse(json.has("promotionState"));
        // Location is written as "longlat" with longitude first: (48.8, 2.3) gives [2.3,48.8]. A
        // latitude of 100 is out of range and gives null.
        assertEquals("[2.3,48.8]", json.getJSONObject("location").getJSONArray("longlat").toString());
        assertNull(new Location(100, 2.3).toJSONObject());
        assertNull(new Product("").toJSONObject());
        assertNull(new Tag("t1", "brand").toJSONObject());
        // An empty id, a wrongly typed tag, a quantity of 0 or a review with an empty id each make
        // toJSONObject return null.
        assertNull(new LineItem(product(), 0).toJSONObject());
        assertNull(new Review("", null, 80, "Great", true).toJSONObject());
        Order order = new Order("o1", Arrays.asList(new LineItem(product(), 1), new LineItem(new Product(""), 1)), 10.0);
        // The order keeps only the line item whose product is valid: 1 of 2.
        assertEquals(1, order.toJSONObject().getJSONArray("lineItems").length());
    }

    @Test
    public void itemsRoundTripThroughJson() {
        Article article = new Article("a1");
        article.modifiedDate = new Date(1000);
        article.subTitle = "Sub";
        Blog blog = new Blog("b1");
        blog.subTitle = "Blog sub";
        Category category = new Category("c1");
        category.isDepartment = true;
        // Each subtype must serialize identically after parsing. An unknown "type" such as "z"
        // makes fromJSONString return null.
        for (Item item : Arrays.asList(product(), article, blog, category, new Tag("t1", Tag.Type.Size))) {
            JSONObject json = item.toJSONObject();
            assertTrue(JSONUtil.jsonObjectsEqual(json, Item.fromJSONString(json.toString()).toJSONObject()));
        }
        assertNull(Item.fromJSONString("{\"_id\": \"x\", \"type\": \"z\"}"));
    }

    @Test
    public void sparseItemKeepsOnlyWhatTheServerNeeds() throws Exception {
        JSONObject sparse = PromoteUtil.sparsifyItem(product().toJSONObject());

        // The keys are sorted through a TreeSet so the check does not depend on key order; name
        // and location are dropped.
        assertEquals("[_id, categories, price, tags, type]", new TreeSet<>(toList(sparse)).toString());
        assertEquals("{\"_id\":\"c1\",\"type\":\"c\"}", sparse.getJSONArray("categories").getJSONObject(0).toString());
        assertEquals("Brand", sparse.getJSONArray("tags").getJSONObject(0).getString("tagType"));
        // Categories given as bare strings, a category without "type", or a tag without "tagType"
        // each make the whole item null.
        assertNull(PromoteUtil.sparsifyItem(new JSONObject("{\"_id\": \"p1\", \"type\": \"p\", \"categories\": [\"c1\"]}")));
        assertNull(PromoteUtil.sparsifyItem(new JSONObject("{\"_id\": \"p1\", \"type\": \"p\", \"categories\": [{\"_id\": \"c1\"}]}")));
        assertNull(PromoteUtil.sparsifyItem(new JSONObject("{\"_id\": \"p1\", \"type\": \"p\", \"tags\": [{\"_id\": \"t1\", \"type\": \"t\"}]}")));
        // A numeric "_id" fails the string check, and so does a tag with no "tagType".
        assertFalse(PromoteUtil.itemHasRequiredStringFields(new JSONObject("{\"_id\": 1, \"type\": \"p\"}"), "item"));
        assertFalse(PromoteUtil.itemHasRequiredStringFields(new JSONObject("{\"_id\": \"t1\", \"type\": \"t\"}"), "item"));
    }

    @Test
    public void sparseOrderDropsInvalidLineItems() throws Exception {
        // Of the four line items, only the first is valid; the others lack an item type, lack an
        // item, or are a bare string.
        JSONObject order = new JSONObject().put("orderId", "o1").put("lineItems", new org.json.JSONArray()
                .put(new LineItem(product(), 2).toJSONObject())
                .put(new JSONObject("{\"quantity\": 1, \"item\": {\"_id\": \"x\"}}"))
                .put(new JSONObject("{\"quantity\": 1}"))
                .put("p2"));

        JSONObject sparse = PromoteUtil.sparsifyLineItemsInOrder(order);
        assertEquals(1, sparse.getJSONArray("lineItems").length());
        // Kept line items have their item sparsified too, so "name" is gone. A "lineItems" value
        // that is not an array makes the result null.
        assertFalse(sparse.getJSONArray("lineItems").getJSONObject(0).getJSONObject("item").has("name"));
        assertNull(PromoteUtil.sparsifyLineItemsInOrder(new JSONObject("{\"lineItems\": \"none\"}")));
    }

    private static java.util.List<String> toList(JSONObject json) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }
}
