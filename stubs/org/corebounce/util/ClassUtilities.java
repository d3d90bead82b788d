/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.util;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflection helpers.
 */
public final class ClassUtilities {

	/** The raw List class, as parameter type of reflective look-ups. */
	@SuppressWarnings("rawtypes")
	public static final Class<List> CLS_List = List.class;

	private ClassUtilities() {
	}

	/**
	 * @return the public method (also inherited) of that name and exact parameter types
	 * @throws IllegalArgumentException if there is none
	 */
	public static Method getMethod(Class<?> cls, String name, Class<?>[] parameterTypes) {
		try {
			return cls.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(cls.getName() + "." + name, e);
		}
	}
}
