package com.calnolio.summa.parser.util;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry of an import configuration kept as text properties, stored as one string in a property
 * of the assignment table: "key=value" pairs separated by ';', list entries separated by '|', with
 * '\' escaping these characters. Equal when of the same class with the same properties.
 */
public abstract class AssignmentTableProperty {

	private static final char ESCAPE = '\\';
	private static final char PAIR_SEPARATOR = ';';
	private static final char KEY_SEPARATOR = '=';
	private static final char ENTRY_SEPARATOR = '|';
	private static final String XML_PROPERTY = "Property";

	private final Map<String, String> properties = new LinkedHashMap<>();

	protected AssignmentTableProperty() {
	}

	/**
	 * Reads the properties as toPersistent writes them. A text without any key (from older
	 * versions) is taken as the "id" property, which handleLegacyImport may move. Null or empty
	 * text gives an entry without properties.
	 */
	protected AssignmentTableProperty(@Nullable String data) {
		if (data == null || data.isEmpty()) {
			return;
		}
		List<String> pairs = split(data, PAIR_SEPARATOR);
		if (pairs.size() == 1 && indexOfUnescaped(pairs.get(0), KEY_SEPARATOR) < 0) {
			properties.put("id", unescape(pairs.get(0)));
		} else {
			for (String pair : pairs) {
				int index = indexOfUnescaped(pair, KEY_SEPARATOR);
				if (index > 0) {
					properties.put(unescape(pair.substring(0, index)), unescape(pair.substring(index + 1)));
				}
			}
		}
		handleLegacyImport();
	}

	/** Reads the properties as getXMLElement writes them; an element without any gives an entry without properties. */
	protected AssignmentTableProperty(@NotNull LNElement element) {
		for (LNElement child : element.getChildren(XML_PROPERTY)) {
			String key = child.getAttribute("key");
			if (key != null) {
				properties.put(key, child.getAttribute("value"));
			}
		}
		if (!properties.isEmpty()) {
			handleLegacyImport();
		}
	}

	/**
	 * The entries of a list as written by toString(List), without entries that have no
	 * properties; empty for null or "".
	 *
	 * @throws IllegalArgumentException if the class has no constructor taking the text
	 */
	@NotNull
	public static <T extends AssignmentTableProperty> List<T> fromString(@NotNull Class<T> type, @Nullable String data) {
		List<T> result = new ArrayList<>();
		if (data == null || data.isEmpty()) {
			return result;
		}
		try {
			java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor(String.class);
			constructor.setAccessible(true);
			for (String entry : split(data, ENTRY_SEPARATOR)) {
				if (!entry.isEmpty()) {
					result.add(constructor.newInstance(unescape(entry)));
				}
			}
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(type.getName() + " can't be read from text", e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(type.getName() + " can't be read from text", e.getCause());
		}
		return result;
	}

	/** The entries (AssignmentTableProperty objects) as one string for fromString. */
	@NotNull
	protected static String toString(@NotNull List<?> list) {
		StringBuilder sb = new StringBuilder();
		for (Object entry : list) {
			if (sb.length() > 0) {
				sb.append(ENTRY_SEPARATOR);
			}
			sb.append(escape(((AssignmentTableProperty) entry).toPersistent()));
		}
		return sb.toString();
	}

	/** Called after the properties are read, to bring those of older versions up to date. */
	protected void handleLegacyImport() {
	}

	/** Whether this entry holds nothing worth keeping. */
	public abstract boolean isEmpty();

	@Nullable
	public String getProperty(@NotNull String key) {
		return properties.get(key);
	}

	/** A null value removes the property. */
	public void setProperty(@NotNull String key, @Nullable String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public void removeProperty(@NotNull String key) {
		properties.remove(key);
	}

	/** The keys in the order they were first set. */
	@NotNull
	public Set<String> getPropertyKeys() {
		return Collections.unmodifiableSet(properties.keySet());
	}

	/** The properties as one string for the text constructor. */
	@NotNull
	public String toPersistent() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : properties.entrySet()) {
			if (sb.length() > 0) {
				sb.append(PAIR_SEPARATOR);
			}
			sb.append(escape(e.getKey())).append(KEY_SEPARATOR).append(escape(e.getValue()));
		}
		return sb.toString();
	}

	/** The properties as an element of the given name, for the element constructor. */
	@NotNull
	public LNElement getXMLElement(@NotNull String elementName) {
		LNElement element = new LNElement(elementName);
		for (Map.Entry<String, String> e : properties.entrySet()) {
			element.addChild(new LNElement(XML_PROPERTY).setAttribute("key", e.getKey()).setAttribute("value", e.getValue()));
		}
		return element;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o != null && o.getClass() == getClass() && ((AssignmentTableProperty) o).properties.equals(properties);
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ESCAPE || c == PAIR_SEPARATOR || c == KEY_SEPARATOR || c == ENTRY_SEPARATOR) {
				sb.append(ESCAPE);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ESCAPE && i + 1 < text.length()) {
				c = text.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** The parts between unescaped separators, still escaped. */
	private static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ESCAPE) {
				i++;
			} else if (c == separator) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	private static int indexOfUnescaped(String text, char c) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ESCAPE) {
				i++;
			} else if (text.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}
}
