package com.quavonix.database.modelobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quavonix.database.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The ModelTable class extends the field mapper and adds the methods needed
 * to create, upgrade and persist a SQLite Table for an object.
 *
 * @param <T> The model object type for the SQLite table this maps.
 * @param <A> The type of the model objects primary key.  When the class does not define a primary key the primary type
 *            defaults to ```long```.
 */
public abstract class ModelTable<T extends ModelObject, A> extends FieldMapper{

    //region Table Methods

    /**
     * Returns whether a custom primary key column is created with
     * ```AUTOINCREMENT```.  This is off by default; inheriting model objects
     * may override this to turn it on.
     *
     * @return
     *      Flag that defines when a primary key should be incremented.
     */
    public boolean isAutoIncrement(){
        return false;
    }

    //endregion

    //region CRUD Methods
    
    /**
     * Creates the data table using the fields defined for this class.
     *
     * @param db The database connection that was opened in read/write mode.
     */
    public void createTable(SQLiteDatabase db) {
        // Check if the database is open or null
        if( !isDatabaseAvailable(db) )
            return;

        // Create the builder for the creation statement
        StringBuilder builder = new StringBuilder();

        // Append the create table statement start
        builder.append("CREATE TABLE ")
                .append(getTableName())
                .append(" ( ");

        // Create the append control variables
        Boolean first = true;
        Boolean primarySet = false;

        // Check if there was a custom primary key assigned
        String pk = getPrimaryKey();

        //region Data Detection Vars

        // Create the field list for ensuring that fields are unique
        List<String> fieldsAdded = new ArrayList<>();

        // Create model object fields and loop them
        for (Field field : getSortedFields()) {
            // Get the SQL type for this field within the table
            String fieldSQLType = getSqlType(field.getType());

            // Check if the field is a Column
            if ( fieldSQLType != null && !field.getName().equals("id") && !fieldsAdded.contains( field.getName() ) ) {

                // Single field added
                fieldsAdded.add( field.getName() );

                // Check the existing items
                if( first ){
                    first = false;
                } else{
                    builder.append(", ");
                }

                // Append the field names
                builder.append(field.getName())
                        .append(" ")
                        .append(fieldSQLType);

                // Check if the primary key is set
                if (!primarySet && field.getName().equals( pk ) ) {
                    // Set the primary key has been set
                    primarySet = true;

                    // Append the primary key
                    builder.append(" PRIMARY KEY");
                    if(isAutoIncrement())
                        builder.append(" AUTOINCREMENT");
                } else {
                    /**
                     * Check for and add any default values that have been
                     * specified for database columns.
                     */
                    String defaultValue = null;
                    try {
                        defaultValue = getSqlDefaultValue(field);
                    } catch (IllegalAccessException e) {

                    }
                    if (defaultValue != null) {
                        builder.append(" DEFAULT ").append(defaultValue);
                    }
                }
            }
        }
        //endregion

        // Check if a primary key was set
        if (!primarySet) {
            // If there were fields added add a comma
            if (!first) {
                builder.append(", ");
            }

            // Append the primary key
            builder.append("id INTEGER PRIMARY KEY AUTOINCREMENT");
        }

        // Append the close parenthesis
        builder.append(" )");

        // Log the table creation
        Log.d("SQL Create", builder.toString());

        // Execute the create table statement
        db.execSQL(builder.toString());
    }

    /**
     * Upgrades the database table for this object.  This method will inspect
     * the current schema of the SQLite database and add any fields that were
     * created within this object that were not previously in the database.
     * When the table does not exist yet it is created.
     * <p/>
     * <b>NOTE:</b> SQLite does not have the ability to drop any columns,
     * so if a field was removed this method will not do anything for that
     * column.
     *
     * @param db The SQLite database object to upgrade.
     */
    public void upgradeTable(SQLiteDatabase db) {
        // Check if the database is open or null
        if( !isDatabaseAvailable(db) )
            return;

        // Check if a table already exists
        if( !tableExists(db) ){
            createTable(db);
            // we don't need to do any other upgrading so return.
            return;
        }

        // Get a cursor so we can inspect the fields
        Cursor c = db.rawQuery("SELECT * FROM " + getTableName(), null);

        // Create the fields list to test if a field exists already
        List<String> fields = new ArrayList<>();
        try{
            // Add all existing columns
            fields.addAll( Arrays.asList( c.getColumnNames() ) );
        }finally {
            // Close the cursor
            c.close();
        }

        // Loop the current model object fields
        for (Field field : getSortedFields()) {
            // Get the field type
            String sqlType = getSqlType(field.getType());

            // Check if the field is a Column
            if ( sqlType != null && !field.getName().equals("id") && !fields.contains(field.getName()) ) {
                // Add the field to the list of fields
                fields.add(field.getName());

                // Build the add column statement
                StringBuilder sql = new StringBuilder()
                        .append("ALTER TABLE ")
                        .append(getTableName())
                        .append(" ADD COLUMN ")
                        .append(field.getName())
                        .append(" ")
                        .append(sqlType);

                // Check for and add a default value
                String defaultValue = null;
                try {
                    defaultValue = getSqlDefaultValue(field);
                } catch (IllegalAccessException e) {

                }
                if (defaultValue != null) {
                    sql.append(" DEFAULT ").append(defaultValue);
                }

                // Log the SQL creation statement
                Log.d("SQL Upgrade", sql.toString());

                // Run the alter table statement
                db.execSQL(sql.toString());
            }
        }
    }

    /**
     * Returns the field default value in a SQL friendly string. This is
     * used for setting the database column default value.
     *
     * @param field The field to get the SQL default value for.
     * @return The SQL friendly default value.
     * @throws IllegalAccessException Thrown by the Field Value Getters in
     *                                Reflection.
     */
    public String getSqlDefaultValue(Field field) throws IllegalAccessException {
        // Get the current object field value
        Object value = getFieldValue(field);

        // If the value is null we return null
        if( value == null )
            return null;

        // Get the type to test against
        Class<?> type = field.getType();

        if (type == String.class) {
            return "'" + ((String) value).replace("'", "''") + "'";
        } else if (type == Integer.class || type == int.class) {
            return value+"";
        } else if (type == Boolean.class || type == boolean.class) {
            // Get the boolean value
            boolean dValue = (Boolean) value;

            if(dValue)
            {
                return "1";
            }
            else
            {
                return "0";
            }
        } else if (type == Float.class || type == Float.TYPE) {
            return value+"";
        } else if (type == Double.class || type == Double.TYPE) {
            return value+"";
        } else if (type == Long.class || type == long.class) {
            return value+"";
        } else if (type == Date.class) {
            // Dates are stored as their time in milliseconds
            return ((Date) field.get(this)).getTime()+"";
        } else {
            Log.d("Unknown Type", type.toString());
        }

        return null;
    }

    /**
     * Tests if the database exists before attempting to execute any methods
     * on it.  A database that is not open is logged but still reported as
     * usable.
     *
     * @param db  The database object to test.
     * @return If the database should can be used.
     */
    public boolean isDatabaseAvailable( SQLiteDatabase db ){
        if (db == null) {
            Log.d(getClass().getSimpleName(), "Database Not Found");
            return false;
        }else if(!db.isOpen()){
            Log.d(getClass().getSimpleName(), "Database is Closed");
            return true;
        }
        return true;
    }

    /**
     * Checks if the table for this object exists in the given database or not.
     * <p/>
     * This method is useful for populating data only when a table
     * is not present in the database.
     *
     * @return Returns true if the table exists or false if the table does not exist.
     */
    public boolean tableExists(SQLiteDatabase db) {
        // Check if the database is open or null
        if( !isDatabaseAvailable(db) )
            return false;

        // Setup a cursor query for the table exists test
        String query = "SELECT 1 FROM sqlite_master WHERE type = ? AND name = ?";
        Cursor cursor = db.rawQuery(query,
                new String[]{"table", getTableName()});

        // If there were no rows return false
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        // Return the count
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    //endregion

    //region Save Methods

    /**
     * Saves this model object into the database by inserting a new row.
     */
    public void save(){
        // Get the database to persist the object to
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();

        // Check if the database is open or null
        if( !isDatabaseAvailable(db) )
            return;

        // Use the insert row method to save the object
        insertRow( db );

        // Release the database object
        DatabaseHelper.instance.releaseDatabase(db);
    }

    /**
     * Persists this model object to the given database object.  This method will force an insert into the database even
     * if the model object id is set.
     * <p>
     * When the primary key is ```id``` the new row id is stored in the model object.
     *
     * @param db
     *      The database to persist the model object to.
     */
    public void insertRow( SQLiteDatabase db ){

        // Check if the primary key is id
        if( getPrimaryKey().equals("id") ){
            // Update the model object id
            id = db.insert(getTableName(), null, toContentValues());
        }else{
            db.insert(getTableName(), null, toContentValues());
        }
    }

    //endregion

    //region Update Methods

    /**
     * Updates this model objects content in the database.  If the object does not exist nothing will happen.  The
     * selection key will be the primary key column and the object that's equivalent will have its columns updated.
     */
    public void update(){
        // Get the database to persist the object to
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();

        // Check if the database is open or null
        if( !isDatabaseAvailable(db) )
            return;

        // Use the update row method to save the object
        updateRow( db );

        // Release the database object
        DatabaseHelper.instance.releaseDatabase(db);
    }

    /**
     * Updates the row of this model object, selected by its primary key, on
     * the given database.
     *
     * @param db
     *      The database to update the object on.
     */
    public void updateRow( SQLiteDatabase db ){

        db.update(
                getTableName(),
                toContentValues(),
                getPrimaryKey() + " =  ?",
                new String[] {
                        String.valueOf(getPrimaryValue())
                }
        );
    }

    /**
     * Updates all of the records in the list in the database as a single
     * transaction making this method much faster than updating records
     * one by one.
     *
     * @param records The list of records to make all updated in the database.
     */
    public void updateAll(final List<T> records) {
        runInTransaction(new Transaction() {
            @Override
            public void execute(SQLiteDatabase db) {
                for (ModelObject record : records) {
                    record.updateRow(db);
                }
            }

            @Override
            public void finish() {

            }
        });
    }

    //endregion

    //region Delete Methods

    /**
     * Deletes this record from the database.
     *
     */
    public void delete(){
        // Get the database to persist the object to
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();

        // Check if the database is open or null
        if( !isDatabaseAvailable(db) )
            return;

        // Use the delete row method to remove the object
        deleteRow( db );

        // Release the database object
        DatabaseHelper.instance.releaseDatabase(db);
    }

    /**
     * Delete a record using the given database.
     *
     * @param db The database to make the deletion on.
     */
    public void deleteRow( SQLiteDatabase db ) {
        db.delete(
                getTableName(),
                getPrimaryKey() + " =  ?",
                new String[] {
                        String.valueOf(getPrimaryValue())
                }
        );
    }

    /**
     * Deletes the list of model objects as a single transaction to make it
     * much faster than doing individual deletes.
     *
     * @param models The model objects to delete from the database.
     */
    public void deleteAll(final List<T> models) {
        runInTransaction(new Transaction() {
            @Override
            public void execute(SQLiteDatabase db) {
                for (ModelObject model: models) {
                    model.deleteRow(db);
                }
            }

            @Override
            public void finish() {

            }
        });
    }

    /**
     * Deletes any values from this ModelObject's table using the given SQL
     * ```WHERE``` statement.
     *
     * @param where The SQL ```WHERE``` condition of the values that will be deleted, or null to delete all values.
     */
    public void deleteWhere(String where) {
        // Get the database to persist the object to
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();

        // Check if the database is open or null
        if( !isDatabaseAvailable(db) )
            return;

        // Use the execute delete method
        executeDelete( where , db );

        // Release the database object
        DatabaseHelper.instance.releaseDatabase(db);
    }

    /**
     * Executes the delete query on the given database object.
     *
     * @param where The delete where statement value.
     * @param db The database to execute the delete on.
     */
    public void executeDelete( String where, SQLiteDatabase db ){
        StringBuilder sql = new StringBuilder();

        // Append the delete statement
        sql.append("DELETE FROM ").append(getTableName());

        // Check if a where statement exists
        if (where != null)
            sql.append(" WHERE ").append(where);

        // Execute the SQL
        db.execSQL(sql.toString());
    }

    //endregion

    //region Transaction Runner Methods

    /**
     * Internal interface definition for the work run inside a transaction
     * and the callback run once it is done.
     */
    private interface Transaction {
        void finish();
        void execute(SQLiteDatabase db);
    }

    /**
     * Helper method that runs the given transaction in the database and
     * calls its finish callback afterwards.
     *
     * @param transaction The transaction to run.
     */
    private void runInTransaction(Transaction transaction) {
        // Open the database connection
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();

        // Check if the database is open or null
        if( !isDatabaseAvailable(db) ){
            // Finish the transaction
            transaction.finish();
            return;
        }

        // Begin the transaction
        db.beginTransaction();

        try {
            // Execute the transaction
            transaction.execute(db);

            // Mark the transaction as successful
            db.setTransactionSuccessful();
        } finally {
            // End the transaction
            db.endTransaction();

            // Release the open database
            DatabaseHelper.instance.releaseDatabase(db);
        }

        // Finish the transaction
        transaction.finish();
    }

    //endregion
}
