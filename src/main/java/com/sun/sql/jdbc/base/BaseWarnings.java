package com.sun.sql.jdbc.base;

import java.sql.SQLWarning;
import java.util.ArrayList;

// A result set's warnings
public class BaseWarnings extends ArrayList<SQLWarning> {
}
