/*
 * Describes one backup of favorites and push subscriptions as lists of tag and ID strings, with a
 * creation time and two flags. getDisplayName returns the explicit name when it is non-empty.
 * Otherwise it builds a label from the creation time, prefixed "My Backup" when user-created and
 * "Backup" otherwise.
 */
package com.pelnenia.pelnenia.database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RestoreItem {

	public ArrayList<String> favoriteTags = new ArrayList<String>();
	public ArrayList<String> favoriteTopicIds = new ArrayList<String>();
	public ArrayList<String> favoriteBlogIds = new ArrayList<String>();
	public ArrayList<String> pushTopicIds = new ArrayList<String>();
	public ArrayList<String> pushBlogIds = new ArrayList<String>();
	public Date dateCreated = new Date();
	public Boolean userCreated = false;
	public Boolean upgrade = false;
	public String name = null;

	public String getDisplayName() {

		if ((name != null) && (!name.isEmpty())) {

			return name;

		}

		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		String formattedString = format.format(dateCreated);

		// userCreated is a boxed Boolean, so it is unboxed here and must not be null.
		if (userCreated) {

			return "My Backup " + formattedString;

		}

		return "Backup " + formattedString;

	}

}
