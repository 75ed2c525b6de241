package com.melvalor.android.internal.util;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;

import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Null-safe string check.
     *
     * @param str the string to check
     * @return true iff str is not null and length is greater than 0
     */
    public static boolean isValid(@Nullable CharSequence str) {
        // Whitespace-only strings such as " " count as valid.
        return str != null && str.length() > 0;
    }

    /**
     * Returns a new string with whitespace trimmed from each end.
     *
     * @param fieldName a descriptive name of what this string represents
     * @param str the string to be trimmed
     * @return a trimmed version of the string, or null if it was null
     */
    @Nullable
    public static String trimString(@NonNull String fieldName, @Nullable String str) {
        // Handle null strings
        if (str == null) {
            return null;
        }

        // Trim in all cases apart from the original being null, such as "   "
        final String strTrimmed = str.trim();

        // Log if anything was trimmed
        if (str.length() != strTrimmed.length()) {
            Logger.log(LogLevel.INFO, "StringUtil", null, "Trimmed white space around ", fieldName);
        }

        // An all-whitespace input comes back as an empty string, not null.
        return strTrimmed;
    }

    private static final int TRUNCATION_MAX_LENGTH = 1024;

    /**
     * Truncates as needed so that strings do not exceed 1024 characters.
     *
     * @param fieldName a descriptive name of what this string represents
     * @param str a string which may need to be truncated before sending
     * @return a string guaranteed not to exceed the limit
     */
    @Nullable
    public static String truncate(@NonNull String fieldName, @Nullable String str) {
        String truncatedString = str;
        if (str != null && str.length() > TRUNCATION_MAX_LENGTH) {
            Logger.log(LogLevel.WARN, "StringUtil", null,
                    "Truncating ", fieldName, " to length ", Integer.toString(TRUNCATION_MAX_LENGTH), " before sending");
            // Example: a 1500-character string keeps its first 1024 characters; length counts
            // UTF-16 units.
            truncatedString = str.substring(0, TRUNCATION_MAX_LENGTH);
        } // else not too long, noop
        return truncatedString;
    }

    /**
     * Matches any character outside ASCII letters and digits, so letters such as "é" count as
     * non-alphanumeric.
     */
    private static final Pattern sPatternAlphaNumeric = Pattern.compile("[^a-zA-Z0-9]");

    /**
     * Ensures only alphanumeric characters in a string.
     *
     * @param str the string to be tested
     * @return true when the string has only alphanumeric characters or is null or empty
     */
    public static boolean onlyAlphaNumericCharsInString(@Nullable String str) {
        // Null and empty strings pass.
        return !StringUtil.isValid(str) || !sPatternAlphaNumeric.matcher(str).find();
    }

    /**
     * Null-safe string parse of 7- or 9-character input.
     *
     * @param str the string like "#00ff00" or "#00ff00ff"
     * @return the color represented by the string or null
     */
    @Nullable
    public static Integer colorFromHexString(@NonNull String str) {
        // Only 7- and 9-character lengths reach the parser; a null str is logged and returns null.
        if (str == null || !str.startsWith("#") || (str.length() != 7 && str.length() != 9)) {
            Logger.log(LogLevel.WARN, "Color", null, "Not supported: ", str);
            return null;
        }
        try {
            // Convert an 8-digit RGBA value to Android's ARGB format
            if (str.length() == 9) {
                // Moves alpha to the front: "#00ff0080" becomes "#8000ff00", which
                // Color.parseColor reads as ARGB.
                str = "#" + str.substring(7, 9) + str.substring(1, 7);
            }
            // Invalid hex digits make Color.parseColor throw IllegalArgumentException, caught
            // below so the method returns null.
            return Color.parseColor(str);
        } catch (Exception e) {
            Logger.log(LogLevel.WARN, "Color", null, "Unable to parse color: ", str);
        }
        return null;
    }
}
