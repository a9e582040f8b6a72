/*
 * Maps group JSON onto rows of GroupTable and sorts groups for display. While loading,
 * orClausesForJson builds the SQL conditions that find an existing row for a JSON object, either
 * by groupDBID or by name within its section. putContentValue strips HTML from groupName before it
 * is written, and defaultContentValues stamps each row with the load time and a visible state.
 * processChildren tags any nested topics or teams with this group's row id and hands them to Topic
 * to load straight away. GroupComparator sorts loaded groups by name, with fixed entries pinned at
 * the top.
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
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Group extends ModelObject {

    /**
     * Row id of the owning section. Section.processChildren writes it into each group's JSON as
     * sectionID, and orClausesForJson uses it to keep same-named groups in different sections
     * apart.
     */
    public long     sectionID       = 0;

    public Date     coreDataUpdated = null;
    public String   groupName       = null;
    public String   logo            = null;
    public String   groupDBID       = null;
    public int      sortOrder       = 0;
    public boolean  hidden          = false;


    @Override
    public ModelObject createInstance() {
        return newInstance();
    }

    public Group newInstance() {
        return new Group();
    }

    @Override
    public List<String> jsonKeysForProperty(String forProperty) {

        // The keys accepted for a property are whatever the base lists plus the fallbacks below,
        // so a group's name may arrive as division or name and its id as itemID.
        List<String> ret = super.jsonKeysForProperty(forProperty);

        if (forProperty.equals("groupName")) {
            ret.add("division");
            ret.add("name");
        } else if (forProperty.equals("sortOrder")) {
            ret.add("sortKey");
            ret.add("sort_key");
        } else if (forProperty.equals("groupDBID")) {
            ret.add("itemID");
        }

        return ret;
    }

    @Override
    public String getTableName() {
        return "GroupTable";
    }

    /*
     * The following methods ensure that Groups are filtered properly.
     * If you don't have a primary key specified in your json, you don't have
     * to add an override here.
     */

    @Override
    public List<String> orClausesForJson(JsonObject forJsonObject, String exclusiveFilter, List jsonExclusionList) {

        // Collects one SQL condition per usable key, first by groupDBID and then by name within a
        // section.
        List<String> orClause = new ArrayList<String>();

        for (String key : jsonKeysForProperty("groupDBID")) {
            if (forJsonObject.has(key)) {
                JsonElement value = forJsonObject.get(key);
                if (!value.isJsonNull() && value.getAsString() != null) {
                    // Each double quote is doubled so the value stays inside the quoted SQL
                    // literal: an id of a"b becomes groupDBID = "a""b".
                    String keyClause = "groupDBID = \"" + value.getAsString().replace("\"", "\"\"") + "\"";
                    orClause.add(orClause.size(), keyClause);
                }
            }
        }

        //
        // the real objective here is to prevent group_name's from different sections getting included
        // under each other.
        //
        if (forJsonObject.get("sectionID") != null) {

            // A name match needs the section id. A JSON object without sectionID gets no name
            // clause and can match only by groupDBID.
            long sectionID = forJsonObject.get("sectionID").getAsLong();

            for (String key : jsonKeysForProperty("groupName")) {
                if (forJsonObject.has(key)) {
                    JsonElement value = forJsonObject.get(key);
                    if (!value.isJsonNull() && value.getAsString() != null) {
                        // The name is HTML-decoded first so it matches the form putContentValue
                        // stores. For name "A &amp; B" and sectionID 3 the clause is groupName =
                        // "A & B" COLLATE NOCASE AND sectionID = 3.
                        String keyClause = "groupName = \"" + Html.fromHtml(value.getAsString()).toString().replace("\"", "\"\"") + "\" COLLATE NOCASE AND sectionID = " + sectionID;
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

    /*
     * Fixup the results to strip any html from the groupName string
     *
     */
    @Override public boolean putContentValue(Object source, String key, JsonObject json, Object value, ContentValues contentValues, SQLiteDatabase database) {

        // Only a non-null groupName is rewritten, with its HTML markup and entities decoded. Every
        // other key, and a null name, goes to the base method.
        if (key.equals("groupName") && value != null) {
            contentValues.put(key, Html.fromHtml((String)value).toString());
            return true;
        }

        return super.putContentValue(source, key, json, value, contentValues, database);
    }

    @Override
    public ContentValues defaultContentValues(Object source, JsonObject json, SQLiteDatabase database) {

        // Each new row starts with coreDataUpdated set to the current time in epoch milliseconds
        // and hidden set to false. Neither the JSON nor the source is consulted.
        ContentValues values = new ContentValues();
        values.put("coreDataUpdated", (new Date()).getTime());
        values.put("hidden", false);

        return values;
    }

    @Override
    public void processChildren(Object source, JsonObject json, SQLiteDatabase database) {

        // When both topics and teams are present, only topics is loaded. Each child gets groupID
        // set to this group's row id and sectionID set to 0.
        if (json.has("topics") == true) {
            JsonArray topics = json.getAsJsonArray("topics");

            for (JsonElement currentTopic : topics) {
                // source must be a Long row id here; any other type throws ClassCastException.
                currentTopic.getAsJsonObject().addProperty("groupID", (Long)source);
                currentTopic.getAsJsonObject().addProperty("sectionID", 0);
            }

            // Children are loaded immediately, once per group. Section instead defers its children
            // to finishLoading.
            new Topic().loadFromJson(topics, database);

        } else if (json.has("teams") == true) {
            JsonArray teams = json.getAsJsonArray("teams");

            for (JsonElement currenTeam : teams) {
                currenTeam.getAsJsonObject().addProperty("groupID", (Long)source);
                currenTeam.getAsJsonObject().addProperty("sectionID", 0);
            }

            new Topic().loadFromJson(teams, database);
        }
    }


    /**
     * Orders by groupName: names starting with "all " come first, then names equal to "general",
     * then the rest, and null names come last. Each tier is compared case-insensitively. For Zeta,
     * null, General, All Teams, alpha the result is All Teams, General, alpha, Zeta, null.
     */
    public static class GroupComparator implements Comparator {
        // implement the Comparator interface
        @Override
        public int compare(Object left, Object right) {
            return compareByName((Group)left, (Group)right);
        }

        public int compareByName(Group left, Group right) {
            String lhs = left.groupName;
            String rhs = right.groupName;

            //
            // null checks
            //
            if (lhs == null && rhs == null) {
                return 0;
            } else if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;

                //
                // always put All at the top
                //
            } else {

                // The prefix test needs the trailing space, so "All" on its own or "Allstars"
                // sorts as an ordinary name.
                boolean lhsAny = lhs.toLowerCase().startsWith("all ") ? true : false;
                boolean rhsAny = rhs.toLowerCase().startsWith("all ") ? true : false;

                if (lhsAny && rhsAny) {
                    return lhs.compareToIgnoreCase(rhs);
                } else if (lhsAny) {
                    return -1;
                } else if (rhsAny) {
                    return 1;
                }

                //
                // always put General at the top
                //
                else {
                    boolean lhsGeneral = lhs.equalsIgnoreCase("general") ? true : false;
                    boolean rhsGeneral = rhs.equalsIgnoreCase("general") ? true : false;

                    if (lhsGeneral && rhsGeneral) {
                        return lhs.compareToIgnoreCase(rhs);
                    } else if (lhsGeneral) {
                        return -1;
                    } else if (rhsGeneral) {
                        return 1;
                    } else {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                }
            }
        }
    }


}
