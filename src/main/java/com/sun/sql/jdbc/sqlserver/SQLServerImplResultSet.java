package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.jdbc.sqlserver.tds.TDSRPCCursorExecuteRequest;

import java.sql.SQLException;

/**
 *  Result set over a cursor request. Navigation shows the first max rows, moving through fetchAtPosition.
 */
public class SQLServerImplResultSet {

    protected boolean isClosed = true;

    // Row number of the current row; 0 before the first row, -1 after the last.
    protected int cursorPosition;

    protected SQLServerImplStatement implStatement;
    private SQLServerImplConnection implConnection;
    protected TDSRPCCursorExecuteRequest tdsRequest;

    protected BaseExceptions exceptions = new BaseExceptions();
    protected BaseWarnings warnings = new BaseWarnings();

    // The connection is kept, so that a closed result set can go back to its pool.
    public void reset() {
        tdsRequest = null;
        implStatement = null;
        cursorPosition = 0;
        warnings.clear();
    }

    public void initialize(TDSRPCCursorExecuteRequest tdsRequest) {
        this.tdsRequest = tdsRequest;
        implStatement = tdsRequest.implStatement;
        implConnection = implStatement.implConnection;
        cursorPosition = 0;
        isClosed = false;
    }

    protected void internalClose() throws SQLException {
        tdsRequest.close();
        isClosed = true;
    }

    public SQLServerImplConnection getConnection() {
        return implConnection;
    }

    // Column columnIndex (from 1) of the request's current row.
    public BaseData getData(int columnIndex, int baseDataClass) throws SQLException {
        return new BaseData(tdsRequest.currentRow[columnIndex - 1]);
    }

    // Reads the next row.
    public boolean fetchAtPosition(int rowNumber) throws SQLException {
        return tdsRequest.fetchNext(warnings);
    }

    // Below 1 stands before the first row; a row that is missing or past max rows, after the last.
    private boolean moveTo(int row) throws SQLException {
        if (row < 1)
            cursorPosition = 0;
        else
            cursorPosition = (row <= implStatement.getMaxRows() && fetchAtPosition(row)) ? row : -1;
        return cursorPosition > 0;
    }

    protected boolean isCursorPositionValid() throws SQLException {
        return cursorPosition > 0;
    }

    protected boolean next() throws SQLException {
        return cursorPosition >= 0 && moveTo(cursorPosition + 1);
    }

    protected boolean previous() throws SQLException {
        return (cursorPosition < 0) ? last() : moveTo(cursorPosition - 1);
    }

    protected boolean first() throws SQLException {
        return moveTo(1);
    }

    protected boolean last() throws SQLException {
        int row = 0;
        while (moveTo(row + 1))
            row++;
        return moveTo(row);
    }

    protected void beforeFirst() throws SQLException {
        cursorPosition = 0;
    }

    protected void afterLast() throws SQLException {
        cursorPosition = -1;
    }

    // A negative row counts back from the last row.
    protected boolean absolute(int row) throws SQLException {
        if (row < 0) {
            last();
            row += cursorPosition + 1;
        }
        return moveTo(row);
    }

    protected boolean relative(int rows) throws SQLException {
        if (cursorPosition < 1)
            throw exceptions.getException(6042, "HY109");
        return moveTo(cursorPosition + rows);
    }

    protected int getRow() throws SQLException {
        return Math.max(cursorPosition, 0);
    }

    protected boolean isAfterLast() throws SQLException {
        return cursorPosition < 0;
    }

    protected boolean isBeforeFirst() throws SQLException {
        return cursorPosition == 0;
    }

    protected boolean isFirst() throws SQLException {
        return cursorPosition == 1;
    }

    protected boolean isLast() throws SQLException {
        int row = cursorPosition;
        if (row < 1)
            return false;
        boolean last = !moveTo(row + 1);
        moveTo(row);
        return last;
    }

    protected void refreshRow() throws SQLException {
        relative(0);
    }
}
