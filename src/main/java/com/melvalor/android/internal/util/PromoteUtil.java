package com.melvalor.android.internal.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility methods for validating and sparsifying promoted item, line item and order data.
 */
public class PromoteUtil {

    private static final String TAG = "PromoteUtil";

    /**
     * Each required set is checked by itemHasRequiredStringFields, which demands a non-empty
     * String for every member; one missing or non-string value fails the whole object.
     */
    private static final Set<String> REQUIRED_ITEM_FIELDS; // Provide id and type
    private static final Set<String> REQUIRED_CATEGORY_FIELDS; // Id and type
    private static final Set<String> REQUIRED_TAG_FIELDS; // Provide both id and tag type
    static {
        Set< String> set = new HashSet<>();
        set.add("_id");
        set.add("type");
        REQUIRED_ITEM_FIELDS = Collections.unmodifiableSet(set); // Provide id and type
        // Categories share this very instance, so items and categories both require exactly "_id"
        // and "type".
        REQUIRED_CATEGORY_FIELDS = REQUIRED_ITEM_FIELDS;

        set = new HashSet<>();
        set.add("_id");
        set.add("type");
        set.add("tagType");
        REQUIRED_TAG_FIELDS = Collections.unmodifiableSet(set); // Provide both id and tag type
    }

    /**
     * Whitelist for sparsifyItem: every other item field is dropped. "categories" and "tags"
     * survive only after their elements are rebuilt below.
     */
    private static final Set<String> SPARSE_ITEM_FIELDS;
    static {
        Set<String> set = new HashSet<>();
        set.add("_id");
        set.add("type");
        set.add("price");
        set.add("currency");
        set.add("categories");
        set.add("tags");
        set.add("tagType");
        SPARSE_ITEM_FIELDS = Collections.unmodifiableSet(set);
    }

    /**
     * The known-field sets only drive warning logs; nothing is removed or rejected for being
     * unknown. Each derived set copies its base before adding, so the bases stay as declared.
     */
    private static final Set<String> KNOWN_ITEM_FIELDS; // Generic item fields
    private static final Set<String> KNOWN_CATEGORIZED_ITEM_FIELDS; // For blog, article, product
    private static final Set<String> KNOWN_BLOG_OR_ARTICLE_FIELDS; // For blog and article
    private static final Set<String> KNOWN_PRODUCT_FIELDS; // For products

    private static final Set<String> KNOWN_CATEGORY_FIELDS;
    private static final Set<String> KNOWN_TAG_FIELDS;

    private static final Set<String> KNOWN_ORDER_FIELDS;
    private static final Set<String> KNOWN_LINE_ITEM_FIELDS;

    private static final Set<String> KNOWN_REVIEW_FIELDS;

    static {
        Set<String> set = new HashSet<>();
        // Shared for Product, Article, etc.
        set.add("_id");
        set.add("type");
        set.add("name");
        set.add("description");
        set.add("url");
        set.add("imageUrl");
        set.add("tags");
        set.add("promotionState");
        set.add("published");
        set.add("expiration");
        set.add("location");
        set.add("rating");
        set.add("numRatings");
        KNOWN_ITEM_FIELDS = Collections.unmodifiableSet(set);

        set = new HashSet<>(KNOWN_ITEM_FIELDS);
        set.add("categories");
        KNOWN_CATEGORIZED_ITEM_FIELDS = Collections.unmodifiableSet(set);

        set = new HashSet<>(KNOWN_CATEGORIZED_ITEM_FIELDS);
        set.add("modifiedDate");
        set.add("subtitle");
        KNOWN_BLOG_OR_ARTICLE_FIELDS = Collections.unmodifiableSet(set);

        set = new HashSet<>(KNOWN_CATEGORIZED_ITEM_FIELDS);
        set.add("price");
        set.add("priceDescription");
        set.add("listPrice");
        set.add("currency");
        set.add("inventoryCount");
        set.add("alternateId");
        set.add("isProduct");
        KNOWN_PRODUCT_FIELDS = Collections.unmodifiableSet(set);

        set = new HashSet<>(KNOWN_ITEM_FIELDS);
        set.add("isDepartment");
        KNOWN_CATEGORY_FIELDS = Collections.unmodifiableSet(set);

        set = new HashSet<>(KNOWN_ITEM_FIELDS);
        set.add("tagType");
        KNOWN_TAG_FIELDS = Collections.unmodifiableSet(set);

        set = new HashSet<>();
        set.add("item");
        set.add("quantity");
        set.add("attributedTerm");
        KNOWN_LINE_ITEM_FIELDS = Collections.unmodifiableSet(set);

        set = new HashSet<>();
        set.add("orderId");
        set.add("lineItems");
        set.add("totalValue");
        set.add("totalValueCurrency");
        KNOWN_ORDER_FIELDS = Collections.unmodifiableSet(set);

        set = new HashSet<>();
        set.add("date");
        set.add("itemId");
        set.add("rating");
        set.add("title");
        set.add("content");
        set.add("userDisplayName");
        set.add("purchased");
        KNOWN_REVIEW_FIELDS = Collections.unmodifiableSet(set);
    }

    /**
     * Returns a sparsified version of an item if possible.
     *
     * @param item a JSONObject deemed to be an item
     * @return a JSONObject which sparsifies the item or NULL if anything unexpected
     */
    @Nullable
    public static JSONObject sparsifyItem(@NonNull JSONObject item) {
        // Defensive
        if (item == null) {
            return null;
        }

        // Wrong kind of class for param, such as array or string
        if (isWrongKindOfClass(item, "item", JSONObject.class)) {
            // The class check is exact, so a JSONObject subclass is rejected here too.
            return null;
        }

        // Builds a new object from whitelisted non-null fields only; the caller's item is not
        // written to.
        JSONObject sparseItem = pickFields(item, SPARSE_ITEM_FIELDS);

        // Any missing required fields?
        if (!PromoteUtil.itemHasRequiredStringFields(sparseItem, "sparseItem")) {
            // Checked after picking, so required fields must appear under their exact names. Type
            // "t" also requires a "tagType" string.
            return null;
        }

        // Categories
        final Object categoriesValue = JSONUtil.get(sparseItem, "categories");

        // Wrong kind of class on field
        if (isWrongKindOfClass(categoriesValue, "categories", JSONArray.class)) {
            // A null categories value passes this check and the field is simply left out.
            return null;
        }
        final JSONArray categories = (JSONArray) categoriesValue;

        // Remove whatever it is, we will put back a valid sparse if non-null
        sparseItem.remove("categories");

        // Categories are all-or-nothing: one bad element makes the whole item null instead of
        // being skipped. A null element becomes an empty pick and fails the required-field check.
        if (categories != null) {
            // Rebuild a valid sparse categories
            final JSONArray sparseCategories = new JSONArray();

            // Validate all elements of categories array and shallow copy them to the new sparse array
            for (int i = 0; i < categories.length(); i++) {
                final JSONObject category = JSONUtil.arrayGetJSONObject(categories, i);

                // Anything but an object is bad
                if (isWrongKindOfClass(category, "category", JSONObject.class)) {
                    return null; // Stop right away, something is wrong
                }

                // Each category is cut down to "_id" and "type"; its other fields are not kept.
                final JSONObject sparseCategory = pickFields(category, REQUIRED_CATEGORY_FIELDS);

                // Any missing required fields?
                if (!PromoteUtil.itemHasRequiredStringFields(sparseCategory, "sparseCategory")) {
                    return null;
                }

                // Log unknown fields on the sparse category
                PromoteUtil.logUnknownItemFields(sparseCategory);

                JSONUtil.arrayPut(sparseCategories, sparseCategory, true);
            }

            // If the sparse categories has a valid length, we replace it in the sparse item
            if (sparseCategories.length() > 0) {
                // An empty input array leaves the key absent rather than sending an empty array.
                JSONUtil.put(sparseItem, "categories", sparseCategories);
            }
        }

        // Tags
        final Object tagsValue = JSONUtil.get(sparseItem, "tags");

        // Wrong kind of class on field
        if (isWrongKindOfClass(tagsValue, "tags", JSONArray.class)) {
            return null;
        }
        final JSONArray tags = (JSONArray) tagsValue;

        // Remove whatever it is, we will put back a valid sparse if non-null
        sparseItem.remove("tags");

        // Same all-or-nothing rule as categories; each tag keeps only "_id", "type" and "tagType".
        if (tags != null) {
            // Rebuild a valid sparse tags array
            final JSONArray sparseTags = new JSONArray();

            // Validate all elements of tags array and shallow copy them to the new sparse array
            for (int i = 0; i < tags.length(); i++) {
                final JSONObject tag = JSONUtil.arrayGetJSONObject(tags, i);

                // Anything but an object is bad
                if (isWrongKindOfClass(tag, "tag", JSONObject.class)) {
                    return null; // Stop right away, something is wrong
                }

                final JSONObject sparseTag = pickFields(tag, REQUIRED_TAG_FIELDS);

                // Any missing required fields?
                if (!PromoteUtil.itemHasRequiredStringFields(sparseTag, "sparseTag")) {
                    return null;
                }

                // Log unknown fields on the sparse tag
                PromoteUtil.logUnknownItemFields(sparseTag);

                JSONUtil.arrayPut(sparseTags, sparseTag, true);
            }

            // If the sparse tags has a valid length, we replace it in the sparse item
            if (sparseTags.length() > 0) {
                JSONUtil.put(sparseItem, "tags", sparseTags);
            }
        }

        return sparseItem;
    }

    /**
     * Returns a sparsified version of a line item if possible.
     *
     * @param lineItem a JSONObject deemed to be a line item
     * @return a JSONObject which sparsifies the lineItem or NULL if anything unexpected
     */
    @Nullable
    public static JSONObject sparsifyLineItem(@NonNull JSONObject lineItem) {
        // Defensive
        if (lineItem == null) {
            return null;
        }

        // Wrong kind of class for param, such as array or string
        if (isWrongKindOfClass(lineItem, "lineItem", JSONObject.class)) {
            return null;
        }

        JSONObject sparseLineItem = JSONUtil.shallowCopy(lineItem);
        if (sparseLineItem == null) {
            return null;
        }

        // Item
        JSONObject item = JSONUtil.getJSONObject(sparseLineItem, "item");
        // A line item without an object "item" is rejected, as is one whose item fails
        // sparsifyItem. Every other line-item field is kept without validation.
        if (item == null) {
            return null;
        }

        JSONObject sparseItem = PromoteUtil.sparsifyItem(item);
        if (sparseItem == null) {
            return null;
        }

        JSONUtil.put(sparseLineItem, "item", sparseItem);

        return sparseLineItem;
    }

    /**
     * Returns a copy of the order with sparse line items.
     *
     * @param order the original order data
     * @return a modified copy whose line items are sparse or NULL
     */
    @Nullable
    public static JSONObject sparsifyLineItemsInOrder(@NonNull JSONObject order) {
        JSONObject sparseOrder = JSONUtil.shallowCopy(order);
        if (sparseOrder == null) {
            return null;
        }

        // LineItems
        final Object lineItemsValue = JSONUtil.get(sparseOrder, "lineItems");
        // A non-array "lineItems" rejects the whole order; an absent one is allowed.
        if (isWrongKindOfClass(lineItemsValue, "lineItems", JSONArray.class)) {
            return null;
        }
        final JSONArray lineItems = (JSONArray) lineItemsValue;

        // Remove whatever it is, we will put back a valid sparse if non-null
        sparseOrder.remove("lineItems");

        if (lineItems != null) {
            // Rebuild a valid sparse lineItems array
            final JSONArray sparseLineItems = new JSONArray();
            // Validate all elements of line item array and shallow copy them to the new sparse array
            JSONObject orig, sparse;
            // Unlike categories and tags, invalid line items are dropped one by one and the order
            // is still returned.
            for (int i = 0; i < lineItems.length(); i++) {
                orig = JSONUtil.arrayGetJSONObject(lineItems, i);
                sparse = sparsifyLineItem(orig);
                // Skip any invalid line items
                if (sparse != null) {
                    JSONUtil.arrayPut(sparseLineItems, sparse, true);
                }
            }
            // If the sparse line items has a valid length, we replace it in the sparse order
            if (sparseLineItems.length() > 0) {
                // If every line item was invalid, the order goes out with no "lineItems" key at
                // all.
                JSONUtil.put(sparseOrder, "lineItems", sparseLineItems);
            }
        }

        return sparseOrder;
    }

    /**
     * Logs one warning per unrecognized key and bumps promoteWarnings for each; the object is not
     * changed. A null object logs nothing.
     */
    private static void logUnknownFields(
            @Nullable JSONObject item, @NonNull String objectName, @NonNull Set<String> knownFields) {
        if (item == null) {
            return;
        }

        // Log unknown fields
        String currentKey;
        Iterator<String> i = item.keys();
        while (i.hasNext()) {
            currentKey = i.next();
            if (!knownFields.contains(currentKey)) {
                promoteWarnings++;
                String itemId = JSONUtil.getString(item, "_id");
                Logger.log(LogLevel.WARN, TAG, null,
                        "Item ID [", itemId, "]: Unknown field [", currentKey, "] for [", objectName, "]");
            }
        }
    }

    /**
     * Returns a JSONObject with all keys from the specified set of fields that have non-null values on the source
     * object, returning an empty object if sourceObject is null.
     *
     * @param sourceObject an object to pick data from
     * @param fieldNames a set of strings identifying fields
     * @return a JSONObject with any relevant sub-fields of the source object, retaining only non-null values
     */
    @NonNull
    private static JSONObject pickFields(@Nullable JSONObject sourceObject, @NonNull Set<String> fieldNames) {
        JSONObject pickedObject = new JSONObject();
        if (sourceObject != null) {
            Object fieldValue;
            for (String name : fieldNames) {
                fieldValue = JSONUtil.get(sourceObject, name);
                if (fieldValue != null) {
                    JSONUtil.put(pickedObject, name, fieldValue);
                }
            }
        }
        return pickedObject;
    }

    /**
     * Verifies that an item object has the required fields, logging warnings if any don't.
     *
     * @param itemJson an item object, or null
     * @param name a short name for the itemJson object
     * @return true if the itemJson object is NOT NULL and contains non-empty string values for all required fields
     */
    public static boolean itemHasRequiredStringFields(@Nullable JSONObject itemJson, @NonNull String name) {

        if (itemJson == null) {
            promoteWarnings++;
            Logger.log(LogLevel.ERROR, TAG, null, name, " to be serialized was null");
            return false;
        }

        final String itemType = JSONUtil.getString(itemJson, "type");
        // An unknown or missing type falls back to the item rule, which itself requires "type", so
        // a missing type then fails on that field.
        Set<String> requiredFields = REQUIRED_ITEM_FIELDS;
        if (itemType != null) {
            switch (itemType) {
                // Category requires set fields
                case "c":
                    requiredFields = REQUIRED_CATEGORY_FIELDS;
                    break;
                // Tag requires set fields
                case "t":
                    requiredFields = REQUIRED_TAG_FIELDS;
                    break;
                case "b": // Blog
                case "a": // Article
                case "p": // Product
                default:
                    break;
            }
        } // else invalid item type

        Object value;
        // Stops at the first failing field; HashSet order is unspecified, so when several are
        // missing, which one is logged can vary.
        for (String fieldName : requiredFields) {
            value = JSONUtil.get(itemJson, fieldName);
            // A non-string value such as a numeric id fails here; a null one falls through to the
            // emptiness check below.
            if (isWrongKindOfClass(value, fieldName, String.class)) {
                return false;
            }
            // Empty strings fail, but whitespace-only strings pass.
            if (!StringUtil.isValid((String) value)) {
                promoteWarnings++;
                Logger.log(LogLevel.ERROR, TAG, null, name, " was missing the required field ", fieldName);
                return false;
            }
        }

        return true;
    }

    /**
     * Checks to see if a required object is missing, logging a warning if so.
     *
     * @param jsonObject the object to check
     * @param objectName a short name for the object
     * @return true only if the jsonObject was NULL
     */
    public static boolean isRequiredObjectMissing(@Nullable JSONObject jsonObject, @NonNull String objectName) {
        if (jsonObject == null) {
            promoteWarnings++;
            Logger.log(LogLevel.ERROR, TAG, null, "Required ", objectName, " was not provided");
            return true;
        }
        return false;
    }

    /**
     * Logs any unknown fields on the given item object, or a warning if its type is invalid.
     *
     * @param item the item object to check
     */
    public static void logUnknownItemFields(@Nullable JSONObject item) {
        // Try to get the item type first
        String itemType = null;
        if (item != null) {
            itemType = JSONUtil.getString(item, "type");
        }

        // Only the five type codes are checked field by field; a null item, a missing type or any
        // other code gives one "invalid item type" warning instead.
        if (itemType != null) {
            switch (itemType) {
                case "b":
                    PromoteUtil.logUnknownFields(item, "Blog", KNOWN_BLOG_OR_ARTICLE_FIELDS);
                    return;
                case "a":
                    PromoteUtil.logUnknownFields(item, "Article", KNOWN_BLOG_OR_ARTICLE_FIELDS);
                    return;
                case "p":
                    PromoteUtil.logUnknownFields(item, "Product", KNOWN_PRODUCT_FIELDS);
                    return;
                case "c":
                    PromoteUtil.logUnknownFields(item, "Category", KNOWN_CATEGORY_FIELDS);
                    return;
                case "t":
                    PromoteUtil.logUnknownFields(item, "Tag", KNOWN_TAG_FIELDS);
                    return;
            }
        }

        promoteWarnings++;
        Logger.log(LogLevel.WARN, TAG, null, "Items: from JSON, invalid item type ", itemType);
    }

    /**
     * Reviews, line items and orders have no type switch; their keys are checked against one fixed
     * set.
     */
    public static void logUnknownReviewFields(@Nullable JSONObject reviewDetails) {
        PromoteUtil.logUnknownFields(reviewDetails, "Review", KNOWN_REVIEW_FIELDS);
    }

    public static void logUnknownLineItemFields(@Nullable JSONObject lineItem) {
        PromoteUtil.logUnknownFields(lineItem, "LineItem", KNOWN_LINE_ITEM_FIELDS);
    }

    public static void logUnknownOrderFields(@Nullable JSONObject order) {
        PromoteUtil.logUnknownFields(order, "Order", KNOWN_ORDER_FIELDS);
    }

    /**
     * Checks whether an object matches the expected kind of class or logs a warning if not.
     *
     * @param instance the object to test
     * @param name that should reflect the object's role in its parent container
     * @param clazz the type of class expected
     * @return true if the instance was not null and did not match the clazz type
     */
    private static boolean isWrongKindOfClass(@Nullable Object instance, @NonNull String name, @NonNull Class clazz) {
        // Null is never the wrong kind, so callers must treat an absent value separately.
        if (instance != null) {
            final Class instanceClass = instance.getClass();
            // Exact match: subclasses count as wrong, and a boxed number never matches
            // String.class.
            if (instanceClass != clazz) {
                promoteWarnings++;
                Logger.log(LogLevel.ERROR, TAG, null,
                        name, " should be class ", clazz.getCanonicalName(), " but was ",
                        instanceClass.getCanonicalName());
                return true;
            }
        }
        return false;
    }

    /**
     * Counts every warning logged by this class; only resetPromoteWarnings sets it back to zero.
     */
    private static volatile int promoteWarnings = 0;

    /**
     * Resets the promote warning count.
     */
    public static void resetPromoteWarnings() {
        promoteWarnings = 0;
    }
}
