/*
 * Writes a result into a caller's Integer or Boolean holder through Unsafe, skipping shared cached
 * boxes.
 */
package com.ixlator.android.media.standin.audio;

import java.lang.reflect.Field;

/**
 * STAND-IN helper of the native engine stand-in: writes a value into an Integer or Boolean that
 * the wrappers pass as an output holder (new Integer(-1), new Boolean(false)) and read back after
 * the call, as the native side does through JNI. A boxed literal (Integer.valueOf cache,
 * Boolean.TRUE/FALSE) is shared by the whole process, so it is left unwritten.
 */
final class OutParams {

	private static final sun.misc.Unsafe UNSAFE;
	private static final long INTEGER_VALUE;
	private static final long BOOLEAN_VALUE;

	static {
		try {
			Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			UNSAFE = (sun.misc.Unsafe) f.get(null);
			INTEGER_VALUE = UNSAFE.objectFieldOffset(Integer.class.getDeclaredField("value"));
			BOOLEAN_VALUE = UNSAFE.objectFieldOffset(Boolean.class.getDeclaredField("value"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private OutParams() {
	}

	static void setInt(Integer holder, int value) {
		if (holder != Integer.valueOf(holder.intValue()))
			UNSAFE.putInt(holder, INTEGER_VALUE, value);
	}

	static void setBoolean(Boolean holder, boolean value) {
		if (holder != Boolean.TRUE && holder != Boolean.FALSE)
			UNSAFE.putBoolean(holder, BOOLEAN_VALUE, value);
	}
}
