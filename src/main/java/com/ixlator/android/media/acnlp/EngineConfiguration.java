/*
 * Derives engine file locations and the installed resource list from the shared
 * AcNlpServiceConnection, which must already hold an application context and settings. File names
 * are parsed into EngineResource objects by splitting on dots and underscores. The
 * installed-resource filter reads the settings list, parses it, and filters by type and dialect.
 */
package com.ixlator.android.media.acnlp;

import com.ixlator.android.media.service.AcNlpServiceConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Where the recognition engine keeps its files, and which resource files are installed there. The
 * installed files are the comma-separated list kept in the connection settings.
 */
public class EngineConfiguration
{
	private static final String ENGINE_FOLDER_NAME = "acnlp";

	/**
	 * The engine folder in the application's private files, e.g. /data/data/app/files/acnlp.
	 */
	public static String getFolderName()
	{
		// getFilesDir is the application's private storage. Only the folder's path is built here;
		// the folder itself is not created.
		File folder = new File(AcNlpServiceConnection.getInstance().getAppContext().getFilesDir(), ENGINE_FOLDER_NAME);
		return folder.getAbsolutePath();
	}

	/**
	 * Parses a file name of the form type_dialect_id.extension; a leading path is ignored. Returns
	 * null for a name without all three parts or with an unknown type.
	 */
	public static EngineResource parseEngineResource(String fileName)
	{
		if (fileName == null)
			return null;
		String name = fileName.trim();
		// Everything from the first dot on is dropped, so "lp_en_US_12.bin.gz" gives the base
		// "lp_en_US_12".
		String base = new File(name).getName().split("\\.")[0];
		String[] parts = base.split("_");
		if (parts.length < 3)
			return null;
		EngineResource.ResourceType type;
		try {
			// Lower-cased with Locale.US so that "LP" matches lp whatever the device locale. An
			// unknown type throws, and the method returns null.
			type = EngineResource.ResourceType.valueOf(parts[0].toLowerCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return null;
		}
		// any serves as a query wildcard, so a file name using it is rejected.
		if (type == EngineResource.ResourceType.any)
			return null;
		// A dialect written with "_" spans the middle parts, e.g. "lp_en_US_12".
		StringBuilder dialect = new StringBuilder(parts[1]);
		for (int i = 2; i < parts.length - 1; i++)
			dialect.append("_").append(parts[i]);
		// The last part is the id, and the stored name is the trimmed input with its path. For
		// example, "lp_en_US_12.bin" gives lp, en_US and 12.
		return new EngineResource(type, dialect.toString(), parts[parts.length - 1], name);
	}

	/**
	 * Parses a comma-separated list of file names; null or an empty list gives null. Names that do
	 * not parse stay in the list as null.
	 */
	public static ArrayList<EngineResource> getInstalledResources(String fileNames)
	{
		if (fileNames == null || fileNames.trim().isEmpty())
			return null;
		ArrayList<EngineResource> resources = new ArrayList<EngineResource>();
		// parseEngineResource trims each name, so spaces after commas are allowed. An empty name
		// between two commas adds null.
		for (String fileName : fileNames.split(","))
			resources.add(parseEngineResource(fileName));
		return resources;
	}

	/**
	 * The installed resources of a type (any for all) and dialect (null for all), language packs
	 * first. Dialects compare without case and with "-" and "_" alike. Never null.
	 */
	public static List<EngineResource> getInstalledResourcesForTypeAndDialect(EngineResource.ResourceType type, String dialect)
	{
		List<EngineResource> result = new ArrayList<EngineResource>();
		ArrayList<EngineResource> installed = getInstalledResources(AcNlpServiceConnection.getInstance().getAcnlpSettings().getInstalledResourcesFilenames());
		if (installed == null)
			return result;
		for (EngineResource.ResourceType wanted : new EngineResource.ResourceType[] {EngineResource.ResourceType.lp, EngineResource.ResourceType.ep}) {
			if (type != EngineResource.ResourceType.any && type != wanted)
				continue;
			for (EngineResource resource : installed) {
				// Skips the nulls left by names that did not parse.
				if (resource == null || resource.resourceType != wanted)
					continue;
				// Only the query side is normalized here, so "en-US" becomes "en_us". The resource
				// side comes from getUnformatedDialect.
				if (dialect == null || resource.getUnformatedDialect().equals(dialect.toLowerCase(Locale.US).replace("-", "_")))
					result.add(resource);
			}
		}
		return result;
	}

	/**
	 * Makes the given resource the one the engine recognizes with.
	 */
	public static void setCurrentConfiguration2(EngineResource resource)
	{
		AcNlpServiceConnection.getInstance().getAcnlpSettings().setCurrentRecognitionResource(resource);
	}
}
