/*
 * Keeps the value a user gave one script parameter as a persistent object of five fields, each
 * read and written through the current transaction's change manager rather than the Java fields.
 * Values come from a DOMParameter, a copy or XML through init, which turns any table value into a
 * new PersistentScriptTable, or from the persistence layer's log and snapshot constructors.
 * getDOMParameter and getXMLElement give the value back, taking a missing type from the script
 * variable via a ScriptVariableHandler. Static helpers wrap single Data values for persistent
 * lists and store them as dataType and value attributes.
 */
package com.calnolio.summa.database.etl.fsa;

import com.calnolio.common.dom.script.elements.properties.TableValueElement;
import com.calnolio.identifiable.database.model.util.SimplePersistentObject;
import com.calnolio.sarah.database.model.util.PlainPersistentObject;
import com.calnolio.summa.database.model.script.ScriptVariableHandler;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptTableContainer;

import ln.base_data.other.UUID;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_encode.DecodingException;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value a user set for one script parameter, stored with the script variable (by its ID) it
 * belongs to. A parameter read from XML without a type takes the type of its script variable. A
 * table value is kept as a {@link PersistentScriptTable} and read in the columns of its variable.
 */
@Persistent
public class DOMUserDefinedParameter extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Raw storage that only the _ln_ methods touch; init and the getters go through writeField and
	 * readField, so they see the current transaction's values instead.
	 */
	private String parameterName;
	private String variableID;
	private DataType<?> dataType;
	private String key;
	private Object value;

	/**
	 * Positions used by every _ln_ switch and by readField and writeField; FIELD_COUNT bounds
	 * _ln_isSwappedField.
	 */
	private static final int NAME_FIELD = 0;
	private static final int VARIABLE_ID_FIELD = 1;
	private static final int DATA_TYPE_FIELD = 2;
	private static final int KEY_FIELD = 3;
	private static final int VALUE_FIELD = 4;
	private static final int FIELD_COUNT = 5;

	public DOMUserDefinedParameter(@NotNull DOMParameter parameter) {
		init(parameter.getName(), parameter.getVariableID().toString(), parameter.getDataType(), parameter.getKey(),
				parameter.getValue());
	}

	/** A copy of the other parameter. */
	public DOMUserDefinedParameter(@NotNull DOMUserDefinedParameter other) {
		// Going through init gives a table value a new PersistentScriptTable instead of the other
		// parameter's object.
		init(other.getParameterName(), other.getVariableID(), other.getDataType(), other.getKey(), other.getValue());
	}

	/** Restores the parameter written by {@link #getXMLElement(String)}. */
	public DOMUserDefinedParameter(@NotNull LNElement element) {
		// Without a handler, an element lacking a dataType attribute leaves the type null and the
		// value as its encoded text.
		this(element, null);
	}

	/**
	 * Restores the parameter; without a stored type, the type of the script variable is taken from
	 * the handler.
	 */
	public DOMUserDefinedParameter(@NotNull LNElement element, @Nullable Supplier<ScriptVariableHandler> handlerSupplier) {
		String id = XMLUtil.getString(element, "variableID");
		DataType<?> type = XMLUtil.containsAttribute(element, "dataType")
				? DataType.forID(XMLUtil.getInteger(element, "dataType"))
				: null;
		// The supplier is only called when no type was stored; DataType.forID can also give null,
		// as loadPersistentValue checks, and that case is handled the same way.
		if (type == null && handlerSupplier != null) {
			type = typeOfVariable(handlerSupplier.get(), id);
		}
		Object restored = null;
		if (XMLUtil.containsAttribute(element, "value")) {
			String encoded = XMLUtil.getString(element, "value");
			try {
				// Without a type the encoded text is kept as a String, which getXMLElement writes
				// back unchanged; a decoding error becomes an IllegalArgumentException naming the
				// variable ID.
				restored = type != null ? type.decode(encoded) : encoded;
			} catch (ln.base_encode.DecodingException e) {
				throw new IllegalArgumentException("invalid value of variable " + id, e);
			}
		}
		// A Table child replaces any value read from the value attribute.
		if (element.getChild("Table") != null) {
			restored = new PersistentScriptTable(element.getChild("Table"));
		}
		init(XMLUtil.getString(element, "name"), id, type,
				XMLUtil.containsAttribute(element, "key") ? XMLUtil.getString(element, "key") : null, restored);
	}

	/**
	 * Persistence-layer constructor: the superclass fills the fields, bypassing init and its table
	 * conversion.
	 */
	public DOMUserDefinedParameter(LogConstructorElement element) {
		super(element);
	}

	public DOMUserDefinedParameter(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Needs a current Transaction. A ScriptTableContainer becomes a PersistentScriptTable and an
	 * existing PersistentScriptTable is rebuilt into a new one, so parameters made here do not
	 * share a table object; other values are stored as given.
	 */
	private void init(String name, String id, @Nullable DataType<?> type, @Nullable String parameterKey, @Nullable Object parameterValue) {
		if (parameterValue instanceof ScriptTableContainer) {
			parameterValue = new PersistentScriptTable((ScriptTableContainer) parameterValue);
		} else if (parameterValue instanceof PersistentScriptTable) {
			parameterValue = new PersistentScriptTable((PersistentScriptTable) parameterValue);
		}
		// One transaction serves all five writes.
		Transaction transaction = Transaction.current();
		writeField(name, NAME_FIELD, transaction);
		writeField(id, VARIABLE_ID_FIELD, transaction);
		writeField(type, DATA_TYPE_FIELD, transaction);
		writeField(parameterKey, KEY_FIELD, transaction);
		writeField(parameterValue, VALUE_FIELD, transaction);
	}

	/**
	 * Gives null with no handler or when the handler knows no variable for the ID parsed from the
	 * text.
	 */
	@Nullable
	private static DataType<?> typeOfVariable(@Nullable ScriptVariableHandler handler, String id) {
		if (handler == null) {
			return null;
		}
		LNElement variable = handler.getVariableElement(ln.base_data.other.UUID.fromString(id));
		return variable != null ? handler.getStaticDataType(variable) : null;
	}

	public String getParameterName() {
		// Each getter reads through the current transaction, so it needs one.
		return (String) readField(NAME_FIELD, Transaction.current());
	}

	/** The ID of the script variable, as text. */
	public String getVariableID() {
		return (String) readField(VARIABLE_ID_FIELD, Transaction.current());
	}

	@Nullable
	public DataType<?> getDataType() {
		return (DataType<?>) readField(DATA_TYPE_FIELD, Transaction.current());
	}

	@Nullable
	public String getKey() {
		return (String) readField(KEY_FIELD, Transaction.current());
	}

	@Nullable
	public Object getValue() {
		return readField(VALUE_FIELD, Transaction.current());
	}

	/**
	 * The parameter as sent to clients; without a stored type the type of the script variable is used,
	 * a table comes in the columns of its script variable (none without the variable).
	 */
	@NotNull
	public DOMParameter getDOMParameter(@Nullable ScriptVariableHandler handler) {
		DataType<?> type = getDataType();
		// A stored type wins; only a null one falls back to the script variable's type, which can
		// still be null.
		if (type == null) {
			type = typeOfVariable(handler, getVariableID());
		}
		Object parameterValue = getValue();
		// A table is sent only with a handler whose script variable for this ID is a
		// TableValueElement, in columns rebuilt from that variable's column metadata; otherwise
		// the value sent is null.
		if (parameterValue instanceof PersistentScriptTable) {
			Object variable = handler != null ? handler.getScript().getVariable(UUID.fromString(getVariableID())) : null;
			parameterValue = variable instanceof TableValueElement ? ((PersistentScriptTable) parameterValue)
					.getScriptTableContainer(((TableValueElement) variable).getColumnMetaData().createDataRowMetaData()) : null;
		}
		return DOMParameter.createDOMParameter(getParameterName(), UUID.fromString(getVariableID()), type, getKey(), parameterValue);
	}

	/**
	 * Writes dataType and key only when set. A Data value is converted to the stored type and
	 * encoded, so without a type it is not written; a String goes out as is and a table as a Table
	 * child, while any other value writes nothing. The LNElement constructors read this form back.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public LNElement getXMLElement(String elementName) {
		LNElement element = new LNElement(elementName);
		element.setAttribute("name", getParameterName());
		element.setAttribute("variableID", getVariableID());
		DataType type = getDataType();
		if (type != null) {
			element.setAttribute("dataType", XMLUtil.toString(type.getID()));
		}
		if (getKey() != null) {
			element.setAttribute("key", getKey());
		}
		Object parameterValue = getValue();
		if (parameterValue instanceof Data && type != null) {
			element.setAttribute("value", type.encode(type.convert((Data) parameterValue)));
		} else if (parameterValue instanceof String) {
			element.setAttribute("value", (String) parameterValue);
		} else if (parameterValue instanceof PersistentScriptTable) {
			element.addChild(((PersistentScriptTable) parameterValue).toXMLElement("Table"));
		}
		return element;
	}

	@Override
	public String toString() {
		return getParameterName() + "=" + getValue();
	}

	// ---- single values of script tables, kept in persistent lists

	/** The value in the form persistent lists keep. */
	@NotNull
	public static SimplePersistentObject toPersistentValue(@NotNull Data<?> value) {
		// Wraps the Data in a PlainPersistentObject; toDataValue returns it again.
		return new PlainPersistentObject(value);
	}

	/** The value kept by {@link #toPersistentValue(Data)}. */
	@Nullable
	public static Object toDataValue(@NotNull SimplePersistentObject persistentValue) {
		return persistentValue.getValue();
	}

	/** Writes the kept value (its data type ID and encoded form) into the element. */
	public static void writePersistentValue(@NotNull LNElement element, @NotNull SimplePersistentObject persistentValue) {
		// Expects a held Data, as toPersistentValue makes; unlike getXMLElement, it uses the
		// value's own type ID and encoding.
		Data<?> data = (Data<?>) persistentValue.getValue();
		element.setAttribute("dataType", XMLUtil.toString(data.getDataType().getID()));
		element.setAttribute("value", data.encode());
	}

	/**
	 * Reads a value written by {@link #writePersistentValue(LNElement, SimplePersistentObject)}.
	 *
	 * @throws IllegalArgumentException if the element holds no value of a known type
	 */
	@NotNull
	public static SimplePersistentObject loadPersistentValue(@NotNull LNElement element) {
		DataType<?> type = DataType.forID(XMLUtil.getInteger(element, "dataType"));
		// An ID that DataType.forID does not know gives null and fails here.
		if (type == null) {
			throw new IllegalArgumentException("unknown data type in " + element);
		}
		try {
			// A missing value attribute is decoded from an empty string; a decoding error becomes
			// an IllegalArgumentException.
			return toPersistentValue((Data<?>) type.decode(XMLUtil.getString(element, "value", "")));
		} catch (DecodingException e) {
			throw new IllegalArgumentException("invalid value in " + element, e);
		}
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Raw field access for the persistence layer, without a transaction; an index outside 0 to
		// 4 throws.
		switch (index) {
			case NAME_FIELD:
				return parameterName;
			case VARIABLE_ID_FIELD:
				return variableID;
			case DATA_TYPE_FIELD:
				return dataType;
			case KEY_FIELD:
				return key;
			case VALUE_FIELD:
				return value;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object fieldValue) {
		// Casts to the field's type, so a wrong class for a String or DataType field fails with
		// ClassCastException.
		switch (index) {
			case NAME_FIELD:
				parameterName = (String) fieldValue;
				return;
			case VARIABLE_ID_FIELD:
				variableID = (String) fieldValue;
				return;
			case DATA_TYPE_FIELD:
				dataType = (DataType<?>) fieldValue;
				return;
			case KEY_FIELD:
				key = (String) fieldValue;
				return;
			case VALUE_FIELD:
				value = fieldValue;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int index) {
		// SummaFieldKeyIndex finds fields of persistent objects by the names this method returns.
		switch (index) {
			case NAME_FIELD:
				return "parameterName";
			case VARIABLE_ID_FIELD:
				return "variableID";
			case DATA_TYPE_FIELD:
				return "dataType";
			case KEY_FIELD:
				return "key";
			case VALUE_FIELD:
				return "value";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// No field is swapped; an index outside 0 to FIELD_COUNT - 1 throws.
		if (index >= 0 && index < FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int index, Transaction transaction) {
		// Both helpers go through the change manager for the given transaction, which tracks the
		// values seen and set in it.
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	private void writeField(Object fieldValue, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index, fieldValue, transaction);
	}
}
