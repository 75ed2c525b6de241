package com.melvalor.android.promote;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

/**
 * Represents a Tag to be sent as an interaction parameter.
 */
@SuppressWarnings("WeakerAccess")
public class Tag extends Item {
    /**
     * Types to associate with Tags, such as "Brand", "Style", "Size", etc.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({Type.Brand,
            Type.ItemClass,
            Type.Gender,
            Type.Style,
            Type.Author,
            Type.Keyword,
            Type.ContentClass,
            Type.Size})
    public @interface Type {
        // These strings must match the cases in isTypeInvalid. A new type needs adding to the
        // @StringDef list and to that switch.
        String Brand = "Brand",
                ItemClass = "ItemClass",
                Gender = "Gender",
                Style = "Style",
                Author = "Author",
                Keyword = "Keyword",
                ContentClass = "ContentClass",
                Size = "Size";
    }

    /**
     * This field along with the corresponding tag value must represent a value that the current user selected for the item.
     *
     * Required
     */
    @Type
    @NonNull
    @SuppressWarnings("unused")
    public String tagType;

    /**
     * Create a new Tag.
     *
     * @param itemId a string that uniquely identifies the item within the context of the customer's site, app, or data platform.
     * @param tagType This field along with the corresponding tag value must represent a value that the current user selected for the item.
     */
    public Tag(@NonNull String itemId, @NonNull String tagType) {
        super(itemId);
        // @Type is only checked by lint, so any string can arrive at runtime. An invalid type is
        // logged, not thrown.
        if (isTypeInvalid(tagType)) {
            Exception e = new IllegalArgumentException();
            Logger.log(LogLevel.ERROR, TAG, e, "Created Tag with invalid field: tagType must be one of the specified Tag.Type values");
            // Still allow the tag to be created, but drop the tag before sending it to the server.
        }
        this.tagType = tagType;
    }

    /**
     * Returns true for null or any string outside Type. The switch compares with equals, so
     * "brand" is invalid.
     */
    private static boolean isTypeInvalid(@Type @NonNull String tagType) {
        // Must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (tagType == null) {
            return true;
        }
        switch (tagType) {
            case Type.Brand:
            case Type.ItemClass:
            case Type.Gender:
            case Type.Style:
            case Type.Author:
            case Type.Keyword:
            case Type.ContentClass:
            case Type.Size:
                break;
            default:
                return true;
        }
        return false;
    }

    @Nullable
    @Override
    public JSONObject toJSONObject() {
        // Checked before calling the superclass, so an invalid tag never builds its item JSON.
        if (isTypeInvalid(tagType)) {
            Logger.log(LogLevel.ERROR, TAG, null, "Dropping Tag before sending to server: tagType is invalid or null");
            return null;
        }
        JSONObject tagJSON = super.toJSONObject();
        if (tagJSON == null) {
            return null;
        }
        JSONUtil.put(tagJSON, "tagType", tagType);
        return tagJSON;
    }

    @Nullable
    public static Tag fromJSONObject(@NonNull JSONObject tagJSON, @NonNull String itemId) {
        //noinspection WrongConstant
        String tagType = JSONUtil.getString(tagJSON, "tagType");
        // An invalid type from JSON returns null at once, so the constructor's warning never logs
        // on this path.
        if (isTypeInvalid(tagType)) {
            return null;
        }

        Tag tag = new Tag(itemId, tagType);
        //noinspection ConstantConditions
        tag.setFieldsFromJson(tagJSON);
        return tag;
    }
}
