/*
 * Picks a content section ID from the user's subscribed topics, falling back to the ID mapped to
 * LIFESTYLE. Each topic leads to a section either directly or through its group. One of the
 * collected sections is chosen at random, and its name is looked up in a fixed name-to-ID table.
 */
package com.pelnenia.pelnenia.cells;

import android.util.Log;
import android.view.View;

import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.database.modelobjects.Group;
import com.pelnenia.pelnenia.database.modelobjects.Section;
import com.pelnenia.pelnenia.database.modelobjects.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SectionIdResolver {
    public View rootView;
    /**
     * Refilled on every call, and put overwrites existing keys, so repeated calls leave the same
     * thirteen entries.
     */
    private Map<String, String> sectionIds = new HashMap<>();

    public String resolveSectionId() {
        sectionIds.put("ENTERTAINMENT", "01f3w5ejcewkyny5y4");
        sectionIds.put("ESPORTS", "01f3w5jp31ta71pb4w");
        sectionIds.put("EXTRA", "01f3w5g4kpm21p4w12");
        sectionIds.put("FANTASY SPORTS", "01f3w5qrsk516v2naw");
        sectionIds.put("LIFESTYLE", "01f3w5pcm6azy3y41b");
        sectionIds.put("MLB", "01f2e1vbq3s4gve23c");
        sectionIds.put("NBA", "01f2e1thsr3dm0eh8q");
        sectionIds.put("NCAAF", "01f3w5bpshj54kxk4n");
        sectionIds.put("NCAABB", "01f3w5absf86sz87za");
        sectionIds.put("NFL", "01f2e1svfv0jp4pk16");
        sectionIds.put("NHL", "01f3w5dbxsv2g5hskb");
        sectionIds.put("SOCCER", "01f3w56mybrm986agk");
        sectionIds.put("SPORTS BETTING", "01f3w5s4d9pxg58ff6");
        List<Group> groups = new ArrayList<>();
        List<Section> sections = new ArrayList<>();
        List<Topic> favoriteTopics = new Topic()
                .findList(Arrays.asList(new OrderClause[]{new OrderClause("topic", true)}), "hidden = 0 AND subscription = 1");

        // With no subscribed, visible topics there is nothing to choose from.
        if (favoriteTopics.size() == 0) {
            return "01f3w5pcm6azy3y41b"; //lifestyle section id
        }
        else {
            for (Topic topic : favoriteTopics) {
                // A groupID of 0 means the topic links straight to a section; otherwise the
                // section is reached through the group in the next loop. Hidden or missing rows
                // are skipped.
                if (topic.groupID == 0L) {
                    Section findTopicSectionID = (Section) new Section().findFirstWhere("hidden = 0 AND id = " + topic.sectionID);
                    if (findTopicSectionID != null)
                        sections.add(findTopicSectionID);
                } else {
                    Group findGroup = (Group) new Group().findFirstWhere("hidden = 0 AND id = " + topic.groupID);
                    if (findGroup != null)
                        groups.add(findGroup);
                }
            }

            for (Group group : groups) {
                Section findSection = (Section) new Section().findFirstWhere("hidden = 0 AND id = " + group.sectionID);
                if (findSection != null)
                    sections.add(findSection);
            }

            if (sections.isEmpty()) {
                return "01f3w5pcm6azy3y41b"; //lifestyle section id
            }

            // Duplicates are kept, so sections reached by several topics are likelier: from NFL,
            // NFL and NBA, NFL is picked two times in three. The result can differ between calls.
            Section randomSection = sections.get(new Random().nextInt(sections.size()));
            String section = randomSection.sectionName;

            Log.d("TAG", sections.toString());

            // Names must equal a key exactly, case included, so "Nfl" or any name missing from the
            // table falls back to LIFESTYLE's ID.
            if (sectionIds.get(section) == null) {
                return "01f3w5pcm6azy3y41b"; //lifestyle section id
            } else
                return sectionIds.get(section);
        }
    }
}
