/*
 * Stores a user-tree element's own fields in one array, numbered after the field indexes the
 * superclass owns: global index 3 is the parent support, 4 the symbol, and 5 onward the subclass's
 * extra fields. The _ln_ methods pass indexes below 3 to the superclass and reject indexes past
 * the array. The accessors read and write through the change manager of the current transaction,
 * or with a null transaction when none is open. initExtraField writes the array directly instead.
 */
package com.calnolio.user.database.model;

import java.util.Collections;
import java.util.List;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * Base of the elements of the user tree: the parent folder and the symbol, stored after the
 * fields of DefaultIdentifiable, followed by the fields the subclass names in getExtraFieldNames.
 */
public abstract class AbstractUserElement extends DefaultIdentifiable implements UserElement {

	/**
	 * The field indexes below this belong to the superclass; own slot k has global index BASE + k.
	 */
	private static final int BASE = 3;
	private static final String[] FIELDS = { "parentSupport", "symbol" };

	private static final String[] NO_FIELDS = new String[0];

	/**
	 * The size comes from the overridable getExtraFieldNames, called before any subclass field is
	 * set, so overrides must return a constant array. For example, four extra names give six slots
	 * and a field count of 9.
	 */
	private final Object[] fields = new Object[FIELDS.length + getExtraFieldNames().length];

	protected AbstractUserElement(NameData name, Symbol symbol) {
		super(name.getDataType());
		// Writing the array directly, as initExtraField does, keeps these first values out of the
		// change manager.
		fields[0] = new FolderElementParentSupport<AbstractUserFolder, UserElement>();
		fields[1] = symbol;
		setName(name, false);
	}

	/** An element with a fixed object ID (one read from a backup). */
	protected AbstractUserElement(long objectID, NameData name, Symbol symbol) {
		super(objectID, name);
		fields[0] = new FolderElementParentSupport<AbstractUserFolder, UserElement>();
		fields[1] = symbol;
	}

	protected AbstractUserElement(LogConstructorElement element) {
		super(element);
	}

	protected AbstractUserElement(InstanceConstructorElement element) {
		super(element);
	}

	/** The names of the fields a subclass stores; a constant array. */
	protected String[] getExtraFieldNames() {
		return NO_FIELDS;
	}

	/** Sets an extra field of a new object (not logged for undo). */
	protected final void initExtraField(int index, Object value) {
		fields[FIELDS.length + index] = value;
	}

	protected final Object getExtraField(int index) {
		// Extra field 0 has global index 5 (3 + 2 + 0). initExtraField stores the same field in
		// array slot 2.
		return getField(BASE + FIELDS.length + index);
	}

	protected final void setExtraField(int index, Object value) {
		setField(BASE + FIELDS.length + index, value);
	}

	private Object getField(int index) {
		Transaction txn = Transaction.containsTransaction() ? Transaction.current() : null;
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	private void setField(int index, Object value) {
		Transaction txn = Transaction.containsTransaction() ? Transaction.current() : null;
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}

	@SuppressWarnings("unchecked")
	private FolderElementParentSupport<AbstractUserFolder, UserElement> parentSupport() {
		return (FolderElementParentSupport<AbstractUserFolder, UserElement>) getField(BASE);
	}

	@Override
	public AbstractUserFolder getParent() {
		return parentSupport().getParent();
	}

	/**
	 * Moves this element into the folder.
	 *
	 * @throws IllegalArgumentException if the folder isn't a user folder
	 */
	@Override
	public void setParent(Folder parent) {
		// Null is allowed and detaches the element; a folder of another kind is rejected before
		// anything changes.
		if (parent != null && !(parent instanceof AbstractUserFolder)) {
			throw new IllegalArgumentException("not a user folder: " + parent);
		}
		parentSupport().setParent((AbstractUserFolder) parent, this);
		scheduleModelEditEvent();
	}

	@Override
	protected int getListIndex() {
		return parentSupport().getListIndex(this);
	}

	@Override
	public List<? extends SearchElement> getChildren() {
		return Collections.emptyList();
	}

	public Symbol getSymbol() {
		return (Symbol) getField(BASE + 1);
	}

	public void setSymbol(Symbol symbol) {
		// A null symbol is stored as Symbol.NIL.
		setField(BASE + 1, symbol == null ? Symbol.NIL : symbol);
		scheduleModelEditEvent();
	}

	public Name getName() {
		NameData name = getNameData();
		// A name that is already a Name is returned as it is; any other name is rebuilt from its
		// string form.
		return name instanceof Name ? (Name) name : Name.safeValueOf(getNameAsString());
	}

	/** Sets the name and tells the listeners and clients. */
	public void forceName(NameData name) {
		setName(name, true);
	}

	@Override
	protected void doKill(java.util.Set<OptionalStructureChangeHint> structureChangeHints) {
		// The element is removed from its parent folder before the superclass kill runs.
		parentSupport().setParent(null, this);
		super.doKill(structureChangeHints);
	}

	@Override
	public int _ln_getFieldCount() {
		return BASE + fields.length;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		return i < BASE ? super._ln_getFieldValue(i) : fields[checked(i) - BASE];
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		if (i < BASE) {
			super._ln_setFieldValue(i, o);
		} else {
			fields[checked(i) - BASE] = o;
		}
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i < BASE) {
			return super._ln_getFieldName(i);
		}
		int own = checked(i) - BASE;
		// For example, index 5 gives own slot 2 and so the first extra field name.
		return own < FIELDS.length ? FIELDS[own] : getExtraFieldNames()[own - FIELDS.length];
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// Own fields are never swapped: checked either throws or returns a value of at least BASE,
		// so the test is false.
		return i < BASE ? super._ln_isSwappedField(i) : checked(i) < 0;
	}

	private int checked(int i) {
		// The valid range is BASE to BASE + fields.length - 1; with no extra fields, only 3 and 4
		// pass.
		if (i < BASE || i >= BASE + fields.length) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return i;
	}
}
