package com.sun.sql.jdbc.sqlserver;

import java.util.ArrayDeque;

import standin.SQLServer;

/**
 *  A connection: the server its requests talk to, and its pool of closed server-side cursor result sets.
 */
public class SQLServerImplConnection {

    public final SQLServer server;

    private final ArrayDeque<SQLServerImplResultSetServerSideCursor> pool = new ArrayDeque<>();

    public SQLServerImplConnection(SQLServer server) {
        this.server = server;
    }

    public void putImplResultSetServerSideCursor(SQLServerImplResultSetServerSideCursor resultSet) {
        pool.push(resultSet);
    }

    public SQLServerImplResultSetServerSideCursor getImplResultSetServerSideCursor() {
        return pool.isEmpty() ? new SQLServerImplResultSetServerSideCursor() : pool.pop();
    }
}
