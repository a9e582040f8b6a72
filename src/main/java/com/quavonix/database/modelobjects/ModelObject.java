package com.quavonix.database.modelobjects;

import java.lang.reflect.Field;

/**
 * The model object is the base object that defines a SQLite object and provides the  core methods needed to
 * persist it to the device.
 */
public abstract class ModelObject extends ModelPersister{

    //region Object Methods

    /**
     * toString method with SQLite Sorted Columns.
     * <p>
     * This method returns a formatted string with the object class name and then the column name followed by the
     * columns value, printing ```null``` for null values.
     * <p>
     * The class columns are sorted alphabetically.
     *
     * @return The object formatted as a string for debugging.
     */
    @Override
    public String toString() {
        // Create the string builder
        StringBuilder value = new StringBuilder();

        // Add the name of the class we are in
        value.append("\n"+getClass().getSimpleName()+" (");

        // Check the primary key value
        String pk = getPrimaryKey();

        // When the key is the default id add it
        if( pk .equalsIgnoreCase( "id") ) {
            value.append("\n"+pk+" = "+String.valueOf(id));
        }

        for(Field field: getSortedFields()) {
            // Check if the Field is a Column
            if (getSqlType(field.getType()) != null && !field.getName().equals("id") ) {

                // Add the name of the field
                value.append("\n" + field.getName() + " = ");

                // set the field value to null initially
                Object o = null;

                // place the exception handling around getting the field value
                try {
                    // Get the field value
                    o = getFieldValue(field);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // If the value is null we need to append it otherwise add the value
                if (o == null) {
                    value.append("null");
                } else {
                    value.append(String.valueOf(o));
                }
            }
        }

        // Add the end parenthesis and return
        value.append("\n)");

        return value.toString();
    }

    //endregion

}
