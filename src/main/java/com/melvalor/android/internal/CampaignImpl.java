package com.melvalor.android.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.Campaign;
import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil.ConstructionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.melvalor.android.internal.Constants.LOCALE_POSIX;
import static com.melvalor.android.internal.util.JSONUtil.arrayGetJSONObject;
import static com.melvalor.android.internal.util.JSONUtil.getJSONArray;
import static com.melvalor.android.internal.util.JSONUtil.getJSONObject;
import static com.melvalor.android.internal.util.JSONUtil.getLong;
import static com.melvalor.android.internal.util.JSONUtil.getString;
import static com.melvalor.android.internal.util.JSONUtil.put;
import static com.melvalor.android.internal.util.StringUtil.isValid;

abstract class CampaignImpl implements Campaign {
	private static final String TAG = "Campaign";
	private static final String KEY_CAMPAIGN_ID = "campaignId";
	private static final String KEY_CAMPAIGN_NAME = "campaignName";
	private static final String KEY_ROUTING_ID = "routingId";
	private static final String KEY_EXPERIENCE_ID = "experienceId";
	private static final String KEY_EXPERIENCE_NAME = "experienceName";
	private static final String KEY_USER_GROUP = "userGroup";
	private static final String KEY_MESSAGE_ID = "id";
	private static final String KEY_CONTENT_HASH = "contentHash";
	private static final String KEY_TARGET_NAME = "targetName";
	private static final String KEY_TTL = "ttl";
	private static final String KEY_PROMOTED_ITEM_KEYS = "promotedItemKeys";
	private static final String KEY_DATA = "dataMap";
	private static final String KEY_JSON_ARRAY_MESSAGES = "mobileDataMessages";
	private static final String KEY_JSON_ARRAY_UI_MESSAGES = "mobileUiMessages";

	private static final String KEY_TYPE = "type";
	private static final String KEY_ID = "id";
	private static final String KEY_EID = "eid";
	private static final String KEY_PROMO_KEYS = "piks";
	private static final String KEY_STAT = "stat";
	private static final String KEY_UG = "ug";

	private static final String USER_GROUP_CONTROL = "Control";
	private static final String USER_GROUP_DEFAULT = "Default";
	private static final String CAMPAIGN_TEST_BIT = "test";

	private static final String TARGET_PREFIX = "evg";

	private static final String MESSAGE_TYPE_DATA = "evg_md";
	private static final String MESSAGE_TYPE_UI = "evg_mn";

	private static final String STAT_TYPE_ID_EXPERIENCE = "e";
	private static final String STAT_TYPE_ID_MESSAGE = "m";

	private static final String GLOBAL_CONTEXT = "Global";

	@NonNull final JSONObject json;
	@NonNull private final String campaignId;
	@NonNull private final String campaignName;
	@NonNull final String contextId;
	@NonNull private final String experienceId;
	@NonNull private final String experienceName;
	private final boolean isControlGroup;
	final boolean test; // Whether a campaign is a test campaign.

	@NonNull private final String messageId;
	@Nullable private final JSONArray promotedItemKeys;
	@NonNull private final JSONObject data;

	@NonNull private final String target; // should default to ""
	@Nullable final String messageContentHash;
	@Nullable final Date expirationTime;

	@Override
	@NonNull public String getTarget() {
		return target;
	}

	@Override
	@NonNull public String getCampaignId() {
		return campaignId;
	}

	@Override
	@NonNull public String getCampaignName() {
		return campaignName;
	}

	@Override
	@NonNull public String getExperienceId() {
		return experienceId;
	}

	@Override
	@NonNull public String getExperienceName() {
		return experienceName;
	}

	@Override
	@NonNull public String getMessageId() {
		return messageId;
	}

	@Override
	@Nullable public JSONArray getPromotedItemKeys() {
		return promotedItemKeys;
	}

	@Override
	@NonNull public JSONObject getData() {
		return data;
	}

	@Override
	public boolean isControlGroup() {
		return isControlGroup;
	}

	/**
	 * Specifies whether some other object is "equal to" this one.
	 *
	 * @param o the reference object with which to compare.
	 * @return {@code true} if this object is the same as the obj
	 *         argument; {@code false} otherwise.
	 */
	@SuppressWarnings({"PointlessBooleanExpression", "SimplifiableIfStatement"})
	@Override public boolean equals(Object o) {

		if (this == o) return true;
		if (!(o instanceof CampaignImpl)) return false;
		//noinspection UnnecessaryLocalVariable
		CampaignImpl that = (CampaignImpl) o;
		// Equality is decided by the whole campaign JSON. hashCode uses fields derived from that
		// same JSON, so equal objects still hash equally.
		return JSONUtil.jsonObjectsEqual(this.json, that.json);

	}

	/**
	 * The contract for {@code hashCode()} is:
	 * <ul><li>Whenever invoked on the same object more than once during
	 *     an execution of a Java application, the {@code hashCode} method
	 *     must consistently return the same integer, provided no information
	 *     used in {@code equals} comparisons on the object is modified.
	 *     This integer need not remain consistent from one execution of an
	 *     application to another execution of the same application.</li>
	 * <li>If two objects are equal according to the {@code equals(Object)}
	 *     method, then calling the {@code hashCode} method on each of
	 *     the two objects must produce the same integer result.</li>
	 * </ul>
	 *
	 * promotedItemKeys is excluded from the hash calculation.
	 *
	 * @return a hash code value for this object.
	 */
	@Override public int hashCode() {

		// Data, test, expirationTime and promotedItemKeys are left out. This keeps hashCode
		// consistent with equals, because equal JSON yields equal values for every field listed
		// here.
		Object[] fieldsToHash = new Object[] {
			contextId,
			campaignId,
			campaignName,
			experienceId,
			experienceName,
			isControlGroup,
			messageContentHash,
			messageId,
			target };

		return Arrays.hashCode(fieldsToHash);

	}

	private CampaignImpl(
		@NonNull JSONObject jsonCampaign,
		@NonNull JSONObject jsonMessage,
		@NonNull JSONObject jsonData
	) throws ConstructionException {

		// Checked before json is assigned, so no partially built object escapes.
		if (jsonCampaign == null) {
			throw new ConstructionException(LogLevel.ERROR, TAG, null, "JSON null");
		}

		json = jsonCampaign;

		// Names of required fields that are missing or empty
		final List<String> relatedRequiredStrings = new ArrayList<>();

		// Required so non-null but may be empty, recorded as missing if so
		String s;
		s = getString(jsonCampaign, KEY_CAMPAIGN_NAME); campaignName = s == null ? "" : s;
		if (!isValid(campaignName)) relatedRequiredStrings.add(KEY_CAMPAIGN_NAME);
		s = getString(jsonCampaign, KEY_CAMPAIGN_ID); campaignId = s == null ? "" : s;
		if (!isValid(campaignId)) relatedRequiredStrings.add(KEY_CAMPAIGN_ID);
		// Logged before validation, so empty names or ids can appear here.
		Logger.log(LogLevel.INFO, TAG, null, "Received [", campaignName, ":", campaignId, "]");
		s = getString(jsonCampaign, KEY_ROUTING_ID); contextId = s == null ? "" : s;
		if (!isValid(contextId)) relatedRequiredStrings.add(KEY_ROUTING_ID);
		s = getString(jsonCampaign, KEY_EXPERIENCE_ID); experienceId = s == null ? "" : s;
		if (!isValid(experienceId)) relatedRequiredStrings.add(KEY_EXPERIENCE_ID);
		s = getString(jsonCampaign, KEY_EXPERIENCE_NAME); experienceName = s == null ? "" : s;
		if (!isValid(experienceName)) relatedRequiredStrings.add(KEY_EXPERIENCE_NAME);

		// Anything other than "Control" counts as not control. A missing userGroup is also logged
		// as invalid, with null.
		s = getString(jsonCampaign, KEY_USER_GROUP);
		if (USER_GROUP_CONTROL.equals(s)) {
			isControlGroup = true;
		} else {
			if (!USER_GROUP_DEFAULT.equals(s)) {
				Logger.log(LogLevel.WARN, TAG, null, "Ignoring invalid userGroup: ", s);
			}
			isControlGroup = false;
		}
		// Determine if the Experience is a test experience
		test = jsonCampaign.has(CAMPAIGN_TEST_BIT);

		s = getString(jsonMessage, KEY_MESSAGE_ID); messageId = s == null ? "" : s;
		if (!isValid(messageId)) relatedRequiredStrings.add(KEY_MESSAGE_ID);

		// Optional. It stays null when absent and is not added to the missing list.
		messageContentHash = getString(jsonMessage, KEY_CONTENT_HASH);

		s = getString(jsonMessage, KEY_TARGET_NAME); target = (s == null) ? "" : s;
		if (!isValid(target)) relatedRequiredStrings.add(KEY_TARGET_NAME);

		// Optional number in seconds as Long of time message is to be good for
		Long ttl = getLong(jsonMessage, KEY_TTL);
		// A ttl on the message overrides the "campaignTTL" config value. If neither is set, or the
		// value is zero or negative, expirationTime stays null.
		if (ttl == null) {
			ttl = DependencyManager.getConfig().longForKey("campaignTTL");
		}
		if (ttl != null && ttl > 0) {
			// Expiry is counted from when this object is built, not from when the server sent it.
			// For example, a ttl of 3600 gives now + 3,600,000 ms.
			Date expirationDate = new Date(System.currentTimeMillis() + (ttl * 1000L));
			expirationTime = expirationDate;
		} else {expirationTime = null;}

		// Optional array, keep only the JSONObject entries.
		JSONArray validPromotedItemKeys = new JSONArray();
		JSONArray unvalidatedPromotedItemKeys = getJSONArray(jsonMessage, KEY_PROMOTED_ITEM_KEYS);
		if (unvalidatedPromotedItemKeys != null) {
			for (int i = 0; i < unvalidatedPromotedItemKeys.length(); i++) {
				JSONObject unvalidatedKey = arrayGetJSONObject(unvalidatedPromotedItemKeys, i);
				if (unvalidatedKey == null) {
					Logger.log(LogLevel.WARN, TAG , null, "Ignoring invalid promoted item, null or not a JSONObject");
					continue;
				}
				JSONUtil.arrayPut(validPromotedItemKeys, unvalidatedKey, true);
			}
		}
		// An array whose entries were all dropped is stored as null, so getPromotedItemKeys()
		// never returns an empty array.
		promotedItemKeys = validPromotedItemKeys.length() > 0 ? validPromotedItemKeys : null;

		// Data is required, record as missing but fall back to an empty object
		if (jsonData == null) {
			// Recorded as missing, yet data is still assigned. The final field must be set even
			// though the constructor will throw below.
			relatedRequiredStrings.add(KEY_DATA);
			jsonData = new JSONObject();
		}
		data = jsonData;

		// missing Required strings
		if (relatedRequiredStrings.size() > 0) {
			throw new ConstructionException(LogLevel.ERROR, TAG, null,
				"JSON missing required elements: " +
					relatedRequiredStrings.toString());
		}

	}

	@Nullable static CampaignImpl campaignWithJSON(@NonNull JSONObject jsonCampaign) {

		if (jsonCampaign == null || jsonCampaign.length() < 1) {
			Logger.log(LogLevel.ERROR, TAG, null, "JSON null/empty");
			return null;
		}

		// Verbose logging of the raw JSON
		Logger.log(LogLevel.DEBUG, TAG, null, "JSON: ", jsonCampaign.toString());

		// Try for a Data message first
		JSONArray jsonMessages = getJSONArray(jsonCampaign, KEY_JSON_ARRAY_MESSAGES);
		// A non-empty data array is decided here on its own. If it is invalid, null is returned
		// and the UI messages are never tried.
		if (jsonMessages != null && jsonMessages.length() > 0) {

			// Sanity - exactly one message expected
			if (jsonMessages != null && jsonMessages.length() != 1) {
				Logger.log(LogLevel.ERROR, TAG, null, String.valueOf(jsonMessages.length()),
					" Data Messages instead of 1");
				return null;
			}

			JSONObject jsonMessage =
				JSONUtil.arrayGetJSONObject(jsonMessages, 0);

			if (jsonMessage == null) {
				Logger.log(LogLevel.ERROR, TAG, null, "Data Message invalid, null or not a JSONObject");
				return null;
			}

			String type = getString(jsonMessage, KEY_TYPE);
			if (!MESSAGE_TYPE_DATA.equals(type)) {
				Logger.log(LogLevel.ERROR, TAG, null, "Data Message unexpected type: ", type);
				return null;
			}

			JSONObject jsonData = getJSONObject(jsonMessage, KEY_DATA);
			// A missing or non-object dataMap becomes an empty object. From this path, the
			// constructor therefore never records dataMap as missing.
			if (jsonData == null) jsonData = new JSONObject();

			try {
				return new DataCampaign(jsonCampaign, jsonMessage, jsonData);
			} catch(ConstructionException fail) {
				return null;
			}

		}

		// If get here, no Data message, try for UI

		jsonMessages = JSONUtil.getJSONArray(jsonCampaign, KEY_JSON_ARRAY_UI_MESSAGES);
		if (jsonMessages != null && jsonMessages.length() > 0) {

			// Sanity - exactly one message expected
			if (jsonMessages != null && jsonMessages.length() != 1) {
				Logger.log(LogLevel.ERROR, TAG, null, String.valueOf(jsonMessages.length()),
					" In-App Messages instead of 1");
				return null;
			}

			JSONObject jsonMessage =
				JSONUtil.arrayGetJSONObject(jsonMessages, 0);

			if (jsonMessage == null) {
				Logger.log(LogLevel.ERROR, TAG, null, "In-App Message invalid, null or not a JSONObject");
				return null;
			}

			String type = JSONUtil.getString(jsonMessage, KEY_TYPE);
			if (!MESSAGE_TYPE_UI.equals(type)) {
				Logger.log(LogLevel.ERROR, TAG, null, "In-App Message unexpected type: ", type);
				return null;
			}

			try {
				return new InAppMessageCampaign(jsonCampaign, jsonMessage);
			} catch(ConstructionException fail) {
				return null;
			}

		}

		Logger.log(LogLevel.WARN, TAG, null, "Ignoring, no supported messages found");
		return null;

	}

	static class InAppMessageCampaign extends CampaignImpl {

		InAppMessageCampaign(
			@NonNull JSONObject jsonCampaign,
			@NonNull JSONObject jsonMessage
		) throws ConstructionException {

			// The whole message object doubles as the data, so getData() returns the message
			// including its type, id and targetName.
			super(jsonCampaign, jsonMessage, jsonMessage);

			String target = getTarget();

			// Only targets starting with "evg", in any case, are handled in-app. DataCampaign
			// applies the opposite rule, so no target is accepted by both. The POSIX locale keeps
			// lower-casing independent of the device language.
			if (!target.toLowerCase(LOCALE_POSIX).startsWith(TARGET_PREFIX)) {
				throw new ConstructionException(LogLevel.WARN, TAG, null,
					"Dropping In-App Message for external target: " + target);
			}

			// The match is exact and case-sensitive, so only a routingId of "Global" is kept.
			if (! GLOBAL_CONTEXT.equals(contextId)) {
				throw new ConstructionException(LogLevel.WARN, TAG, null,
				"Dropping In-App Message for non-global contextId: " + contextId);
			}

		}

	}

	static class DataCampaign extends CampaignImpl {

		DataCampaign(
			@NonNull JSONObject jsonCampaign,
			@NonNull JSONObject jsonMessage,
			@NonNull JSONObject jsonData
		) throws ConstructionException {

			// The subclass target check runs only after the parent has built every field. A
			// campaign missing required fields fails there first.
			super(jsonCampaign, jsonMessage, jsonData);

			String target = getTarget();

			if (target.toLowerCase(LOCALE_POSIX).startsWith(TARGET_PREFIX)) {
				throw new ConstructionException(LogLevel.WARN, TAG, null,
					"Dropping Data Campaign intended for internal target: " + target);
			}

		}

	}

	/**
	 * build two stat entries for each campaign (experience and message stat objects)
	 * into an array. Assumes a valid campaign.
	 */
	@NonNull static JSONArray statsForCampaign(
		@NonNull Campaign campaign,
		@NonNull String statType
	) {

		// Order matters: index 0 is always the experience entry ("type" "e") and index 1 the
		// message entry ("type" "m").
		JSONObject statEntryE = statForCampaign(campaign, statType, true);
		JSONObject statEntryM = statForCampaign(campaign, statType, false);

		JSONArray arrayOfStatEntries = new JSONArray();
		JSONUtil.arrayPut(arrayOfStatEntries, statEntryE, true);
		JSONUtil.arrayPut(arrayOfStatEntries, statEntryM, true);

		return arrayOfStatEntries;

	}

	/**
	 * Build a stat entry payload.
	 *
	 * @param statType not validated, caller should only pass known stats.
	 * @param isExperienceStat true to build with E info
	 */
	@NonNull private static JSONObject statForCampaign(
		@NonNull Campaign campaign,
		@NonNull String statType,
		boolean isExperienceStat
	) {

		JSONObject json = new JSONObject();

		if (isExperienceStat) {
			put(json, KEY_ID, campaign.getExperienceId());
			put(json, KEY_TYPE, STAT_TYPE_ID_EXPERIENCE);
		} else {
			// Message stats carry both their own id and the experience id under "eid".
			put(json, KEY_ID, campaign.getMessageId());
			put(json, KEY_EID, campaign.getExperienceId());
			put(json, KEY_TYPE, STAT_TYPE_ID_MESSAGE);
		}

		// Keys are written only when non-null and non-empty, so "piks" is absent rather than
		// empty.
		if (campaign.getPromotedItemKeys() != null && campaign.getPromotedItemKeys().length() > 0) {
			JSONUtil.put(json, KEY_PROMO_KEYS, campaign.getPromotedItemKeys());
		}

		JSONUtil.put(json, KEY_STAT, statType);

		// Only the control group is marked. The default group sends no "ug".
		if (campaign.isControlGroup()) {
			// Add user group designator to the JSON payload
			put(json, KEY_UG, USER_GROUP_CONTROL);
		}

		return json;

	}

	/**
	 * Creates an experience-level stat entry payload passing the needed
	 * details as individual Strings instead of a full Campaign.
	 * As the String details would've come from a Campaign
	 * these are also assumed valid.
	 *
	 * @param statType not validated, caller should only pass known stats.
	 */

	@NonNull public static JSONObject statsFromDeconstructedCampaign(
		String statType,
		String experienceId,
		String promotedItemKeysString,
		boolean isControlGroup
	) {

		// Builds only the experience-level entry, in the same shape statForCampaign builds with
		// isExperienceStat true.
		JSONObject json = new JSONObject();
		JSONUtil.put(json, KEY_ID, experienceId);
		JSONUtil.put(json, KEY_TYPE, STAT_TYPE_ID_EXPERIENCE);

		if (isValid(promotedItemKeysString)) {

			// A string that does not parse, or parses to an empty array, is skipped without error.
			JSONArray promoKeys = JSONUtil.jsonArrayFromString(promotedItemKeysString);
			if (promoKeys != null && promoKeys.length() > 0) {
				// keys exist and are valid, add them
				JSONUtil.put(json, KEY_PROMO_KEYS, promoKeys);
			}

		}

		if (isControlGroup) {
			JSONUtil.put(json, KEY_UG, USER_GROUP_CONTROL);
		}

		JSONUtil.put(json, KEY_STAT, statType);

		return json;

	}

}
