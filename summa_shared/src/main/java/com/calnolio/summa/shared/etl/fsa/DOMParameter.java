package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parameter of a script as it travels between client and server: the script variable it sets
 * (by its ID), its name and type, its key and its value. The value must be serializable.
 */
public class DOMParameter implements Serializable {

	private final String name;
	private final UUID variableID;
	@Nullable
	private final DataType<?> dataType;
	@Nullable
	private final String key;
	@Nullable
	private Object value;
	/** The name of the script node the parameter was stored with; null where it isn't known. */
	@Nullable
	private String domNode;

	protected DOMParameter(String name, UUID variableID, @Nullable DataType<?> dataType, @Nullable String key, @Nullable Object value) {
		this.name = name;
		this.variableID = Objects.requireNonNull(variableID);
		this.dataType = dataType;
		this.key = key;
		this.value = checkSerializable(value);
	}

	/** A copy of the parameter, with the same value. */
	public DOMParameter(@NotNull DOMParameter source) {
		this(source.name, source.variableID, source.dataType, source.key, source.value);
		this.domNode = source.domNode;
	}

	/**
	 * The parameter as {@link #getXMLElement(String)} wrote it, for a variable of the script; the
	 * type is the variable's where the script has it.
	 */
	public DOMParameter(@NotNull com.calnolio.common.dom.script.elements.Script script, @NotNull ln.xml.LNElement element) {
		this(ln.xml.XMLUtil.getString(element, XML_NAME, ""), readVariableID(element), dataTypeOf(script, readVariableID(element)),
				ln.xml.XMLUtil.getStringOrNull(element, XML_KEY), readValue(element));
		this.domNode = ln.xml.XMLUtil.getStringOrNull(element, XML_DOM_NODE);
	}

	/** The parameter as an XML element of the given name; the value is kept as serialized bytes. */
	@NotNull
	public ln.xml.LNElement getXMLElement(@NotNull String elementName) {
		ln.xml.LNElement element = new ln.xml.LNElement(elementName);
		element.setAttribute(XML_NAME, name);
		element.setAttribute(XML_VARIABLE_ID, variableID.toJavaUUID().toString());
		element.setAttribute(XML_KEY, key);
		element.setAttribute(XML_DOM_NODE, domNode);
		if (value != null) {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
				out.writeObject(value);
			} catch (java.io.IOException e) {
				throw new IllegalStateException("the value of parameter " + name + " can't be written", e);
			}
			element.setAttribute(XML_VALUE, ln.xml.XMLUtil.toString(bytes.toByteArray()));
		}
		return element;
	}

	/** The name of the script node the parameter was stored with; null where it isn't known. */
	@Nullable
	public String getDomNode() {
		return domNode;
	}

	private static final String XML_NAME = "name";
	private static final String XML_VARIABLE_ID = "variableID";
	private static final String XML_KEY = "key";
	private static final String XML_DOM_NODE = "domNode";
	private static final String XML_VALUE = "value";
	private static final java.io.ObjectInputFilter VALUE_FILTER = java.io.ObjectInputFilter.Config.createFilter(
			"ln.**;com.calnolio.**;java.lang.*;java.util.*;java.math.*;java.time.*;!*");

	private static UUID readVariableID(ln.xml.LNElement element) {
		UUID id = ln.xml.XMLUtil.getUUIDOrNull(element, XML_VARIABLE_ID);
		if (id == null) {
			throw new IllegalArgumentException("parameter element without " + XML_VARIABLE_ID + ": " + element);
		}
		return id;
	}

	@Nullable
	private static DataType<?> dataTypeOf(com.calnolio.common.dom.script.elements.Script script, UUID variableID) {
		Object variable = script.getVariable(variableID);
		return variable instanceof com.calnolio.common.dom.script.elements.properties.Variable
				? ((com.calnolio.common.dom.script.elements.properties.Variable) variable).getStaticDataType() : null;
	}

	@Nullable
	private static Object readValue(ln.xml.LNElement element) {
		if (!ln.xml.XMLUtil.containsAttribute(element, XML_VALUE)) {
			return null;
		}
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
				new java.io.ByteArrayInputStream(ln.xml.XMLUtil.getByteArray(element, XML_VALUE)))) {
			in.setObjectInputFilter(VALUE_FILTER);
			return in.readObject();
		} catch (java.io.IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("the value of the parameter element can't be read: " + element, e);
		}
	}

	public static DOMParameter createDOMParameter(String name, UUID variableID, @Nullable DataType<?> dataType, @Nullable String key,
			@Nullable Object value) {
		return new DOMParameter(name, variableID, dataType, key, value);
	}

	public String getName() {
		return name;
	}

	public UUID getVariableID() {
		return variableID;
	}

	@Nullable
	public DataType<?> getDataType() {
		return dataType;
	}

	@Nullable
	public String getKey() {
		return key;
	}

	@Nullable
	public Serializable getValue() {
		return (Serializable) value;
	}

	public void setValue(@Nullable Object value) {
		this.value = checkSerializable(value);
	}

	@Nullable
	private static Object checkSerializable(@Nullable Object value) {
		if (value != null && !(value instanceof Serializable)) {
			throw new IllegalArgumentException("a parameter value must be serializable: " + value.getClass().getName());
		}
		return value;
	}

	/** The form a data value travels in: the data itself. */
	@NotNull
	public static Serializable wrapParameterValue(@NotNull Data<?> data) {
		return data;
	}

	/** The form a script table travels in: a container holding its columns and rows. */
	@NotNull
	public static Serializable wrapParameterValue(@NotNull ScriptTable table) {
		return new ScriptTableContainer(table);
	}

	/**
	 * The value of the parameter as the script uses it: a travelling table becomes a script table
	 * again, a data value stays as it is. Null when the parameter has no value or its variable isn't
	 * one of the script's (e.g. a parameter of an older version of the script).
	 *
	 * @param root the root of the script the parameter belongs to
	 */
	@Nullable
	public static Object unwrapParameter(@NotNull com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode root,
			@NotNull DOMParameter parameter) {
		if (root.getVariable(parameter.getVariableID()) == null) {
			return null;
		}
		Object value = parameter.value;
		if (value instanceof ScriptTableContainer) {
			return ((ScriptTableContainer) value).createScriptTable();
		}
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
