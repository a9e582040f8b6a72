/*
 * Builds SQL SELECT statements against the table named by getTableName and turns the resulting
 * Cursor rows into model objects, single column values or counts. Each public entry point either
 * acquires the shared database from DatabaseHelper.instance, runs the matching ...InDb variant and
 * releases it, or runs the ...InDb variant directly on a database the caller already holds. Every
 * query goes through queryCursorForKeys, which emits one plain SELECT for a null list or a single
 * clause, and one single-row SELECT of sub-selects for several clauses. readColumn converts one
 * value according to a requested Type, and readRecord fills the sorted fields of a fresh instance
 * by reflection.
 */
package com.quavonix.database.modelobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quavonix.database.DatabaseHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * T is the model type rebuilt by readRecord; A is the type single column values are handed back
 * as.
 */
public abstract class ModelFinder<T extends ModelObject, A> extends ModelTable
{

    // --------------------------------------------------------------------------------
    // Aggregate value queries
    // --------------------------------------------------------------------------------

    public A queryValue(String column, Type columnType, List<OrderClause> orderBy)
    {
        return queryValueWhere(column, columnType, orderBy, null);
    }

    /**
     * Runs queryValueInDb on the shared database and releases it afterwards; a null result means
     * either that the database was unavailable or that no row matched.
     */
    public A queryValueWhere(String column, Type columnType, List<OrderClause> orderBy, String clause)
    {
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();
        if(!isDatabaseAvailable(db))
        {
            return null;
        }

        A result = queryValueInDb(column, columnType, orderBy, clause, db);
        DatabaseHelper.instance.releaseDatabase(db);

        return result;
    }

    /**
     * Reads column from the first row only, so orderBy picks which row supplies the value; for
     * example, OrderClause("date", false) sorts DESC and returns the largest date. The cursor is
     * closed here, so it never escapes to the caller.
     */
    public A queryValueInDb(String column, Type columnType, List<OrderClause> orderBy, String clause, SQLiteDatabase db)
    {
        Cursor cursor = queryCursorWith(orderBy, clause, column, db);

        A result = null;
        // An empty result leaves result null instead of failing.
        if(cursor.moveToFirst())
        {
            result = readColumn(cursor, column, columnType);
        }
        cursor.close();

        return result;
    }

    /**
     * Looks up one value of column per clause and returns them in clause order, sending at most
     * 1000 clauses per statement. Example: 2500 clauses run as batches 0-999, 1000-1999 and
     * 2000-2499, giving 2500 values. An empty clause list returns an empty list without querying
     * db.
     */
    public List<A> queryValues(String column, Type columnType, List<OrderClause> orderBy, List<String> clauses, SQLiteDatabase db)
    {
        List<A> values = new ArrayList<A>();

        final int MAX_COLUMNS = 1000;
        int index = 0;
        int lastIndex = -1;
        // lastIndex ends the loop if index ever stops advancing; each batch holds at least one
        // clause, so index normally grows by the batch size on every pass.
        while(index != lastIndex && index < clauses.size())
        {
            int endLoc = index + MAX_COLUMNS;
            if(endLoc > clauses.size())
            {
                endLoc = clauses.size();
            }

            // subList is a view into clauses, so the list must not be changed while this batch is
            // in use.
            List<String> splitClauses = clauses.subList(index, endLoc);
            Cursor cursor = queryCursorForKeys(orderBy, splitClauses, column, null, db);
            if(cursor.moveToFirst())
            {
                // A one-clause batch goes through buildQuery, where the column keeps its own name
                // rather than an SQLValue alias, so it is read back under column.
                if(splitClauses.size() == 1)
                {
                    values.add(readColumn(cursor, column, columnType));
                }
                else
                {
                    for(int i = 0; i < splitClauses.size(); i++)
                    {
                        String columnName = "SQLValue" + i;
                        values.add(readColumn(cursor, columnName, columnType));
                    }
                }
            }
            else
            {
                // Only a one-clause batch can reach here, because a SELECT made only of
                // sub-selects always returns exactly one row; the null keeps values aligned with
                // clauses.
                values.add(null);
            }
            lastIndex = index;
            index += splitClauses.size();

            cursor.close();
        }

        return values;
    }

    // --------------------------------------------------------------------------------
    // Data Queries
    // --------------------------------------------------------------------------------

    // for finding a single object

    public T findFirstWhere(String clause)
    {
        // A null orderBy means no ORDER BY, so the row returned is whichever SQLite yields first.
        return findFirst(null, clause);
    }

    /**
     * Loads the first matching record as T, or null when none matches or the database is
     * unavailable.
     */
    public T findFirst(List<OrderClause> orderBy, String clause)
    {
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();
        if(!isDatabaseAvailable(db))
        {
            return null;
        }

        T result = findFirstInDb(orderBy, clause, db);
        DatabaseHelper.instance.releaseDatabase(db);

        return result;
    }

    /**
     * A null clause adds no WHERE, so the first row of the whole table is returned, in orderBy
     * order if one is given.
     */
    public T findFirstInDb(List<OrderClause> orderBy, String clause, SQLiteDatabase db)
    {
        Cursor cursor = queryCursor(orderBy, clause, db);

        T object = null;
        if(cursor.moveToFirst())
        {
            object = readRecord(cursor);
        }
        cursor.close();

        return object;
    }

    // for finding a list of objects

    public List<T> findAll()
    {
        return findList(null, null);
    }

    public List<T> findAllWhere(String clause)
    {
        return findList(null, clause);
    }

    /**
     * Returns null when the database is unavailable but an empty list when nothing matches, so
     * callers can tell the two cases apart.
     */
    public List<T> findList(List<OrderClause> orderBy, String clause)
    {
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();
        if(!isDatabaseAvailable(db))
        {
            return null;
        }

        List<T> result = findListInDb(orderBy, clause, db);
        DatabaseHelper.instance.releaseDatabase(db);

        return result;
    }

    /**
     * Reads every row in cursor order through readRecord; the whole result is built in memory
     * before the cursor closes.
     */
    public List<T> findListInDb(List<OrderClause> orderBy, String clause, SQLiteDatabase db)
    {
        Cursor cursor = queryCursor(orderBy, clause, db);

        List<T> objects = new ArrayList<T>();
        if(cursor.moveToFirst())
        {
            do
            {
                // read in the object
                T object = readRecord(cursor);
                objects.add(object);
            }
            while(cursor.moveToNext());
        }
        cursor.close();

        return objects;
    }

    // for counting  objects

    public Integer countWhere(String clause)
    {
        // The result is an Integer so that null can signal an unavailable database.
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();
        if(!isDatabaseAvailable(db))
        {
            return null;
        }

        Integer result = countInDb(clause, db);
        DatabaseHelper.instance.releaseDatabase(db);

        return result;
    }

    /**
     * Issues SELECT COUNT(*) FROM the table with the optional WHERE; a null clause counts every
     * row. COUNT yields one row, so the 0 default remains only if the cursor is empty.
     */
    public Integer countInDb(String clause, SQLiteDatabase db)
    {
        Cursor cursor = queryCursorFull(null, clause, null, "COUNT", db);

        Integer count = 0;
        if(cursor.moveToFirst())
        {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    // counting multiple objects

    public List<Integer> countEach(List<String> clauses)
    {
        SQLiteDatabase db = DatabaseHelper.instance.acquireDatabase();
        if(!isDatabaseAvailable(db))
        {
            return null;
        }

        List<Integer> result = countEachInDb(clauses, db);
        DatabaseHelper.instance.releaseDatabase(db);

        return result;
    }

    /**
     * Counts rows per clause in batches of up to 1000 and returns one count per clause, in input
     * order. Example: clauses a = 1 and a = 2 become SELECT (SELECT COUNT(*) FROM table WHERE a =
     * 1) as SQLValue0, (SELECT COUNT(*) FROM table WHERE a = 2) as SQLValue1, which could return
     * [3, 0].
     */
    public List<Integer> countEachInDb(List<String> clauses, SQLiteDatabase db)
    {
        List<Integer> counts = new ArrayList<Integer>();

        final int MAX_COLUMNS = 1000;
        int index = 0;
        int lastIndex = -1;
        while(index != lastIndex && index < clauses.size())
        {
            int endLoc = index + MAX_COLUMNS;
            if(endLoc > clauses.size())
            {
                endLoc = clauses.size();
            }

            List<String> splitClauses = clauses.subList(index, endLoc);
            Cursor cursor = queryCursorForKeys(null, splitClauses, null, "COUNT", db);
            if(cursor.moveToFirst())
            {
                if(splitClauses.size() == 1)
                {
                    // A lone clause is a plain COUNT query, and its only column is read by
                    // position.
                    int count = cursor.getInt(0);
                    counts.add(count);
                }
                else
                {
                    for(int i = 0; i < splitClauses.size(); i++)
                    {
                        String columnName = "SQLValue" + i;
                        // The SQLValue alias matches position i within this batch, not the
                        // position within the whole clauses list.
                        int columnIndex = cursor.getColumnIndex(columnName);
                        int count = cursor.getInt(columnIndex);
                        counts.add(count);
                    }
                }
            }
            lastIndex = index;
            index += splitClauses.size();

            cursor.close();
        }

        return counts;
    }

    // building queries

    public Cursor queryCursor(List<OrderClause> orderBy, String clause, SQLiteDatabase db)
    {
        return queryCursorFull(orderBy, clause, null, null, db);
    }


    /**
     * Selects only column instead of *, e.g. SELECT id FROM table WHERE clause.
     */
    public Cursor queryCursorWith(List<OrderClause> orderBy, String clause, String column, SQLiteDatabase db)
    {
        return queryCursorFull(orderBy, clause, column, null, db);
    }

    /**
     * Wraps a single clause in a one-element list so that every query takes the same path; a null
     * clause stays a null list, which produces a SELECT without WHERE.
     */
    private Cursor queryCursorFull(List<OrderClause> orderBy, String clause, String column, String aggregate, SQLiteDatabase db)
    {
        List<String> clauses = null;
        if(clause != null)
        {
            clauses = new ArrayList<String>();
            clauses.add(clause);
        }

        return queryCursorForKeys(orderBy, clauses, column, aggregate, db);
    }

    // several clauses are queried at once as sub-selects named SQLValue0, SQLValue1, ...
    private Cursor queryCursorForKeys(List<OrderClause> orderBy, List<String> clauses, String column, String aggregate, SQLiteDatabase db)
    {
        StringBuilder builder = new StringBuilder();
        // Callers pass either null or a non-empty list; a null list or a single clause becomes one
        // statement built by buildQuery.
        if(clauses == null || clauses.size() <= 1)
        {
            builder.append(buildQuery(orderBy, clauses != null ? clauses.get(0) : null, column, aggregate));
        }
        else
        {
            // Several clauses become one statement with a scalar sub-select per clause, e.g.
            // SELECT (SELECT id FROM table WHERE a = 1) as SQLValue0, (SELECT id FROM table WHERE
            // a = 2) as SQLValue1. SQLite gives each sub-select the value of its first row, or
            // NULL when nothing matches.
            builder.append("SELECT ");
            Boolean firstItem = true;
            String selectHead = buildSelectHead(column, aggregate);
            // The ORDER BY sits inside each sub-select, so it decides which matching row supplies
            // that sub-select's value.
            String selectTail = buildOrderBy(orderBy);
            int index = 0;
            for(String clause : clauses)
            {
                if(firstItem)
                {
                    firstItem = false;
                }
                else
                {
                    builder.append(", ");
                }

                builder.append("(");
                builder.append(selectHead);
                builder.append(" WHERE ");
                builder.append(clause);
                builder.append(selectTail);
                builder.append(") as SQLValue");
                builder.append(index);

                index++;
            }
        }

        // No selection arguments are bound, because all clause text is already inlined in the SQL
        // string.
        Cursor cursor = db.rawQuery(builder.toString(), null);

        return cursor;
    }

    /**
     * Produces, for example, SELECT * FROM table WHERE a = 1 ORDER BY b DESC; the WHERE and ORDER
     * BY parts are empty strings when their inputs are null.
     */
    private String buildQuery(List<OrderClause> orderBy, String clause, String column, String aggregate)
    {
        StringBuilder builder = new StringBuilder();

        // build sql statement

        // build the head
        builder.append(buildSelectHead(column, aggregate));

        // build the where clause
        builder.append(buildWhere(clause));

        // build the order by
        builder.append(buildOrderBy(orderBy));

        return builder.toString();
    }

    /**
     * With column id and aggregate COUNT this gives SELECT COUNT(id) FROM table; with both null it
     * gives SELECT * FROM table.
     */
    private String buildSelectHead(String column, String aggregate)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("SELECT ");
        if(aggregate != null)
        {
            builder.append(aggregate);
            builder.append("(");
        }
        if(column != null)
        {
            builder.append(column);
        }
        else
        {
            builder.append("*");
        }
        if(aggregate != null)
        {
            builder.append(")");
        }
        builder.append(" FROM ");
        builder.append(getTableName());

        return builder.toString();
    }

    /**
     * The leading space lets this part be appended directly after the FROM part.
     */
    private String buildWhere(String clause)
    {
        StringBuilder builder = new StringBuilder();

        if(clause != null)
        {
            builder.append(" WHERE ");
            builder.append(clause);
        }

        return builder.toString();
    }

    /**
     * [OrderClause("name", true), OrderClause("date", false)] gives " ORDER BY name, date DESC".
     * An empty list would still emit " ORDER BY " with nothing after it, so callers pass null for
     * no ordering.
     */
    private String buildOrderBy(List<OrderClause> orderBy)
    {
        StringBuilder builder = new StringBuilder();

        if(orderBy != null)
        {
            builder.append(" ORDER BY ");

            Boolean firstItem = true;
            for(OrderClause orderClause : orderBy)
            {
                if(firstItem)
                {
                    firstItem = false;
                }
                else
                {
                    builder.append(", ");
                }

                builder.append(orderClause.toSql());
            }
        }

        return builder.toString();
    }

    /**
     * Converts the value in column fieldName of the current row according to fieldType, and
     * returns null for SQL NULL. Booleans come from integers, where 0 is false and anything else
     * is true. Date columns are read as strings, parsed with parseDate and returned as epoch
     * milliseconds (a Long), not as a Date. Any other type falls back to the column's SQLite
     * storage class; for example, an INTEGER column becomes an Integer.
     */
    public A readColumn(Cursor cursor, String fieldName, Type fieldType)
    {
        // read the column
        int columnIndex = cursor.getColumnIndex(fieldName);
        Boolean wasNull = cursor.isNull(columnIndex);

        Object value = null;
        if(!wasNull)
        {
            // load the value in the correct format
            if(fieldType == String.class)
            {
                value = cursor.getString(columnIndex);
            }
            else if(fieldType == Integer.class || fieldType == int.class)
            {
                int loadedValue = cursor.getInt(columnIndex);
                value = loadedValue;
            }
            else if(fieldType == Boolean.class || fieldType == boolean.class)
            {
                int loadedValue = cursor.getInt(columnIndex);
                value = loadedValue == 0 ? false : true;
            }
            else if(fieldType == Float.class || fieldType == float.class)
            {
                value = cursor.getFloat(columnIndex);
            }
            else if(fieldType == Double.class || fieldType == double.class)
            {
                value = cursor.getDouble(columnIndex);
            }
            else if(fieldType == Long.class || fieldType == long.class)
            {
                value = cursor.getLong(columnIndex);
            }
            else if(fieldType == Date.class)
            {
                String dateString = cursor.getString(columnIndex);
                Date date = parseDate(fieldName, dateString);
                value = date.getTime();
            }
            else
            {
                int type = cursor.getType(columnIndex);

                switch(type)
                {
                    case Cursor.FIELD_TYPE_NULL:
                        break;

                    case Cursor.FIELD_TYPE_INTEGER:
                        value = cursor.getInt(columnIndex);
                        break;

                    case Cursor.FIELD_TYPE_FLOAT:
                        value = cursor.getFloat(columnIndex);
                        break;

                    case Cursor.FIELD_TYPE_STRING:
                        value = cursor.getString(columnIndex);
                        break;

                    case Cursor.FIELD_TYPE_BLOB:
                        value = cursor.getBlob(columnIndex);
                        break;
                }
            }
        }

        // The cast to A is unchecked, so a mismatch between fieldType and A only appears where the
        // caller uses the value.
        return (A)value;
    }

    /**
     * Creates a fresh instance with createInstance and copies the same-named column into each
     * field from getSortedFields by reflection. Date fields read the column as a long; 0 becomes
     * null and any other number becomes a Date of that many milliseconds. Fields of other types
     * are logged and keep their default value. An IllegalAccessException on one field is printed,
     * and the remaining fields are still filled.
     */
    public T readRecord(Cursor cursor)
    {
        // create the object
        ModelObject object = createInstance();

        // go through each property and set it
        final List<Field> fields = Arrays.asList(getSortedFields());
        for(final Field field : fields)
        {
            try
            {
                // set the field depending on the type
                Class fieldType = field.getType();

                // The column is found by the Java field's name, so each field name must match a
                // column in the query's result.
                int columnIndex = cursor.getColumnIndex(field.getName());
                if(fieldType == String.class)
                {
                    field.set(object, cursor.getString(columnIndex));
                }
                else if(fieldType == Integer.class || fieldType == int.class)
                {
                    field.set(object, cursor.getInt(columnIndex));
                }
                else if(fieldType == Boolean.class || fieldType == boolean.class)
                {
                    field.set(object, cursor.getInt(columnIndex) != 0);
                }
                else if(fieldType == Float.class || fieldType == float.class)
                {
                    field.set(object, cursor.getFloat(columnIndex));
                }
                else if(fieldType == Double.class || fieldType == double.class)
                {
                    field.set(object, cursor.getDouble(columnIndex));
                }
                else if(fieldType == Long.class || fieldType == long.class)
                {
                    field.set(object, cursor.getLong(columnIndex));
                }
                else if(fieldType == Date.class)
                {
                    long date = cursor.getLong(columnIndex);
                    if(date == 0)
                    {
                        field.set(object, null);

                    }
                    else
                    {
                        field.set(object, new Date(cursor.getLong(columnIndex)));
                    }

                }
                else
                {
                    Log.d("Unknown Type", fieldType.toString() + " : " + field.getName());
                }
            }
            catch(IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        // object.id is filled from the id column only when the primary key is named id, so in that
        // case the query must return an id column.
        if(getPrimaryKey().equals("id"))
        {
            // some tables don't use id as a key but some do
            int recordId = cursor.getInt(cursor.getColumnIndex("id"));
            object.id = recordId;
        }

        return (T)object;
    }

}
