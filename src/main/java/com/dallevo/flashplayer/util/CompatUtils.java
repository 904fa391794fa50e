/*
 * Wraps Java reflection lookups and calls so that a failure is logged and turned into null or a
 * caller-given default instead of an exception. Callers chain the helpers: they look up a class by
 * name, then a method, field or constructor on it, then invoke, read, write or instantiate. A
 * lookup that gets a null class returns null, and a call, read, write or instantiation that gets a
 * null member does nothing, so a failure anywhere passes along as a no-op.
 */
package com.dallevo.flashplayer.util;

import android.text.TextUtils;

import com.fennenia.log.L;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * <p>
 * Some compatibility helper functions
 * </p>
 * 
 */
public class CompatUtils {
	private CompatUtils() {
	}

	public static Class<?> getClass(String name) {
		Class<?> clazz = null;
		// A null or empty name skips the lookup and returns null.
		if (!TextUtils.isEmpty(name)) {
			try {
				clazz = Class.forName(name);
			} catch (ClassNotFoundException e) {
				if (L.isEnabled())
					L.ee(e.getMessage());
			}
		}
		return clazz;
	}

	public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		Method method = null;
		if (null != clazz && !TextUtils.isEmpty(name)) {
			try {
				// Public methods, inherited ones included, are tried first. If that fails,
				// getDeclaredMethod looks for non-public methods declared on this class itself. If
				// both fail, both messages are logged and null is returned.
				method = clazz.getMethod(name, parameterTypes);
				method.setAccessible(true);
			} catch (Exception e) {
				try {
					method = clazz.getDeclaredMethod(name, parameterTypes);
					method.setAccessible(true);
				} catch (Exception e2) {
					if (L.isEnabled())
						L.ee(e2.getMessage());
					if (L.isEnabled())
						L.ee(e.getMessage());
					method = null;
				}
			}
		}

		return method;
	}

	public static Field getField(Class<?> clazz, String name) {
		Field field = null;
		if (null != clazz && !TextUtils.isEmpty(name)) {
			try {
				// getField finds public fields including inherited ones; getDeclaredField then
				// covers non-public fields declared on this class only.
				field = clazz.getField(name);
				field.setAccessible(true);
			} catch (Exception e) {
				try {
					field = clazz.getDeclaredField(name);
					field.setAccessible(true);
				} catch (Exception e2) {
					if (L.isEnabled())
						L.ee(e2.getMessage());
					if (L.isEnabled())
						L.ee(e.getMessage());
					field = null;
				}
			}
		}
		return field;
	}

	public static Constructor<?> getConstructor(Class<?> clazz, Class<?>... parameterTypes) {
		Constructor<?> constructor = null;
		// Only public constructors are looked up, and a null parameterTypes array returns null.
		// Calling with no types passes an empty array, which asks for the no-argument constructor.
		if (null != clazz && null != parameterTypes) {
			try {
				constructor = clazz.getConstructor(parameterTypes);
				constructor.setAccessible(true);
			} catch (Exception e) {
				if (L.isEnabled())
					L.ee(e.getMessage());
				constructor = null;
			}
		}
		return constructor;
	}

	public static Object newInstance(Constructor<?> constructor, Object... args) {
		Object object = null;
		if (null != constructor) {
			try {
				object = constructor.newInstance(args);
			} catch (Exception e) {
				L.e("Exception in newInstance: " + e.getClass().getSimpleName());
				if (L.isEnabled())
					L.ee(e.getMessage());
			}
		}
		return object;
	}

	/**
	 * When m is null or the call throws, defValue comes back unchanged. A void method returns
	 * null.
	 */
	public static Object invoke(Object receiver, Object defValue, Method m, Object... args) {
		if (null != m) {
			try {
				defValue = m.invoke(receiver, args);
			} catch (Exception e) {
				L.ee("Exception in invoke: " + e.getClass().getSimpleName(), e);
				if (L.isEnabled())
					L.ee(e.getMessage());
			}
		}
		return defValue;
	}

	/**
	 * The value from field.get replaces defValue only when the read succeeds. For a static field
	 * the receiver may be null.
	 */
	public static Object getFieldValue(Object receiver, Object defValue, Field field) {
		if (null != field) {
			try {
				defValue = field.get(receiver);
			} catch (Exception e) {
				if (L.isEnabled())
					L.ee(e.getMessage());
			}
		}
		return defValue;
	}

	public static void setFieldValue(Object receiver, Field field, Object arg) {
		if (null != field) {
			try {
				field.set(receiver, arg);
			} catch (Exception e) {
				if (L.isEnabled())
					L.ee(e.getMessage());
			}
		}
	}
}
