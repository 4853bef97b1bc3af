/*
 * Pairs a column name and type with a value. All three fields are public and non-final, so any
 * holder of the object may change them.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

/**
 * One column of a table: its name, the Java type that decides the SQL type and how the cursor is
 * read, and the value last read for it.
 */
public class DBColumn {
	public String columnName;
	public Object columnValue;
	public Class<?> columnType;

	public DBColumn(String columnName, Object columnValue, Class<?> columnType) {
		this.columnName = columnName;
		this.columnValue = columnValue;
		this.columnType = columnType;
	}
}
