/*
 * Holds a statement's connection and its maxRows limit, which result sets read through getMaxRows.
 */
package com.sun.sql.jdbc.sqlserver;

// A statement of a connection
public class SQLServerImplStatement {

    public final SQLServerImplConnection implConnection;

    // 0 = no limit
    private int maxRows;

    public SQLServerImplStatement(SQLServerImplConnection implConnection) {
        this.implConnection = implConnection;
    }

    public int getMaxRows() {
        return maxRows;
    }

    /**
     * The value is stored as given, with no range check.
     */
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
}
