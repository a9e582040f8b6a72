/*
 * Writes Gson JSON into the model's table, updating rows whose primary key is already present and
 * inserting the rest. For each JSON object, applyValues first merges in the global values.
 * buildContentValues then maps each reflected field to the first matching JSON key from
 * jsonKeysForProperty, and saveRecord issues the update or insert. Existing keys come from
 * findExistingRecord for a single object or from findExistingRecords for an array, which batches
 * its lookups through queryValues. The persist methods run all of this in a transaction on a new
 * thread and deliver callbacks on the main looper; the save, load and insert methods run
 * synchronously on a database the caller supplies.
 */
package com.quavonix.database.modelobjects;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.quavonix.database.DatabaseHelper;
import com.pelnenia.pelnenia.AppDelegate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Extends the raw ModelFinder, so inherited methods such as queryValueInDb and queryValues return
 * Object or a raw List, which is why results are cast to A here.
 */
public abstract class ModelPersister<T extends ModelObject, A> extends ModelFinder
{

    /**
     * executeInTransaction runs on a worker thread inside an open transaction.
     * onTransactionComplete runs afterwards on the main thread, or directly on the calling thread
     * with null when the database is unavailable.
     */
    private interface DatabaseTask
    {
        List<Object> executeInTransaction(SQLiteDatabase db);
        void onTransactionComplete(List<Object> result);
    }

    // runs the task in a transaction on a background thread and reports back on the main thread
    private void runInTransaction(final DatabaseTask task)
    {
        // The database is acquired on the calling thread and released on the main thread only
        // after the transaction ends, so the handle stays held for the whole background run.
        final SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();
        if(!isDatabaseAvailable(db))
        {
            // With an unavailable database the callback runs synchronously with null and nothing
            // is written.
            task.onTransactionComplete(null);
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                db.beginTransaction();
                List<Object> taskResult = null;
                try
                {
                    taskResult = task.executeInTransaction(db);
                    // The transaction is marked successful only after the whole task returns, so
                    // one failing record undoes the writes of all earlier records in the same
                    // array.
                    db.setTransactionSuccessful();
                }
                catch(RuntimeException e)
                {
                    // the transaction is rolled back and the task completes with no result
                    e.printStackTrace();
                }
                finally
                {
                    // Ending the transaction here commits or rolls back before the result is
                    // posted, so callbacks see the final database state.
                    db.endTransaction();
                }
                // taskResult is reassigned above and so cannot be captured by the anonymous
                // Runnable; this final copy can be.
                final List<Object> result = taskResult;

                // Callbacks run on the main looper's thread, and the database is released just
                // before each one starts.
                new Handler(AppDelegate.getAppContext().getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DatabaseHelper.instance.releaseDatabase(db);
                        task.onTransactionComplete(result);
                    }
                });
            }
        }).start();
    }


    public interface CompletionCallback
    {
        void onComplete();
    }

    /**
     * Receives the saved primary key values, one per JSON object (an entry may itself be null), or
     * null when nothing ran or the transaction failed.
     */
    public interface ResultCallback
    {
        void onResult(List<Object> result);
    }

    // --------------------------------------------------------------------------------
    // Data Persistence
    // --------------------------------------------------------------------------------

    // single persisters

    public void persistElement(JsonElement element, ResultCallback completion)
    {
        persistElementWithValues(element, null, completion);
    }

    /**
     * Chooses a path by JSON shape: an array is saved element by element and an object on its own.
     * Anything else, such as a primitive or JSON null, reports null at once on the calling thread
     * without touching the database.
     */
    public void persistElementWithValues(JsonElement element, Map<String, Object> values, ResultCallback completion)
    {
        if(element.isJsonArray())
        {
            persistArrayWithValuesAndResult(element.getAsJsonArray(), values, completion);
        }
        else if(element.isJsonObject())
        {
            persistObject(element.getAsJsonObject(), values, completion);
        }
        else if(completion != null)
        {
            completion.onResult(null);
        }
    }

    // array persisters

    public void persistArray(JsonArray array, CompletionCallback completion)
    {
        persistArrayWithValues(array, null, completion);
    }

    /**
     * The saved keys are discarded; completion only signals that the transaction finished, whether
     * it committed or rolled back.
     */
    public void persistArrayWithValues(final JsonArray array, final Map<String, Object> globalValues, final CompletionCallback completion)
    {
        runInTransaction(new DatabaseTask()
        {
            public List<Object> executeInTransaction(SQLiteDatabase db)
            {
                insertArrayWithValues(array, globalValues, db);
                return null;
            }

            public void onTransactionComplete(List<Object> result)
            {
                if(completion != null)
                {
                    completion.onComplete();
                }
            }
        });
    }

    public void persistArrayWithResult(JsonArray array, final ModelPersister.ResultCallback completion)
    {
        persistArrayWithValuesAndResult(array, null, completion);
    }

    /**
     * Passes reloadAfterInsert as true, so rows whose primary key is not id are looked up again
     * after insertion and their key appears in the result.
     */
    public void persistArrayWithValuesAndResult(final JsonArray array, final Map<String, Object> globalValues, final ModelPersister.ResultCallback completion)
    {
        runInTransaction(new DatabaseTask()
        {
            public List<Object> executeInTransaction(SQLiteDatabase db)
            {
                return saveArray(array, globalValues, true, db);
            }

            public void onTransactionComplete(List<Object> result)
            {
                if(completion != null)
                {
                    completion.onResult(result);
                }
            }
        });
    }

    // object persisters

    public void persistObject(final JsonObject object, final Map<String, Object> globalValues, final ResultCallback completion)
    {
        // Wraps the single saved key in a one-element list so that object and array saves share
        // ResultCallback.
        runInTransaction(new DatabaseTask()
        {
            public List<Object> executeInTransaction(SQLiteDatabase db)
            {
                final List<Object> result = new ArrayList<Object>();
                result.add(saveObject(object, globalValues, true, db));
                return result;
            }

            public void onTransactionComplete(List<Object> result)
            {
                if(completion != null)
                {
                    completion.onResult(result);
                }
            }
        });
    }

    // synchronous saving on the given database

    public void loadFromJson(JsonArray array, SQLiteDatabase db)
    {
        // Runs on the caller's thread and database without opening its own transaction, and with
        // reloadAfterInsert false; no global values are applied.
        saveArray(array, null, false, db);
    }

    public void insertArrayWithValues(JsonArray array, Map<String, Object> globalValues, SQLiteDatabase db)
    {
        saveArray(array, globalValues, false, db);
    }

    /**
     * Looks up the existing key of every element in one pass before writing, then saves the
     * elements in order. existingRecords is indexed like array, but recordResults only gets
     * entries for JSON objects, so non-object elements make the result shorter than array and
     * break index alignment. Because all lookups happen before any write, two elements sharing a
     * key new to the table both take the insert path. finishLoading runs once at the end, but not
     * for an empty array, which returns early.
     */
    public List<Object> saveArray(final JsonArray array, Map<String, Object> globalValues, boolean reloadAfterInsert, SQLiteDatabase db)
    {
        if(array.size() == 0)
        {
            return new ArrayList<Object>();
        }

        List<A> existingRecords = findExistingRecords(array, db);
        List<Object> recordResults = new ArrayList<Object>();

        for(int i = 0; i < array.size(); i++)
        {
            JsonElement element = array.get(i);
            if(element.isJsonObject())
            {
                JsonObject object = element.getAsJsonObject();
                A existingRecord = existingRecords.get(i);
                A record = (A)saveRecord(object, existingRecord, globalValues, reloadAfterInsert, db);
                recordResults.add(record);
            }
        }

        finishLoading(db);
        return recordResults;
    }

    /**
     * Single-object counterpart that queries for its own existing key before saving.
     */
    public Object saveObject(final JsonObject object, Map<String, Object> globalValues, boolean reloadAfterInsert, SQLiteDatabase db)
    {
        A existingRecord = findExistingRecord(object, db);
        return saveRecord(object, existingRecord, globalValues, reloadAfterInsert, db);
    }

    /**
     * record is the existing primary key value, or null for a new row, and the key after saving is
     * returned. Example with primary key id: a new object is inserted, db.insert returns the row
     * id, say 17, and the Long 17 is passed to processChildren and returned. For other keys an
     * insert returns the key found by reloading, or null when reloadAfterInsert is false.
     */
    public Object saveRecord(JsonObject object, final Object record, Map<String, Object> globalValues, boolean reloadAfterInsert, SQLiteDatabase db)
    {
        Object savedRecord = record;

        // apply values
        object = applyValues(object, globalValues);

        // perform insert
        final ContentValues contentValues = buildContentValues(savedRecord, object, db);
        // Global values are merged into the JSON before the content values are built, so they take
        // part in field matching. defaultContentValues entries are added afterwards and replace
        // any column with the same name.
        final ContentValues extraValues = defaultContentValues(savedRecord, object, db);
        if(extraValues != null)
        {
            contentValues.putAll(extraValues);
        }

        final String primaryKey = getPrimaryKey();
        // Existing rows are updated with the key bound as a string argument, e.g. 17 becomes "17".
        if(savedRecord != null) // existed already
        {
            // do updating
            db.update(this.getTableName(), contentValues, primaryKey + " =  ?", new String[]{String.valueOf(savedRecord)});
        }
        else // new instance
        {
            // do inserting
            if(primaryKey.equals("id"))
            {
                // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, and
                // that value becomes the saved key as a Long.
                long recordId = db.insert(this.getTableName(), null, contentValues);
                savedRecord = recordId;
            }
            else
            {
                db.insert(this.getTableName(), null, contentValues);
                // Without an id key there is no row id to use, so the key can only be recovered by
                // querying with the same key clauses; when reloading is off, savedRecord stays
                // null.
                if(reloadAfterInsert)
                {
                    // reload what we just inserted
                    savedRecord = findExistingRecord(object, db);
                }
            }
        }

        // allow extra saving after persistence
        if(savedRecord != null)
        {
            // processChildren runs only for id-keyed tables that ended up with a key.
            if(primaryKey.equals("id"))
                processChildren(savedRecord, object, db);
        }

        return savedRecord;
    }

    /**
     * Tries each key clause in order and returns the first non-null primary key value found. Null
     * means the object has no usable key or no row matches. When getOrderBy returns null, SQLite
     * decides which of several matches comes first.
     */
    private A findExistingRecord(JsonObject object, SQLiteDatabase db)
    {
        final String primaryKey = getPrimaryKey();
        List<String> clauses = keyClausesFor(object, primaryKey);

        if(clauses != null)
        {
            for(String clause: clauses)
            {
                // query for existing record
                Object record = queryValueInDb(primaryKey, getPrimaryType(), getOrderBy(), clause, db);
                if(record != null)
                {
                    return (A)record;
                }
            }
        }

        return null;
    }

    private List<A> findExistingRecords(JsonArray array, SQLiteDatabase db)
    {
        //  build a list of clauses
        final String primaryKey = getPrimaryKey();
        // Returns a list parallel to array holding each element's existing key, or null. Elements
        // without a usable key and non-object elements stay null, and so does every element when
        // the table is empty. Clause lists are tried round by round: round j queries the j-th
        // clause of every still-unresolved element at once through queryValues.
        List<String> defaultKeys = jsonKeysForProperty(primaryKey);
        List<List<String>> clauseOptions = new ArrayList<List<String>>();
        List<A> recordIds = new ArrayList<A>();

        Boolean noKeys = true;
        // Checking for an empty table first avoids building any clauses when no row could match.
        Boolean hasRecords = hasRecords(db);
        int maxClauseCount = 0;
        for(int i = 0; i < array.size(); i++)
        {
            // Adding at index i, which is always the current end, gives both lists one null slot
            // per element.
            recordIds.add(i, null);
            clauseOptions.add(i, null);
            if(hasRecords)
            {
                JsonElement element = array.get(i);
                if(element.isJsonObject())
                {
                    JsonObject object = element.getAsJsonObject();

                    List<String> clauses = orClausesForJson(object, primaryKey, defaultKeys);
                    if(noKeys && clauses != null)
                    {
                        noKeys = false;
                    }

                    if(clauses != null && clauses.size() > maxClauseCount)
                    {
                        maxClauseCount = clauses.size();
                    }

                    clauseOptions.set(i, clauses);
                }
            }
        }

        // no primary keys to query
        if(noKeys)
        {
            return recordIds;
        }

        // Example with primary key id: three objects, where the second has no key and the third's
        // key is absent from the table, give clausesToUse [id = '5', null, id = '9'] and queried
        // values [5, null, null], so only the first element is updated.
        for(int j = 0; j < maxClauseCount; j++)
        {
            List<String> clausesToUse = new ArrayList<String>();
            Boolean allInsert = true;
            for(int i = 0; i < clauseOptions.size(); i++)
            {
                if(recordIds.get(i) == null)
                {
                    // query for existing record
                    List<String> clauses = clauseOptions.get(i);
                    if(clauses != null && clauses.size() > j)
                    {
                        // add the item to the clauses to use
                        String clause = clauses.get(j);
                        // clausesToUse keeps one entry per element, null where nothing is queried,
                        // so queriedRecords lines up with recordIds by index.
                        clausesToUse.add(i, clause);

                        // ensure we have at least one thing to query
                        if(allInsert && clause != null)
                        {
                            allInsert = false;
                        }
                    }
                    else
                    {
                        clausesToUse.add(i, null);
                    }
                }
                else
                {
                    clausesToUse.add(i, null);
                }
            }

            if(allInsert)
            {
                // all clauses have been used
                return recordIds;
            }

            // Keys already found are never overwritten, because resolved elements get a null
            // clause in later rounds and null results are skipped.
            List<A> queriedRecords = queryValues(primaryKey, getPrimaryType(), getOrderBy(), clausesToUse, db);
            for(int k = 0; k < queriedRecords.size(); k++)
            {
                A queriedRecord = queriedRecords.get(k);
                if(queriedRecord != null)
                {
                    recordIds.set(k, queriedRecord);
                }
            }
        }

        return recordIds;
    }

    private List<String> keyClausesFor(JsonObject object, String primaryKey)
    {
        List<String> defaultKeys = jsonKeysForProperty(primaryKey);
        return orClausesForJson(object, primaryKey, defaultKeys);
    }

    /**
     * Returns at most one clause, which keeps maxClauseCount at 1 or less. An override that
     * returns several clauses makes findExistingRecords and findExistingRecord try them in order.
     */
    public List<String> orClausesForJson(JsonObject object, String primaryKey, List<String> defaultKeys)
    {
        String clause = whereClauseForJson(object, primaryKey, defaultKeys);
        if(clause != null)
        {
            return Arrays.asList(clause);
        }

        return null;
    }

    /**
     * Uses the first key from defaultKeys that is present and not JSON null. For example, with
     * primary key code and JSON value O'Neil it returns code = 'O''Neil', since sqlEscapeString
     * quotes the value and doubles single quotes. Numbers are quoted too, so 5 gives code = '5'.
     */
    public String whereClauseForJson(JsonObject object, String primaryKey, List<String> defaultKeys)
    {
        for(String key: defaultKeys)
        {
            if(object.has(key))
            {
                JsonElement element = object.get(key);
                if(!element.isJsonNull())
                {
                    // build a clause matching the key value
                    String fieldValue = element.getAsString();
                    if(fieldValue != null)
                    {
                        String clause = primaryKey + " = " + DatabaseUtils.sqlEscapeString(fieldValue);
                        return clause;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Counts the whole table; countInDb returns 0 rather than null when no row comes back.
     */
    public Boolean hasRecords(SQLiteDatabase db)
    {
        Integer count = countInDb((String)null, db);
        return count > 0;
    }

    /**
     * Writes each non-null global value into object as a property, replacing any key of the same
     * name, and returns the same object, modified in place. Values of types other than String, the
     * boxed numbers and Boolean are logged and skipped, and null values leave the JSON untouched.
     */
    public JsonObject applyValues(JsonObject object, Map<String, Object> globalValues)
    {
        // add the global values to the object
        if(globalValues != null && object != null)
        {
            for(String key: globalValues.keySet())
            {
                Object value = globalValues.get(key);
                if(value != null)
                {
                    Class objectClass = value.getClass();
                    if(objectClass == String.class)
                    {
                        object.addProperty(key, (String)value);
                    }
                    else if(objectClass == Integer.class || objectClass == int.class)
                    {
                        object.addProperty(key, (Integer)value);
                    }
                    else if(objectClass == Boolean.class || objectClass == boolean.class)
                    {
                        object.addProperty(key, (Boolean)value);
                    }
                    else if(objectClass == Float.class || objectClass == float.class)
                    {
                        object.addProperty(key, (Float)value);
                    }
                    else if(objectClass == Double.class || objectClass == double.class)
                    {
                        object.addProperty(key, (Double)value);
                    }
                    else if(objectClass == Long.class || objectClass == long.class)
                    {
                        object.addProperty(key, (Long)value);
                    }
                    else
                    {
                        Log.d("Unknown Object Type", objectClass.toString());
                    }
                }
            }
        }

        return object;
    }


    /**
     * Maps every sorted field except id to a column of the same name. For each field, the JSON
     * names from jsonKeysForProperty are tried in order, and the first present, non-null one
     * supplies the value, converted by the field's type: booleans become 1 or 0, and Dates go
     * through parseDate to epoch milliseconds. Fields with no value are left out, so an update
     * keeps the stored column and an insert gets the column default.
     */
    public ContentValues buildContentValues(Object existingRecord, JsonObject object, SQLiteDatabase db)
    {
        ContentValues initialValues = new ContentValues();

        // go through each property and save it
        final List<Field> fields = Arrays.asList(getSortedFields());
        for(final Field field : fields)
        {
            // ignore the primary key
            if(field.getName().equals("id"))
            {
                continue;
            }

            // save the field depending on the type
            Class fieldType = field.getType();
            Object fieldValue = null;
            boolean gotValue = false;

            // get the initial field value
            List<String> fieldNames = jsonKeysForProperty(field.getName());

            // gotValue stops later names from overriding the first match. An unknown type also
            // sets it, so such a field ends with no value even if a later name exists.
            for(String fieldName : fieldNames)
            {
                if(!gotValue && object.has(fieldName))
                {
                    JsonElement element = object.get(fieldName);
                    if(!element.isJsonNull())
                    {
                        if(fieldType == String.class)
                        {
                            fieldValue = element.getAsString();
                            gotValue = true;
                        }
                        else if(fieldType == Integer.class || fieldType == int.class)
                        {
                            fieldValue = element.getAsInt();
                            gotValue = true;
                        }
                        else if(fieldType == Boolean.class || fieldType == boolean.class)
                        {
                            // Stored as the Integer 1 or 0, e.g. JSON true becomes 1.
                            fieldValue = element.getAsBoolean() ? 1 : 0;
                            gotValue = true;
                        }
                        else if(fieldType == Float.class || fieldType == float.class)
                        {
                            fieldValue = (Float) element.getAsFloat();
                            gotValue = true;
                        }
                        else if(fieldType == Double.class || fieldType == double.class)
                        {
                            fieldValue = (Double) element.getAsDouble();
                            gotValue = true;
                        }
                        else if(fieldType == Long.class || fieldType == long.class)
                        {
                            fieldValue = element.getAsLong();
                            gotValue = true;
                        }
                        else if(fieldType == Date.class)
                        {
                            Date date = parseDate(field.getName(), element.getAsString());
                            fieldValue = date.getTime();
                            gotValue = true;
                        }
                        else
                        {
                            Log.d("Unknown Type", fieldType.toString());
                            gotValue = true;
                        }
                    }
                }
            }


            // isFieldWritable can veto a field. putContentValue can write the field itself and
            // return true, which skips the default put below.
            if(isFieldWritable(existingRecord, field.getName(), object, fieldValue, db))
            {
                if(!putContentValue(existingRecord, field.getName(), object, fieldValue, initialValues, db))
                {
                    // save this value
                    if(fieldValue != null)
                    {
                        if(fieldValue instanceof String)
                        {
                            initialValues.put(field.getName(), (String)fieldValue);
                        }
                        else if(fieldValue instanceof Integer)
                        {
                            initialValues.put(field.getName(), (Integer)fieldValue);
                        }
                        else if(fieldValue instanceof Boolean)
                        {
                            if((Boolean)fieldValue)
                            {
                                initialValues.put(field.getName(), 1);
                            }
                            else
                            {
                                initialValues.put(field.getName(), 0);
                            }
                        }
                        else if(fieldValue instanceof Float)
                        {
                            initialValues.put(field.getName(), (Float) fieldValue);
                        }
                        else if(fieldValue instanceof Double)
                        {
                            initialValues.put(field.getName(), (Double) fieldValue);
                        }
                        else if(fieldValue instanceof Long)
                        {
                            initialValues.put(field.getName(), (Long) fieldValue);
                        }
                        else if(fieldValue instanceof Date)
                        {
                            initialValues.put(field.getName(), ((Date) fieldValue).getTime());
                        }
                        else
                        {
                            Log.d("Unknown Type", fieldType.toString());
                        }
                    }
                }
            }

        }

        // return the data to save
        return initialValues;
    }

    /**
     * Hook that returns true when it has already placed the value into initialValues; the default
     * writes nothing and lets buildContentValues store fieldValue.
     */
    public boolean putContentValue(Object existingRecord, String field, JsonObject object, Object fieldValue, ContentValues initialValues, SQLiteDatabase db)
    {
        return false;
    }

    /**
     * Hook that decides per field whether the column is written; the default allows every field.
     */
    public boolean isFieldWritable(Object existingRecord, String field, JsonObject object, Object fieldValue, SQLiteDatabase db)
    {
        return true;
    }

    /**
     * Hook for extra columns that saveRecord merges over the built values; null adds none.
     */
    public ContentValues defaultContentValues(Object record, JsonObject object, SQLiteDatabase db)
    {
        return null;
    }

    /**
     * Hook called after each saved id-keyed record that got a key, on the same database handle.
     */
    public void processChildren(Object record, JsonObject object, SQLiteDatabase db)
    {

    }

    /**
     * Hook run once after saveArray has saved a non-empty array.
     */
    public void finishLoading(SQLiteDatabase db)
    {

    }

    // use to order search

    public List<OrderClause> getOrderBy()
    {
        // Null gives key lookups no ORDER BY; an override decides which row's key wins when
        // several match.
        return null;
    }

}
