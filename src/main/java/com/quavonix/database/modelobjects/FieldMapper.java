package com.quavonix.database.modelobjects;

import android.content.ContentValues;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The field mapper abstract class is the base class for the actual object definition that defines how each field maps
 * to a column in the SQLite database.  This class is a base implementation object that enables extending classes to
 * define how the SQLite database is created and persisted from the developer model classes.
 *
 * @param <T> The model object type for the SQLite table this maps.
 * @param <A> The type of the model objects primary key.  When the class does not define a primary key the primary type
 *            defaults to ```long```.
 */
public abstract class FieldMapper <T extends ModelObject, A> {

    //region Table Definition Methods

    /**
     * Wraps the given value in a new mutable list.
     *
     * @param value
     *      The value to add to the list.
     * @return
     *      A list containing only the given value.
     */
    public List<String> jsonKeysForProperty(String value){
        List<String> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    /**
     * This method returns the list of fields sorted in alphabetical order.  This method is useful for only working
     * with the records fields where SQLite Columns will be created.  The returned fields list does not contain any
     * support static fields that are generated from the Java Compiler.
     *
     * @return
     *      A sorted list of the fields to be persisted to the SQLite Table in alphabetical order.
     */
    public Field[] getSortedFields(){
        if( sortedFields == null){
            // Create the unsorted field vector
            Vector<Field> unsortedFields = new Vector<Field>();

            // Loop all the subclass fields
            for( Field field: getClass().getFields() ){
                // Check if the field is not a support field
                if(
                        field.getName().equals( "id" ) && !getPrimaryKey().equals( "id" ) ||
                                field.getName().equals( "serialVersionUID" ) ||
                                field.getName().startsWith( "$" )
                        ){
                    // Skip the support fields
                    continue;
                }else{
                    // Add the valid field
                    unsortedFields.add(field);
                }
            }

            // Convert it to a sorted field array
            sortedFields = new Field[ unsortedFields.size() ];
            // Copy the fields from the vector
            unsortedFields.copyInto(sortedFields);

            /**
             * Now sort the array using a Comparator that case insensitively
             * compares the different Field names.
             */
            Arrays.sort(sortedFields, new Comparator() {
                @Override
                public int compare(Object first, Object second) {
                    return compareFields((Field) first,(Field) second);
                }

                public int compareFields(Field first, Field second) {
                    return first.getName().compareToIgnoreCase(second.getName());
                }
            });
        }
        return sortedFields;
    }

    /**
     * This methods returns the database table name for the subclass. If the subclass does not override this method
     * then the table name will be the same name as the class.
     *
     * @return The database table name for this subclass.
     */
    public String getTableName() {
        return getClass().getSimpleName();
    }

    /**
     * This method returns the class type for the primary key object.  When a custom primary key field is defined,
     * the type of that field is returned.  When no custom key is defined, the type is ```Long```.
     *
     * @return
     *      The type of the Primary Key object.
     */
    public Type getPrimaryType(){
        if( primaryType == null ){
            // Get the primary key name
            String pk = getPrimaryKey();

            if( pk.equalsIgnoreCase("id") ){
                primaryType = Long.class;
            }else{
                for( Field field : getSortedFields() ){
                    if( pk.equalsIgnoreCase( field.getName() ) ){
                        primaryType = field.getType();
                        break;
                    }
                }
            }
        }
        return primaryType;
    }

    /**
     * This method returns the name of the primary key field.  The primary key is the public field named after the
     * class followed by ```ID```; if there is no such field we default to using ```id```.
     *
     * @return The name of the primary key objects field.
     */
    public String getPrimaryKey(){
        if( primaryKey == null ){
            String pk = getClass().getSimpleName()+"ID";
            for( Field field : getClass().getFields() ){
                if( pk.equalsIgnoreCase( field.getName() ) ){
                    primaryKey = field.getName();
                    break;
                }
            }
            if( primaryKey == null ){
                // There was no primary key object the class must be using `id`
                primaryKey = "id";
            }
        }
        return primaryKey;
    }

    /**
     * This method returns the primary key value of this SQLite record object.
     *
     * @return
     *      The primary key object for this record.
     */
    public A getPrimaryValue(){
        // Get the primary key name
        String pk = getPrimaryKey();

        for( Field field : getSortedFields() ){
            if( pk.equalsIgnoreCase( field.getName() ) ){
                try {
                    return getFieldValue( field );
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return (A) Long.valueOf( id );
    }

    /**
     * Gets the value of the given field according to it's type.  This method allows for easier access to fields without
     * the need for reflection to know what method to call to get the value.
     *
     * @param field
     *            The field to get the value for.
     * @return
     *            Returns the value of the field.
     * @throws IllegalAccessException
     *            Thrown by the Field Value Getters in Reflection.
     */
    public A getFieldValue(Field field) throws IllegalAccessException {
        /**
         * Get the type for this field so we can use the value in the correct
         * context.
         */
        Class<?> type = field.getType();

        if (type == String.class) {
            //noinspection unchecked
            return (A) field.get(this);
        } else if (type == Integer.class || type == int.class) {
            //noinspection unchecked
            return (A) field.get(this);
        } else if (type == Boolean.class || type == boolean.class) {
            //noinspection unchecked
            return (A) field.get(this);
        } else if (type == Float.class || type == Float.TYPE) {
            //noinspection unchecked
            return (A) field.get(this);
        } else if (type == Double.class || type == Double.TYPE) {
            //noinspection unchecked
            return (A) field.get(this);
        } else if (type == Long.class || type == long.class) {
            //noinspection unchecked
            return (A) field.get(this);
        } else if (type == Date.class) {
            //noinspection unchecked
            return (A) field.get(this);
        } else {
            Log.d("Unknown Type", type.toString());
        }

        return null;
    }

    /**
     * This method returns the SQL type for the given field type.  If the field is not one of the standard types then the
     * method returns a null value.
     *
     * @param type
     *      The data type for the object field.
     *
     * @return
     *      The SQL type for the field type.
     */
    public String getSqlType(Class<?> type) {
        if (type == String.class)
            return "TEXT";
        else if (type == Integer.class || type == Integer.TYPE)
            return "INTEGER";
        else if (type == Boolean.class || type == Boolean.TYPE)
            return "INTEGER";
        else if (type == Float.class || type == Float.TYPE)
            return "REAL";
        else if (type == Double.class || type == Double.TYPE)
            return "REAL";
        else if (type == Long.class || type == long.class)
            return "REAL";
        else if (type == Date.class)
            return "REAL";
        else {
            Log.d("Unknown Type", type.toString());
        }

        return null;
    }

    //endregion

    //region Data Persistence Methods

    /**
     * Creates a database friendly {@link ContentValues} object from this
     * instance.
     *
     * @return Returns a SQLite friendly ContentValues object containing
     * the element data from this record.
     */
    public ContentValues toContentValues() {
        // Create the content values object
        ContentValues values = new ContentValues();

        for (Field field : getSortedFields()) {
            // Check if the Field is a Column
            if (!field.getName().equals("id") && getSqlType(field.getType()) != null ) {
                try {
                    /**
                     * Get the type for this field so we can use the value in
                     * the correct context.
                     */
                    Class<?> type = field.getType();

                    // Get the field value for this column
                    Object value = getFieldValue(field);

                    // If the value is null skip it otherwise add it to the values
                    if (value == null) {

                    } else if (type == String.class) {
                        values.put(field.getName(), (String) value);
                    } else if (type == Integer.class || type == Integer.TYPE) {
                        values.put(field.getName(), (Integer) value);
                    } else if (type == Boolean.class || type == Boolean.TYPE) {
                        // Check if the boolean is true or false
                        if( (Boolean)value ){
                            values.put(field.getName(), Integer.valueOf(1) );
                        }else{
                            values.put(field.getName(), Integer.valueOf(0));
                        }
                    } else if (type == Float.class || type == Float.TYPE) {
                        values.put(field.getName(), (Float) value);
                    } else if (type == Double.class || type == Double.TYPE) {
                        values.put(field.getName(), (Double) value);
                    } else if (type == Long.class || type == long.class) {
                        values.put(field.getName(), (Long) value);
                    } else if (type == Date.class) {
                        values.put(field.getName(), ((Date) value).getTime());
                    } else {
                        Log.d("Unknown Type", type.toString());
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return values;
    }

    /**
     * Parses the given date string using the date format returned for the given key.
     *
     * @param key
     *      The key used to select the date format.
     * @param value
     *      The date string to parse.
     * @return
     *      The parsed date, or null when the string could not be parsed.
     */
    public Date parseDate(String key, String value){
        SimpleDateFormat format = new SimpleDateFormat(getDateFormat(key));
        Date date;
        try {
            date = format.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    /**
     * Creates a new model object of the type this mapper maps.
     *
     * @return
     *      The new model object.
     */
    public abstract T createInstance();

    /**
     * Returns the date format used to parse dates for the given key.
     *
     * @param key
     *      The key of the date being parsed.
     * @return
     *      The date format pattern.
     */
    public String getDateFormat(String key){
        return "yyyy-MM-dd'T'HH:mm:ssz";
    }

    /**
     * The row id used as the primary key when no custom primary key field is
     * defined.
     */
    public long id;

    /**
     * Private instance variable for storing the sorted fields
     */
    private Field[] sortedFields;

    /**
     * Private variable for storing the primary type of this ModelObject
     */
    private Type primaryType;

    /**
     * Private variable for storing the primary key name for the model
     */
    private String primaryKey;

    //endregion
}
