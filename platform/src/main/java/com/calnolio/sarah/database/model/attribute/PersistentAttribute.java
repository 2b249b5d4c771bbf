/*
 * Stores a user-defined attribute as six persistent fields placed after those of its superclass:
 * key, value type ID, model-locale flag, dimension set, symbol and parent folder. Accessors read
 * and write them through the current transaction's change manager, addressed by offset plus the
 * superclass field count, while the _ln_ methods expose the same fields to the persistence layer
 * by absolute index. setParent keeps the old and new folders' child lists in step with the parent
 * field. doKill removes the attribute from the attribute model, and its values from the value
 * model, before the superclass kill runs.
 */
package com.calnolio.sarah.database.model.attribute;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.user.database.model.ModelLocaleHolder;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A user-defined attribute: its key, the data type of its values (the ID of the data type), the
 * dimensions whose elements it applies to, and whether its values follow the model locale.
 */
public class PersistentAttribute extends DefaultIdentifiable implements AttributeHierarchyElement, ModelLocaleHolder, PanelDataProvider,
		PanelDataCapable {

	/**
	 * Offsets of the own fields, added to the superclass field count: with N superclass fields,
	 * KEY is index N, PARENT is N+5 and the total is N+6. OWN_FIELD_COUNT must stay one past the
	 * last offset, or the _ln_ methods and the field count disagree.
	 */
	private static final int KEY = 0;
	private static final int TYPE = 1;
	private static final int MODEL_LOCALE = 2;
	private static final int DIMENSIONS = 3;
	private static final int SYMBOL = 4;
	private static final int PARENT = 5;
	private static final int OWN_FIELD_COUNT = 6;

	/**
	 * Backing fields filled by _ln_setFieldValue; the public accessors read through the change
	 * manager, not these fields directly.
	 */
	private String key;
	private Byte type;
	private Boolean modelLocale;
	private EnumSet<AttributableDimensionType> dimensions;
	private Symbol symbol;
	private Folder parent;

	/**
	 * PARENT is not written here, so a new attribute starts outside the attribute hierarchy.
	 */
	public PersistentAttribute(@NotNull String key, @NotNull NameData name, byte type, boolean modelLocale,
			@NotNull Set<AttributableDimensionType> dimensions) {
		super();
		setNameWithoutFiring(name);
		Transaction txn = Transaction.current();
		write(key, KEY, txn);
		write(type, TYPE, txn);
		write(modelLocale, MODEL_LOCALE, txn);
		// Stores a fresh EnumSet, so later changes to the caller's set do not reach it; the empty
		// case is separate because EnumSet.copyOf throws IllegalArgumentException for an empty
		// collection that is not an EnumSet.
		write(dimensions.isEmpty() ? EnumSet.noneOf(AttributableDimensionType.class) : EnumSet.copyOf(dimensions), DIMENSIONS, txn);
		write(Symbol.NIL, SYMBOL, txn);
	}

	public PersistentAttribute(LogConstructorElement element) {
		super(element);
	}

	public PersistentAttribute(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	public String getKey() {
		return (String) read(KEY, Transaction.current());
	}

	/** The ID of the data type of the values (see DataType.forID). */
	public byte getType() {
		return (Byte) read(TYPE, Transaction.current());
	}

	public boolean isModelLocale() {
		// A stored null counts as false.
		return Boolean.TRUE.equals(read(MODEL_LOCALE, Transaction.current()));
	}

	@SuppressWarnings("unchecked")
	@NotNull
	public Set<AttributableDimensionType> getDimensions() {
		// Returns a copy, so changing the result leaves the stored set alone.
		return EnumSet.copyOf((EnumSet<AttributableDimensionType>) read(DIMENSIONS, Transaction.current()));
	}

	public boolean isAssignedTo(@NotNull AttributableDimensionType dimension) {
		return getDimensions().contains(dimension);
	}

	@NotNull
	public Symbol getSymbol() {
		Symbol s = (Symbol) read(SYMBOL, Transaction.current());
		// A stored null is reported as Symbol.NIL, so callers never receive null.
		return s == null ? Symbol.NIL : s;
	}

	public void setSymbol(@NotNull Symbol symbol) {
		write(symbol, SYMBOL, Transaction.current());
		scheduleModelEditEvent();
	}

	/** The attribute folder holding this attribute; null outside the attribute hierarchy. */
	@Override
	@Nullable
	public Folder getParent() {
		return (Folder) read(PARENT, Transaction.current());
	}

	/** Moves the attribute into the folder (or out of the hierarchy for null). */
	@Override
	public void setParent(@Nullable Folder newParent) {
		Folder old = getParent();
		// Compared by identity; setting the same folder again does nothing and schedules no event.
		if (old == newParent) {
			return;
		}
		// Order matters: leave the old folder's children, write the field, then join the new
		// folder, so that each list matches the stored parent.
		if (old != null) {
			old.removeChild(this);
		}
		write(newParent, PARENT, Transaction.current());
		if (newParent != null) {
			newParent.addChild(this);
		}
		scheduleModelEditEvent();
	}

	/** An attribute is a leaf of the attribute hierarchy. */
	@Override
	@NotNull
	public List<AttributeHierarchyElement> getChildren() {
		return Collections.emptyList();
	}

	/** The values of its detail panel: its kind with its key, and its name. */
	@Override
	public Map<String, Object> getPanelData() {
		// The key is filled into the %1 placeholder of the German label, e.g. key "Color" gives
		// "Attribut mit dem Schlüssel 'Color'".
		return Map.of("oid", getObjectID(), "name", getNameData(),
				"key_type", UIText.textDE("Attribut mit dem Schlüssel '%1'").param("%1", Text.valueOf(getKey())).build());
	}

	/** Takes the name its detail panel edited. */
	@Override
	public void setPanelData(Map<String, Object> panelData) {
		// Only a NameData under "name" is applied; a missing name or a value of another type
		// leaves the name unchanged.
		if (panelData.get("name") instanceof NameData) {
			setName((NameData<?>) panelData.get("name"));
		}
	}

	/** The place of the attribute among the children of its folder, -1 outside the attribute hierarchy. */
	@Override
	protected int getListIndex() {
		Folder p = getParent();
		// Also -1 if the folder does not list this attribute among its children.
		return p == null ? -1 : p.getChildren().indexOf(this);
	}

	/** Leaves the attribute model and its folder and forgets the values of the attribute, then leaves the model. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Runs before super.doKill, while getKey can still be read for removing the values under
		// that key.
		ModelRoot.current().getAttributeModel().removeAttribute(this);
		ModelRoot.current().getAttributeValueModel().removeAttribute(getKey());
		super.doKill(hints);
	}

	@NotNull
	public PersistentAttribute createCopy() {
		// The copy has no parent; the symbol is written afterwards because the constructor always
		// sets it to NIL.
		PersistentAttribute copy = new PersistentAttribute(getKey(), getNameData(), getType(), isModelLocale(), getDimensions());
		copy.write(getSymbol(), SYMBOL, Transaction.current());
		return copy;
	}

	@NotNull
	public LNElement getXMLElement(@NotNull String tagName) {
		LNElement element = getLNXMLElement(tagName, false);
		element.setAttribute("key", getKey());
		element.setAttribute("type", XMLUtil.toString(getType()));
		element.setAttribute("modelLocale", XMLUtil.toString(isModelLocale()));
		// The icon ID is written even for Symbol.NIL; the XML constructor falls back to NIL's icon
		// ID when the attribute is absent.
		element.setAttribute("iconID", XMLUtil.toString(getSymbol().getIconID()));
		for (AttributableDimensionType dimension : getDimensions()) {
			// One child per dimension, by enum constant name; reading uses valueOf, which throws
			// IllegalArgumentException for a name with no constant.
			element.addChild(new LNElement("Dimension").setAttribute("name", dimension.name()));
		}
		return element;
	}

	/** Reads the form written by getXMLElement. */
	public PersistentAttribute(@NotNull LNElement element) {
		// No parent is read, so a restored attribute starts outside the attribute hierarchy.
		super(element);
		Transaction txn = Transaction.current();
		write(XMLUtil.getString(element, "key"), KEY, txn);
		write(XMLUtil.getByte(element, "type"), TYPE, txn);
		// A missing modelLocale attribute reads as false.
		write(XMLUtil.getBoolean(element, "modelLocale", false), MODEL_LOCALE, txn);
		EnumSet<AttributableDimensionType> dims = EnumSet.noneOf(AttributableDimensionType.class);
		for (LNElement dimension : element.getChildren("Dimension")) {
			dims.add(AttributableDimensionType.valueOf(XMLUtil.getString(dimension, "name")));
		}
		write(dims, DIMENSIONS, txn);
		write(Symbol.valueOf(XMLUtil.getInteger(element, "iconID", Symbol.NIL.getIconID())), SYMBOL, txn);
	}

	private Object read(int index, Transaction txn) {
		// The offset is shifted by the superclass field count, matching the absolute indexes the
		// _ln_ methods use.
		return _ln_getChangeManager(txn).getFieldValue(this, index + super._ln_getFieldCount(), txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + super._ln_getFieldCount(), value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		// Turns the absolute index back into an own offset; an index past the last own field falls
		// to the default and throws.
		switch (index - base) {
			case KEY: return key;
			case TYPE: return type;
			case MODEL_LOCALE: return modelLocale;
			case DIMENSIONS: return dimensions;
			case SYMBOL: return symbol;
			case PARENT: return parent;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - base) {
			case KEY: key = (String) value; return;
			case TYPE: type = (Byte) value; return;
			case MODEL_LOCALE: modelLocale = (Boolean) value; return;
			case DIMENSIONS: dimensions = (EnumSet<AttributableDimensionType>) value; return;
			case SYMBOL: symbol = (Symbol) value; return;
			case PARENT: parent = (Folder) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		switch (index - base) {
			case KEY: return "key";
			case TYPE: return "type";
			case MODEL_LOCALE: return "modelLocale";
			case DIMENSIONS: return "dimensions";
			case SYMBOL: return "symbol";
			case PARENT: return "parent";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		// None of the six own fields is swapped; indexes beyond them throw.
		if (index - base < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
