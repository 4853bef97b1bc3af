/*
 * Holds a photo key made of a type, an id kept as text and a default resource id. The key is
 * either parsed from an apostrophe-separated string or set directly. Equality compares the
 * comma-joined text form.
 */
package com.oblezo.android.infra.photoloader;

public class PhotoKeyHolder
{

	private String id = "-1";
	public static final String PHONE_NUMBER = "PN";
	public static final String DEFAULT = "DEF";
	public int mDefaultResourceId = -1;
	public String type;

	public PhotoKeyHolder(String key)
	{
		// Only a key with exactly three apostrophe-separated parts, such as PN'42'7, sets the
		// fields. Otherwise id stays -1 and type stays null.
		String[] splits = key.split("'");
		if (splits.length == 3)
		{
			this.type = splits[0];
			this.id = splits[1];
			this.mDefaultResourceId = Integer.valueOf(splits[2]);
		}
	}

	public PhotoKeyHolder(String id, String type)
	{
		this.id = id;
		this.type = type;
	}

	public PhotoKeyHolder(Long id, String type)
	{
		setId(id);
		this.type = type;
	}

	public Long getId()
	{
		try
		{
			// A non-numeric id, which the string constructors allow, yields -1.
			return Long.parseLong(this.id);
		} catch (Throwable e)
		{

		}
		return -1l;
	}

	public String getIdAsString()
	{
		return this.id;
	}

	public void setId(Long id)
	{
		try
		{
			this.id = String.valueOf(id);
		} catch (Throwable e)
		{

		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof PhotoKeyHolder)
			return ((PhotoKeyHolder) obj).toString().equals(this.toString());
		return false;
	}

	public boolean isPhoneNumber()
	{
		// Type must be non-null here.
		return this.type.equals(PHONE_NUMBER);
	}

	@Override
	public String toString()
	{
		return this.type + "," + this.id + "," + this.mDefaultResourceId;
	}

}
