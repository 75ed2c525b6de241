package com.melvalor.android.promote;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.internal.util.JSONUtil;

import org.json.JSONObject;

/**
 * Represents a Product to be sent as an interaction parameter.
 */
public class Product extends CategorizedItem {

    /**
     * The current retail price of the product. If an entity is associated with a price and a currency, be sure to include both to ensure proper price formatting on rendered Recommendations.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public Double price;

    /**
     * Any sales details to highlight the cost of the product, to be shown on Recommendation displays when relevant.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public String priceDescription;

    /**
     * The original price before any discount or during sales.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public Double listPrice;

    /**
     * The 3-letter ISO 4217 currency code for the {@code price} and {@code listPrice} fields.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public String currency;

    /**
     * The number of items currently in inventory and available for sale.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public Integer inventoryCount;

    /**
     * Any additional globally unique identifer that can be used to identify the entity.
     *
     * Optional
     */
    @Nullable
    @SuppressWarnings("unused")
    public String alternateId;

    /**
     * Create a new Product.
     *
     * @param itemId a string that uniquely identifies the item within the context of the customer's site, app, or data platform.
     */
    @SuppressWarnings("WeakerAccess")
    public Product(@NonNull String itemId) {
        super(itemId);
    }

    @Override
    @Nullable
    public JSONObject toJSONObject() {
        // The superclass returns null when it drops the item, so the product is dropped too and no
        // product fields are added.
        JSONObject catalogItemJSON = super.toJSONObject();
        if (catalogItemJSON == null) {
            return null;
        }
        JSONUtil.put(catalogItemJSON, "price", price);
        JSONUtil.put(catalogItemJSON, "priceDescription", priceDescription);
        JSONUtil.put(catalogItemJSON, "listPrice", listPrice);
        JSONUtil.put(catalogItemJSON, "currency", currency);
        JSONUtil.put(catalogItemJSON, "inventoryCount", inventoryCount);
        JSONUtil.put(catalogItemJSON, "alternateId", alternateId);
        // Marks the JSON as a product. fromJSONObject does not read this key back.
        JSONUtil.put(catalogItemJSON, "isProduct", true);
        return catalogItemJSON;
    }

    @Nullable
    public static Product fromJSONObject(@NonNull JSONObject productJSON, @NonNull String itemId) {
        // The id comes from the caller, not from the JSON. Inherited fields are filled first, then
        // the product fields below.
        Product product = new Product(itemId);
        product.setFieldsFromJson(productJSON);

        // Each product field is read back under the same key that toJSONObject writes it to.
        product.price = JSONUtil.getDouble(productJSON, "price");
        product.priceDescription = JSONUtil.getString(productJSON, "priceDescription");
        product.listPrice = JSONUtil.getDouble(productJSON, "listPrice");
        product.currency = JSONUtil.getString(productJSON, "currency");
        product.inventoryCount = JSONUtil.getInteger(productJSON, "inventoryCount");
        product.alternateId = JSONUtil.getString(productJSON, "alternateId");
        return product;
    }
}
