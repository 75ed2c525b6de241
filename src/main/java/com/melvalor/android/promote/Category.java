package com.melvalor.android.promote;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.internal.util.JSONUtil;

import org.json.JSONObject;

/**
 * {@code Category} is an {@link Item} which represents a category to which other {@link CategorizedItem}
 * objects can belong(Products, Articles, Blogs).
 * Often some of these categories are actually department categories, which are intended to be shown
 * in a visual representation of the {@code CategorizedItem}
 * Note that this is opposed to tags, which are not represented in a visual way to the user when
 * displaying a {@code CategorizedItem}
 *
 */

public class Category extends Item {

    /**
     * {@code Boolean}, whether this {@link Category} is intended to be shown
     * in a visual representation of a {@link CategorizedItem}
     */
    @Nullable
    public Boolean isDepartment;


    /**
     * Constructor.
     *
     * @param id {@code String}, the string identifier for the {@code Category}.
     */
    public Category(@NonNull String id) {
        // Category extends Item directly, so it carries tags but no categories of its own.
        super(id);
    }


    /**
     * Marshal this {@code Category} into a {@link JSONObject}
     *
     * @return the {@link JSONObject} built from this {@code Category}
     */
    @Override
    @Nullable
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        if (json == null) {
            return null;
        }

        JSONUtil.put(json, "isDepartment", isDepartment);

        return json;
    }

    /**
     * Create a {@code Category} from the members of a {@link JSONObject} and an id.
     *
     * @param     id  the string identifier for the {@code Category}
     * @param     json the Item members to be populated
     * @return    a {@code Category}, or null
     */
    @Nullable
    public static Category fromJSONObject(@NonNull JSONObject json, @NonNull String id) {
        // Always returns a category. The id was already checked by getItemFromJSONObject before
        // dispatching here.
        Category newCat = new Category(id);

        newCat.setFieldsFromJson(json);
        // Common Item fields are read first. isDepartment stays null when getBoolean finds no
        // value.
        newCat.isDepartment = JSONUtil.getBoolean(json, "isDepartment");

        return newCat;
    }
}
