/*
 * Singleton that maps the app's resource names to ids and back by reflecting over its generated
 * R$string, R$drawable, R$layout and R$array classes, and holds a current StringManagerObject
 * whose per-language strings take precedence over packaged string resources. getInstance builds
 * the object and fills the four pairs of maps once, using the app context from
 * AcNlpServiceConnection, so that context must be available before the first call. readSto and
 * saveSto move whole StringManagerObject instances to and from a file named "sto_" plus the
 * lowercased language id in the app's database directory. getCurrentStoByLanguage swaps in the
 * stored object whenever a different language is requested.
 */
package com.ixlator.android.media.resources;

import android.content.res.Resources;
import android.util.Log;

import com.ixlator.android.media.service.AcNlpServiceConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ResourceManager {
	private static final String TAG = "MVStringManager";
	private static ResourceManager instance = null;
	/**
	 * File prefix for stored objects; language "EN" is saved as "sto_en", so ids differing only in
	 * case share one file.
	 */
	private final String BASE_FILE_NAME = "sto";

	// pre-defining class names
	private static final String R_STRING_ENTITY = "string";
	/**
	 * "array" is the R inner class that holds string-array ids.
	 */
	private static final String R_STRING_ARREY_ENTITY = "array";
	private static final String R_DRAWABLE_ENTITY = "drawable";
	private static final String R_LAYOUT_ENTITY = "layout";
	
	// pre-defining arrays
	private StringManagerObject currentSto = new StringManagerObject();

	/**
	 * Each ByInt/ByString pair is the inverse of the other. If two fields share an id, the later
	 * field wins in the ByInt map.
	 */
	private HashMap<Integer, String> rStringByInt = new HashMap<Integer, String>();
	private HashMap<String, Integer> rStringByString = new HashMap<String, Integer>();

	private HashMap<Integer, String> rDrawableByInt = new HashMap<Integer, String>();
	private HashMap<String, Integer> rDrawableByString = new HashMap<String, Integer>();

	private HashMap<Integer, String> rStringArrayByInt = new HashMap<Integer, String>();
	private HashMap<String, Integer> rStringArrayByString = new HashMap<String, Integer>();

	private HashMap<Integer, String> rLaoyoutByInt = new HashMap<Integer, String>();
	private HashMap<String, Integer> rLaoyoutByString = new HashMap<String, Integer>();

	/**
	 * Synchronized so concurrent first calls build and fill only one instance; later calls return
	 * it without rescanning.
	 */
	public synchronized static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
			instance.createStringRLists();
			instance.createDrawableRLists();
			instance.createLayoutRLists();
			instance.createStringArrayRLists();
		}
		return instance;
	}

	/**
	 * Compares ids after lowercasing, so current "EN" and a request for "en" keep the same object
	 * without reading the file. On a mismatch the current object is replaced, and in-memory edits
	 * are lost unless saveSto ran first. A null languageID throws NullPointerException.
	 */
	public StringManagerObject getCurrentStoByLanguage(String languageID) {
		if (!currentSto.getLanguageID().toLowerCase().equals(languageID.toLowerCase()))
			currentSto = readSto(languageID);
		return currentSto;
	}

	public StringManagerObject getCurrentSto() {
		return currentSto;
	}

	public void setCurrentSto(StringManagerObject sto) {
		this.currentSto = sto;
	}

	/**
	 * Private so instances come only from getInstance, which also fills the resource maps.
	 */
	private ResourceManager() {
		currentSto = new StringManagerObject();
	}

	// here we create R titles and values -- [string] -- it's being done once
	private void createStringRLists() {
		rStringByInt = new HashMap<Integer, String>();
		rStringByString = new HashMap<String, Integer>();
		Class<?> theClass = null;
		Class<?>[] innClasses = null;
		try
		{
			// If the R$string class is missing, theClass stays null and the maps stay empty.
			theClass = Class.forName(AcNlpServiceConnection.getInstance().getAppContext().getPackageName() + ".R$" + R_STRING_ENTITY);
		} catch (ClassNotFoundException e) {}
		// Holds zero classes if R$string could not be loaded, leaving both maps empty, or exactly
		// one otherwise.
		innClasses = theClass == null ? new Class[0] : new Class[]{theClass};
		for (Class<?> rClass : innClasses)
		{
			// A class loaded as "<package>.R$string" always passes this suffix check.
			if (!rClass.getName().endsWith(R_STRING_ENTITY)) 
				continue;
			final Field[] fields = rClass.getFields();

			for (final Field field : fields)
			{
				try {
					String fieldName = field.getName();
					// For a static field the object argument to getInt is ignored, so this reads
					// the public static int resource id.
					int fieldVal = field.getInt(field);
					rStringByInt.put(fieldVal,fieldName);
					rStringByString.put(fieldName,fieldVal);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// here we create R titles and values -- [drawable] -- it's being done once
	private void createDrawableRLists() {
		// Same reflection pass as createStringRLists, over R$drawable.
		rDrawableByInt = new HashMap<Integer, String>();
		rDrawableByString = new HashMap<String, Integer>();
		Class<?> theClass = null;
		Class<?>[] innClasses = null;
		try
		{
			theClass = Class.forName(AcNlpServiceConnection.getInstance().getAppContext().getPackageName() + ".R$" + R_DRAWABLE_ENTITY);
		} catch (ClassNotFoundException e) {}
		innClasses = theClass == null ? new Class[0] : new Class[]{theClass};
		for (Class<?> rClass : innClasses)
		{
			if (!rClass.getName().endsWith(R_DRAWABLE_ENTITY))
				continue;
			final Field[] fields = rClass.getFields();
			for (final Field field : fields)
			{
				try {
					String fieldName = field.getName();
					int fieldVal = field.getInt(field);
					rDrawableByInt.put(fieldVal,fieldName);
					rDrawableByString.put(fieldName,fieldVal);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// here we create R titles and values -- [layout] -- it's being done once
	private void createLayoutRLists() {
		// Same reflection pass as createStringRLists, over R$layout.
		rLaoyoutByInt = new HashMap<Integer, String>();
		rLaoyoutByString = new HashMap<String, Integer>();
		Class<?> theClass = null;
		Class<?>[] innClasses = null;
		try
		{
			theClass = Class.forName(AcNlpServiceConnection.getInstance().getAppContext().getPackageName() + ".R$" + R_LAYOUT_ENTITY);
		} catch (ClassNotFoundException e) {}
		innClasses = theClass == null ? new Class[0] : new Class[]{theClass};
		for (Class<?> rClass : innClasses)
		{
			if (!rClass.getName().endsWith(R_LAYOUT_ENTITY)) 
				continue;
			final Field[] fields = rClass.getFields();
			for (final Field field : fields)
			{
				try {
					String fieldName = field.getName();
					int fieldVal = field.getInt(field);
					rLaoyoutByInt.put(fieldVal,fieldName);
					rLaoyoutByString.put(fieldName,fieldVal);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// here we create R titles and values -- [string_array] -- it's being done
	// once
	private void createStringArrayRLists() {
		// Same reflection pass as createStringRLists, over R$array.
		rStringArrayByInt = new HashMap<Integer, String>();
		rStringArrayByString = new HashMap<String, Integer>();
		Class<?> theClass = null;
		Class<?>[] innClasses = null;
		try{ 
			theClass = Class.forName(AcNlpServiceConnection.getInstance().getAppContext().getPackageName() + ".R$" + R_STRING_ARREY_ENTITY); 
		} catch (ClassNotFoundException e) {}
		
		innClasses = theClass == null ? new Class[0] : new Class[]{theClass};
		for (Class<?> rClass : innClasses)
		{
			if (!rClass.getName().endsWith(R_STRING_ARREY_ENTITY))
				continue;
			final Field[] fields = rClass.getFields();

			for (final Field field : fields)
			{
				try {
					String fieldName = field.getName();
					int fieldVal = field.getInt(field);
					rStringArrayByInt.put(fieldVal,fieldName);
					rStringArrayByString.put(fieldName,fieldVal);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// Setters and getters START

	public void setStringValue(String stringKey, String stringVal) {
		// Writes into the current object's live map. The entry lasts only until currentSto is
		// replaced, unless saveSto stores it first.
		HashMap<String, String> tempList = currentSto.getStringList();
		tempList.put(stringKey, stringVal);
		currentSto.setStringList(tempList);
	}

	/**
	 * Lookup order is the stored override, then the packaged string resource with the same name,
	 * then "". For example, "title" missing from the sto but defined as a packaged string returns
	 * the packaged text.
	 */
	public String getStringValue(String stringKey) {
		String toReturn = currentSto.getStringList().get(stringKey);
		if (toReturn == null)
		{
			toReturn = getRStringValue(stringKey);
			if (toReturn == null) {
				toReturn = "";
			}
		}
		return toReturn;
	}

	/**
	 * Only lists held by the current sto are returned, each copied into a new array. A key the sto
	 * lacks yields null.
	 */
	public String[] getStringArrayValue(String stringArrKey) {
		List<String> toReturn = currentSto.getStringArrayList().get(stringArrKey);
		if (toReturn == null)
		{
			if (getRStringArrayValue(stringArrKey) == null)
				return null;
			else
				return null;
		}
		return toReturn.toArray(new String[toReturn.size()]);
	}

	/**
	 * Resolves the name to an id through the reflected map, then asks the app's Resources. A null
	 * key or an unknown name gives null.
	 */
	public String[] getRStringArrayValue(String key) {
		if (key == null)
			return null;
		Integer id = rStringArrayByString.get(key);
		if (id == null)
			return null;
		return AcNlpServiceConnection.getInstance().getAppContext().getResources().getStringArray(id.intValue());
	}

	/**
	 * Same two-step name-to-id-to-text path as getRStringArrayValue, for single strings.
	 */
	public String getRStringValue(String key) {
		if (key == null)
			return null;
		Integer id = rStringByString.get(key);
		if (id == null)
			return null;
		return AcNlpServiceConnection.getInstance().getAppContext().getResources().getString(id.intValue());
	}
	
	/**
	 * Reverse lookup from resource id to field name. An unknown id gives null.
	 */
	public String getRStringArrayKey(int value) {
		return rStringArrayByInt.get(value);
	}
	
	public String getRStringKey(int value) {
		return rStringByInt.get(value);
	}

	/**
	 * An unknown or null key makes the map return null, and unboxing it throws
	 * NullPointerException. The catch turns that into a result of 0.
	 */
	public int getRDrawableValue(String drawableKey) {
		int returnValue = 0;
		try { 
			returnValue = rDrawableByString.get(drawableKey); 
		} catch (Exception ex) {}
		return returnValue;
	}
	
	public String getRDrawableKey(int value) {
		return rDrawableByInt.get(value);
	}
	

	/**
	 * Same as getRDrawableValue: a missing layout name comes back as 0.
	 */
	public int getRLayoutValue(String layoutKey) {
		int returnValue = 0;
		try { 
			returnValue = rLaoyoutByString.get(layoutKey); 
		} catch (Exception ex) {}
		return returnValue;
	}
	
	public String getRLayoutKey(int value) {
		return rLaoyoutByInt.get(value);
	}
	

	/**
	 * These accessors act on whichever object is current, so after a language switch they read and
	 * write the newly loaded one.
	 */
	public void setLanguageID(String languageID) {
		currentSto.setLanguageID(languageID);
	}

	public String getLanguageID() {
		return currentSto.getLanguageID();
	}

	public void setLanguageName(String languageName) {
		currentSto.setLanguageName(languageName);
	}

	public String getLanguageName() {
		return currentSto.getLanguageName();
	}

	public void setVersion(int version) {
		currentSto.setVersion(version);
	}

	public int getVersion() {
		return currentSto.getVersion();
	}

	// Setters and getters END

	// save sto
	public void saveSto() {
		// save only if the current sto version is not older than the saved one
		String path = null;
		// readSto never returns null: a missing or unreadable file gives version -1. Example:
		// saved version 3 and current 2 skips the write, while current 3 overwrites the file.
		StringManagerObject savedSto = this.readSto(currentSto.getLanguageID());
		if (savedSto == null || currentSto.getVersion() >= savedSto.getVersion()) {
			Log.d(TAG , "save " + currentSto.getLanguageID() + " sto file");
			// getDatabasePath places the file in the app's private database directory.
			path = AcNlpServiceConnection.getInstance().getAppContext().getDatabasePath(BASE_FILE_NAME + "_" + currentSto.getLanguageID().toLowerCase()).getPath();
			try {
				// first check if the directory structure exists
				File filePath = new File(path);
				// mkdirs creates the full path, including the final name, as directories. Deleting
				// that last empty directory leaves its parents in place so FileOutputStream can
				// create the file.
				if (!filePath.exists()) {
					filePath.mkdirs();
					filePath.delete();
				}

				// Closing the object stream flushes the data written and closes the file stream.
				FileOutputStream fileoutputstream = new FileOutputStream(path);
				ObjectOutputStream objectoutputstream = new ObjectOutputStream(fileoutputstream);
				objectoutputstream.writeObject(currentSto);
				objectoutputstream.close();
			} catch (FileNotFoundException ex) {
				Log.w(TAG, "file not found :" + ex);
			} catch (IOException ex) {
				Log.w(TAG, "file not saved :" + ex);
			}
		}
	}

	// read sto
	public StringManagerObject readSto(String languageID) {
		// Every failure path returns a fresh object that uses the language id as both id and name,
		// with version -1, so callers never get null.
		Log.d(TAG , "read " + languageID + " sto file");
		StringManagerObject storeObj = null;
		String path = AcNlpServiceConnection.getInstance().getAppContext().getDatabasePath(BASE_FILE_NAME + "_" + languageID.toLowerCase()).getPath();
		File file = new File(path);
		ObjectInputStream ois;
		if (!file.exists())
			storeObj = new StringManagerObject(languageID, languageID, -1);
		else {
			try {
				FileInputStream streamIn = new FileInputStream(path);
				ois = new ObjectInputStream(streamIn);
				// Any failure here, including a ClassCastException from an unexpected stored type,
				// falls to the catch below.
				storeObj = (StringManagerObject) ois.readObject();
				ois.close();
			} catch (Exception ex) {
				storeObj = new StringManagerObject(languageID, languageID, -1);
				Log.w(TAG, "file not loaded correctly :" + ex);
			}
		}
		return storeObj;
	}

	public void printCurrentVersionInfo() {
		Log.d(TAG, "language file info language: " + ResourceManager.getInstance().getLanguageID() + " version: " + ResourceManager.getInstance().getVersion());
	}

	/**
	 * Resources.getSystem gives the system-wide configuration, so the device locale is reported
	 * even if the app's own configuration differs.
	 */
	public static Locale getDeviceLocale(){
		return Resources.getSystem().getConfiguration().locale;

	}


	/**
	 * Java's Locale reports Hebrew with the legacy code "iw". It is mapped to "he", and every
	 * other code passes through unchanged.
	 */
	public static String getLocalLanguage(){
		String lang = ResourceManager.getDeviceLocale().getLanguage();
		if (lang !=null && lang.equalsIgnoreCase("iw"))
			lang = "he"; 
		return lang;		
	}

}
