package com.melvalor.android.promote;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;

import org.json.JSONObject;

/**
 * {@code LineItem} represents an instance of an {@link Item} (typically a {@link Product}) that
 * is being purchased in a {@link Order}.
 * {@code LineItem}s have an {@link Item} member, which is the referenced object itself, as well as
 * an {@code Integer} quantity field for that particular {@link Item} that is being purchased.
 */
public class LineItem {
    private static final String TAG = LineItem.class.getSimpleName();

    /**
     * The item being purchased in this {@code LineItem}.
     */
    @NonNull
    public Item item;

    /**
     * The quantity of the item being purchased in this {@code LineItem}.
     * <p>
     * May be null; a quantity of 0 is invalid.
     */
    @Nullable
    public Integer quantity;

    /**
     * The tag, if any, that was attributed to this {@code Item}.
     */
    @Nullable
    public String attributedTerm;

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor for creating a new LineItem instance.
     *
     * @param item The {@link Item} that was purchased.
     *             This argument should not be null; a null value is logged as an error.
     * @param quantity The {@code Integer} quantity of the specified {@link Item} object.
     *                 A quantity of 0 is logged as an error.
     */
    public LineItem(@NonNull Item item, @Nullable Integer quantity) {

        // error-logging
        if (item == null) {
            // A null item or a zero quantity is only logged. The line item is still built, and
            // toJSONObject later returns null for it.
            IllegalArgumentException e = new IllegalArgumentException();
            Logger.log(LogLevel.ERROR, TAG, e, "LineItem created is invalid: Item provided is null");
        }
        if (quantity != null && quantity == 0) {
            IllegalArgumentException e = new IllegalArgumentException();
            Logger.log(LogLevel.ERROR, TAG, e, "LineItem created is invalid: Quantity is 0");
        }

        this.item = item;
        this.quantity = quantity;
    }


    /**
     * Marshal this {@code LineItem} into a {@link JSONObject}
     *
     * @return the {@link JSONObject} built from this {@code LineItem}
     */
    @Nullable
    public JSONObject toJSONObject() {
        // A zero quantity drops the whole line item. A null quantity is allowed and passed on.
        if (quantity != null && quantity == 0) {
            Logger.log(LogLevel.ERROR, TAG, null, "toJSONObject failed, quantity is 0");
            return null;
        }

        // item - required
        if (item != null) {
            // The nested item marshals itself, for example checking its id. If that returns null,
            // so does the line item, and Order then leaves it out.
            JSONObject purchItemJson = item.toJSONObject();

            if (purchItemJson != null) {
                JSONObject json = new JSONObject();

                JSONUtil.put(json, "quantity", quantity);
                JSONUtil.put(json, "item", purchItemJson);

                JSONUtil.put(json, "attributedTerm", attributedTerm);

                return json;
            }
        }

        return null;
    }

    /**
     * Create a {@code LineItem} from the contents of a {@link JSONObject}.
     *
     * @param     json  the {@link JSONObject} representation of this LineItem
     * @return a {@code LineItem}, or null
     */
    @Nullable
    static LineItem fromJSONObject(@NonNull JSONObject json) {

        if (null == json) {
            return null;
        }

        // A missing "item" member makes getItemFromJSONObject return null, which drops this line
        // item.
        JSONObject jsonItem = JSONUtil.getJSONObject(json, "item");
        Item purchItem = Item.getItemFromJSONObject(jsonItem);
        if (purchItem == null) {
            return null;
        }

        // A quantity of 0 read here still builds a line item. That line item is logged as invalid
        // and will not marshal back.
        Integer quantity = JSONUtil.getInteger(json, "quantity");
        LineItem lineItem = new LineItem(purchItem, quantity);
        lineItem.attributedTerm = JSONUtil.getString(json, "attributedTerm");
        return lineItem;
    }

}
