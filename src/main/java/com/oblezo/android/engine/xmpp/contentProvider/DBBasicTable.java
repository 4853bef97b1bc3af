/*
 * Base for tables reached through the platform ContentResolver. Each subclass supplies its tag,
 * content URI, table name, content type and column list; the constructor captures them once, and
 * createSQL turns them into a create-table statement. Most reads and writes run inside the
 * ThreadsSyncer made by initSyncer, and they set contentUri again from setContentUri when it is
 * null. Rows are turned into DBObject instances by createObjectFromCursor, using the column list
 * that DBTables holds for the same URI. join skips the resolver and queries the database from
 * DBProvider directly.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.DBProvider;
import com.oblezo.android.pico.ui.ThreadsSyncer;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DBBasicTable {
	public String TAG;
	public Uri contentUri;
	public String tableName;
	public String contentType;
	public List<DBColumn> columnList;
	protected ThreadsSyncer syncer;

	/**
	 * The abstract setters run during construction, before any subclass field initializers, so
	 * their implementations must not depend on subclass instance fields.
	 */
	public DBBasicTable() {
		TAG = setTag();
		contentUri = setContentUri();
		tableName = setTableName();
		contentType = setContentType();
		columnList = setColumnList();
		initSyncer(1);
	}
	
	public abstract String setTag();
	public abstract Uri setContentUri();
	public abstract String setTableName();
	public abstract List<DBColumn> setColumnList();
	public abstract String setContentType();

	/**
	 * _id is always written first as the autoincrement primary key, and any column named _id in
	 * columnList is skipped so it is not declared twice. Example: columns name (String) and age
	 * (int) on table T give "create table if not exists T (_id integer primary key autoincrement
	 * ,name text,age integer);".
	 */
	public String createSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("create table if not exists ");
		sql.append(tableName);
		sql.append(" (");
		sql.append("_id").append(" integer primary key autoincrement ");
		for(DBColumn column:columnList){
			if("_id".equals(column.columnName)) continue;
			sql.append(",")
			.append(column.columnName)
			.append(" ")
			.append(getColumnType(column.columnType));
		}
		sql.append(");");
		return sql.toString();
	}

	public void initSyncer(int threads) {
		syncer = new ThreadsSyncer(threads);
	}

	/**
	 * Maps a column's Java class to its SQL type word; long, double, short and float are written
	 * under those same names, and any other class yields null.
	 */
	private static String getColumnType(Object type) {
		if (type == int.class) {
			return "integer";
		} else if (type == long.class) {
			return "long";
		} else if (type == String.class) {
			return "text";
		} else if (type == byte[].class) {
			return "blob";
		} else if (type == double.class) {
			return "double";
		} else if (type == short.class) {
			return "short";
		} else if (type == float.class) {
			return "float";
		} else {
			return null;
		}
	}

	public boolean query(DBObject dbObjectTemplate, List uncompletedObjects, String selection, String sortOrder) {
		return query(dbObjectTemplate,uncompletedObjects,selection,(String[])null,sortOrder);
	}

	/**
	 * Appends every matching row to uncompletedObjects in pages of 100, ordered by sortOrder or by
	 * _id. It counts the matches first, and zero matches returns true with the list untouched. A
	 * null or empty page cursor returns false, but the pages already read stay in the list.
	 */
	public boolean query(DBObject dbObjectTemplate, List uncompletedObjects, String selection, String[] selectionArgs, String sortOrder) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			List<DBObject> tempList = new ArrayList<>();
			long count = queryCount(selection, selectionArgs);
			if (count == 0) {
				return true;
			}
			String order = sortOrder;
			// A fixed default order keeps the LIMIT pages from overlapping or skipping rows
			// between the separate queries.
			if (sortOrder == null) order = "_id";

			// Page size. With count 250, the loop reads offsets 0 and 100 and stops at limit 200
			// because 300 is not below 250; the final query then reads 50 rows from offset 200.
			// With count 100 or less, the loop never runs.
			int rows = 100;
			int limit = 0;
			// read full pages while more rows follow them
			while (limit + rows < count) {
				// The LIMIT clause rides on the sort-order argument, so this only works when the
				// provider places that argument at the end of its SQL as ORDER BY.
				String uri = order + " LIMIT '"+limit+"', "+rows+" ";
				ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
				Cursor cursor = cr.query(contentUri, null, selection, selectionArgs, uri);
				if (cursor == null){
					return false;
				}
				if (!cursor.moveToFirst()) {
					cursor.close();
					return false;
				}
				do {
					DBObject dbObj = dbObjectTemplate.createNewObject();
					createObjectFromCursor(dbObj, cursor);
					tempList.add(dbObj);
				} while (cursor.moveToNext());
				cursor.close();
				uncompletedObjects.addAll(tempList);
				tempList.clear();
				limit += rows;
			}
			// last page holds the remaining rows
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			String uri = order;
			// When every row fits in one page, limit is still 0 and the final query runs on the
			// order alone; otherwise it reads count - limit rows from offset limit.
			if (limit != 0) uri += " LIMIT '"+limit+"', "+(count - limit)+" ";
			Cursor cursor = cr.query(contentUri, null, selection, selectionArgs, uri);
			if (cursor == null){
				return false;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			do {
				DBObject dbObj = dbObjectTemplate.createNewObject();
				createObjectFromCursor(dbObj, cursor);
				tempList.add(dbObj);
			} while (cursor.moveToNext());
			cursor.close();
			uncompletedObjects.addAll(tempList);
			tempList.clear();
			return true;
		} finally {
			syncer.release();
		}
	}
	
	public boolean queryStrings(String column, List<String> list, String selection, String sortOrder) {
		return queryStrings(column, list, selection, null, sortOrder);
	}

	/**
	 * Adds the named column's string value from each matching row to list. A result with no rows
	 * returns false, just as a null cursor does, so an empty result and a failed query look the
	 * same.
	 */
	public boolean queryStrings(String column, List<String> list, String selection, String[] selectionArgs, String sortOrder) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			Cursor cursor = cr.query(contentUri, null, selection, selectionArgs, sortOrder);
			if (cursor == null) {
				return false;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			do {
				list.add(cursor.getString(cursor.getColumnIndex(column)));
			} while (cursor.moveToNext());
			cursor.close();
			return true;
		} finally {
			syncer.release();
		}
	}
	
	public Cursor queryCursor(String selection, String sortOrder, String[] projection) {
		return queryCursor(selection, sortOrder, projection, null);
	}

	/**
	 * Only the query call is under the lock. The caller reads and closes the returned cursor after
	 * the lock has been released.
	 */
	public Cursor queryCursor(String selection, String sortOrder, String[] projection, String[] selectionArgs) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			return cr.query(contentUri, projection, selection, selectionArgs, sortOrder);
		} finally {
			syncer.release();
		}
	}
	
	/**
	 * Appends an OR group of _id = 'uid' tests to selection, or starts a new one when it is null,
	 * and doubles any single quote inside a uid. The caller's StringBuilder is changed in place.
	 * Example: a null selection and uids 5 and 7 give " ( _id = '5' OR _id = '7' ) ". The query
	 * returns _id and the given column, ordered by _id.
	 */
	public Cursor queryPictures(String column, List<String> uids, StringBuilder selection) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			if(selection == null){
				selection = new StringBuilder();
				selection.append(" ( ");
			}else{
				selection.append(" AND (");
			}
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			for(int i = 0; i < uids.size(); i++){
				selection.append("_id").append(" = '")
				.append(String.valueOf(uids.get(i)).replace("'", "''")).append("'");
				if(i < uids.size()-1)selection.append(" OR ");
				else selection.append(" ) ");
			}
			return cr.query(contentUri, new String[]{"_id", column}, selection.toString(), null, "_id");
		} finally {
			syncer.release();
		}
	}
	
	public boolean query(DBObject dbObject, String selection, String sortOrder) {
		return query(dbObject, selection, (String[])null, sortOrder);
	}

	/**
	 * Fills dbObject from the first matching row only. When no row matches it returns false and
	 * dbObject is left as it was.
	 */
	public boolean query(DBObject dbObject, String selection, String[] selectionArgs, String sortOrder) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			Cursor cursor = cr.query(contentUri, null, selection, selectionArgs, sortOrder);
			if (cursor == null) {
				return false;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			createObjectFromCursor(dbObject, cursor);
			cursor.close();
			return true;
		} finally {
			syncer.release();
		}
	}

	/**
	 * Returns the number of rows matching the selection, or 0 if the query fails.
	 */
	public long queryCount(String selection) {
		return queryCount(selection, null);
	}

	/**
	 * Asks the provider for a count(*) projection, so the provider must pass the projection
	 * through to SQL. A null or empty cursor gives 0, the same as no matches.
	 */
	public long queryCount(String selection, String[] selectionArgs) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			Cursor c = cr.query(contentUri, new String[]{"count(*)"}, selection, selectionArgs, null);
			if (c == null) {
				return 0;
			}
			if (!c.moveToFirst()) {
				c.close();
				return 0;
			}
			long count = c.getLong(0);
			c.close();
			return count;
		} finally {
			syncer.release();
		}
	}

	/**
	 * Finds the _id at position limit in descending _id order and deletes the matching rows whose
	 * _id is smaller. Example: limit 10 with _ids 1 to 15 finds 5 and deletes 1 to 4, keeping 11
	 * rows. It returns false when no more than limit rows match. selection must not be null; an
	 * empty string applies the delete to the whole table.
	 */
	public boolean queryLimit(String selection, int limit) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			Cursor cursor = cr.query(contentUri, new String[] { "_id"}, selection, null, "_id DESC LIMIT 1 OFFSET "+String.valueOf(limit));
			if (cursor == null) {
				return false;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			long cursorLong = cursor.getLong(0);
			cursor.close();
			if (selection.equals(""))
				deleteDBObject("_id" + "<" + String.valueOf(cursorLong));
			else
				deleteDBObject(selection + " AND " + "_id" + "<" + String.valueOf(cursorLong));
			return true;
		} finally {
			syncer.release();
		}
	}

	/**
	 * Returns true if any row matches the selection.
	 * @param selection
	 * @return
	 */
	public boolean ifExistQuery(String selection) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			Cursor cursor = cr.query(contentUri, null, selection, null, null);
			if (cursor == null) {
				return false;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			cursor.close();
			return true;
		} finally{
			syncer.release();
		}
	}

	/**
	 * Reads the column list that DBTables holds under contentUri, so this table must be registered
	 * there. Each value is read by its declared type and stored on those shared DBColumn objects,
	 * which the next row overwrites. setValues therefore has to copy the values out rather than
	 * keep the list. A column of any other type keeps its previous value.
	 */
	private void createObjectFromCursor(DBObject dbObject, Cursor cursor) {
		List<DBColumn> list = DBTables.getInstance().getColumns(contentUri);

		for (DBColumn dbColumn : list) {

			if (dbColumn.columnType == int.class) {
				dbColumn.columnValue = cursor.getInt(cursor.getColumnIndex(dbColumn.columnName));
			} else if (dbColumn.columnType == long.class) {
				dbColumn.columnValue = cursor.getLong(cursor.getColumnIndex(dbColumn.columnName));
			} else if (dbColumn.columnType == String.class) {
				dbColumn.columnValue = cursor.getString(cursor.getColumnIndex(dbColumn.columnName));
			} else if (dbColumn.columnType == byte[].class) {
				dbColumn.columnValue = cursor.getBlob(cursor.getColumnIndex(dbColumn.columnName));
			} else if (dbColumn.columnType == double.class) {
				dbColumn.columnValue = cursor.getDouble(cursor.getColumnIndex(dbColumn.columnName));
			} else if (dbColumn.columnType == short.class) {
				dbColumn.columnValue = cursor.getShort(cursor.getColumnIndex(dbColumn.columnName));
			} else if (dbColumn.columnType == float.class) {
				dbColumn.columnValue = cursor.getFloat(cursor.getColumnIndex(dbColumn.columnName));
			}

		}
		dbObject.setValues(list);
	}

	/**
	 * Inserts the object, or, with a selection, updates the matching rows and
	 * inserts only when none matched. Returns the new row id, or -1 when rows
	 * were updated or something failed.
	 * @param selection
	 * @return
	 */
	public long insert(DBObject dbObject, String selection) {
		return insert(dbObject, selection, (String[])null);
	}

	public long insert(DBObject dbObject, String selection, String[] selectionArgs) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			if(selection == null)
				return insert(cr, dbObject);
			else{
				// The update writes every value that getValues puts, so all of those columns are
				// overwritten on the matching rows.
				if(cr.update(contentUri, dbObject.getValues(), selection, selectionArgs) != 0) return -1;
				else{
					return insert(cr, dbObject);
				}
			}
		} catch(Throwable t) {
			return -1;
		} finally {
			syncer.release();
		}
	}

	/**
	 * Takes the id from the second path segment of the returned URI; for example, a path of
	 * messages/42 gives 42. A non-numeric segment is logged and leaves -1, which is still written
	 * to _id. A null URI or a missing segment goes to the outer catch, which leaves -1 and does
	 * not touch _id.
	 */
	private long insert(ContentResolver cr, DBObject dbObject) {
		syncer.lock();
		long key = -1;
		try {
			Uri insertUri = cr.insert(contentUri, dbObject.getValues());
			String param = insertUri.getPathSegments().get(1);
			try {
				key = Long.parseLong(param);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			dbObject._id = key;
		} catch (Throwable t) {
		} finally {
			syncer.release();
		}
		return key;
	}

	/**
	 * Bulk-inserts all the objects in one provider call. Every element must be a DBObject. Any
	 * failure, including a bad cast, is swallowed, and the only trace is that the row-count log
	 * line is missing.
	 */
	public void insert(List listDBObjects) {
		syncer.lock();
		try {
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			ContentValues[] cv = new ContentValues[listDBObjects.size()];
			int i = 0;
			for(Object dbObject : listDBObjects){
				cv[i]= ((DBObject) dbObject).getValues();
				i++;
			}
			int rows = cr.bulkInsert(contentUri, cv);
			Log.d(TAG, "inserted rows: "+rows);
		} catch (Throwable t) {
		} finally {
			syncer.release();
		}
	}

	/**
	 * Inserts the values, or, with a selection, updates the matching rows and
	 * inserts when none matched and updateOrInsert is set. Returns true only
	 * when that fallback insert happened.
	 * @param contentValues
	 * @param selection
	 * @return
	 */
	public boolean insert(ContentValues contentValues, String selection, boolean updateOrInsert) {
		return insert(contentValues, selection, null, updateOrInsert);
	}

	/**
	 * Without a selection it inserts, parses the new row id only to log one that is not numeric,
	 * and returns false. With a selection and updateOrInsert false, nothing is inserted when no
	 * row matches.
	 */
	public boolean insert(ContentValues contentValues, String selection, String[] selectionArgs, boolean updateOrInsert) {
		syncer.lock();
		boolean inserted = false;
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			if(selection == null){
				Uri insertUri = cr.insert(contentUri, contentValues);
				String param = insertUri.getPathSegments().get(1);
				try {
					Long.parseLong(param);
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}else if(cr.update(contentUri, contentValues, selection, selectionArgs) == 0 && updateOrInsert){
				cr.insert(contentUri, contentValues);
				inserted = true;
			}
		} catch(Throwable t) {
		} finally {
			syncer.release();
		}
		return inserted;
	}

	public boolean deleteDBObject(String selection) {
		return deleteDBObject(selection, null);
	}

	public boolean deleteDBObject(String selection, String[] selectionArgs) {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			// Returns true only when at least one row was removed.
			int rows = cr.delete(contentUri, selection, selectionArgs);
			return rows > 0;
		} finally {
			syncer.release();
		}
	}

	/**
	 * Builds the SQL by plain concatenation and runs it on the database from DBProvider, not
	 * through the ContentResolver. Example: null columns, table2 B and on "A.x=B.y" on table A
	 * give "SELECT * FROM A LEFT JOIN B ON A.x=B.y". The caller closes the cursor.
	 */
	public Cursor join(String columns, String table2,String on, String where, String orderBy) {
		syncer.lock();
		try {
			String c = columns;
			if (c == null) c = "*";
			String order = "";
			if(orderBy != null) order = " ORDER BY "+ orderBy;
			String w = "";
			if(where != null) w = " WHERE "+where;
			String query = "SELECT "+c+" FROM "+tableName + " LEFT JOIN " + table2 + " ON " + on + w+order;

			return getDB().rawQuery(query, null);
		} finally {
			syncer.release();
		}
	}

	private SQLiteDatabase getDB(){
		return DBProvider.instance.getDB();
	}

	public void clearAll() {
		syncer.lock();
		try {
			if (this.contentUri == null)
				this.contentUri = setContentUri();
			String where = null;

			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			// A null selection asks the provider to delete every row.
			cr.delete(contentUri, where, null);
		} finally {
			syncer.release();
		}
	}

	/**
	 * Runs without the syncer lock.
	 */
	public void printDB() {
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		Cursor c = cr.query(contentUri, null, null, null, "_id");
		printCursor(c);
	}
	
		
	/**
	 * Logs each row column by column and then closes the cursor. A column whose value cannot be
	 * read as a string is left out silently. The cursor must not be null.
	 */
	public static void printCursor(Cursor c){
		Log.d("aaa", "============================================================================================");
		c.moveToFirst();
		int i = 0;
		while( !c.isAfterLast() ){
			String str = "";
			for(int j = 0; j < c.getColumnCount(); j++){
				try{
					str += c.getColumnName(j) + "= " + c.getString(j) +", ";
				}catch(Throwable t){}
			}
			Log.d("aaa", "Row ("+i+") "+str );
			c.moveToNext();
			i++;
		}
		c.close();
	}
    
    
}
