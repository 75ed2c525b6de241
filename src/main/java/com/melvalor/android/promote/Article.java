package com.melvalor.android.promote;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.StringUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Class to represent a Article to be Promoted.
 *
 * {@code Article} contains fields mapped directly to server-side JSON elements, so the
 * fields are all public.
 *
 */

public class Article extends CategorizedItem {

    /**
     * The date and time this {@code Article}'s content was last modified on the back-end.
     */
    @Nullable
    public Date modifiedDate;

    /**
     * The text-based subtitle to display when showing the {@code Article}.
     */
    @Nullable
    public String subTitle;


    public Article(@NonNull String id) {
        super(id);
    }


    /**
     * Marshal this {@code Article} into a {@link JSONObject}
     *
     * @return the {@link JSONObject} built from this {@code Article}
     */
    @Override
    @Nullable
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        if (json == null) {
            return null;
        }

        // Dates travel as epoch milliseconds from Date.getTime(). For example, new Date(1000) is
        // written as 1000, and fromJSONObject turns 1000 back into the same date.
        JSONUtil.put(json, "modifiedDate", modifiedDate == null ? null : modifiedDate.getTime());
        // The JSON key is lowercase "subtitle" both here and in fromJSONObject, unlike the field
        // name, so both sides must change together.
        JSONUtil.put(json, "subtitle", StringUtil.truncate("subTitle", subTitle));

        return json;
    }

    /**
     * Create an {@code Article} from the members of a {@link JSONObject} and an id.
     *
     * @param     id  the string identifier for the {@code Item}
     * @param     json the item members to be populated
     * @return    an {@code Article}, or null
     */
    @Nullable
    public static Article fromJSONObject(@NonNull JSONObject json, @NonNull String id) {
        // Always returns an article despite the annotation. Missing members just leave their
        // fields null.
        Article newArticle = new Article(id);
        newArticle.setFieldsFromJson(json);

        Long longTime = JSONUtil.getLong(json, "modifiedDate");
        newArticle.modifiedDate = longTime == null ? null : new Date(longTime);

        newArticle.subTitle  = JSONUtil.getString(json, "subtitle");

        return newArticle;
    }
}
