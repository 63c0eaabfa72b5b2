/*
 * Builds an in-memory H2 table in SQL Server mode, wraps that connection in the SQLServer object
 * behind a statement, and drives server-side cursor result sets opened by open. The first cursor
 * inserts three rows and is closed. A second cursor, obtained through
 * getImplResultSetServerSideCursor, reads every row, moves to the last, updates row 1, deletes row
 * 2 and reports each step through print.
 */
package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.sqlserver.tds.TDSRPCCursorExecuteRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.SQLServer;

// Inserts, walks, updates and deletes rows through a keyset updatable cursor on the SQL Server stand-in.
public class CursorExample {

    public static void main(String args[]) throws SQLException {
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:example;MODE=MSSQLServer");
        h2.createStatement().execute("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))");
        SQLServerImplStatement statement = new SQLServerImplStatement(new SQLServerImplConnection(new SQLServer(h2)));

        // The table starts empty, so this first cursor is only used for insertRow. Each loop pass
        // fills a fresh insert row with id i + 1 and a name, giving ids 1, 2 and 3.
        SQLServerImplResultSetServerSideCursor rs = open(statement);
        String names[] = { "apple", "pear", "plum" };
        for (int i = 0; i < names.length; i++) {
            rs.prepareInsertRow();
            rs.updateData(1, new BaseData(i + 1));
            rs.updateData(2, new BaseData(names[i]));
            rs.insertRow();
        }
        rs.close();

        // Reopening runs the SELECT again, so the new cursor sees the three inserted rows.
        rs = open(statement);
        while (rs.next())
            print("next", rs);
        rs.last();
        print("last", rs);
        rs.absolute(1);
        rs.updateData(2, new BaseData("apricot"));
        rs.updateRow();
        rs.cancelUpdates();
        // refreshRow rereads row 1 from the server, so print shows what updateRow stored rather
        // than only the value set locally.
        rs.refreshRow();
        print("updated", rs);
        rs.absolute(2);
        rs.deleteRow();
        // onDeletedRow is read after refreshRow has fetched row 2 again from the server.
        rs.refreshRow();
        System.out.println("deleted row 2, onDeletedRow: " + rs.onDeletedRow());
        rs.close();
    }

    /**
     * Each call opens a new scroll-sensitive, updatable server cursor over all item rows. execute
     * must run before initialize, because the request gets its cursor handle from the open.
     */
    static SQLServerImplResultSetServerSideCursor open(SQLServerImplStatement statement) throws SQLException {
        TDSRPCCursorExecuteRequest request = new TDSRPCCursorExecuteRequest(statement,
            "SELECT id, name FROM item", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        request.execute();
        SQLServerImplResultSetServerSideCursor rs = statement.implConnection.getImplResultSetServerSideCursor();
        rs.initialize(request);
        return rs;
    }

    /**
     * Prints the step label, the row number and both column values of the current row.
     */
    static void print(String step, SQLServerImplResultSetServerSideCursor rs) throws SQLException {
        System.out.println(step + ": row " + rs.getRow() + " = " + rs.getData(1, 4) + ", " + rs.getData(2, 4));
    }
}
