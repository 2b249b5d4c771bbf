/*
 * Carries name data as a change event parameter and converts it to and from a stored string made
 * of the name type's id, a colon and the name's encoding. The protected constructors let a
 * subclass such as the hidden variant keep this format under its own key. In the report, the name
 * itself is the value and "Name" is the column header.
 */
package com.calnolio.changeevent.database.model.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_encode.DecodingException;

import org.jetbrains.annotations.NotNull;

/**
 * The (new) name of the changed object. Stored as the id of the name's type and its encoding.
 */
public class NameParameter extends ChangeEventParameter {

	public static final int KEY = 1;

	private final NameData name;

	public NameParameter(NameData name) {
		this(KEY, name);
	}

	public NameParameter(String persistentValue) {
		this(KEY, persistentValue);
	}

	protected NameParameter(int key, NameData name) {
		super(key);
		this.name = name;
	}

	protected NameParameter(int key, String persistentValue) {
		this(key, decode(persistentValue));
	}

	private static NameData decode(String persistentValue) {
		// Only the first colon separates, so colons inside the encoding are kept; a value with no
		// colon or a non-numeric id fails with a runtime exception from substring or parseInt.
		int separator = persistentValue.indexOf(':');
		DataType<?> type = DataType.forID(Integer.parseInt(persistentValue.substring(0, separator)));
		if (type == null) {
			throw new IllegalArgumentException("unknown name type in " + persistentValue);
		}
		try {
			// A decoding failure becomes an IllegalArgumentException that quotes the whole stored
			// value.
			return (NameData) type.decode(persistentValue.substring(separator + 1));
		} catch (DecodingException e) {
			throw new IllegalArgumentException("invalid name in " + persistentValue, e);
		}
	}

	public NameData getName() {
		return name;
	}

	@NotNull
	@Override
	public Data getColumnHeader() {
		return Text.safeValueOf("Name");
	}

	@Override
	public boolean isObjectIDValue() {
		return false;
	}

	@Override
	public Object getColumnKey() {
		return "nameParameterColumnKey";
	}

	@Override
	public Object getValue() {
		return name;
	}

	@Override
	protected String getPersistentValue() {
		// The same form that decode reads back.
		return name.getDataType().getID() + ":" + name.encode();
	}
}
