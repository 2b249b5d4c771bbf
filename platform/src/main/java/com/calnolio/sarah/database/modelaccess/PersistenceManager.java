package com.calnolio.sarah.database.modelaccess;

import com.calnolio.identifiable.database.model.util.SimplePersistentObject;
import com.calnolio.sarah.database.model.util.PlainPersistentObject;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_encode.Encodings;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns plain (serializable) values into the form they are stored in and back, and writes the
 * stored form to backups. Maps and lists become persistent collections of stored values; data
 * values, strings, numbers and booleans are kept as they are. Models extend it for their own types.
 */
public class PersistenceManager {

	/** The attribute naming the class an element is read back into by {@link #newInstance}. */
	public static final String ATTRIBUTE_JAVA_CLASS_NAME = "javaClass";

	private static volatile PersistenceManager current = new PersistenceManager();

	@NotNull
	public static PersistenceManager current() {
		return current;
	}

	/** Makes the manager the one {@link #current()} gives. */
	public static void setCurrent(@NotNull PersistenceManager manager) {
		current = manager;
	}

	protected PersistenceManager() {
	}

	/** A stored map: a persistent map that is itself a stored value. */
	public static class PersistentValueMap extends PersistentHashMap<Object, Object> implements SimplePersistentObject {
		@Override
		public Object getValue() {
			return this;
		}
	}

	/** A stored list: a persistent list that is itself a stored value. */
	public static class PersistentValueList extends PersistentArrayList<Object> implements SimplePersistentObject {
		@Override
		public Object getValue() {
			return this;
		}
	}

	/**
	 * The stored form of the value.
	 *
	 * @throws IllegalArgumentException if the value is of a kind that can't be stored
	 */
	public SimplePersistentObject makePersistent(Object obj) {
		if (obj instanceof SimplePersistentObject) {
			return (SimplePersistentObject) obj;
		}
		if (obj instanceof Map) {
			PersistentValueMap map = new PersistentValueMap();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
				map.put(entry.getKey(), makePersistent(entry.getValue()));
			}
			return map;
		}
		if (obj instanceof List) {
			PersistentValueList list = new PersistentValueList();
			for (Object element : (List<?>) obj) {
				list.add(makePersistent(element));
			}
			return list;
		}
		if (isPlainValue(obj)) {
			return new PlainPersistentObject(obj);
		}
		throw new IllegalArgumentException("can't store " + (obj == null ? "null" : obj.getClass().getName()));
	}

	/** The plain value of a stored one (the reverse of makePersistent). */
	public Serializable makeSerializable(Object obj) {
		if (obj instanceof PersistentMap) {
			HashMap<Object, Object> map = new HashMap<>();
			for (Map.Entry<?, ?> entry : ((PersistentMap<?, ?>) obj).entrySet()) {
				map.put(entry.getKey(), makeSerializable(entry.getValue()));
			}
			return map;
		}
		if (obj instanceof PersistentList) {
			ArrayList<Object> list = new ArrayList<>();
			for (Object element : (PersistentList<?>) obj) {
				list.add(makeSerializable(element));
			}
			return list;
		}
		if (obj instanceof SimplePersistentObject) {
			return makeSerializable(((SimplePersistentObject) obj).getValue());
		}
		if (obj instanceof Serializable) {
			return (Serializable) obj;
		}
		throw new IllegalArgumentException("not a stored value: " + (obj == null ? "null" : obj.getClass().getName()));
	}

	private static boolean isPlainValue(Object obj) {
		return obj instanceof Data || obj instanceof String || obj instanceof Number || obj instanceof Boolean;
	}

	public XMLSupport getXMLSupport() {
		return XMLSupport.DEFAULT;
	}

	/**
	 * Builds the object of the class named in the element's {@link #ATTRIBUTE_JAVA_CLASS_NAME}
	 * through its constructor taking the element.
	 *
	 * @throws IllegalStateException if the class or constructor is missing or fails
	 */
	@NotNull
	public static Object newInstance(@NotNull LNElement element) {
		String className = element.getAttribute(ATTRIBUTE_JAVA_CLASS_NAME);
		try {
			Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(LNElement.class);
			constructor.setAccessible(true);
			return constructor.newInstance(element);
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
				| InvocationTargetException | RuntimeException e) {
			throw new IllegalStateException("can't create " + className, e);
		}
	}

	/**
	 * Writes stored values to XML and reads them back: maps as "Map" with "Entry" children,
	 * lists as "List", plain values as "Value" with the encoded value.
	 */
	public static class XMLSupport {

		private static final XMLSupport DEFAULT = new XMLSupport();

		private static final String MAP = "Map";
		private static final String LIST = "List";
		private static final String ENTRY = "Entry";
		private static final String VALUE = "Value";
		private static final String KEY_ATTRIBUTE = "key";
		private static final String VALUE_ATTRIBUTE = "value";
		private static final String TYPE_ATTRIBUTE = "type";

		protected XMLSupport() {
		}

		/**
		 * @throws IllegalArgumentException if the value is of a kind that can't be written
		 */
		public LNElement getXMLElement(Object obj) {
			if (obj instanceof Map) {
				LNElement element = new LNElement(MAP);
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
					LNElement entryElement = new LNElement(ENTRY);
					entryElement.addChild(getXMLElement(entry.getKey()));
					entryElement.addChild(getXMLElement(entry.getValue()));
					element.addChild(entryElement);
				}
				return element;
			}
			if (obj instanceof List) {
				LNElement element = new LNElement(LIST);
				for (Object value : (List<?>) obj) {
					element.addChild(getXMLElement(value));
				}
				return element;
			}
			if (obj instanceof SimplePersistentObject) {
				return getXMLElement(((SimplePersistentObject) obj).getValue());
			}
			LNElement element = new LNElement(VALUE);
			if (obj instanceof Data) {
				element.setAttribute(TYPE_ATTRIBUTE, "data");
				element.setAttribute(VALUE_ATTRIBUTE, Encodings.encodeToXML((Data) obj));
			} else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
				element.setAttribute(TYPE_ATTRIBUTE, obj.getClass().getName());
				element.setAttribute(VALUE_ATTRIBUTE, obj.toString());
			} else {
				throw new IllegalArgumentException("can't write " + (obj == null ? "null" : obj.getClass().getName()));
			}
			return element;
		}

		/** Reads an element written by getXMLElement; maps and lists come back in stored form. */
		public Object configureByXMLElement(LNElement element) {
			switch (element.getName()) {
				case MAP: {
					PersistentValueMap map = new PersistentValueMap();
					for (LNElement entry : element.getChildren(ENTRY)) {
						List<LNElement> parts = entry.getChildren();
						map.put(configureByXMLElement(parts.get(0)), asStored(configureByXMLElement(parts.get(1))));
					}
					return map;
				}
				case LIST: {
					PersistentValueList list = new PersistentValueList();
					for (LNElement child : element.getChildren()) {
						list.add(asStored(configureByXMLElement(child)));
					}
					return list;
				}
				case VALUE:
					return readValue(element);
				default:
					throw new IllegalArgumentException("unknown element " + element.getName());
			}
		}

		/** Reads a map written by getXMLElement into its plain form. */
		public Map<Object, Object> configureMapByXMLElement(LNElement element) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) PersistenceManager.current().makeSerializable(configureByXMLElement(element));
			return map;
		}

		private static Object asStored(Object value) {
			return value instanceof SimplePersistentObject ? value : new PlainPersistentObject(value);
		}

		@Nullable
		private static Object readValue(LNElement element) {
			String type = XMLUtil.getString(element, TYPE_ATTRIBUTE);
			String value = element.getAttribute(VALUE_ATTRIBUTE);
			if ("data".equals(type)) {
				return Encodings.decodeFromXML(value);
			}
			if (String.class.getName().equals(type)) {
				return value == null ? "" : value;
			}
			if (Boolean.class.getName().equals(type)) {
				return Boolean.valueOf(value);
			}
			if (Integer.class.getName().equals(type)) {
				return Integer.valueOf(value);
			}
			if (Long.class.getName().equals(type)) {
				return Long.valueOf(value);
			}
			if (Double.class.getName().equals(type)) {
				return Double.valueOf(value);
			}
			if (Float.class.getName().equals(type)) {
				return Float.valueOf(value);
			}
			if (Short.class.getName().equals(type)) {
				return Short.valueOf(value);
			}
			if (Byte.class.getName().equals(type)) {
				return Byte.valueOf(value);
			}
			if (BigDecimal.class.getName().equals(type)) {
				return new BigDecimal(value);
			}
			throw new IllegalArgumentException("unknown value type " + type);
		}
	}
}
