/*
 *  STAND-IN for Microsoft SQL Server, which these machines lack: runs the server-side cursor
 *  procedures on the H2 connection it is handed, with H2 doing the work.
 */
package standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

public class SQLServer {

    // Scroll and concurrency options, each beside the JDBC value H2 runs it as.
    private static final int SCROLL[][] = { { 0x1, ResultSet.TYPE_SCROLL_SENSITIVE },
        { 0x4, ResultSet.TYPE_FORWARD_ONLY }, { 0x8, ResultSet.TYPE_SCROLL_INSENSITIVE } };
    private static final int CONCURRENCY[][] = { { 0x1, ResultSet.CONCUR_READ_ONLY },
        { 0x4, ResultSet.CONCUR_UPDATABLE } };

    private final Connection h2;

    // Cursor handle n is cursors.get(n - 1).
    private final List<ResultSet> cursors = new ArrayList<>();

    public SQLServer(Connection h2) {
        this.h2 = h2;
    }

    private static int map(int pairs[][], int from, int value) {
        for (int pair[] : pairs)
            if (pair[from] == value)
                return pair[1 - from];
        return -1;
    }

    // options: handle, scroll option, concurrency option; the last two are answered as granted.
    public List<String> spCursorOpen(int options[], String stmt) throws SQLException {
        ResultSet rs = h2.createStatement(map(SCROLL, 0, options[1]), map(CONCURRENCY, 0, options[2]))
            .executeQuery(stmt);
        cursors.add(rs);
        options[0] = cursors.size();
        options[1] = map(SCROLL, 1, rs.getType());
        options[2] = map(CONCURRENCY, 1, rs.getConcurrency());
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
            columns.add(rs.getMetaData().getColumnName(i));
        if (rs.getType() == ResultSet.TYPE_SCROLL_SENSITIVE)
            columns.add("ROWSTAT");
        return columns;
    }

    // Answers the row the cursor lands on, or null; INFO (0x100), the row number and count.
    public Object[] spCursorFetch(int cursor, int fetchType, int rowNum, int nRows, List<SQLWarning> messages)
            throws SQLException {
        ResultSet rs = cursors.get(cursor - 1);
        if (fetchType == 0x100) {
            int row = rs.isAfterLast() ? -1 : rs.getRow();
            rs.last();
            int count = rs.getRow();
            if (row < 0)
                rs.afterLast();
            else
                rs.absolute(row);
            return new Object[] { (row < 0) ? count + 1 : row, count };
        }
        rs.setFetchSize(nRows);
        boolean found = (fetchType == 0x1) ? rs.first() : (fetchType == 0x2) ? rs.next()
            : (fetchType == 0x4) ? rs.previous() : (fetchType == 0x8) ? rs.last()
            : (fetchType == 0x10) ? rs.absolute(rowNum) : rs.relative(rowNum);
        if (rs.getWarnings() != null)
            messages.add(rs.getWarnings());
        rs.clearWarnings();
        if (!found)
            return null;
        int columns = rs.getMetaData().getColumnCount();
        Object row[] = new Object[(rs.getType() == ResultSet.TYPE_SCROLL_SENSITIVE) ? columns + 1 : columns];
        // A keyset cursor reads each row again: rowstat 1 when it is there, 2 when it was deleted.
        if (row.length > columns) {
            try {
                rs.refreshRow();
                row[columns] = 1;
            } catch (SQLException e) {
                if (e.getErrorCode() != 2000)   // H2: No data is available
                    throw e;
                row[columns] = 2;
            }
        }
        for (int i = 0; i < columns; i++)
            row[i] = rs.getObject(i + 1);
        return row;
    }

    // opType: 1 update, 2 delete, 4 insert, with the values that are not null.
    public void spCursor(int cursor, int opType, Object values[]) throws SQLException {
        ResultSet rs = cursors.get(cursor - 1);
        if (opType == 2) {
            rs.deleteRow();
            return;
        }
        if (opType == 4)
            rs.moveToInsertRow();
        for (int i = 0; values != null && i < values.length; i++)
            if (values[i] != null)
                rs.updateObject(i + 1, values[i]);
        if (opType == 4) {
            rs.insertRow();
            rs.moveToCurrentRow();
        } else {
            rs.updateRow();
        }
    }

    public void spCursorClose(int cursor) throws SQLException {
        cursors.get(cursor - 1).getStatement().close();
    }
}
