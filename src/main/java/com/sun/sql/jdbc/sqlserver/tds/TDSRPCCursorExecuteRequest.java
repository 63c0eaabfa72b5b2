/*
 * Wraps one server cursor for a statement. The constructor turns the JDBC type and concurrency
 * into scroll and concurrency options. execute opens the cursor and records the handle and the
 * granted options in cursorOptions. Every later fetch, info query, row change and close goes to
 * the connection's SQLServer by that handle. Each fetch clears the deleted flag and, when it finds
 * a row, replaces currentRow. execute must come first, since the handle and currentNativeColumns
 * are set only there.
 */
package com.sun.sql.jdbc.sqlserver.tds;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.jdbc.sqlserver.SQLServerImplStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import standin.SQLServer;

/**
 *  Opens a server-side cursor for a statement, then fetches, changes rows and closes through it.
 */
public class TDSRPCCursorExecuteRequest {

    // Scroll options, concurrency options and fetch types
    private static final int KEYSET = 0x1, FORWARD_ONLY = 0x4, STATIC = 0x8, READ_ONLY = 0x1, OPTIMISTIC = 0x4;
    /**
     * These are fetch types. INFO asks the server for the row number and row count without moving
     * the cursor.
     */
    private static final int FIRST = 0x1, NEXT = 0x2, PREV = 0x4, LAST = 0x8, ABSOLUTE = 0x10, RELATIVE = 0x20,
        INFO = 0x100;

    public final SQLServerImplStatement implStatement;
    private final String sql;

    // Cursor handle, scroll option and concurrency option, as asked for and then as granted.
    private final int cursorOptions[] = new int[3];

    // A keyset cursor's rowstat column is last.
    public List<String> currentNativeColumns;
    public Object currentRow[];

    // Rows asked for per fetch
    public int fetchSize;

    private boolean deletedRow;

    /**
     * Any type other than forward-only or scroll-insensitive becomes a keyset cursor, and any
     * concurrency other than updatable becomes read-only. cursorOptions[0] stays 0 until execute.
     */
    public TDSRPCCursorExecuteRequest(SQLServerImplStatement implStatement, String sql, int type, int concurrency) {
        this.implStatement = implStatement;
        this.sql = sql;
        cursorOptions[1] = (type == ResultSet.TYPE_FORWARD_ONLY) ? FORWARD_ONLY
            : (type == ResultSet.TYPE_SCROLL_INSENSITIVE) ? STATIC : KEYSET;
        cursorOptions[2] = (concurrency == ResultSet.CONCUR_UPDATABLE) ? OPTIMISTIC : READ_ONLY;
    }

    private SQLServer server() {
        return implStatement.implConnection.server;
    }

    public void execute() throws SQLException {
        // The server writes the handle into cursorOptions[0] and replaces the requested options
        // with the ones it granted. getScrollTypeToReport and getConcurrency then report those
        // granted options.
        currentNativeColumns = server().spCursorOpen(cursorOptions, sql);
    }

    public int getScrollTypeToReport() {
        return (cursorOptions[1] == FORWARD_ONLY) ? ResultSet.TYPE_FORWARD_ONLY
            : (cursorOptions[1] == STATIC) ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public int getConcurrency() {
        return (cursorOptions[2] == OPTIMISTIC) ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY;
    }

    // True, with the row kept as the current row, when the server returned one.
    private boolean fetch(int fetchType, int rowNum, BaseWarnings warnings) throws SQLException {
        // A fetch that finds no row leaves currentRow as it was, so getData still reads the last
        // row fetched.
        Object row[] = server().spCursorFetch(cursorOptions[0], fetchType, rowNum, fetchSize, warnings);
        deletedRow = false;
        if (row != null)
            currentRow = row;
        return row != null;
    }

    public boolean fetchFirst(BaseWarnings warnings) throws SQLException {
        return fetch(FIRST, 0, warnings);
    }

    public boolean fetchNext(BaseWarnings warnings) throws SQLException {
        return fetch(NEXT, 0, warnings);
    }

    public boolean fetchPrevious(BaseWarnings warnings) throws SQLException {
        return fetch(PREV, 0, warnings);
    }

    public boolean fetchLast(BaseWarnings warnings) throws SQLException {
        return fetch(LAST, 0, warnings);
    }

    public boolean fetchAbsolute(int row, BaseWarnings warnings) throws SQLException {
        return fetch(ABSOLUTE, row, warnings);
    }

    public boolean fetchRelative(int rows, BaseWarnings warnings) throws SQLException {
        return fetch(RELATIVE, rows, warnings);
    }

    public void positionBeforeFirst(BaseWarnings warnings) throws SQLException {
        // Absolute position 0 finds no row but leaves the server cursor before the first row.
        fetch(ABSOLUTE, 0, warnings);
    }

    public void positionAfterLast(BaseWarnings warnings) throws SQLException {
        // Moving to the last row and then one row further leaves the cursor after the last row.
        fetch(LAST, 0, warnings);
        fetch(NEXT, 0, warnings);
    }

    // Row number (0 before the first row, count + 1 after the last) and row count.
    private int[] info(BaseWarnings warnings) throws SQLException {
        Object info[] = server().spCursorFetch(cursorOptions[0], INFO, 0, 0, warnings);
        // The server answers two Integers. After the last of three rows the answer is {4, 3};
        // before the first row it is {0, 3}.
        return new int[] { (Integer) info[0], (Integer) info[1] };
    }

    public int getCurrentPosition(BaseWarnings warnings) throws SQLException {
        int info[] = info(warnings);
        // After the last row the server reports count + 1, which maps to 0. For example, {4, 3}
        // gives 0 and {2, 3} gives 2.
        return (info[0] > info[1]) ? 0 : info[0];
    }

    public boolean isBeforeFirstRow(BaseWarnings warnings) throws SQLException {
        return info(warnings)[0] == 0;
    }

    public boolean isAfterLastRow(BaseWarnings warnings) throws SQLException {
        int info[] = info(warnings);
        return info[0] > info[1];
    }

    public boolean isOnFirstRow(BaseWarnings warnings) throws SQLException {
        return getCurrentPosition(warnings) == 1;
    }

    public boolean isOnLastRow(BaseWarnings warnings) throws SQLException {
        int info[] = info(warnings);
        // An empty cursor reports {0, 0}, which the first test rejects, so an empty cursor is
        // never on a last row.
        return info[0] > 0 && info[0] == info[1];
    }

    public void setFetchSize(int maxRows, int rows) {
        // A positive maxRows caps the fetch size: maxRows 2 with rows 10 gives 2, while maxRows 0
        // keeps 10.
        fetchSize = (maxRows > 0 && rows > maxRows) ? maxRows : rows;
    }

    public int getRowstatOrdinal() {
        // For a keyset cursor the server appends ROWSTAT after the query's columns. Its 1-based
        // ordinal therefore equals the list size; for id, name, ROWSTAT it is 3.
        return currentNativeColumns.size();
    }

    public boolean usingNativeUpdatability() {
        // Any granted scroll option other than keyset counts as native updatability.
        return cursorOptions[1] != KEYSET;
    }

    // The current row was deleted through this cursor, which has not moved since.
    public boolean onDeletedRow() {
        return deletedRow;
    }

    // op: 1 update, 2 delete, 4 insert; values that are not set are not sent.
    public void submitRowChange(int op, BaseData values[], BaseWarnings warnings) throws SQLException {
        // Each BaseData is unwrapped to its value and null entries stay null, so the server leaves
        // those columns unchanged. A null array sends no values.
        Object data[] = (values == null) ? null : new Object[values.length];
        for (int i = 0; data != null && i < data.length; i++)
            data[i] = (values[i] == null) ? null : values[i].value;
        server().spCursor(cursorOptions[0], op, data);
        // Only a delete marks the row as deleted. Any other change, or the next fetch, clears the
        // mark.
        deletedRow = (op == 2);
    }

    public void close() throws SQLException {
        // Closing the server cursor for this handle makes later fetches through it fail, as the
        // pool test expects.
        server().spCursorClose(cursorOptions[0]);
    }
}
