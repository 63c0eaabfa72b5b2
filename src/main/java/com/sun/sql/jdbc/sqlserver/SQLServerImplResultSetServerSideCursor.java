package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.sqlserver.tds.TDSRPCCursorExecuteRequest;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  Subclass of SQLServerImplResultSet that is specifically used for server-side cursor
 *  based result sets.
 *
 * @see         java.sql.ResultSet 
 * @see         SQLServerImplResultSet
 */
public class SQLServerImplResultSetServerSideCursor extends SQLServerImplResultSet {

    private	static	String	footprint = 
        "$Revision:   3.6.1.3  $";

    // Cursor execute request from which this result set was created.
    TDSRPCCursorExecuteRequest      tdsCursorRequest;

    // boolean to keep track of where the cursor is positioned in the result
    // set when we are looking at a single row at a time.
    boolean                         positionedOnValidRow;

    // Contains the updated column value for positioned delete/updates.
    private BaseData updatedValues[];    // Use array so we can set number of columns on demand.
    private int numUpdatedValues     = 0;

    private boolean		onInsertRow = false;

    /**
     * Return this object to its pooled starting state. cancelUpdates also clears the insert-row
     * flag, so a reused object never starts out on the insert row.
     */
    public void reset() {

        super.reset();

        tdsCursorRequest        = null;
        positionedOnValidRow    = false;    
        cancelUpdates();
    }
        
    /**
     * Calls initialize method of the base class and keeps the cursor request.
     * @param tdsCursorRequest    cursor execute request associated with this result set
     */
    public void initialize(TDSRPCCursorExecuteRequest tdsCursorRequest) {           
        super.initialize(tdsCursorRequest);
        this.tdsCursorRequest = tdsCursorRequest;
        
    }    

    /**
     * Close and return this object to the connection's pool. It is reset before being pooled, so
     * the next user finds no cursor request or pending updates.
     */
    public void close() throws SQLException {

            // Close the resultset if it was not already closed
            if(!isClosed) {
                // Skip a second internal close when the result set is already closed; the reset
                // and return to the pool still happen.
                internalClose();
            }

        // Reset the state of the result set object
            reset();
       
            //Now put the object back in the pool
            getConnection().putImplResultSetServerSideCursor(this);
    }
        
    /**
     * The statement's max-rows limit is passed along with the new row count.
     */
    public void setFetchSize(int rows) {        
        tdsCursorRequest.setFetchSize(implStatement.getMaxRows(),rows);
    }

    public int getConcurrency() {
        return tdsCursorRequest.getConcurrency();
    }

    public int getScrollType() {
        return tdsCursorRequest.getScrollTypeToReport();
    } 

    /**
     * Clear pending updates so values set on the previous row do not carry into the new insert.
     */
    public void prepareInsertRow() throws SQLException {
        cancelUpdates();
        onInsertRow = true;
    }

    /**
     * Pending updated values take precedence over fetched data. columnIndex is 1-based, so column
     * 1 maps to updatedValues[0].
     */
    public BaseData getData(int columnIndex, int baseDataClass) throws SQLException
    {
        //Return a pending updated value if any; throw error if we are on insert row,
        //otherwise return the normal data
        if((numUpdatedValues != 0) && (updatedValues != null) && (updatedValues[columnIndex - 1] != null))
                return updatedValues[columnIndex - 1];
        // On the insert row, a column with no value set has no server data behind it, so reading
        // it raises error 6098 with the column index.
        if(onInsertRow)
        {
            String msgArgs[] = { Integer.toString(columnIndex) };
            throw exceptions.getException(6098, msgArgs);
        }
        return super.getData(columnIndex, baseDataClass);
    }

    // Returns true if the fetch is successful , else returns false.
    public boolean fetchAtPosition(int rowNumber) throws SQLException {

        if (isClosed)
            return false;

            // Forward-only result sets use the base class; scrollable ones ask the server cursor
            // for the absolute row.
            if (this.getScrollType() == ResultSet.TYPE_FORWARD_ONLY)
            return super.fetchAtPosition(rowNumber);
            else
            return tdsRequest.fetchAbsolute(rowNumber, warnings);
    }

    /**
     * When max rows is non-zero, the base class handles navigation in this and every method below.
     * Only when it is 0 is the server cursor moved directly.
     */
    protected boolean isCursorPositionValid() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.isCursorPositionValid();
        else
            return positionedOnValidRow;
    }

    protected boolean next() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.next();

        if (isClosed) {
            return false;
        }

        if (tdsCursorRequest.fetchNext(warnings)) {
            positionedOnValidRow = true;
            // Update the row position only for FORWARD ONLY ResultSet
            if (getScrollType() == ResultSet.TYPE_FORWARD_ONLY) {
                // Scrollable cursors get their row number from the server in getRow, so only
                // forward-only cursors count rows here.
                cursorPosition++;
            }
            return true;
        }

        // Close the FORWARD ONLY ResultSet if there are no more rows
        if (getScrollType() == ResultSet.TYPE_FORWARD_ONLY) {
            // A forward-only cursor cannot move back, so it is closed once the rows run out.
            internalClose();
        }

        positionedOnValidRow = false;
        return false;
    }

    protected boolean previous() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.previous();

        if(isClosed) {
            return false;
        }

        if (tdsCursorRequest.fetchPrevious(warnings)) {
            positionedOnValidRow = true;
            return true;
        }

        positionedOnValidRow = false;
        return false;
    }

    protected boolean first() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.first();

        if(isClosed) {
            return false;
        }

        if (tdsCursorRequest.fetchFirst(warnings)) {
            positionedOnValidRow = true;
            return true;
        }

        positionedOnValidRow = false;
        return false;
    }

    protected boolean last() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.last();

        if(isClosed) {
            return false;
        }

        if (tdsCursorRequest.fetchLast(warnings)) {
            positionedOnValidRow = true;
            return true;
        }

        positionedOnValidRow = false;
        return false;
    }

    protected void beforeFirst() throws SQLException {

        if (implStatement.getMaxRows() != 0)
        {
            super.beforeFirst();
            return;
        }

        if(isClosed) {
            return;
        }

        tdsCursorRequest.positionBeforeFirst(warnings);
        positionedOnValidRow = false;
        return;
    }

    protected void afterLast() throws SQLException {
        if (implStatement.getMaxRows() != 0)
        {
            super.afterLast();
            return;
        }

        if(isClosed) {
            return;
        }

        tdsCursorRequest.positionAfterLast(warnings);
        positionedOnValidRow = false;

        return;
    }

    protected boolean absolute(int row) throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.absolute(row);

        if(isClosed) {
            return false;
        }

        // JDBC row numbers start at 1 from either end, so absolute(0) is rejected with error 6041.
        if(row == 0) {
            throw exceptions.getException(6041, "HY107");
        }

        if (tdsCursorRequest.fetchAbsolute(row, warnings)) {
            positionedOnValidRow = true;
            return true;
        }

        positionedOnValidRow = false;
        return false;
    }

    protected boolean relative(int rows) throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.relative(rows);

        if(isClosed) {
            return false;
        }

        // A relative move needs a current row to count from. This also makes refreshRow fail when
        // the cursor is not on a row.
        if(!positionedOnValidRow) {
            throw exceptions.getException(6042, "HY109");
        }

        if (tdsCursorRequest.fetchRelative(rows, warnings)) {
            positionedOnValidRow = true;
            return true;
        }

        positionedOnValidRow = false;
        return false;
    }

    protected int getRow() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.getRow();

        if(isClosed) {
            return 0;
        }

        if (getScrollType() == ResultSet.TYPE_FORWARD_ONLY)
            return cursorPosition;
        else
            return  tdsCursorRequest.getCurrentPosition(warnings);
    }

    protected boolean isAfterLast() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.isAfterLast();

        if (this.getScrollType() == ResultSet.TYPE_FORWARD_ONLY) {
            // For forward-only cursors, a non-zero count means at least one row was fetched. Not
            // being on a row after that means the end was passed.
            if((cursorPosition != 0) && (!positionedOnValidRow) ) {  // If the first fetch has happened
                return true;        // and cursor is not on a row then we are past the last
            }
            else {
                return false;
            }
        }
        else {
            if(isClosed) {
                return false;
            }
            return tdsCursorRequest.isAfterLastRow(warnings);
        }
    }

    protected boolean isBeforeFirst() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.isBeforeFirst();

        if (this.getScrollType() == ResultSet.TYPE_FORWARD_ONLY) {
            if(cursorPosition == 0) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            if(isClosed) {
                return false;
            }
            return tdsCursorRequest.isBeforeFirstRow(warnings);
        }

    }

    protected boolean isFirst() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.isFirst();

        if(isClosed) {
            return false;
        }

        return tdsCursorRequest.isOnFirstRow(warnings);
    }

    protected boolean isLast() throws SQLException {
        if (implStatement.getMaxRows() != 0)
            return super.isLast();

        if(isClosed) {
            return false;
        }

        return tdsCursorRequest.isOnLastRow(warnings);
    }

    protected void refreshRow() throws SQLException {
        if (implStatement.getMaxRows() != 0)
        {
            super.refreshRow();
            return;
        }
        // Re-fetch the current row from the server cursor.
        if(this.relative(0))
        {
            return;
        }
    }

    public boolean onDeletedRow() throws SQLException {

        if (tdsCursorRequest.usingNativeUpdatability())
            return tdsCursorRequest.onDeletedRow();

        // If we get this far, then we are operating on a keyset cursor.  In a keyset
        // cursor, if the row has been deleted, the rowstat column will have a value
        // of 2.

        if (this.getScrollType() != ResultSet.TYPE_SCROLL_SENSITIVE) {
            // Only scroll sensitive cursors report deleted rows
            return false;
        } else {

            if((this.getData(tdsCursorRequest.getRowstatOrdinal(), 4).getInteger(exceptions)) == 2)
                return true;
            else
                return false;
        }
    }

    public void cancelUpdates() {
        // The array is kept for reuse and only its entries are cleared.
        if(updatedValues != null) {
            for (int i = 0; i < updatedValues.length; i++) {
                updatedValues[i] = null;    
            }
        }
        numUpdatedValues = 0;

        onInsertRow = false;
    }


    /**
     * The array is sized to the cursor's current column count and grows only when columnIndex is
     * past its end. numUpdatedValues counts calls, not distinct columns.
     */
    public void updateData(int columnIndex, BaseData val) throws SQLException {
        // For now, keep things simple.  Just create the array to the needed number of columns.

        if(updatedValues == null) {
            updatedValues = new BaseData[tdsCursorRequest.currentNativeColumns.size()];				
        }
        else if(columnIndex > updatedValues.length) {
            BaseData temp[] = new BaseData[tdsCursorRequest.currentNativeColumns.size()];

            for (int i = 0; i < updatedValues.length; i++) {
                temp[i] = updatedValues[i];    
            }
            updatedValues = temp;
        }

        updatedValues[columnIndex -1]= val;
        numUpdatedValues++;
    }

    // Row change operations: 1 = update, 2 = delete, 4 = insert
    public void updateRow() throws SQLException {

        // When no column was updated, nothing is sent to the server.
        if (numUpdatedValues > 0)
        {                
            tdsCursorRequest.submitRowChange(1, updatedValues, warnings);
        }
    }


    public void deleteRow() throws SQLException {
        tdsCursorRequest.submitRowChange(2, null, warnings);
    }


    public void insertRow() throws SQLException {
        if (numUpdatedValues > 0)
        {
            tdsCursorRequest.submitRowChange(4, updatedValues, warnings);
        }
        else
        {
            // With no values set, the insert is still submitted, but with no column data.
            tdsCursorRequest.submitRowChange(4, null, warnings);
        }
    }


}
