/*
 * A database row for a shared content item in a conversation. getValues turns it into
 * ContentValues for writes, and setValues fills it column by column from query results. The
 * thumbnail is loaded lazily by id from XMPPAttachedMessageTable and cached on the object. Two
 * CSObjects are equal exactly when their ids match.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;

import java.util.List;

public class CSObject extends DBObject
{

	public String conversationId;
	
	public ContentType type;
	public String accessToken;
	public String contentId;
	public String info;
	public long id; 
	
	public String localJid;
	
	private String uri;
	
	private byte[] thumbnail;
	
	public int defaultResourceId;
	
	@Override
	public DBObject createNewObject()
	{
		return new CSObject();
	}

	@Override
	public ContentValues getValues()
	{
		ContentValues cv = new ContentValues();
		// The conversation id is stored lowercased and omitted when null. type must be non-null
		// here. info and thumbnail are never written.
		cv.put("id", id);

		if (conversationId != null)
		{
			cv.put("conversation_id", conversationId.toLowerCase());
		}

		cv.put("content_id", contentId);
		cv.put("access_token", accessToken);
		cv.put("uri", uri);
		cv.put("type", type.toString());
		cv.put("LOCAL_JID", localJid);
		
		return cv;

	}
	
	public CSObject(long id,String contentId  , String accessToken 
					,String conversationId ,String localJid
					,ContentType type )
	{
	    this.id = id;
	    this.contentId = contentId;
		this.accessToken = accessToken;
		this.localJid = localJid;
		this.conversationId = conversationId;
		this.type = type;
	}

	public CSObject(long id,String contentId ,String conversationId
					,String localJid
					,ContentType type )
	{
	    this.id = id;
	    this.contentId = contentId;
		this.localJid = localJid;
		this.conversationId = conversationId;
		this.type = type;
	}

	public CSObject()
	{
		super();
	}

	@Override
	public void setValues(List<DBColumn> columns)
	{
		// Unknown columns are ignored. The id value must be a Long for the cast to succeed.
		// conversation_id and LOCAL_JID are never read back.
		for (DBColumn c : columns)
		{
			if (c.columnName.equals("content_id"))
			{
				contentId = (String) c.columnValue;
			}
			else if (c.columnName.equals("id"))
			{
			    id = (Long) c.columnValue;
			}
			else if (c.columnName.equals("access_token"))
			{
				accessToken = (String) c.columnValue;
			}
			else if (c.columnName.equals("uri"))
			{
				uri = (String) c.columnValue;
			}
			else if (c.columnName.equals("type"))
			{
				type = ContentType.StringToContentType((String) c.columnValue);
			}
			else if (c.columnName.equals("extra_info"))
			{
				info = (String)c.columnValue;
			}
		}
	}
	
    /**
     * Returns null both when no uri is stored and when parsing it throws.
     */
    public Uri getContentURI()
    {	

        if(this.uri == null)
        {
            return null;
        }

        try
        {
            return Uri.parse(this.uri);
        }
        catch(Throwable t)
        {
            return null;
        }
    }
    
    /**
     * A null result from the table is not cached, so the lookup repeats on the next call.
     */
    public byte[] getThumbnail()
    {
    	if(thumbnail == null)
    	{
    		thumbnail = XMPPAttachedMessageTable.getInstance().getThumbnail(id);
    	}
    	return thumbnail;
    }

	public void setThumbnail(byte[] thumbnail) 
	{
		this.thumbnail = thumbnail;
	}
	
	@Override
	public boolean equals(Object o)
    {
		boolean b = false;
        if(o instanceof CSObject)
        {
        	CSObject cmmsObject = (CSObject)o;
            b = this.id == cmmsObject.id;
        }
        else
        {
            b = super.equals(o);
        }
        return b;
    }

    @Override
    public int hashCode()
    {
        // Truncates the id to int; equal ids still give equal hashes, which keeps this consistent
        // with equals.
        return (int)this.id;
    }
}
