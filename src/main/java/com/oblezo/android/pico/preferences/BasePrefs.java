/*
 * Static store over two SharedPreferences files: an old plain one and a new one whose keys, and
 * whose single string values, pass through AESUtil. init must run before any other method, because
 * it sets the file names, preference objects and editors. Every typed put encrypts the key and
 * commits at once, and the matching get encrypts the key the same way to find the entry. Lists are
 * stored as a count under the key plus one entry per index. Objects are stored by reflection as a
 * class name plus a type and a value entry per field. updateToEncrypt moves old entries into the
 * new file.
 */
package com.oblezo.android.pico.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.base64.AESUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BasePrefs {

	public static String SPMVPHONE_OLD;
	public static String SPMVPHONE_NEW;

	private static SharedPreferences sharedPreferencesOld;
	private static SharedPreferences sharedPreferencesNew;
	/**
	 * Both editors are created once in init and shared by every write, so each commit also flushes
	 * any other pending edit on the same editor.
	 */
	private static SharedPreferences.Editor editorOld;
	private static SharedPreferences.Editor editorNew;
	private static final String TAG = "BasePrefs";

	/**
	 * Field types are saved as these ordinals by putClass, so reordering the constants changes how
	 * already stored types decode. NONE must stay first, because a missing type reads back as
	 * ordinal 0.
	 */
	public enum PrefsFunctionType {
		NONE, STRING, INT, LONG, BOOLEAN, STRING_ARRAY, ENUM, CLASS_JSON
	}

	/**
	 * These suffixes are appended to the caller's key to form per-object and per-field keys.
	 */
	private static String CLASS_NAME = "class_name";
	private static String CLASS_TYPE = "class_type";
	private static String FIELD_NAME = "field_name";
	private static String FIELD_TYPE = "field_type";
	private static String FIELD_VALUE = "field_value";

	public static void init() {
		SPMVPHONE_OLD = AndroidAdapter.getContext().getString(R.string.shared_prefs_old);
		SPMVPHONE_NEW = AndroidAdapter.getContext().getString(R.string.shared_prefs_new);
		
		
		sharedPreferencesOld = AndroidAdapter.getContext().getSharedPreferences(SPMVPHONE_OLD, Context.MODE_PRIVATE);
		sharedPreferencesNew = AndroidAdapter.getContext().getSharedPreferences(SPMVPHONE_NEW, Context.MODE_PRIVATE);
		editorOld = sharedPreferencesOld.edit();
		editorNew = sharedPreferencesNew.edit();
		
	}

	// copies every entry of the old plain preferences into the encrypted ones, then clears the old ones
	public static void updateToEncrypt() {
		Log.d(TAG, "updateToEncrypt");
		
		Map<String,?> all = sharedPreferencesOld.getAll();
	    for(Map.Entry<String,?> entry : all.entrySet()) {
	    	
	    	String key = entry.getKey().toString();
	    	Object value = entry.getValue();
	    	// A null becomes "", so it is migrated as an empty string.
	    	if(value == null)
	    		value = "";
	    	
	    	// The case is chosen from the runtime class of the stored value. A Float or a Set
	    	// matches no case and falls to putClass.
	    	switch(getTypeEnum(value.getClass())){
    		case STRING:
    			putString(key, (String)value);
	    		break;
    		case INT:
    			putInt(key, (int)value);
	    		break;
    		case LONG:
    			putLong(key, (long)value);
	    		break;
    		case BOOLEAN:
    			putBoolean(key, (boolean)value);
	    		break;
    		case STRING_ARRAY:
    			putStringList(key, (List<String>)value);
	    		break;
    		case ENUM:
    			putEnum(key, (Enum<?>)value);
    			break;
    		default:
    			putClass(key, value);
    			break;
	    	}
	    }
	    
	    // The old file is cleared only after every entry has been written to the new one.
	    editorOld.clear();
	    editorOld.commit();
	}
	
	
	public static void clear() {
		editorNew.clear();
		editorNew.commit();
	}
	
	
	public static void removeOldKey(String key) {
		editorOld.remove(key);
		editorOld.commit();
	}
	
	/**
	 * This checks the old plain file with the key as given, not the encrypted new file.
	 */
	public static boolean containsKey(String key) {
		return sharedPreferencesOld.contains(key);
	}
	
	public static void putInt(String key, int value) {
		key = encryptKey(key);
		editorNew.putInt(key, value);
		editorNew.commit();
	}

	public static int getInt(String key) {
		// A missing key yields -1. getLong does the same below.
		return getInt(key, -1);
	}

	public static int getInt(String key, int defaultValue) {
		key = encryptKey(key);
		return sharedPreferencesNew.getInt(key, defaultValue);
	}

	public static void putLong(String key, long value) {
		key = encryptKey(key);
		editorNew.putLong(key, value);
		editorNew.commit();
	}

	public static long getLong(String key) {
		return getLong(key, -1);
	}

	public static long getLong(String key, long defaultValue) {
		key = encryptKey(key);
		return sharedPreferencesNew.getLong(key, defaultValue);
	}

	public static void putString(String key, String value) {
		key = encryptKey(key);
		// If encryption throws, encryptString returns its input, so the plain value is stored.
		value = encryptData(value);
		editorNew.putString(key, value);
		editorNew.commit();
	}

	public static String getString(String key) {
		return getString(key, null);
	}

	public static String getString(String key, String def) {
		key = encryptKey(key);
		String res = sharedPreferencesNew.getString(key, def);
		// When the key is missing, res is the caller's default, and a non-null default is also
		// passed through decryptData. If decryption fails, it comes back unchanged.
		if (res != null)
			res = decryptData(res);
		return res;
	}

	public static void putBoolean(String key, boolean value) {
		key = encryptKey(key);
		editorNew.putBoolean(key, value);
		editorNew.commit();
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean def) {
		key = encryptKey(key);
		return sharedPreferencesNew.getBoolean(key, def);
	}

	/**
	 * The count lives under the encrypted key, and items under that key plus the index, stored
	 * unencrypted. With a count of 2, this writes key+"2" and sets the count to 3.
	 */
	public static void addStringToList(String key, String value) {
		key = encryptKey(key);
		int size = sharedPreferencesNew.getInt(key, 0);

		editorNew.putString(key + String.valueOf(size), value);
		editorNew.putInt(key, size + 1);
		editorNew.commit();
	}

	/**
	 * The key must already be encrypted; putStringList passes it that way. A missing count (-1)
	 * skips the loop, and the count is left at -1, which getStringList reads as empty.
	 */
	public static void setRemoveList(String key) {
		int size = sharedPreferencesNew.getInt(key, -1);
		for (int i = 0; i < size; i++) {
			editorNew.remove(key + String.valueOf(i));
		}

		editorNew.putInt(key, -1);
		editorNew.commit();
	}

	public static void putStringList(String key, List<String> list) {
		key = encryptKey(key);
		// Old items are removed first, so a shorter list leaves no stale higher-index entries
		// behind.
		setRemoveList(key);
		int index = 0;
		for (String str : list) {
			editorNew.putString(key + String.valueOf(index), str);
			++index;
		}

		editorNew.putInt(key, index);
		editorNew.commit();
	}

	// returns empty list if key is not found or list is empty
	public static List<String> getStringList(String key) {
		List<String> stringList = new ArrayList<String>();
		key = encryptKey(key);
		// A count of -1, whether missing or set by setRemoveList, skips the loop and gives an
		// empty list.
		int size = sharedPreferencesNew.getInt(key, -1);
		for (int i = 0; i < size; i++) {
			String listItem = sharedPreferencesNew.getString(key + String.valueOf(i), null);
			stringList.add(listItem);
		}

		return stringList;
	}

	/**
	 * Only the ordinal is stored, so reading back needs the same enum class with its constants in
	 * the same order.
	 */
	public static void putEnum(String key, Enum<?> en) {
		int ordinal = en.ordinal();
		putInt(key, ordinal);
	}

	public static Enum<?> getEnum(String key, Class<?> classOfEnum) {
		return getEnum(key, classOfEnum, null);
	}

	/**
	 * A null default becomes the first constant. Any exception, such as a non-enum class or a
	 * stored ordinal out of range, leaves en null.
	 */
	public static Enum<?> getEnum(String key, Class<?> classOfEnum, Enum<?> defaultVal) {
		Enum<?> en = null;
		try {
			Enum<?>[] enums = ((Enum<?>[]) classOfEnum.getEnumConstants());

			if (defaultVal == null)
				defaultVal = enums[0];

			en = enums[getInt(key, defaultVal.ordinal())];
		} catch (Exception e) {
			// ignore
		}

		return en;
	}

	/**
	 * For key "user" and an int field "age", this writes "userclass_name", then
	 * "useragefield_type" with INT's ordinal and "useragefield_value" with the int. A field typed
	 * NONE gets only its type entry. A failing field is printed and skipped.
	 */
	public static void putClass(String key, Object obj) {
		Class<?> objClass = obj.getClass();
		String className = objClass.getName();

		Field[] fields = objClass.getDeclaredFields();
		putString(key + CLASS_NAME, className);
		for (Field field : fields) {
			field.setAccessible(true);

			String fieldName = field.getName();
			Class<?> fieldType = field.getType();

			try {
				Object fieldValue = field.get(obj);
				Log.d(TAG, "field name: " + fieldName + " type: " + fieldType);
				putEnum(key + fieldName + FIELD_TYPE, getTypeEnum(fieldType));
				
				switch (getTypeEnum(fieldType)) {
				case STRING: {
					putString(key + fieldName + FIELD_VALUE, (String) fieldValue);
					break;
				}

				case INT: {
					putInt(key + fieldName + FIELD_VALUE, (int) fieldValue);
					break;
				}

				case LONG: {
					putLong(key + fieldName + FIELD_VALUE, (long) fieldValue);
					break;
				}

				case BOOLEAN: {
					putBoolean(key + fieldName + FIELD_VALUE, (boolean) fieldValue);
					break;
				}

				case STRING_ARRAY: {
					putStringList(key + fieldName + FIELD_VALUE, (List<String>) fieldValue);
					break;
				}

				case ENUM: {
					putEnum(key + fieldName + FIELD_VALUE, (Enum<?>) fieldValue);
					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public static Object getClass(String key) {
		return getClass(key, null);
	}

	/**
	 * newInstance needs a no-argument constructor the caller can reach. A missing class name makes
	 * Class.forName throw, which is caught, and null is returned.
	 */
	public static Object getClass(String key, Class<?> classType) {
		Object instance = null;
		String className = getString(key + CLASS_NAME);
		

		try {
			Class<?> objClass = Class.forName(className);
			instance = objClass.newInstance();

			Field[] fields = objClass.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);

				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				
				// With no stored type, this reads ordinal 0, which is NONE, so the field is left
				// at its constructor value.
				PrefsFunctionType prefsType = (PrefsFunctionType)getEnum(key + fieldName + FIELD_TYPE, PrefsFunctionType.class);
				
				// A field is set only when its stored type equals its current type, so a field
				// whose type has changed keeps its default.
				if (getTypeEnum(fieldType) == prefsType) {
					switch (prefsType) {
					case STRING:
						field.set(instance, getString(key + fieldName + FIELD_VALUE));
						break;
					case INT:
						field.set(instance, getInt(key + fieldName + FIELD_VALUE));
						break;
					case LONG:
						field.set(instance, getLong(key + fieldName + FIELD_VALUE));
						break;
					case BOOLEAN:
						field.set(instance, getBoolean(key + fieldName + FIELD_VALUE));
						break;
						
					case STRING_ARRAY:
						field.set(instance, getStringList(key + fieldName + FIELD_VALUE));
						break;
					case ENUM:
						field.set(instance, getEnum(key + fieldName + FIELD_VALUE, fieldType));
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return instance;
	}

	/**
	 * Each test is fieldType.isAssignableFrom(X), so a supertype of X also matches and the first
	 * match wins. For example, a field typed Object classifies as STRING, and one typed Collection
	 * classifies as STRING_ARRAY.
	 */
	private static PrefsFunctionType getTypeEnum(Class<?> fieldType) {
		if (fieldType.isAssignableFrom(String.class)) {
			return PrefsFunctionType.STRING;
		}

		if (fieldType.isAssignableFrom(int.class) || fieldType.isAssignableFrom(Integer.class)) {
			return PrefsFunctionType.INT;
			
		}

		if (fieldType.isAssignableFrom(long.class) || fieldType.isAssignableFrom(Long.class)) {
			return PrefsFunctionType.LONG;
			
		}

		if (fieldType.isAssignableFrom(boolean.class)) {
			return PrefsFunctionType.BOOLEAN;
		}
		if (fieldType.isAssignableFrom(Boolean.class)) {
			return PrefsFunctionType.BOOLEAN;
		}
		if (fieldType.isAssignableFrom(List.class)) {
			return PrefsFunctionType.STRING_ARRAY;
		}

		// The direction is reversed here, so any concrete enum type matches Enum.
		if (Enum.class.isAssignableFrom(fieldType)) {
			return PrefsFunctionType.ENUM;
		}
		
		return PrefsFunctionType.NONE;
	}
	
	private static String encryptData(String value) {
		return encryptString(value, 0);
	}
	
	private static String encryptKey(String value) {
		return encryptString(value, 1);
	}
	
	/**
	 * Callers pass 0 for values and 1 for keys. A null passes through, and on any exception the
	 * input is returned unchanged.
	 */
	private static String encryptString(String value, int key) {
		if (value != null) {
			try {
				value = AESUtil.encrypt(value, key);
			} catch (Exception e) {
				// ignore
			}
		}

		return value;
	}

	private static String decryptData(String value) {
		return decryptString(value, 0);
	}

	private static String decryptKey(String value) {
		return decryptString(value, 1);
	}
	
	/**
	 * This has the same fallback as encryptString: null or a failed decryption returns the input.
	 */
	private static String decryptString(String value, int key) {
		if (value != null) {
			try {
				value = AESUtil.decrypt(value, key);
			} catch (Exception e) {
				// ignore
			}
		}

		return value;
	}
}
