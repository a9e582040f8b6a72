/*
 * Maps settings JSON onto Setting rows and looks settings up for navigation and key values.
 * whereClauseForJson matches an existing row by name and settingsGroup together, each
 * HTML-decoded. The static lookups query by lower-cased settingsGroup (mainnav, keys, or
 * secondarynav_ plus a name) and take the first row by sortOrder. buildSupportUrl adds app and
 * push details to support URLs as encoded query parameters.
 */
package com.pelnenia.pelnenia.database.modelobjects;

import android.os.Build;
import android.text.Html;

import com.quavonix.database.modelobjects.ModelObject;
import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.api.ApiClient;
import com.pelnenia.pelnenia.push.PushManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.noticesoftware.PelneNia.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Setting extends ModelObject {

    public String    settingsGroup = null;
    public String    logo          = null;
    public String    name          = null;
    public String    type          = null;
    public int       sortOrder     = 0;
    /**
     * Holds the setting's value. It may arrive as setting_value, and it is what findKeyValue
     * returns.
     */
    public String    url           = null;

    @Override
    public ModelObject createInstance() {
        return newInstance();
    }

    public Setting newInstance() {
        return new Setting();
    }

    // apply the mapping
    @Override
    public List<String> jsonKeysForProperty(String forProperty) {

        //
        // base will add the target by default as first lookup
        //
        List<String> ret = super.jsonKeysForProperty(forProperty);

        //
        // add key fallbacks below
        //
        if (forProperty.equals("settingsGroup")) {
            ret.add("setting_group");
        } else if (forProperty.equals("logo")) {
            ret.add("setting_icon");
        } else if (forProperty.equals("name")) {
            ret.add("setting_name");
        } else if (forProperty.equals("type")) {
            ret.add("setting_type");
        } else if (forProperty.equals("url")) {
            ret.add("setting_value");
        } else if (forProperty.equals("sortOrder")) {
            ret.add("sortKey");
            ret.add("sort_key");
        }

        return ret;
    }

    @Override
    public String whereClauseForJson(JsonObject forJsonObject, String exclusiveFilter, List jsonExclusionList) {

        // When several keys for a property are present, the last one in jsonKeysForProperty order
        // wins, because the loops never break.
        String name = null;
        for (String key : jsonKeysForProperty("name")) {
            if (forJsonObject.has(key)) {
                JsonElement value = forJsonObject.get(key);
                if (!value.isJsonNull() && value.getAsString() != null) {
                    name = Html.fromHtml(value.getAsString()).toString();
                }
            }
        }

        String group = null;
        for (String key : jsonKeysForProperty("settingsGroup")) {
            if (forJsonObject.has(key)) {
                JsonElement value = forJsonObject.get(key);
                if (!value.isJsonNull() && value.getAsString() != null) {
                    group = Html.fromHtml(value.getAsString()).toString();
                }
            }
        }

        // Both parts are needed; if either is missing, no clause is returned. Quotes are doubled
        // for the SQL literal, so the name Live "HD" becomes name = "Live ""HD""".
        if (name != null && group != null) {
            return "name = \"" + name.replace("\"", "\"\"") + "\" AND settingsGroup = \"" + group.replace("\"", "\"\"") + "\"";
        }

        return null;
    }

    /**
     * Finds the first mainnav entry whose type equals condition exactly, for example the value
     * from getThemeType. An empty condition returns null, and a null one throws
     * NullPointerException.
     */
    public static Setting buildWhere(String condition) {

        if (!condition.isEmpty()) {

            //
            // static method return a properly instantiated instance every time
            //
            return (Setting)(new Setting()).findFirst(Arrays.asList(new OrderClause("sortOrder", true)),
                "lower(settingsGroup) == \"mainnav\" AND type == \"" + condition.replace("\"", "\"\"") + "\"");
        } else {
            return null;
        }
    }

    /**
     * Looks up a row in the keys group by name and returns its url column, which holds the
     * setting's value. Returns null when no row matches.
     */
    public static String findKeyValue(String keyName) {

        Setting ret = (Setting)(new Setting()).findFirst(Arrays.asList(new OrderClause("sortOrder", true)),
                "lower(settingsGroup) == \"keys\" AND name == \"" + keyName.replace("\"", "\"\"") + "\"");

        if (ret != null) {
            return ret.url;
        } else {
            return null;
        }
    }

    /*
    * finds the secondary navigation entry for this setting's name and url
    */
    public Setting findSecondaryNav() {

        // Spaces are removed and the name is lower-cased to form the group name, so Team News
        // looks in secondarynav_teamnews. name must be non-null.
        String escaped_name = name.replace(" ", "").toLowerCase();

        // The url is compared exactly. A null url matches only rows whose url IS NULL, since =
        // never matches NULL in SQL.
        return (Setting)(new Setting()).findFirst(Arrays.asList(new OrderClause("sortOrder", true)),
                "lower(settingsGroup) == \"secondarynav_" + escaped_name.replace("\"", "\"\"") + "\" AND " + (url == null ? "url IS NULL" : "url == \"" + url.replace("\"", "\"\"") + "\""));
    }

    /*
    * return if the url exists and being the specified url
     */
    public boolean isUrl(String with) {
        // False when url is null; otherwise a case-insensitive comparison.
        return this.url != null && this.url.equalsIgnoreCase(with) ? true : false;
    }

    /*
    * return if the type exists and being the specified type
     */
    public boolean isType(String with) {
        return this.type != null && this.type.equalsIgnoreCase(with) ? true : false;
    }

    /***
    * performs a correctly encoded appending of a url query
    * @return encoded url
     ***/
    public String buildSupportUrl() {


        // Only URLs that contain app-support, in any case, are rewritten. All others, including
        // null, are returned unchanged.
        if (url != null && url.toLowerCase().contains("app-support")) {

            String baseUrl = ApiClient.stripQuery(url);
            if (baseUrl != null) {

                // Existing query parameters are kept, but the entries put below replace any
                // parameter of the same name.
                Map<String, String> queryMap = ApiClient.parseQuery(url);
                if (queryMap == null) {
                    queryMap = new HashMap<String, String>();
                }

                queryMap.put("app_name", AppDelegate.getAppContext().getString(R.string.app_name));
                queryMap.put("app_platform", "Android");
                queryMap.put("app_platform_version", "" + Build.VERSION.SDK_INT);
                queryMap.put("app_version", "5.4.11 (1278)");

                // push_player_id is added only when PushManager has a user id.
                String player_id = PushManager.getUserId();
                if (player_id != null) {
                    queryMap.put("push_player_id", player_id);
                }

                //
                // reencode all query values
                //
                Map<String, String> encodedQueryMap = new HashMap<>();
                for (Map.Entry<String, String> entry : queryMap.entrySet()) {

                    try {
                        // Each value is form-encoded as UTF-8, which every Java platform supports,
                        // so the empty catch is not expected to run. Keys are not encoded.
                        encodedQueryMap.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {

                    }
                }

                return ApiClient.appendQuery(baseUrl, encodedQueryMap);
            }
        }

        return url;
    }


    /***
    * convenience types
    */
    public static String getNotificationsType() {
        // Fixed type codes for comparing with type through buildWhere or isType.
        return "1";
    }

    public static String getThemeType() {
        return "2";
    }

    public static String getRestoreType() {
        return "55";
    }

    /***
     * convenience keys
     */
    public static String getFavoritesKey() {
        return "favorites";
    }

    public static String getTrendingKey() {
        return "trending";
    }

    public static String getNearbyKey() {
        return "nearby";
    }

    public static String getBrowseKey() {
        return "browse";
    }

    public static String getVideoKey() {
        return "video";
    }

}
