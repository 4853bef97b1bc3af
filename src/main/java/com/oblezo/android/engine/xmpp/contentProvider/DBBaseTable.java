/*
 * Base for table classes: it adds an _id and a LOCAL_JID column to the schema. It also wraps the
 * parent's query, insert and delete calls so they accept StringBuilder selections, converting each
 * with toString before delegating. Selections are built as raw SQL text, with helpers that append
 * column comparisons and escape single quotes in values. The lower-cased local JID set by
 * setLocalJid feeds getLocalJidString.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.oblezo.android.pico.DBProvider;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DBBaseTable extends DBBasicTable {

	public static final String LOCAL_JID = "LOCAL_JID";
	public static final String DESC = " DESC ";
	public static final String COLLATE_NOCASE_ASC = " COLLATE NOCASE ASC ";
	protected String localJid;

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = new ArrayList<DBColumn>();
		
		columnList.add(new DBColumn("_id", null, int.class));
		columnList.add(new DBColumn(LOCAL_JID, null, String.class));
		
		return columnList;
	}

	/**
	 * Inserts a row holding only LOCAL_JID, passing an empty selection and false as the insert
	 * flag.
	 */
	public void replaceLocalJid(String jid){
		ContentValues cv = new ContentValues();
		cv.put(LOCAL_JID, jid);
		insert(cv, new StringBuilder());
	}
	
	public String getExtendColumn(String columnName){
		return tableName + "." + columnName;
	}
	
    protected Uri getUri(String uriPathName){
        Uri uri = null;
        try {
        	// Returns null, after logging, if parsing throws.
        	uri = Uri.parse("content://" + DBProvider.AUTHORITY + "/" + uriPathName );
        } catch (Exception e){
        	Log.e(TAG, "", e);
        }
        
        return uri;
    }
	
	public void setLocalJid(String localJid){
		// Lower-cases the JID so getLocalJidString compares against a normalized value; a null
		// argument throws NullPointerException.
		this.localJid = localJid.toLowerCase();
	}
	
	public boolean query(DBObject res, StringBuilder selection, String orderBy){
		return super.query(res, selection.toString(), orderBy);
	}
	
	public boolean query(DBObject res, StringBuilder selection){
		// Orders by _id when no order is given.
		return super.query(res, selection.toString(), "_id");
	}
	
	public boolean query(DBObject res, List<String> selectionArgs, StringBuilder selection, String[] columns, String orderBy){
		return super.query(res, selectionArgs, selection.toString(), columns, orderBy);
	}
	
	public boolean query(DBObject res, List selectionArgs, StringBuilder selection, String orderBy){
		return super.query(res, selectionArgs, selection.toString(), orderBy);
	}
	
	public boolean query(DBObject res,List selectionArgs, StringBuilder selection){
		return super.query(res, selectionArgs, selection.toString(), null);
	}

	public long queryCount(StringBuilder selection){
		return super.queryCount(selection.toString());
	}
	
	public boolean queryStrings(String columnName, List<String> strings, StringBuilder selection, String orderBy){
		return super.queryStrings(columnName, strings, selection.toString(), orderBy);
	}
	
	public boolean queryLimit(StringBuilder selection, int limit){
		return super.queryLimit(selection.toString(), limit);
	}
	
	public long insert(DBObject dbObject){
		
		return super.insert(dbObject, null);
	}
	
	public void insert(ContentValues dbObject){
		super.insert(dbObject, null, false);
	}
	
	public void insert(ContentValues dbObject, StringBuilder selection){
		super.insert(dbObject, selection.toString(), false);
	}
	
	public boolean insertIfNoUpdate(ContentValues dbObject, StringBuilder selection){
		return super.insert(dbObject, selection.toString(), true);
	}

	public boolean ifExistQuery(StringBuilder selection){
		return super.ifExistQuery(selection.toString());
	}
	
	public Cursor queryCursor(StringBuilder selection, String orderBy){
		return super.queryCursor(selection.toString(), orderBy, null);
	}
	
	public Cursor queryCursor(StringBuilder selection, String orderBy, String[] selectionArgs){
		return super.queryCursor(selection.toString(), orderBy, selectionArgs);
	}
	
	public long insert(DBObject dbObject, StringBuilder selection){
		
		// This is the only wrapper here that accepts a null selection; the others call toString on
		// it and throw NullPointerException when it is null.
		return super.insert(dbObject, (selection != null) ? selection.toString() : null);
	}
	
    public boolean deleteDBObject(StringBuilder selection){
        return super.deleteDBObject(selection.toString());
    }
	
	public Cursor join(String secondTableName, String joinedColumn, String jointed){
		
		return join(null, secondTableName, joinedColumn, jointed, null);
	}
	
	public StringBuilder getLocalJidString(){
		// Escapes quotes in the JID, so o'neil yields LOCAL_JID = 'o''neil'. When localJid is
		// null, the builder appends the text null, giving LOCAL_JID = 'null'.
		return new StringBuilder().append(LOCAL_JID).append(" = '").append(localJid != null ? fixValue(localJid) : null).append("'");
	}
    
	public StringBuilder getWhereString(StringBuilder where, boolean toAnd, String columnName, boolean equal, String value){

		// A null value adds nothing, not even the AND, so the builder comes back unchanged.
		if (value == null)
		{
			return where;
		}

		if (toAnd)
		{
			where.append(" AND ");
		}

		where.append(columnName);

		if (equal)
		{
			where.append(" = '");
		}
		else
		{
			where.append(" <> '");
		}

		where.append(fixValue(value).toLowerCase());
		where.append("'");

		return where;
	}
	
	public void setGroupBy(StringBuilder where, String columnName){
		
		// An empty clause first gets the placeholder _id <> '-1', so for column NAME the result is
		// _id <> '-1') GROUP BY (NAME. Its parentheses balance only when the code that runs it
		// places the text inside an enclosing pair.
		if(where.toString().equals("")){
			getWhereString(where, false, "_id", false, "-1");
		}
		
		where.append(") GROUP BY (" + columnName);
	}
	
	public static synchronized String turnStrToEmpty(String str){
		return (!(str == null)) ? str : "";
	}
    
	public Bitmap blobToBitmap(byte[] image){
		Bitmap bitmap = null;
		try {
			// A null array throws on image.length, and that, like any decode error, is caught, so
			// the result is null. decodeByteArray also returns null for data it cannot decode.
			bitmap = BitmapFactory.decodeByteArray(image,0,image.length);
		} catch (Throwable t) {
			Log.d(TAG, "bitmap exeption", t);
		}
		
		return bitmap;
	}
	
	public List<String> fixGroupBy(List<String> groupsList){
		List<String> arrTmp = new ArrayList<String>();
		for(String element : groupsList){
			// Keeps the first occurrence of each element in order, so [a, b, a] becomes [a, b].
			// Because of contains, the cost grows with the square of the list size.
			if (!arrTmp.contains(element)){
				arrTmp.add(element);
			}
		}
		return arrTmp;
	}
	
	public String fixValue(String str){	

		// Doubles each single quote so the value can sit inside a quoted SQL literal; a null str
		// throws.
		return str.replaceAll("'","''");
	}
}
