package com.melvalor.android.promote;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.StringUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Class to represent a Blog to be Promoted.
 *
 * {@code Blog} contains fields mapped directly to server-side JSON elements, so the
 * fields are all public.
 *
 */

public class Blog extends CategorizedItem {

    /**
     * The date and time this {@code Blog}'s content was last modified on the back-end.
     */
    @Nullable
    public Date modifiedDate;

    /**
     * The text-based subtitle to display when showing the {@code Blog}.
     */
    @Nullable
    public String subTitle;


    public Blog(@NonNull String id) {
        super(id);
    }


    /**
     * Marshal this {@code Blog} into a {@link JSONObject}
     *
     * @return the {@link JSONObject} built from this {@code Blog}
     */
    @Override
    @Nullable
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        if (json == null) {
            return null;
        }

        // Dates travel as epoch milliseconds from Date.getTime(). For example, new Date(1000) is
        // written as 1000 and read back as the same date.
        JSONUtil.put(json, "modifiedDate", modifiedDate == null ? null : modifiedDate.getTime());
        // The JSON key is lowercase "subtitle" here and in fromJSONObject, unlike the field name,
        // so both sides must change together.
        JSONUtil.put(json, "subtitle", StringUtil.truncate("subTitle", subTitle));

        return json;
    }

    /**
     * Create a {@code Blog} from the members of a {@link JSONObject} and an id.
     *
     * @param     id  the string identifier for the {@code Item}
     * @param     json the item members to be populated
     * @return    a {@code Blog}, or null
     */
    @Nullable
    public static Blog fromJSONObject(@NonNull JSONObject json, @NonNull String id) {
        // Always returns a blog despite the annotation. Missing members leave their fields null.
        Blog newBlog = new Blog(id);
        newBlog.setFieldsFromJson(json);

        Long longTime = JSONUtil.getLong(json, "modifiedDate");
        newBlog.modifiedDate = longTime == null ? null : new Date(longTime);

        newBlog.subTitle  = JSONUtil.getString(json, "subtitle");

        return newBlog;
    }
}
