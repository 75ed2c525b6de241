package com.melvalor.android.promote;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.internal.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@code Order} represents a completed purchase, made up of {@link LineItem}s
 * and an optional total value.
 */
public class Order {

    /**
     * {@code String}, a unique string identifier for the {@code Order}.  Optional.
     */
    @Nullable
    public String orderId;

    /**
     * {@code List} of {@link LineItem} objects for the items included in the order.
     * See {@link LineItem} and {@link Item} for configuring these objects.
     */
    @Nullable
    public List<LineItem> lineItems;

    /**
     * The total value of the order.  See also {@link Order#totalValueCurrency}.
     */
    @Nullable
    public Double totalValue;

    /**
     * The ISO4217 three-letter currency code of the order. See also
     * {@link Order#totalValue}.
     */
    @Nullable
    public String totalValueCurrency;

    /**
     * Base constructor for creating a new {@code Order}.
     *
     * @param orderId  An optional, {@code String} unique string identifier for the {@code Order}.
     * @param lineItems  A {@code List<LineItem>} with the individual line items of the order.
     *                   Each member has a reference to the {@link Item} being purchased,
     *                   as well as its quantity.
     * @param totalValue The total value of the order.
     *                   The currency of this value can be set via {@code totalValueCurrency}.
     */
    public Order(@Nullable String orderId, @Nullable List<LineItem> lineItems, @Nullable Double totalValue) {
        this.orderId = orderId;
        this.lineItems = lineItems;
        this.totalValue = totalValue;
    }

    /**
     * Marshal this {@code Order} into a {@link JSONObject}
     *
     * @return the {@link JSONObject} built from this {@code Order}
     */
    @Nullable
    public JSONObject toJSONObject() {
        // Always returns an object, even when every field is null or no line item marshals.
        JSONObject json = new JSONObject();

        JSONUtil.put(json, "orderId", orderId);
        JSONUtil.put(json, "totalValue", totalValue);
        JSONUtil.put(json, "totalValueCurrency", totalValueCurrency);

        // lineItems
        if (lineItems != null) {
            JSONArray jsonLineItems = new JSONArray();

            // The loop walks a copy of the public list, not the list itself.
            List<LineItem> currentLineItems = new ArrayList<>(lineItems);

            for (LineItem lineItem : currentLineItems) {
                // invalid items are skipped by returning null from their marshalling
                if (lineItem == null) {
                    continue;
                }

                // A line item that returns null is left out while the rest of the order is still
                // sent. Examples are one with quantity 0 or one whose item has an invalid id.
                JSONObject lineItemJson = lineItem.toJSONObject();
                if (lineItemJson != null) {
                    JSONUtil.arrayPut(jsonLineItems, lineItemJson, true);
                }
            }

            // Only put in the lineItems if we have at least one item in it
            if (jsonLineItems.length() > 0) {
                JSONUtil.put(json, "lineItems", jsonLineItems);
            }
        }

        return json;
    }

    /**
     * Create a {@code Order} from the contents of a {@link JSONObject}.
     *
     * @param     json  the {@link JSONObject} representation of this Order
     * @return a {@code Order}, or null
     */
    @Nullable
    public static Order fromJSONObject(@NonNull JSONObject json) {

        if (null == json) {
            return null;
        }

        String orderId = JSONUtil.getString(json, "orderId");
        // totalValueCurrency is not a constructor argument, so it is set after construction below.
        Double totalValue = JSONUtil.getDouble(json, "totalValue");

        // line items
        JSONArray jsonArray = JSONUtil.getJSONArray(json, "lineItems");
        ArrayList<LineItem> lineItems = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Entries that fail to parse, including those whose item lacks "_id" or "type",
                // are dropped.
                LineItem nextItem = LineItem.fromJSONObject(JSONUtil.arrayGetJSONObject(jsonArray, i));
                if (nextItem != null) {
                    lineItems.add(nextItem);
                }
            }

            // Only a present array that yields no line items becomes null. When "lineItems" is
            // absent, the order keeps an empty list.
            if (lineItems.isEmpty()) {
                lineItems = null; // reset to null if empty
            }
        }

        // then create the order
        Order order = new Order(orderId, lineItems, totalValue);
        order.totalValueCurrency = JSONUtil.getString(json, "totalValueCurrency");

        return order;
    }
}
