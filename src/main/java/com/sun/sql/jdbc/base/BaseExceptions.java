/*
 * Builds SQLExceptions whose vendor code is a message number and whose text is that number's entry
 * in the Messages bundle, formatted with optional arguments.
 */
package com.sun.sql.jdbc.base;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 *  SQLExceptions with a message number as vendor code and its text from Messages.properties.
 */
public class BaseExceptions {

    private static final ResourceBundle messages =
        ResourceBundle.getBundle("com.sun.sql.jdbc.base.Messages");

    public SQLException getException(int number, String sqlState) {
        return getException(number, sqlState, null);
    }

    public SQLException getException(int number, String msgArgs[]) {
        return getException(number, "HY000", msgArgs);
    }

    private SQLException getException(int number, String sqlState, String msgArgs[]) {
        // The bundle key is the number as decimal text, so 6042 looks up key "6042". The overload
        // taking an SQLState passes no arguments; the other one always uses HY000.
        String text = MessageFormat.format(messages.getString(Integer.toString(number)), (Object[]) msgArgs);
        return new SQLException(text, sqlState, number);
    }
}
