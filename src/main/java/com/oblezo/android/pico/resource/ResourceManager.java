/*
 * Maps resource names to generated R identifiers and back, and holds the current downloaded
 * language object (sto), whose strings and arrays take precedence over bundled resources.
 * getInstance builds the singleton and then fills five pairs of name/id maps by reflecting on the
 * app's R$string, R$drawable, R$layout, R$array and R$raw classes. Name lookups read the current
 * sto first and fall back to these maps and the original Resources. Each sto is serialized to its
 * own file under the database path. saveSto writes the current sto unless a newer version is
 * already on disk, and readSto returns a version -1 placeholder when no usable file exists.
 */
package com.oblezo.android.pico.resource;

import android.content.res.Resources;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * Meant to be used through getInstance, because the constructor leaves every map empty and only
 * the create*RLists calls there fill them.
 */
public class ResourceManager {

	public ResourceManager() {
		currentSto = new StringManagerObject();
		rStringByInt = new HashMap<Integer, String>();
		rStringByString = new HashMap<String, Integer>();
		rDrawableByInt = new HashMap<Integer, String>();
		rDrawableByString = new HashMap<String, Integer>();
		rStringArrayByInt = new HashMap<Integer, String>();
		rStringArrayByString = new HashMap<String, Integer>();
		rLaoyoutByInt = new HashMap<Integer, String>();
		rLaoyoutByString = new HashMap<String, Integer>();
		rRawByInt = new HashMap<Integer, String>();
		rRawByString = new HashMap<String, Integer>();
		
		
		currentSto = new StringManagerObject();
	}

	/**
	 * Prefix of each saved sto file; the full name adds an underscore and the lowercased language
	 * ID, so "EN" and "en" both use sto_en in the database directory.
	 */
	private final String BASE_FILE_NAME = "sto";
	private static ResourceManager instance;

	/**
	 * Synchronized so that only one instance is built and filled. An instance made directly with
	 * new has empty maps, so its name lookups give null or 0.
	 */
	public static synchronized ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
			instance.createStringRLists();
			instance.createDrawableRLists();
			instance.createLayoutRLists();
			instance.createStringArrayRLists();
			instance.createRawRLists();
		}
		return instance;
	}

	// Current languageManager file
	private StringManagerObject currentSto = new StringManagerObject();

	// Map of all defined result of Identifiers in R class.
	private HashMap<Integer, String> rStringByInt = new HashMap<Integer, String>();
	/**
	 * Both maps of a pair hold every field of one R subclass, keyed in opposite directions, so
	 * either a name or an id can be resolved; all five pairs follow this pattern.
	 */
	private HashMap<String, Integer> rStringByString = new HashMap<String, Integer>();

	// Map of all defined Drawable of Drawables in R class.
	private HashMap<Integer, String> rDrawableByInt = new HashMap<Integer, String>();
	private HashMap<String, Integer> rDrawableByString = new HashMap<String, Integer>();	

	// Map of all defined StringArray of StringArray in R class.
	private HashMap<Integer, String> rStringArrayByInt = new HashMap<Integer, String>();
	private HashMap<String, Integer> rStringArrayByString = new HashMap<String, Integer>();
	
	// Map of all defined Layout of Layout in R class.
	private HashMap<Integer, String> rLaoyoutByInt = new HashMap<Integer, String>();
	private HashMap<String, Integer> rLaoyoutByString = new HashMap<String, Integer>();
	
	// Map of all defined Raw of Raw in R class.
	private HashMap<Integer, String> rRawByInt = new HashMap<Integer, String>();
	private HashMap<String, Integer> rRawByString = new HashMap<String, Integer>();

	
	// Current subclass names
	private static final String R_STRING_ENTITY = "string";
	/**
	 * Each suffix is checked against the loaded class name, e.g. R$drawable ends with drawable.
	 */
	private static final String R_DRAWABLE_ENTITY = "drawable";
	private static final String R_STRING_ARREY_ENTITY = "array";
	private static final String R_LAYOUT_ENTITY = "layout";
	private static final String R_RAW_ENTITY = "raw";
	

	private static final String TAG = "MVStringManager";

	/**
	 * Compares language IDs case-insensitively and reads from disk only when they differ, so a
	 * current "EN" sto with a request for "en" returns the cached object. If the file is missing
	 * or unreadable, currentSto becomes an empty version -1 placeholder. This path does not update
	 * LAST_LANGUAGE_FILE.
	 */
	public StringManagerObject getCurrentStoByLanguage(String currentLanguage) {

		if(!currentSto.getLanguageID().toLowerCase().equals(currentLanguage.toLowerCase())){
			currentSto = readSto(currentLanguage);
		}

		return currentSto;
	}
	
	public StringManagerObject getCurrentSto() {

		return currentSto;
	}	

	/**
	 * Replaces the in-memory sto and records its language ID in preferences; writing it to disk is
	 * left to saveSto.
	 */
	public void setCurrentSto(StringManagerObject sto) {
		currentSto = sto;
		Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_FILE, currentSto.getLanguageID());
	}

	/** Create the string list of the current application resource. */
	private void createStringRLists() {
		rStringByInt = new HashMap<Integer, String>();
		rStringByString = new HashMap<String, Integer>();

		Class<?> rClass = null;
		
		try {
			// Loads the generated R$string class by name. If it is absent, rClass stays null and
			// the maps stay empty.
			rClass = Class.forName(AndroidAdapter.getContext().getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
		}

		// Wrapping the optional class in an array lets one loop handle both the found case (one
		// element) and the absent case (zero elements).
		final Class<?>[] classes = rClass == null ? new Class[0] : new Class[] { rClass };
		for (Class<?> c : classes) {
			if (c.getName().endsWith(R_STRING_ENTITY)) {
				for (Field f : c.getFields()) {
					try {
						final String key = f.getName();
						// For a static field, Field.getInt ignores its argument; each field adds
						// one entry to both maps.
						final int value = f.getInt(f);
						rStringByInt.put(value, key);
						rStringByString.put(key, value);
					} catch (IllegalArgumentException e) {
						// A field that cannot be read as an int is printed and skipped, and the
						// remaining fields are still mapped.
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/** Create the drawable list of the current application resource. */
	private void createDrawableRLists() {
		// Same reflection pass as createStringRLists, over R$drawable.
		rDrawableByInt = new HashMap<Integer, String>();
		rDrawableByString = new HashMap<String, Integer>();

		Class<?> rClass = null;
		try {
			rClass = Class.forName(AndroidAdapter.getContext().getPackageName() + ".R$drawable");
		} catch (ClassNotFoundException e) {
		}

		final Class<?>[] classes = rClass == null ? new Class[0] : new Class[] { rClass };
		for (Class<?> c : classes) {
			if (c.getName().endsWith(R_DRAWABLE_ENTITY)) {
				for (Field f : c.getFields()) {
					try {
						final String key = f.getName();
						final int value = f.getInt(f);
						rDrawableByInt.put(value, key);
						rDrawableByString.put(key, value);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/** Create the layout list of the current application resource. */
	private void createLayoutRLists() {
		// Same reflection pass as createStringRLists, over R$layout.
		rLaoyoutByInt = new HashMap<Integer, String>();
		rLaoyoutByString = new HashMap<String, Integer>();

		Class<?> rClass = null;
		try {
			rClass = Class.forName(AndroidAdapter.getContext().getPackageName() + ".R$layout");
		} catch (ClassNotFoundException e) {
		}

		final Class<?>[] classes = rClass == null ? new Class[0] : new Class[] { rClass };
		for (Class<?> c : classes) {
			if (c.getName().endsWith(R_LAYOUT_ENTITY)) {
				for (Field f : c.getFields()) {
					try {
						final String key = f.getName();
						final int value = f.getInt(f);
						rLaoyoutByInt.put(value, key);
						rLaoyoutByString.put(key, value);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/** Create the string Array list of the current application resource. */
	private void createStringArrayRLists() {
		// Same reflection pass as createStringRLists, over R$array.
		rStringArrayByInt = new HashMap<Integer, String>();
		rStringArrayByString = new HashMap<String, Integer>();

		Class<?> rClass = null;
		try {
			rClass = Class.forName(AndroidAdapter.getContext().getPackageName() + ".R$array");
		} catch (ClassNotFoundException e) {
		}

		final Class<?>[] classes = rClass == null ? new Class[0] : new Class[] { rClass };
		for (Class<?> c : classes) {
			if (c.getName().endsWith(R_STRING_ARREY_ENTITY)) {
				for (Field f : c.getFields()) {
					try {
						final String key = f.getName();
						final int value = f.getInt(f);
						rStringArrayByInt.put(value, key);
						rStringArrayByString.put(key, value);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/** Create the Raw list of the current application resource. */
	private void createRawRLists() {
		// Same reflection pass as createStringRLists, over R$raw.
		rRawByInt = new HashMap<Integer, String>();
		rRawByString = new HashMap<String, Integer>();

		Class<?> rClass = null;
		try {
			rClass = Class.forName(AndroidAdapter.getContext().getPackageName() + ".R$raw");
		} catch (ClassNotFoundException e) {
		}

		final Class<?>[] classes = rClass == null ? new Class[0] : new Class[] { rClass };
		for (Class<?> c : classes) {
			if (c.getName().endsWith(R_RAW_ENTITY)) {
				for (Field f : c.getFields()) {
					try {
						final String key = f.getName();
						final int value = f.getInt(f);
						rRawByInt.put(value, key);
						rRawByString.put(key, value);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	

/*******************************************************************************/

	// Get and Set Methods...
	public void setStringValue(String key, String value) {
		// Writes into the current sto's live map, so the value overrides the bundled string of the
		// same key until currentSto is replaced; nothing is saved to disk here.
		HashMap<String, String> stringList = currentSto.getStringList();
		stringList.put(key, value);
		currentSto.setStringList(stringList);
	}

	/**
	 * Resolution order: the current sto's string, then the bundled R string with the same name,
	 * then the empty string.
	 */
	public String getStringValue(String key) {
		String value = currentSto.getStringList().get(key);
		if (value == null){
			// An unknown key makes getRStringValue return null, which falls back to the empty
			// string below.
			value = getRStringValue(key);
			if (value == null)
				value = "";
		}
		return value;
	}
	
	// Return string array from sto if exists, otherwise null
	public String[] getStringArrayValue(String key) {
		
		// Only the current sto's arrays produce a value; when the key is absent there, the method
		// returns null.
		List<String> stringArray = currentSto.getStringArrayList().get(key);
		String[] stringArrayValue;
		if(stringArray == null)
		{
				if(getRStringArrayValue(key) == null)
				{
					return null;
				}
				else{
					return null;
				}
		}
		else{
			// Sizing the array first lets toArray fill it in place.
			stringArrayValue = new String[stringArray.size()];
			stringArrayValue = stringArray.toArray(stringArrayValue);
			return stringArrayValue;
		}
	}
	
	public String[] getRStringArrayValue(String key) {
		if (key == null){
			return null;
		}
		// Resolves the name through the R$array map and reads the array from the original
		// Resources, which the sto does not override.
		return AndroidAdapter.originalResources.getStringArray(rStringArrayByString.get(key));
	}
	

	public String getRStringValue(String key) {
		if (key == null){
			return null;
		}
		// Unknown names return null here rather than reaching Resources.
		if (rStringByString.get(key) == null){
			return null;
		}
		return AndroidAdapter.originalResources.getString(rStringByString.get(key));
	}

	/**
	 * Reverse lookup from id to resource name; an id that is not in R$array gives null.
	 */
	public String getRStringArrayKey(int key) {
		return rStringArrayByInt.get(key);
	}

	public String getRStringKey(int key) {
		return rStringByInt.get(key);
	}
	
	/**
	 * For an unknown key, get returns null and unboxing it throws; the catch turns that into 0,
	 * which is never a valid resource id.
	 */
	public int getRDrawableValue(String key) {
		int value = 0;
		try {
			value = rDrawableByString.get(key);
		} catch (Exception e){}
		return value;
	}	
	
	public String getRDrawableKey(int key) {
		return rDrawableByInt.get(key);
	}	
	
	public int getRLayoutValue(String key) {
		int value = 0;
		try {
			// Same 0-for-unknown rule as getRDrawableValue.
			value = rLaoyoutByString.get(key);
		} catch (Exception e){}
		return value;
	}
	
	public String getRLayoutKey(int key) {
		return rLaoyoutByInt.get(key);
	}
	
	public int getRRawValue(String key) {
		int value = 0;
		try {
			// Same 0-for-unknown rule as getRDrawableValue.
			value = rRawByString.get(key);
		} catch (Exception e){}
		return value;
	}
	
	public String getRRawtKey(int key) {
		return rRawByInt.get(key);
	}

	// Metadata Get and Set Methods...

	public void setLanguageID(String languageID) {
		// Changes only the in-memory sto, which also changes the sto_ file that saveSto targets.
		currentSto.setLanguageID(languageID);
	}
	
	/*
	 * Return the language chosen by the user, or the current sto language if none was chosen
	 */
	public String getLanguageID() {
		String localLanguage = Prefs2.getString(Prefs2.PF.USER_CHOSEN_LANGUAGE);
		Log.d(TAG, "USer language = "+ localLanguage);
		if (localLanguage != null) {
			return localLanguage;
		}
		return currentSto.getLanguageID();
	}

	public void setLanguageName(String languageName) {
		currentSto.setLanguageName(languageName);
	}

	public String getLanguageName() {
		return currentSto.getLanguageName();
	}

	public void setVersion(int version) {
		// The version decides whether saveSto may overwrite the file on disk.
		currentSto.setVersion(version);
	}

	public int getVersion() {
		return currentSto.getVersion();
	}

	// External File Handlers
	public void saveSto() {

		// Reading the saved copy first prevents downgrades: with version 5 on disk and 3 in memory
		// nothing is written, while equal versions overwrite. A missing file reads as -1.
		StringManagerObject savedSto = readSto(currentSto.getLanguageID());
		if (savedSto != null && currentSto.getVersion() < savedSto.getVersion()) {
			return; // do nothing - trying to save an older version languageManager
		}

		String fileName = "";

		Log.d(TAG, "save " + currentSto.getLanguageID() + " sto file");
		FileOutputStream fos = null;

		// Same naming rule as readSto, so a saved sto is found again by its lowercased language
		// ID.
		File checkFile = AndroidAdapter.getContext().getDatabasePath(BASE_FILE_NAME + "_" + currentSto.getLanguageID().toLowerCase());
		fileName = checkFile.getPath();

		try {
			File f = new File(fileName);
			// mkdirs creates the whole path, including the file name as a directory; deleting that
			// last empty directory keeps the parent directories so the stream can create the file.
			if (!f.exists())
			{
				f.mkdirs();
				f.delete();
			}
			fos = new FileOutputStream(fileName);
		} 
		catch (FileNotFoundException e) 
		{
			Log.w(TAG, "file not found :" + e);
			return;
		}

		try {
			// Java serialization writes the whole StringManagerObject, including both maps.
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(currentSto);
			os.close();
		} catch (IOException e) {
			Log.w(TAG, "file not saved :" + e);
			return;
		}
		
		String lastDomainId = Prefs2.getString(Prefs2.PF.LAST_DOMAIN_ID);
		Log.d(TAG, "last DomainId "+ lastDomainId);
		Log.d(TAG, "current DomainId "+ currentSto.getDomainID());
		
		// A domain that differs from the last one recorded, or no recorded domain at all, stores
		// the new domain and sets FIRST_SYNC_FLAG. getDomainID prefers the login country code
		// preference.
		if(lastDomainId!= null && lastDomainId.equals(currentSto.getDomainID()))
		{
			Log.d(TAG, "DomainId not Changed");
		}
		else{
			Log.d(TAG, "DomainId Changed!");
			Prefs2.setString(Prefs2.PF.LAST_DOMAIN_ID, currentSto.getDomainID());
			Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, true);
		}
	}

	/**
	 * Returns true only when the file exists and reads with a real version; readSto reports a read
	 * failure as -1, so such a file counts as absent.
	 */
	public boolean isStoExist(String languageID) {

		String fileName = "";

		File checkFile = AndroidAdapter.getContext().getDatabasePath(BASE_FILE_NAME + "_" + languageID.toLowerCase());

		fileName = checkFile.getPath();

		File f = new File(fileName);
		if (f.exists()) {

			StringManagerObject sto = readSto(languageID);

			if (sto.getVersion() != -1)
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * The object read here is discarded. An InvalidClassException, which serialization raises when
	 * the stored class does not match, gives false; other exceptions fall through to true.
	 */
	public boolean canReadSto(String languageID) {

		String fileName = "";

		Log.d(TAG, "canReadSto " + languageID + " sto file");
		FileInputStream fis = null;
		File checkFile = AndroidAdapter.getContext().getDatabasePath(BASE_FILE_NAME + "_" + languageID.toLowerCase());

		fileName = checkFile.getPath();

		File f = new File(fileName);
		if (!f.exists())
			return false;

		try 
		{
			fis = new FileInputStream(fileName);
			ObjectInputStream is = new ObjectInputStream(fis);
			StringManagerObject languageFile = (StringManagerObject) is.readObject();
			is.close();
		} 
		catch (InvalidClassException e) 
		{
			Log.d(TAG, "Invalid language class");
			return false;
		}
		catch (Exception e) 
		{
		}
		return true;
	}
	
	/**
	 * A missing file, or any read or cast failure, yields an empty sto that uses the requested ID
	 * as both its ID and name, with version -1.
	 */
	public StringManagerObject readSto(String languageID) {

		String fileName = "";

		Log.d(TAG, "read " + languageID + " sto file");
		FileInputStream fis = null;
		StringManagerObject languageFile = null;
		File checkFile = AndroidAdapter.getContext().getDatabasePath(BASE_FILE_NAME + "_" + languageID.toLowerCase());

		fileName = checkFile.getPath();

		File f = new File(fileName);
		if (!f.exists())
			return new StringManagerObject(languageID, languageID, -1);

		try {
			fis = new FileInputStream(fileName);
			ObjectInputStream is = new ObjectInputStream(fis);
			languageFile = (StringManagerObject) is.readObject();
			is.close();
		} catch (Exception e) {
			languageFile = new StringManagerObject(languageID, languageID, -1);
			Log.w(TAG, "file not loaded correctly :" + e);
		}
		return languageFile;
	}


	public void printCurrentVersionInfo() {
		Log.d(TAG, "language file info " + "language: " + getInstance().getLanguageID() + " version: " + getInstance().getVersion());
	}

	
	/**
	 * Static, so it works without the singleton. The user's chosen language from preferences wins;
	 * otherwise it uses the system locale's language code.
	 */
	public static String getLocalLanguage() {
		String language;
		String localLanguage = Prefs2.getString(Prefs2.PF.USER_CHOSEN_LANGUAGE);
		Log.d(TAG, "USer language = "+ localLanguage);		
		if (localLanguage != null) {
			return localLanguage;
		}
		else{
			language = Resources.getSystem().getConfiguration().locale.getLanguage();
			if (language != null) {
				// Android reports Hebrew as the legacy code iw; the app uses he
				if (language.equalsIgnoreCase("iw"))
					language = "he";
			}
		}
		return language;
	}
}
