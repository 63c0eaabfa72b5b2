package com.sun.sql.jdbc.base;

import java.sql.SQLException;

// One column value
public class BaseData {

    public final Object value;

    public BaseData(Object value) {
        this.value = value;
    }

    // The value as an int: a whole number, or a string of digits.
    public int getInteger(BaseExceptions exceptions) throws SQLException {
        try {
            return Integer.parseInt(toString());
        } catch (NumberFormatException e) {
            String msgArgs[] = { toString() };
            throw exceptions.getException(6099, msgArgs);
        }
    }

    public String toString() {
        return String.valueOf(value);
    }
}
