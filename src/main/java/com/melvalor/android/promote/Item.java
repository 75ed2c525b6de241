package com.melvalor.android.promote;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An {@code Item} can be directly Promoted, and optionally contains any {@link Tag} objects
 * to associate with the {@code Item}.
 * <p>
 * Concrete subclasses:
 * {@link Product}, {@link Category}, {@link Article}, {@link Blog}, {@link Tag}
 *
 */

public abstract class Item {
    static final String TAG = Item.class.getSimpleName();

    /**
     * The string identifier of this {@code Item}.
     */
    @NonNull
    public String id;

    /**
     * The name of this {@code Item}.
     */
    @Nullable
    public String name;

    /**
     * The description of this {@code Item}.
     */
    @Nullable
    public String description;

    /**
     * The URL associated with this {@code Item}.
     */
    @Nullable
    public String url;

    /**
     * The URL of the image associated with this {@code Item}.
     */
    @Nullable
    public String imageUrl;

    /**
     * The {@link Location} associated with this {@code Item} (such as HQ of organization)
     */
    @Nullable
    public Location location;

    /**
     * {@code List} of {@link Tag} objects associated with this {@code Item}.
     */
    @Nullable
    public List<Tag> tags;

    /**
     * The average rating of the {@code Item}
     */
    @Nullable
    public Double rating;

    /**
     * The number of the ratings making up the {@code rating}
     */
    @Nullable
    @IntRange(from = 0)
    public Integer numRatings;

    /**
     * The promotion state for this item, either "Prioritized" or "Excluded".
     * Any other value is not sent to the server.
     */
    @Nullable
    public String promotionState;

    /**
     * The date and time this {@code Item} is published.
     */
    @Nullable
    public Date published;

    /**
     * An optional expiration date and time for this {@code Item}.
     */
    @Nullable
    public Date expiration;

    Item(@NonNull String id) {

        // An invalid id is only logged, never rejected. The object is still built, and
        // toJSONObject later drops it by returning null.
        if (!StringUtil.isValid(id)) {
            IllegalArgumentException e = new IllegalArgumentException();

            Logger.log(LogLevel.ERROR, TAG, e, getClass().getSimpleName(),
                       " is invalid: id is null or empty. Set id to a valid value to fix.");
        }

        this.id = id;
    }

    /**
     * Marshal this {@code Item} into a {@link JSONObject}.
     * Also marshals all of the fields common to all subclasses of Item.
     * Note: this is overridden in concrete subclasses.
     * Each overridden method will also call this and can then assume {@code json} is non-null.
     * This also means that they can fail early from a null return value and avoid further marshalling.
     *
     * @return the {@link JSONObject} built from this {@code Item}.  Returns {@code null} if
     * the id is invalid or unknown.
     */
    @Nullable
    public JSONObject toJSONObject() {

        String classType; // "a"-article, "b"-blog, "c"-category, "p"-product, "t"-tag, null

        // The id is checked before the class, so an item with a bad id is dropped whatever its
        // class.
        if (!StringUtil.isValid(id)) {
            Logger.log(LogLevel.ERROR, TAG, null, "Dropping ", getClass().getSimpleName(), " before sending to server: id is null or empty.");
            return null;
        }

        // The type code comes from the simple class name. A renamed class or any further subclass,
        // even an anonymous one, has no code and marshals to null.
        String className = this.getClass().getSimpleName();

        switch (className) {
            case "Product":
                classType = ItemType.Product;
                break;
            case "Category":
                classType = ItemType.Category;
                break;
            case "Article":
                classType = ItemType.Article;
                break;
            case "Blog":
                classType = ItemType.Blog;
                break;
            case "Tag":
                classType = ItemType.Tag;
                break;
            default:

                Logger.log(LogLevel.ERROR, TAG, null, "toJSONObject failed, unknown Item class: ", className);
                return null;
        }

        JSONObject json = new JSONObject();

        // "type" and "_id" are the two members getItemFromJSONObject needs to rebuild the item.
        JSONUtil.put(json, "type", classType);
        JSONUtil.put(json, "_id", id);

        // marshal the other top-level primitives
        JSONUtil.put(json, "name", StringUtil.truncate("name", name));
        JSONUtil.put(json, "description", StringUtil.truncate("description", description));

        JSONUtil.put(json, "url", url);
        JSONUtil.put(json, "imageUrl", imageUrl);

        // Dates are written as epoch milliseconds, and only when set. For example, new
        // Date(86400000) becomes 86400000.
        if (published != null) {
            JSONUtil.put(json, "published", published.getTime());
        }
        if (expiration != null) {
            JSONUtil.put(json, "expiration", expiration.getTime());
        }

        // location
        if (location != null) {
            JSONUtil.put(json, "location", location.toJSONObject());
        }

        JSONUtil.put(json, "rating", rating);
        JSONUtil.put(json, "numRatings", numRatings);

        // tags: marshal members
        if (tags != null) {
            JSONArray createdTags = new JSONArray();

            // iterate over a copy of the list
            List<Tag> currentTags = new ArrayList<>(tags);

            for (Tag tag : currentTags) {

                // Null tags and tags that fail to marshal are skipped, while the item itself is
                // still sent.
                if (tag == null) {
                    continue;
                }

                JSONObject tagJSON = tag.toJSONObject();
                if (tagJSON != null) {
                    JSONUtil.arrayPut(createdTags, tagJSON, true);
                }
            }

            // only add the tags if not empty
            if (createdTags.length() > 0) {
                JSONUtil.put(json, "tags", createdTags);
            }
        }

        // only the two known promotion states are sent
        if (promotionState != null && (promotionState.equals("Excluded") || promotionState.equals("Prioritized"))) {
            JSONUtil.put(json, "promotionState", promotionState);
        }

        return json;
    }


    /**
     * Builds an {@link Item} from its JSON string representation.
     *
     * @param     jsonString  the JSON string representation of this Item
     * @return a {@code Product}, {@code Article}, {@code Blog}, {@code Category}, {@code Tag} or null
     */
    @Nullable
    public static Item fromJSONString(@NonNull String jsonString) {

        JSONObject jsonObject = JSONUtil.jsonObjectFromString(jsonString);

        return getItemFromJSONObject(jsonObject);
    }

    /**
     * Helper function to construct a new {@link Item} from a {@link JSONObject}
     *
     * @param     json  the {@link JSONObject} which represents an {@link Item}, or null if the
     *                  JSON was invalid.
     * @return a {@code Product}, {@code Article}, {@code Blog}, {@code Category}, {@code Tag} or null
     */
    @Nullable
    static Item getItemFromJSONObject(@NonNull JSONObject json) {

        // Null input is logged and answered with null, not an exception, so callers can pass a
        // lookup result straight in.
        if (null == json) {
            Logger.log(LogLevel.WARN, TAG, null, "from JSON, json null");
            return null;
        }

        String id = JSONUtil.getString(json, "_id");
        // An item without a usable "_id" cannot be rebuilt, since every constructor takes the id.
        if (!StringUtil.isValid(id)) {
            Logger.log(LogLevel.WARN, TAG, null, "from JSON, missing or empty id");
            return null;
        }

        String itemTypeStr = JSONUtil.getString(json, "type");
        if (itemTypeStr == null) {
            Logger.log(LogLevel.WARN, TAG, null, "from JSON, invalid item type ", itemTypeStr);
            return null;
        }

        Item returnValue;

        // Codes must match ItemType exactly. An unknown code is logged and yields null.
        switch (itemTypeStr) {
            case ItemType.Product:
                returnValue = Product.fromJSONObject(json, id);
                break;
            case ItemType.Article:
                returnValue = Article.fromJSONObject(json, id);
                break;
            case ItemType.Blog:
                returnValue = Blog.fromJSONObject(json, id);
                break;
            case ItemType.Category:
                returnValue = Category.fromJSONObject(json, id);
                break;
            case ItemType.Tag:
                returnValue = Tag.fromJSONObject(json, id);
                break;

            default:
                Logger.log(LogLevel.WARN, TAG, null, "from JSON, invalid item type ", itemTypeStr);
                returnValue = null;
        }

        return returnValue;
    }


    /**
     * Sets the fields in this object from server-side JSON elements.
     * To be used in {@code fromJSONObject} implementations in {@link CategorizedItem},
     * {@link Product}, {@link Category}
     * Can assume json is non-null.
     *
     * @param json the object to read the fields from
     */
    void setFieldsFromJson(JSONObject json) { // json non-null

        // string-or-null setters, no reqs
        this.name = JSONUtil.getString(json, "name");
        this.description = JSONUtil.getString(json, "description");
        this.url = JSONUtil.getString(json, "url");
        this.imageUrl = JSONUtil.getString(json, "imageUrl");

        // location
        this.location = Location.fromJSONObject(JSONUtil.getJSONObject(json, "location"));

        // rating; numRatings
        this.rating = JSONUtil.getDouble(json, "rating");
        this.numRatings = JSONUtil.getInteger(json, "numRatings");

        // "published" and "expiration" are epoch milliseconds. A missing member gives a null date.
        Long longTime = JSONUtil.getLong(json, "published");
        this.published = longTime == null ? null : new Date(longTime);

        longTime = JSONUtil.getLong(json, "expiration");
        this.expiration = longTime == null ? null : new Date(longTime);

        String promoState = JSONUtil.getString(json, "promotionState");
        // Only the two known states are taken. Any other value leaves promotionState as it was,
        // which is null on a newly built item.
        if (promoState != null &&
                (promoState.equals("Prioritized") ||
                        promoState.equals("Excluded"))) {
            this.promotionState = promoState;
        }

        // tags
        this.tags = null;
        // tags was reset just above, so a missing or empty array leaves null rather than an
        // earlier list.
        JSONArray jsonArray = JSONUtil.getJSONArray(json, "tags");
        ArrayList<Tag> tagList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each entry goes through full type dispatch and needs its own "_id" and "type".
                // Entries that yield null are skipped.
                Tag nextTag = (Tag) getItemFromJSONObject(JSONUtil.arrayGetJSONObject(jsonArray, i));
                if (nextTag != null) {
                    tagList.add(nextTag);
                }
            }

            // An array with no usable tags leaves tags null, never an empty list.
            if (tagList.size() > 0) {
                this.tags = tagList;
            }
        }
    }
}
