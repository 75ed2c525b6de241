package com.melvalor.android.promote;

import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@code Location} objects can be attached to {@code Item}s
 * (e.g. to specify HQ location of an organization) and have the following fields:
 * {@code latitude}, {@code longitude}, {@code city}, {@code stateProvinceCode}, and {@code postalCode}.
 */
public class Location {
    private static final String TAG = Location.class.getSimpleName();

    /**
     * {@code Double}, the longitude of the location.  Must be in the range -180 to 180.  See
     * also {@link Location#latitude}.
     */
    @Nullable
    @FloatRange(from = -180f, to = 180f)
    public Double longitude;

    /**
     * {@code Double}, the latitude of the location.  Must be in the range -90 to 90.  See
     * also {@link Location#longitude}.
     */
    @Nullable
    @FloatRange(from = -90f, to = 90f)
    public Double latitude;


    /**
     * {@code String}, the city of the location.  Must be used along with
     * {@link Location#stateProvinceCode}.
     */
    @Nullable
    public String city;

    /**
     * {@code String}, the state/province of the location.  Must be used along
     * with {@link Location#city}.
     */
    @Nullable
    public String stateProvinceCode;

    /**
     * {@code String}, the postal code of the location.
     */
    @Nullable
    public String postalCode;

    /**
     * Base constructor for creating a new {@code Location} with latitude and longitude.
     *
     * @param latitude {@code double}, must be from -90 to 90
     * @param longitude {@code double}, must be from -180 to 180
     */
    public Location(@FloatRange(from = -90f, to = 90f) double latitude, @FloatRange(from = -180f, to = 180f) double longitude) {
        // Out-of-range values are logged but still stored. toJSONObject later leaves them out.
        if (latitude < -90f || latitude > 90f) {
            IllegalArgumentException e = new IllegalArgumentException();
            Logger.log(LogLevel.ERROR, TAG, e, "Location is invalid. Latitude should be from -90 to 90. Found: ",
                       Double.toString(latitude));
        }
        if (longitude < -180f || longitude > 180f) {
            IllegalArgumentException e = new IllegalArgumentException();
            Logger.log(LogLevel.ERROR, TAG, e, "Location is invalid. Longitude should be from -180 to 180. Found: ",
                       Double.toString(longitude));
        }

        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Constructor for creating a new {@code Location} with city and state/province code.
     *
     * @param city the city of the State/Province
     * @param stateProvinceCode the code of the State/Province
     */
    public Location(@NonNull String city, @NonNull String stateProvinceCode) {
        // A null or empty city or state is logged, not rejected, and is still assigned.
        if (!StringUtil.isValid(city)) {
            IllegalArgumentException e = new IllegalArgumentException();
            Logger.log(LogLevel.ERROR, TAG, e, "Location is invalid. City is null or empty. Set to a valid value to fix.");
        }
        this.city = city;

        if (!StringUtil.isValid(stateProvinceCode)) {
            IllegalArgumentException e = new IllegalArgumentException();
            Logger.log(LogLevel.ERROR, TAG, e, "Location is invalid. State/Province Code is null or empty. Set to a valid value to fix.");
        }
        this.stateProvinceCode = stateProvinceCode;
    }

    /**
     * Constructor for creating a new {@code Location} with a postal code.
     *
     * @param postalCode the postal code of the location
     */
    public Location(@NonNull String postalCode) {
        if (!StringUtil.isValid(postalCode)) {
            IllegalArgumentException e = new IllegalArgumentException();
            Logger.log(LogLevel.ERROR, TAG, e, "Location is invalid. Postal Code is null or empty. Set to a valid value to fix.");
        }
        this.postalCode = postalCode;
    }


    /**
     * Marshal this {@code Location} into a {@link JSONObject}
     *
     * @return the {@link JSONObject} built from this {@code Location}
     */
    @Nullable
    public JSONObject toJSONObject() {

        // Each of the three field groups is checked on its own. An invalid group is left out and
        // reported, while the valid ones are still sent.
        boolean isInvalid;
        StringBuilder builder = new StringBuilder();
        JSONObject json = new JSONObject();


        // 1. longitude/latitude array
        isInvalid = false;
        if (longitude != null && (longitude < -180f || longitude > 180f)) {
            builder.append("Longitude was ").append(longitude).append(". ");
            isInvalid = true;
        }
        if (latitude != null && (latitude < -90f || latitude > 90f)) {
            builder.append("Latitude was ").append(latitude).append(". ");
            isInvalid = true;
        }
        // The pair is sent only when both values are set and both are in range. One coordinate
        // alone is never sent.
        if (latitude != null && longitude != null && !isInvalid) {
            JSONArray longlat = new JSONArray();

            // Longitude goes first: latitude 48.8 and longitude 2.3 become [2.3, 48.8].
            JSONUtil.arrayPut(longlat, longitude, true);
            JSONUtil.arrayPut(longlat, latitude, true);
            JSONUtil.put(json, "longlat", longlat);
        }

        // 2. location
        isInvalid = false;
        if (city != null && city.isEmpty()) {
            builder.append("City was empty. ");
            isInvalid = true;
        }
        if (stateProvinceCode != null && stateProvinceCode.isEmpty()) {
            builder.append("State or Province Code was empty. ");
            isInvalid = true;
        }
        // City and state are sent only together. One without the other is dropped without a log
        // message.
        if (city != null && stateProvinceCode != null && !isInvalid) {
            JSONUtil.put(json, "city", city);
            JSONUtil.put(json, "stateProvinceCode", stateProvinceCode);
        }

        // 3. postal code
        if (postalCode != null) {
            // The postal code is independent of the other two groups.
            if (postalCode.isEmpty()) {
                builder.append("Postal Code was empty. ");
            }
            else {
                JSONUtil.put(json, "postalCode", postalCode);
            }
        }

        // spit out any messages
        if (builder.length() > 0) {
            Logger.log(LogLevel.INFO, TAG, null, "Ignored invalid fields: ", builder.toString());
        }
        // and return the JSON if not empty
        if (json.length() > 0) {
            return json;
        }
        else {
            // No valid group is left, so the whole Location is dropped.
            Logger.log(LogLevel.ERROR, TAG, null, "Dropping Location before sending to server, invalid.");
            return null;
        }
    }

    /**
     * Create a {@code Location} from the contents of a {@link JSONObject}.
     * Any valid ones of these field sets are read from the JSON:
     * 1. @longlat array
     * 2. @city and @stateProvinceCode
     * 3. @postalCode
     *
     * @param     json The JSONObject used to build a Location object.
     * @return    The loaded {@code Location}, or null if not possible.
     */
    @Nullable
    public static Location fromJSONObject(@NonNull JSONObject json) {
        if (null == json) {
            return null;
        }

        // 1. longitude/latitude array
        Location location = null;
        JSONArray jsonArray = JSONUtil.getJSONArray(json, "longlat");
        // Exactly two entries are needed, read as longitude then latitude. An out-of-range pair is
        // ignored without logging.
        if (jsonArray != null && jsonArray.length() == 2) { // and the proper length
            Double longi = JSONUtil.arrayGetDouble(jsonArray, 0);
            Double lat = JSONUtil.arrayGetDouble(jsonArray, 1);

            // valid
            if (longi != null && lat != null && longi >= -180f && longi <= 180f && lat >= -90f && lat <= 90f) {
                // The constructor takes latitude first, the reverse of the array order.
                location = new Location(lat, longi);
            }
        }

        // 2. location
        String city = JSONUtil.getString(json, "city");
        String stateProv = JSONUtil.getString(json, "stateProvinceCode");
        // Both city and state must be non-empty. One alone is not read.
        if (StringUtil.isValid(city) && StringUtil.isValid(stateProv)) {
            // The groups merge into one object. Whichever group is found first creates it, and
            // later ones fill in their fields.
            if (location == null) {
                location = new Location(city, stateProv);
            }
            else { // add these
                location.city = city;
                location.stateProvinceCode = stateProv;
            }
        }

        // 3. postal code
        String zipcode = JSONUtil.getString(json, "postalCode");
        if (StringUtil.isValid(zipcode)) {
            if (location == null) {
                location = new Location(zipcode);
            }
            else {
                location.postalCode = zipcode;
            }
        }

        // Null when no group is valid.
        return location;
    }
}
