/*
 * Maps section JSON onto section rows and gathers their nested groups and topics for a batch load.
 * orClausesForJson finds an existing row by sectionDBID or by name. putContentValue stores the
 * name HTML-decoded and upper-cased, and defaultContentValues stamps the load time and a visible
 * state. processChildren tags every child with this section's row id and appends it to the
 * groupsToLoad or topicsToLoad array kept on this instance. finishLoading then loads each
 * accumulated array in one call, groups before topics, so it loads only children gathered by
 * earlier processChildren calls on the same instance.
 */
package com.pelnenia.pelnenia.database.modelobjects;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;

import com.quavonix.database.modelobjects.ModelObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Section extends ModelObject {

    /**
     * Child JSON accumulated across processChildren calls on this instance. Each stays null until
     * a processed section supplies that kind of child.
     */
    private JsonArray groupsToLoad;
    private JsonArray topicsToLoad;

    public Date    coreDataUpdated = null;
    public int     sortOrder       = 0;
    public String  sectionName     = null;
    public String  localPlaceholder = null;
    public String  logo            = null;
    public String  sectionDBID     = null;
    public boolean hidden          = false;


    @Override
    public ModelObject createInstance() {
        return newInstance();
    }

    public Section newInstance() {
        return new Section();
    }

    @Override
    public List<String> jsonKeysForProperty(String forProperty) {

        List<String> ret = super.jsonKeysForProperty(forProperty);

        // The name may arrive under any of these keys, sortOrder also accepts sortKey, and
        // sectionDBID also accepts itemID.
        if (forProperty.equals("sectionName")) {
            ret.add("name");
            ret.add("sportName");
            ret.add("sectionName");
            ret.add("vertical");
        } else if (forProperty.equals("sortOrder")) {
            ret.add("sortKey");
        } else if (forProperty.equals("sectionDBID")) {
            ret.add("itemID");
        }

        return ret;
    }

    /*
     * The following methods ensure that Sections are filtered properly.
     * If you don't have a primary key specified in your json, you don't have
     * to add an override here.
     */

    @Override
    public List<String> orClausesForJson(JsonObject forJsonObject, String exclusiveFilter, List jsonExclusionList) {

        // Unlike Group, the name clause has no parent restriction, so a section matches by
        // sectionDBID or by name alone.
        List<String> orClause = new ArrayList<String>();

        for (String key : jsonKeysForProperty("sectionDBID")) {
            if (forJsonObject.has(key)) {
                JsonElement value = forJsonObject.get(key);
                if (!value.isJsonNull() && value.getAsString() != null) {
                    String keyClause = "sectionDBID = \"" + value.getAsString().replace("\"", "\"\"") + "\"";
                    orClause.add(orClause.size(), keyClause);
                }
            }
        }

        for (String key : jsonKeysForProperty("sectionName")) {
            if (forJsonObject.has(key)) {
                JsonElement value = forJsonObject.get(key);
                if (!value.isJsonNull() && value.getAsString() != null) {
                    // COLLATE NOCASE lets a mixed-case JSON name match the upper-cased form
                    // putContentValue stores. "Hockey &amp; More" is stored as HOCKEY & MORE and
                    // is matched by sectionName = "Hockey & More" COLLATE NOCASE.
                    String keyClause = "sectionName = \"" + Html.fromHtml(value.getAsString()).toString().replace("\"", "\"\"") + "\" COLLATE NOCASE";
                    orClause.add(orClause.size(), keyClause);
                }
            }
        }

        if (orClause.size() > 0) {
            return orClause;
        } else {
            return null;
        }
    }

    /*
     * Fixup the results to strip any html from the sectionName string
     *
     */
    @Override public boolean putContentValue(Object source, String key, JsonObject json, Object value, ContentValues contentValues, SQLiteDatabase database) {

        if (key.equals("sectionName") && value != null) {

            // Decoded and then upper-cased, so every stored sectionName is upper case. Other keys,
            // and a null name, go to the base method.
            contentValues.put(key, Html.fromHtml((String)value).toString().toUpperCase());
            return true;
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


    @Override
    public void processChildren(Object source, JsonObject json, SQLiteDatabase database) {

        // groups takes precedence over divisions, and topics over teams. The two checks are
        // independent, so one section can supply both groups and topics.
        if (json.has("groups") == true) {
            JsonArray groups = json.getAsJsonArray("groups");

            for (JsonElement currentGroup : groups) {
                // Children carry the section's row id as sectionID, which Group.orClausesForJson
                // needs for its name clause.
                currentGroup.getAsJsonObject().addProperty("sectionID", (Long)source);
            }

            // The first array is kept as it is, and later arrays are appended into it. The JSON
            // array from the first section therefore grows with each later section.
            if (groupsToLoad == null) {
                groupsToLoad = groups;
            } else {
                groupsToLoad.addAll(groups);
            }

        } else if (json.has("divisions") == true) {
            JsonArray divisions = json.getAsJsonArray("divisions");

            for (JsonElement currentDivision : divisions) {
                currentDivision.getAsJsonObject().addProperty("sectionID", (Long)source);
            }

            if (groupsToLoad == null) {
                groupsToLoad = divisions;
            } else {
                groupsToLoad.addAll(divisions);
            }
        }

        if (json.has("topics") == true) {

            JsonArray topics = json.getAsJsonArray("topics");

            for (JsonElement  currenTopic : topics) {
                currenTopic.getAsJsonObject().addProperty("sectionID", (Long)source);
                // groupID 0 marks a topic that hangs directly off the section rather than off a
                // group.
                currenTopic.getAsJsonObject().addProperty("groupID", 0);
            }

            if (topicsToLoad == null) {
                topicsToLoad = topics;
            } else {
                topicsToLoad.addAll(topics);
            }

        } else if (json.has("teams") == true) {
            JsonArray teams = json.getAsJsonArray("teams");

            for (JsonElement currentTeam : teams) {
                currentTeam.getAsJsonObject().addProperty("sectionID", (Long)source);
                currentTeam.getAsJsonObject().addProperty("groupID", 0);
            }

            if (topicsToLoad == null) {
                topicsToLoad = teams;
            } else {
                topicsToLoad.addAll(teams);
            }
        }
    }

    @Override
    public void finishLoading(SQLiteDatabase database) {

        //
        // groups batch load...after we're done iterating through all groups
        //
        if (groupsToLoad != null) {
            // Groups load before topics, so group rows are already written when the topics are
            // loaded.
            new Group().loadFromJson(groupsToLoad, database);
        }

        //
        // topics batch load...after we're done iterating through all topics
        //
        if (topicsToLoad != null) {
            new Topic().loadFromJson(topicsToLoad, database);
        }
    }

}
