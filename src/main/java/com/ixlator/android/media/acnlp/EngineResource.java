/*
 * Describes one engine file and converts its dialect between three forms: as written in the file
 * name, the engine's lower-case form, and a display name in the device language. The fields are
 * public and can be changed, yet equals and hashCode use only fileName, so fileName must not
 * change while an instance is a key in a hashed set or map.
 */
package com.ixlator.android.media.acnlp;

import java.util.Locale;

/**
 * One resource file of the recognition engine, as named by the back end:
 * <pre>type_dialect_id.extension</pre>
 * for example "lp_en-US_12.tar.gz" is the language pack 12 of US English and "ep_he-IL_3.tar.gz" an
 * enterprise pack for Hebrew. Two resources are the same file when their file names are equal.
 */
public class EngineResource
{
	/**
	 * lp is a language pack, ep an enterprise pack; any matches both in look-ups.
	 */
	public enum ResourceType
	{
		lp, ep, any
	}

	public ResourceType resourceType;
	/**
	 * The dialect as written in the file name, e.g. "en-US".
	 */
	public String resourceDialect;
	/**
	 * The resource id (version) part of the file name.
	 */
	public String resrouceId;
	public String fileName;

	public EngineResource(ResourceType resourceType, String resourceDialect, String resrouceId, String fileName)
	{
		this.resourceType = resourceType;
		this.resourceDialect = resourceDialect;
		this.resrouceId = resrouceId;
		this.fileName = fileName;
	}

	public String getDialect()
	{
		return resourceDialect;
	}

	/**
	 * The dialect in the engine's own form: lower case, "_" between language and country, e.g.
	 * "en_us".
	 */
	public String getUnformatedDialect()
	{
		return resourceDialect.toLowerCase(Locale.US).replace("-", "_");
	}

	public String getLanguageAsString()
	{
		return getLanguageAsString(resourceDialect);
	}

	/**
	 * The display name of a dialect in the device language, e.g. "en_us" gives "English (United
	 * States)" on an English device.
	 */
	public static String getLanguageAsString(String dialect)
	{
		// Either separator is accepted: "en-US" and "en_us" both split into two parts, and a bare
		// "he" gives one part.
		String[] parts = dialect.replace("-", "_").split("_");
		// One part gives a locale with no country, so the name shows only the language, e.g. "he"
		// yields just "Hebrew".
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.US)) : new Locale(parts[0]);
		return locale.getDisplayName();
	}

	/**
	 * The language name followed by the file it comes from.
	 */
	public String getFullLanguageString()
	{
		return getLanguageAsString() + " (" + fileName + ")";
	}

	/**
	 * Where the enterprise list of this pack is installed: a folder named after the file, without
	 * its extensions, inside the engine folder.
	 */
	public String getEnterpriseListPath()
	{
		// Everything from the first "." on is cut, so "lp_en-US_12.tar.gz" gives the folder
		// "lp_en-US_12", dropping both ".tar" and ".gz".
		return EngineConfiguration.getFolderName() + "/" + fileName.split("\\.")[0];
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		EngineResource that = (EngineResource) o;
		// Only the file name decides equality: two instances with the same fileName but different
		// type, dialect or id fields are equal, and two null file names are equal too.
		return fileName != null ? fileName.equals(that.fileName) : that.fileName == null;
	}

	@Override
	public int hashCode()
	{
		// Matches equals: only fileName is hashed, and a null fileName hashes to 0.
		return fileName != null ? fileName.hashCode() : 0;
	}

	@Override
	public String toString()
	{
		// Only the file name is printed, so a logged list of resources shows just its file names.
		return fileName;
	}
}
