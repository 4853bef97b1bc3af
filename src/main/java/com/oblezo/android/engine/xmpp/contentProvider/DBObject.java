/*
 * Base for row objects. Subclasses create empty instances, export their fields as ContentValues
 * and read them back from a column list, while put writes one value into ContentValues under the
 * column's declared Java type.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;

import java.util.List;

public abstract class DBObject {	
	public long _id;

	
	public DBObject(){	}

	public abstract DBObject createNewObject();
	
	public abstract ContentValues getValues();
	
	public abstract void setValues(List<DBColumn> dbColumnList);
	
	/**
	 * Any non-zero int, including a negative one, counts as true.
	 */
	public boolean intToBoolean(int i){
		if(i != 0) return true;
		else return false;
	}
	
	/**
	 * object must be the boxed form of the declared type, or the cast throws ClassCastException.
	 * The checked exception is thrown only for a null or unlisted type. A null object stores SQL
	 * NULL.
	 */
	public void put(ContentValues contentValues, DBColumn dbColumn, Object object) throws UnsupportedDBClassException{
		if (dbColumn.columnType == int.class) {
			contentValues.put(dbColumn.columnName, (Integer) object);
		} else if (dbColumn.columnType == long.class) {
			contentValues.put(dbColumn.columnName, (Long) object);
		} else if (dbColumn.columnType == String.class) {
			contentValues.put(dbColumn.columnName, (String) object);
		} else if (dbColumn.columnType == byte[].class) {
			contentValues.put(dbColumn.columnName, (byte[]) object);
		} else if (dbColumn.columnType == double.class) {
			contentValues.put(dbColumn.columnName, (Double) object);
		} else if (dbColumn.columnType == short.class) {
			contentValues.put(dbColumn.columnName, (Short) object);
		} else if (dbColumn.columnType == float.class) {
			contentValues.put(dbColumn.columnName, (Float) object);
		} else  if (dbColumn.columnType == null) {
			throw new UnsupportedDBClassException("The class type is not set");
		} else {
			throw new UnsupportedDBClassException("This class type is not supported: "+ dbColumn.columnType.getName());
		}
	}

	/**
	 * Being an inner class, it can only be created through an enclosing DBObject instance.
	 */
	public class UnsupportedDBClassException extends Exception {
		public UnsupportedDBClassException(String error){
			super(error);
		}

		public UnsupportedDBClassException(String error, Throwable cause) {
			super(error, cause);
		}
	}
}
