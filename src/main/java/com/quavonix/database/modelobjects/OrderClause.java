/*
 * Holds one ORDER BY term: the column alone when ascending, with DESC appended otherwise.
 */
package com.quavonix.database.modelobjects;

public class OrderClause
{
    private String column = "";
    private boolean ascending = false;

    public OrderClause(String column, Boolean ascending)
    {
        this.column = column;
        this.ascending = ascending;
    }

    public String toSql()
    {
        if(!ascending)
        {
            return column + " DESC";
        }

        return column;
    }
}
