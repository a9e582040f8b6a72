/*
 * Maps topic and team JSON onto Topic rows, matches existing rows, and provides display helpers
 * for favorites and colors. orClausesForJson finds a row by topicID, by blogID, or by topic name
 * within the group or section that Group.processChildren or Section.processChildren set on the
 * JSON. putContentValue decodes HTML in the text columns and skips empty ids, and
 * defaultContentValues stamps the load time and a visible state. toggleSubscription flips the
 * favorite state, saves it and refreshes push tags. The color methods turn the stored hex strings
 * into color ints, falling back to the theme's primary color.
 */
package com.pelnenia.pelnenia.database.modelobjects;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Html;

import com.quavonix.database.modelobjects.ModelObject;
import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.push.PushManager;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Topic extends ModelObject {

    /**
     * Parent row ids. A topic under a section has groupID 0 and one under a group has sectionID 0,
     * as set by the parents' processChildren.
     */
    public long     sectionID           = 0;
    public long     groupID             = 0;

    //
    // keys
    //
    public String   blogID              = "0";
    public boolean  colorSwap           = false;
    public String   conference          = null;
    public Date     coreDataUpdated     = null;
    public boolean  currentTheme        = false;
    public String   darkColorString     = null;
    public String   domain              = null;
    public Date     endShowing          = null;
    public String   league              = null;
    public String   lightColorString    = null;
    public String   location            = null;
    public String   logo                = null;
    public String   name                = null;
    public boolean  nearby              = false;
    /**
     * notification is set to match subscription whenever toggleSubscription runs.
     */
    public boolean  notification    = false;

    public Date     startShowing    = null;
    public boolean  subscription    = false;
    public String   tag             = null;
    public String   title           = null;
    public String   topic           = null;
    /**
     * blogID and topicID default to "0", the same blogID value the name clauses in
     * orClausesForJson require.
     */
    public String   topicID         = "0";
    public boolean  trending        = false;
    public boolean  hidden          = false;

    @Override
    public ModelObject createInstance() {
        return newInstance();
    }

    public Topic newInstance() {
        return new Topic();
    }

    @Override
    public List<String> jsonKeysForProperty(String forProperty) {

        //
        // base will add the target by default as first lookup
        //
        List<String> ret = super.jsonKeysForProperty(forProperty);

        //
        // add key fallbacks below
        //
        if (forProperty.equals("blogID")) {
            ret.add("blog_id");

        } else if (forProperty.equals("colorSwap")) {
            ret.add("uix_color_swap");

        } else if (forProperty.equals("darkColorString")) {
            ret.add("topic_darker_color");
            ret.add("darker_color");
            ret.add("color_dark");

        } else if (forProperty.equals("endShowing")) {
            ret.add("end_date");

        } else if (forProperty.equals("lightColorString")) {
            ret.add("topic_lighter_color");
            ret.add("lighter_color");
            ret.add("color_light");

        } else if (forProperty.equals("logo")) {
            ret.add("logo_new");
            ret.add("team_logo");

        } else if (forProperty.equals("name")) {
            ret.add("team");

        } else if (forProperty.equals("startShowing")) {
            ret.add("start_date");

        } else if (forProperty.equals("tag")) {
            ret.add("tags");

        } else if (forProperty.equals("topic")) {
            // Unlike every other property, topic discards the base key list and accepts only topic
            // or team, so a team's name fills both name and topic.
            ret = new ArrayList<>();

            ret.add("topic");
            ret.add("team");

        } else if (forProperty.equals("topicID")) {
            ret.add("topic_id");
            // topicID falls back to topic_id and then to id.
            ret.add("id");
        }

        return ret;
    }

    @Override
    public List<String> orClausesForJson(JsonObject forJsonObject, String exclusiveFilter, List jsonExclusionList) {

        // Clauses are added in this order: topicID, then blogID, then the topic name scoped by its
        // parent.
        List<String> orClause = new ArrayList<String>();


        for (String key : jsonKeysForProperty("topicID")) {
            if (forJsonObject.has(key)) {
                JsonElement value = forJsonObject.get(key);

                // Empty ids and ids equal to 0 give no clause, so an unset id never matches
                // another row's default "0". A non-numeric string makes getAsLong throw
                // NumberFormatException.
                if (!value.isJsonNull() && value.getAsString() != null &&
                    !value.getAsString().isEmpty() && value.getAsLong() != 0) {
                    String keyClause = "topicID = \"" + Html.fromHtml(value.getAsString()).toString().replace("\"", "\"\"") + "\"";
                    orClause.add(orClause.size(), keyClause);
                }
            }
        }

        for (String key : jsonKeysForProperty("blogID")) {
            if (forJsonObject.has(key)) {

                JsonElement value = forJsonObject.get(key);
                if (!value.isJsonNull() && value.getAsString() != null && !value.getAsString().isEmpty() && value.getAsLong() != 0) {
                    String keyClause = "blogID = \"" + Html.fromHtml(value.getAsString()).toString().replace("\"", "\"\"") + "\"";
                    orClause.add(orClause.size(), keyClause);
                }
            }
        }

        //
        // restrict topic matches to the group or section given in the json, if any
        //
        boolean searchGroup = false;
        boolean searchSection = false;
        long sectionID = 0;
        long groupID = 0;

        // groupID wins when both keys are present. Both parents set both keys, so every child they
        // tag takes the group branch, and children of a section get groupID 0.
        if (forJsonObject.has("groupID")) {
            groupID = forJsonObject.get("groupID").getAsLong();
            searchGroup = true;
        } else if (forJsonObject.has("sectionID")) {
            sectionID = forJsonObject.get("sectionID").getAsLong();
            searchSection = true;
        }


        for (String key : jsonKeysForProperty("topic")) {
            if (forJsonObject.has(key)) {

                JsonElement value = forJsonObject.get(key);

                if (!value.isJsonNull() && value.getAsString() != null) {

                    if (searchGroup) {

                        // A name match is limited to topics without a blogID. For topic "Leafs"
                        // under group 7 the clause is topic = "Leafs" AND blogID = "0" AND groupID
                        // = 7.
                        String keyClause = "topic = \"" + Html.fromHtml(value.getAsString()).toString().replace("\"", "\"\"") + "\" AND blogID = \"0\" AND groupID = " + groupID;
                        orClause.add(orClause.size(), keyClause);

                    } else if (searchSection) {

                        String keyClause = "topic = \"" + Html.fromHtml(value.getAsString()).toString().replace("\"", "\"\"") + "\" AND blogID = \"0\" AND sectionID = " + sectionID;
                        orClause.add(orClause.size(), keyClause);

                    } else {

                        String keyClause = "topic = \"" + Html.fromHtml(value.getAsString()).toString().replace("\"", "\"\"") + "\" AND blogID = \"0\"";
                        orClause.add(orClause.size(), keyClause);
                    }
                }
            }
        }

        if (orClause.size() > 0) {
            return orClause;
        } else {
            return null;
        }
    }

    @Override
    public List<OrderClause> getOrderBy() {
        // A single order clause on coreDataUpdated, passed false where Setting's lookups pass true
        // for sortOrder.
        return Arrays.asList(new OrderClause("coreDataUpdated", false));
    }

    /*
     * Fixup the results to strip any html from the correct columns
     *
     */
    @Override public boolean putContentValue(Object source, String key, JsonObject json, Object value, ContentValues contentValues, SQLiteDatabase database) {

        // Text columns are HTML-decoded before being written, so the name clauses in
        // orClausesForJson, which decode their input too, compare like with like.
        for (String htmlColumn : Arrays.asList(new String[] {"conference", "league", "name", "tag", "title", "topic"} )) {

            if (key.equals(htmlColumn) && value != null) {

                contentValues.put(key, Html.fromHtml((String)value).toString());
                return true;
            }
        }

        //
        // blank keys are skipped instead of being written
        //
        for (String blankKey : Arrays.asList(new String[]{"blogID", "topicID"})) {
            // A null or empty blogID or topicID is reported as handled without putting anything,
            // so that column is not written from this JSON.
            if (key.equals(blankKey) && (value == null || (value != null && ((String)value).isEmpty()) == true) ) {
                return true;
            }
        }


        return super.putContentValue(source, key, json, value, contentValues, database);
    }

    @Override
    public ContentValues defaultContentValues(Object source, JsonObject json, SQLiteDatabase database) {

        ContentValues values = new ContentValues();
        values.put("coreDataUpdated", (new Date()).getTime());
        values.put("hidden", false);

        return values;
    }

    /*
     * additional methods / helpers
     *
     */
    public void toggleSubscription() {

        // XOR with true flips subscription. notification is set to match, so adding a favorite
        // turns notifications on and removing one turns them off.
        subscription ^= true;
        notification = subscription;
        // The row is saved before the push tags are refreshed. The analytics event is sent only
        // when a favorite is added.
        update();

        PushManager.getInstance().pushTagChanges();
        if (subscription) {
            AnalyticsTracker.trackEvent("Favorite", "Add Favorite", null, null);
        }
    }


    /**
     * Accepts hex with or without a leading #, so 1E90FF becomes #1E90FF before Color.parseColor.
     * Null, empty or unparsable text yields null instead of an exception.
     */
    public Integer parseDarkColor() {
        if (darkColorString != null && darkColorString.isEmpty() == false) {
            try {
                if (darkColorString.startsWith("#")) {
                    return Color.parseColor(darkColorString);
                } else {
                    return Color.parseColor("#" + darkColorString);
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public Integer parseLightColor() {
        if (lightColorString != null && lightColorString.isEmpty() == false) {
            try {
                if (lightColorString.startsWith("#")) {
                    return Color.parseColor(lightColorString);
                } else {
                    return Color.parseColor("#" + lightColorString);
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the dark color when it parses; otherwise the theme's primary color.
     */
    public Integer getDarkColorOrDefault() {

        Integer ret = parseDarkColor();
        if (ret != null) {
            return ret;
        } else {
            return ThemeColors.getPrimaryColor();
        }
    }

    /**
     * With colorSwap set, tries light and then dark; otherwise dark and then light, with the
     * primary color last. With colorSwap and light FFFFFF the result is white. If that light
     * string fails to parse, dark is tried, and light is not tried again.
     */
    public Integer getDisplayColor() {

        //
        // honor colorSwap directive
        //
        if (colorSwap) {
            Integer ret = parseLightColor();
            if (ret != null) {
                return ret;
            }
        }

        //
        // preferred dark
        //
        Integer ret = parseDarkColor();
        if (ret != null) {
            return ret;
        }

        //
        // preferred light
        //
        if (!colorSwap) {
            ret = parseLightColor();
            if (ret != null) {
                return ret;
            }
        }

        //
        // primary color fallback
        //
        return ThemeColors.getPrimaryColor();
    }


    @Override
    public String getDateFormat(String forName) {
            // The same yyyy-MM-dd pattern is returned for every property name, including
            // startShowing and endShowing.
            return "yyyy-MM-dd";
    }

    @Override
    public String getPrimaryKey() {
            // Reports id as the primary key. The id JSON key is also a topicID fallback.
            return "id";
    }


}
