/*
 * Reads and writes Android system properties by loading the android.os.SystemProperties class
 * through reflection at runtime and invoking its static getters and setter. Each getter resolves
 * the class through the context's class loader, looks up the overload that matches its parameter
 * types, invokes it and casts the result. When the lookup or the call fails, the getter returns
 * the caller's default, or an empty string for the one-argument get. IllegalArgumentException is
 * always rethrown instead. The private constructor keeps the class purely static, and set discards
 * every other failure, so callers get no signal when a write does not happen.
 */
package mkc.drivelinq.support;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;

public class SystemPropertiesProxy {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private SystemPropertiesProxy() {

	}

	/**
	 * Returns the property value as a string, or an empty string when the class or method cannot
	 * be reached or the call throws anything other than IllegalArgumentException.
	 */
	public static String get(Context context, String key)
			throws IllegalArgumentException {
		String ret = "";
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			// Parameters Types
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = { String.class };
			java.lang.reflect.Method get = SystemProperties.getMethod("get",
					paramTypes);

			// Parameters
			Object[] params = { new String(key) };
			// invoke ignores its receiver argument for a static method, so the Class object here
			// only fills that slot.
			ret = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			// Rethrown so an invalid argument reaches the caller instead of being turned into the
			// fallback value.
			throw iAE;
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Same lookup as the one-argument get but through the two-argument overload, which passes def
	 * to the platform call as well; def is also what comes back on any reflective failure.
	 */
	public static String get(Context context, String key, String def)
			throws IllegalArgumentException {
		String ret = def;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");

			// Parameters Types
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = { String.class, String.class };
			java.lang.reflect.Method get = SystemProperties.getMethod("get",
					paramTypes);

			// Parameters
			Object[] params = { new String(key), new String(def) };
			ret = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	/**
	 * Uses the getInt(String, int) overload; def is autoboxed into the argument array, and the
	 * boxed Integer result is returned as is.
	 */
	public static Integer getInt(Context context, String key, int def)
			throws IllegalArgumentException {
		Integer ret = def;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");

			// Parameters Types
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = { String.class, int.class };
			java.lang.reflect.Method get = SystemProperties.getMethod("getInt",
					paramTypes);

			// Parameters
			Object[] params = { new String(key), def };
			ret = (Integer) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	/**
	 * Uses the getLong(String, long) overload, with the same fallback to def as getInt.
	 */
	public static Long getLong(Context context, String key, long def)
			throws IllegalArgumentException {
		Long ret = def;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");

			// Parameters Types
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = { String.class, long.class };
			java.lang.reflect.Method get = SystemProperties.getMethod("getLong",
					paramTypes);

			// Parameters
			Object[] params = { new String(key), def };
			ret = (Long) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	/**
	 * Uses the getBoolean(String, boolean) overload, with the same fallback to def as getInt.
	 */
	public static Boolean getBoolean(Context context, String key, boolean def)
			throws IllegalArgumentException {
		Boolean ret = def;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");

			// Parameters Types
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = { String.class, boolean.class };
			java.lang.reflect.Method get = SystemProperties.getMethod(
					"getBoolean", paramTypes);

			// Parameters
			Object[] params = { new String(key), def };
			ret = (Boolean) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	/**
	 * Writes a property through the static set(String, String) overload. Every exception except
	 * IllegalArgumentException is swallowed, so a write that is refused leaves no trace for the
	 * caller.
	 */
	public static void set(Context context, String key, String val)
			throws IllegalArgumentException {
		try {
			DexFile dexFile = new DexFile(new File("/system/app/Settings.apk"));
			dexFile.close();
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = Class.forName(
					"android.os.SystemProperties");
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = { String.class, String.class };
			java.lang.reflect.Method set = SystemProperties.getMethod("set",
					paramTypes);

			// Parameters
			Object[] params = { new String(key), new String(val) };
			set.invoke(SystemProperties, params);

		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
	}
}
