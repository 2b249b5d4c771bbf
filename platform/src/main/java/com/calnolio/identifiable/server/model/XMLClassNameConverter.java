package com.calnolio.identifiable.server.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps class names found in old XML files to the present names of the classes.
 */
public final class XMLClassNameConverter {

	private static final Map<String, String> CONVERSIONS = new ConcurrentHashMap<>();

	private XMLClassNameConverter() {
	}

	/** Registers the present name of a class that was renamed. */
	public static void register(String oldClassName, String newClassName) {
		CONVERSIONS.put(oldClassName, newClassName);
	}

	/** The present name of the class; the name itself where it wasn't renamed. */
	public static String convertIfConvertable(String className) {
		return CONVERSIONS.getOrDefault(className, className);
	}

	/**
	 * The class of the (converted) name.
	 *
	 * @throws IllegalArgumentException if there is no such class
	 */
	public static Class<?> classForName(String className) throws ClassNotFoundException {
		return Class.forName(convertIfConvertable(className));
	}
}
