/*
 * Opens the app database by passing its name and version 4 to the base helper, and creates or
 * upgrades the settings, section, group and topic tables. On first creation it also flags that a
 * restore is needed and runs the restore migration. If any restore items result, it marks the web
 * service for a reload.
 */
package com.pelnenia.pelnenia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.modelobjects.Group;
import com.pelnenia.pelnenia.database.modelobjects.Section;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.util.RestoreHelper;

public class DatabaseHelper extends com.quavonix.database.DatabaseHelper {

	public DatabaseHelper(Context context) {

		super(context, "PelneNiaGroupDB", null, 4);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		new Setting().createTable(db);
		new Section().createTable(db);
		new Group().createTable(db);
		new Topic().createTable(db);

		Preferences.setNeedsRestore(true);
		RestoreHelper.migrateUpgrade();

		if (RestoreHelper.getRestoreItems().size() > 0) {

			WebServiceHelper.getInstance().needsReload = true;

		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Every version step runs the same upgradeTable call for each model, so oldVersion and
		// newVersion are never consulted here.
		new Setting().upgradeTable(db);
		new Section().upgradeTable(db);
		new Group().upgradeTable(db);
		new Topic().upgradeTable(db);

	}

}
