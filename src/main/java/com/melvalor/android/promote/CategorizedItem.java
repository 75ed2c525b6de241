package com.melvalor.android.promote;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.internal.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@code CategorizedItem} is an {@link Item} which can be grouped into {@link Category} objects.
 * Base class for {@link Product}, {@link Article}, and {@link Blog}
 */

public abstract class CategorizedItem extends Item {

    /**
     * List of {@link Category} objects this {@code Item} belongs to.
     */
    @Nullable
    public List<Category> categories;


    CategorizedItem(@NonNull String id) {
        super(id);
    }


    /**
     * Marshal this {@code CategorizedItem} into a {@link JSONObject}
     *
     * @return the {@link JSONObject} built from this {@code CategorizedItem}
     */
    @Override
    @Nullable
    public JSONObject toJSONObject() {

        JSONObject json = super.toJSONObject();
        if (json == null) {
            return null;
        }

        // "categories": marshal members
        if (categories != null) {
            JSONArray marshalledCategories = new JSONArray();
            // The loop walks a copy of the public list, not the list itself.
            List<Category> currentCats = new ArrayList<>(categories);

            for (Category category : currentCats) {

                // Null entries and categories whose own marshalling returns null are dropped
                // rather than failing the whole item.
                if (category == null) {
                    continue;
                }

                JSONObject categoryJSON = category.toJSONObject();
                if (categoryJSON != null) {
                    JSONUtil.arrayPut(marshalledCategories, categoryJSON, true);
                }
            }

            // only add the categories if not empty
            if (marshalledCategories.length() > 0) {
                JSONUtil.put(json, "categories", marshalledCategories);
            }
        }

        return json;
    }

    /**
     * Sets the fields in this object which are Generic to all {@code CategorizedItem}s from
     * server-side JSON elements.
     * So, this handles getting list of categories.
     * To be used in {@code fromJSONObject} implementations in {@link Product},
     * {@link Article}, and {@link Blog}
     * Can assume json is non-null.
     *
     * @param json the object to read the fields from
     */
    @Override
    void setFieldsFromJson(@NonNull JSONObject json) {

        super.setFieldsFromJson(json);

        // Reset first, so a missing or empty "categories" array leaves null instead of an earlier
        // value.
        categories = null;

        JSONArray jsonArray = JSONUtil.getJSONArray(json, "categories");
        ArrayList<Category> categoryList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each entry goes through the same type dispatch as a top-level item, so it needs
                // its own "_id" and "type". Entries that yield null are skipped.
                Category nextCategory = (Category) Item.getItemFromJSONObject(JSONUtil.arrayGetJSONObject(jsonArray, i));
                if (nextCategory != null) {
                    categoryList.add(nextCategory);
                }
            }

            // An array with no usable categories leaves the field null, never an empty list.
            if (categoryList.size() > 0) {
                categories = categoryList;
            }

        }

    }

}
