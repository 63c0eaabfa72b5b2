/*
 * Tests SQLServerImplResultSetServerSideCursor against a fresh in-memory H2 table of four rows
 * (ids 1 to 4, names n1 to n4), reached through the SQLServer object. A keyset updatable cursor is
 * opened before each test. The tests cover navigation, position queries, column values, refresh,
 * deletes, updates, inserts, maxRows, fetch size and reuse of a closed result set from the
 * connection's pool. The sql helper reads and changes the table directly, so tests can check what
 * reached the database and make changes the cursor has not seen.
 */
package com.sun.sql.jdbc.sqlserver;

import static java.sql.ResultSet.*;
import static org.junit.Assert.*;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.sqlserver.tds.TDSRPCCursorExecuteRequest;
import java.sql.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import standin.SQLServer;

public class SQLServerImplResultSetServerSideCursorTest {

    private static final String NAME = "SELECT name FROM item WHERE id = ?";

    private Connection h2;
    private SQLServerImplStatement statement;
    private SQLServerImplResultSetServerSideCursor rs;

    @Before
    public void setUp() throws SQLException {
        // The unnamed in-memory URL gives each connection its own database, so the table is new
        // for every test.
        h2 = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer");
        sql("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))");
        for (int id = 1; id <= 4; id++)
            sql("INSERT INTO item VALUES (?, ?)", id, "n" + id);
        statement = new SQLServerImplStatement(new SQLServerImplConnection(new SQLServer(h2)));
        open(TYPE_SCROLL_SENSITIVE, CONCUR_UPDATABLE);
    }

    private String sql(String sql, Object... values) throws SQLException {
        PreparedStatement ps = h2.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            ps.setObject(i + 1, values[i]);
        // Returns the first column of the first row, or null for an update or an empty result. A
        // lookup of a deleted id therefore gives null.
        ResultSet rows = ps.execute() ? ps.getResultSet() : null;
        return (rows != null && rows.next()) ? rows.getString(1) : null;
    }

    /**
     * Each call opens a new request and takes a result set from the pool, replacing rs; the
     * previous result set is not closed here.
     */
    private void open(int type, int concurrency) throws SQLException {
        TDSRPCCursorExecuteRequest request = new TDSRPCCursorExecuteRequest(statement, "SELECT id, name FROM item",
            type, concurrency);
        request.execute();
        rs = statement.implConnection.getImplResultSetServerSideCursor();
        rs.initialize(request);
    }

    /**
     * Fails the test when the move found no row, then reads column 1 as an int.
     */
    private int id(boolean moved) throws SQLException {
        assertTrue(moved);
        return rs.getData(1, 4).getInteger(rs.exceptions);
    }

    private String name() throws SQLException {
        return rs.getData(2, 4).toString();
    }

    /**
     * Compares the vendor code and SQLState as one string, e.g. "6042 HY109".
     */
    private static void assertError(String numberAndState, ThrowingRunnable call) {
        SQLException e = assertThrows(SQLException.class, call);
        assertEquals(numberAndState, e.getErrorCode() + " " + e.getSQLState());
    }

    @Test
    public void open() throws SQLException {
        assertEquals(TYPE_SCROLL_SENSITIVE, rs.getScrollType());
        assertEquals(CONCUR_UPDATABLE, rs.getConcurrency());
        open(TYPE_FORWARD_ONLY, CONCUR_READ_ONLY);
        assertEquals(TYPE_FORWARD_ONLY, rs.getScrollType());
        assertEquals(CONCUR_READ_ONLY, rs.getConcurrency());
    }

    @Test
    public void forwardOnlyNextReadsEveryRowThenCloses() throws SQLException {
        open(TYPE_FORWARD_ONLY, CONCUR_READ_ONLY);
        for (int row = 1; row <= 4; row++) {
            assertEquals(row, id(rs.next()));
            assertEquals(row, rs.getRow());
        }
        assertFalse(rs.next());
        // A forward-only cursor is expected to close itself once next runs past the last row.
        assertTrue(rs.isClosed && rs.isAfterLast());
    }

    @Test
    public void scrolling() throws SQLException {
        assertEquals(4, id(rs.last()));
        assertEquals(3, id(rs.previous()));
        assertEquals(1, id(rs.first()));
        assertEquals(2, id(rs.absolute(2)));
        // With four rows, absolute(-2) is the second row from the end (id 3), and relative(-2)
        // from there reaches id 1.
        assertEquals(3, id(rs.absolute(-2)));
        assertEquals(1, id(rs.relative(-2)));
        rs.beforeFirst();
        assertEquals(1, id(rs.next()));
        rs.afterLast();
        assertEquals(4, id(rs.previous()));
        // Row 0 is rejected with 6041 instead of moving before the first row. relative needs a
        // current row, so it fails after afterLast with 6042.
        assertError("6041 HY107", () -> rs.absolute(0));
        rs.afterLast();
        assertError("6042 HY109", () -> rs.relative(1));
    }

    @Test
    public void position() throws SQLException {
        assertTrue(rs.isBeforeFirst() && !rs.isCursorPositionValid());
        rs.first();
        assertTrue(rs.isFirst() && !rs.isLast() && rs.isCursorPositionValid());
        rs.last();
        assertTrue(rs.isLast() && rs.getRow() == 4);
        rs.afterLast();
        // After the last row getRow gives 0, not 5.
        assertTrue(rs.isAfterLast() && !rs.isBeforeFirst() && rs.getRow() == 0);
    }

    @Test
    public void columnValues() throws SQLException {
        rs.absolute(2);
        assertEquals("n2", name());
        rs.updateData(2, new BaseData("pending"));
        assertEquals("pending", name());
        rs.prepareInsertRow();
        // On the insert row, a column that has not been set can't be read and fails with 6098.
        assertError("6098 HY000", () -> rs.getData(2, 4));
    }

    @Test
    public void refreshShowsAChangeMadeOnTheServer() throws SQLException {
        rs.absolute(2);
        // The change is made outside the cursor, so only the refresh makes it visible through rs.
        sql("UPDATE item SET name = ? WHERE id = ?", "changed", 2);
        rs.refreshRow();
        assertEquals("changed", name());
    }

    @Test
    public void deletedRowsShowAsDeleted() throws SQLException {
        rs.absolute(3);
        sql("DELETE FROM item WHERE id = ?", 3);
        // Before the refresh the cursor still holds the row as fetched, so it is not shown as
        // deleted; the refresh rereads the row and finds it gone. On the scroll-insensitive cursor
        // below, the mark comes from the cursor's own deleteRow.
        assertFalse(rs.onDeletedRow());
        rs.refreshRow();
        assertTrue(rs.onDeletedRow());
        open(TYPE_SCROLL_INSENSITIVE, CONCUR_UPDATABLE);
        rs.absolute(1);
        rs.deleteRow();
        assertTrue(rs.onDeletedRow());
    }

    @Test
    public void updateRowAndCancelUpdates() throws SQLException {
        rs.absolute(2);
        rs.updateData(2, new BaseData("two"));
        rs.updateRow();
        assertEquals("two", sql(NAME, 2));
        rs.updateData(2, new BaseData("dropped"));
        rs.cancelUpdates();
        // cancelUpdates drops the pending value, so the second updateRow leaves the stored name as
        // two.
        rs.updateRow();
        assertEquals("two", sql(NAME, 2));
    }

    @Test
    public void deleteRow() throws SQLException {
        rs.absolute(2);
        rs.deleteRow();
        assertNull(sql(NAME, 2));
    }

    @Test
    public void insertRow() throws SQLException {
        rs.prepareInsertRow();
        rs.updateData(1, new BaseData(5));
        rs.updateData(2, new BaseData("n5"));
        rs.insertRow();
        assertEquals("n5", sql(NAME, 5));
    }

    @Test
    public void maxRowsShowsOnlyTheFirstRows() throws SQLException {
        // With maxRows 2, next stops after row 2 and last lands on row 2, although the table has
        // four rows.
        statement.setMaxRows(2);
        rs.next();
        assertEquals(2, id(rs.next()));
        assertFalse(rs.next());
        assertTrue(rs.isAfterLast());
        assertEquals(2, id(rs.last()));
        assertTrue(rs.isLast() && rs.getRow() == 2);
    }

    @Test
    public void fetchSizeIsNoMoreThanMaxRows() throws SQLException {
        statement.setMaxRows(2);
        rs.setFetchSize(10);
        // A fetch size of 10 is capped at maxRows 2 on the request.
        assertEquals(2, rs.tdsCursorRequest.fetchSize);
    }

    @Test
    public void closeReturnsTheResetObjectToThePool() throws SQLException {
        SQLServerImplResultSetServerSideCursor closed = rs;
        TDSRPCCursorExecuteRequest request = rs.tdsCursorRequest;
        // The pending insert-row value must not survive close: the pooled object reopened below
        // reads n1 from row 1.
        rs.prepareInsertRow();
        rs.updateData(2, new BaseData("pending"));
        rs.close();
        // close also closes the server cursor, so fetching through the old request fails.
        assertThrows(SQLException.class, () -> request.fetchFirst(closed.warnings));
        open(TYPE_SCROLL_SENSITIVE, CONCUR_UPDATABLE);
        // The reopened result set is the same object, taken back from the pool.
        assertSame(closed, rs);
        rs.first();
        assertEquals("n1", name());
    }
}
