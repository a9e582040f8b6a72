/*
 * Robolectric tests of the database layer. One blocks the database path with a directory so the
 * first Topic query throws SQLiteException, then clears the path and checks that a save and a
 * count succeed. The other creates a table for the boxed-column model Score and checks that one
 * saved row loads back with every field intact, apostrophes included.
 */
package com.quavonix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.quavonix.database.modelobjects.ModelObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    /** A model with boxed columns and a text default holding an apostrophe. */
    public static class Score extends ModelObject {
        /**
         * total, rate and share are never set in the test, so these field defaults must survive
         * the save and the load unchanged.
         */
        public Integer points = 3;
        public Boolean won = true;
        public Long total = 7L;
        public Double rate = 0.5;
        public Float share = 0.25f;
        public String note = "it's";

        @Override
        public ModelObject createInstance() {
            return new Score();
        }
    }

    @Test
    public void aDatabaseThatCannotOpenOnceOpensOnTheNextUse() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("PelneNiaGroupDB");
        file.delete();
        // A directory at the database file's path makes opening the database fail.
        file.mkdirs();
        assertThrows(SQLiteException.class, () -> new Topic().countWhere(null));

        // With the directory gone, the next use must open a fresh database rather than keep
        // failing.
        file.delete();
        Topic bills = new Topic();
        bills.topicID = "101";
        bills.save();
        assertEquals(1, (int) new Topic().countWhere("topicID = '101'"));
    }

    @Test
    public void boxedColumnsAreCreatedSavedAndLoaded() {
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();
        // The table for Score is created here, on a connection that is released before the save.
        new Score().createTable(db);
        DatabaseHelper.instance.releaseDatabase(db);

        Score score = new Score();
        score.points = 5;
        score.won = false;
        score.note = "won't";
        score.save();
        Score loaded = (Score) new Score().findFirstWhere("points = 5");
        assertEquals(Integer.valueOf(5), loaded.points);
        assertEquals(Boolean.FALSE, loaded.won);
        assertEquals(Long.valueOf(7), loaded.total);
        assertEquals(Double.valueOf(0.5), loaded.rate);
        assertEquals(Float.valueOf(0.25f), loaded.share);
        assertEquals("won't", loaded.note);
    }
}
