/*
 * Gives a workspace tree entry four persistent slots after the superclass's slots: parent folder,
 * symbol, row format and description. Typed getters and setters go through the change manager of
 * the current transaction, and each setter schedules a model edit event. The same values
 * round-trip through a workspace file (getLNXMLElement and the LNElement constructor) and through
 * the panel data map. setParent and doKill keep the parent folder's child list in step with the
 * parent slot.
 */
package com.calnolio.sarah.database.model.workspace.elements;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderProperties;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry of the workspace tree with its parent folder, symbol, row format and description.
 * Subclasses give the section class the entry opens.
 */
public abstract class AbstractWorkspaceElement extends DefaultIdentifiable implements WorkspaceElement, FolderProperties, PanelDataProvider,
		PanelDataCapable {

	/**
	 * Offsets of the own slots relative to the superclass's field count; with, say, 5 superclass
	 * fields, PARENT is slot 5, DESCRIPTION is slot 8, and the total count is 9.
	 */
	private static final int PARENT = 0;
	private static final int SYMBOL = 1;
	private static final int ROW_FORMAT = 2;
	private static final int DESCRIPTION = 3;
	/**
	 * Must equal the number of offsets above, since _ln_getFieldCount and _ln_isSwappedField rely
	 * on it.
	 */
	private static final int OWN_FIELD_COUNT = 4;

	private Folder parent;
	private Symbol symbol;
	private Integer rowFormatID;
	private MediaDocument description;

	protected AbstractWorkspaceElement() {
		super();
		// init writes row format 0 and an empty description; parent and symbol stay unset, so
		// getSymbol yields Symbol.NIL.
		init();
	}

	protected AbstractWorkspaceElement(@NotNull NameData name) {
		super();
		init();
		// The name is set after the superclass constructor, which is called without one.
		setNameWithoutFiring(name);
	}

	/** A new element with a fixed object ID (for entries the model addresses by their ID). */
	protected AbstractWorkspaceElement(long objectID, @NotNull NameData name) {
		super(objectID, name);
		init();
	}

	/** Reads the element written by getLNXMLElement (the parent folder adds it to itself). */
	protected AbstractWorkspaceElement(@NotNull LNElement element) {
		super(element);
		// Defaults come first and the file's values then overwrite them: the symbol only where an
		// iconID attribute exists, the row format with 0 when it is missing, and the description
		// read from the Description child.
		init();
		Transaction txn = Transaction.current();
		if (XMLUtil.containsAttribute(element, "iconID")) {
			write(Symbol.valueOf(XMLUtil.getInteger(element, "iconID")), SYMBOL, txn);
		}
		write(XMLUtil.getInteger(element, "rowFormatID", 0), ROW_FORMAT, txn);
		write(PersistentMediaDocument.toMediaDocument(PersistentMediaDocument.fromXMLElement(element, "Description", null, getObjectID())), DESCRIPTION, txn);
	}

	protected AbstractWorkspaceElement(LogConstructorElement element) {
		// Neither this nor the next constructor calls init or writes any slot.
		super(element);
	}

	protected AbstractWorkspaceElement(InstanceConstructorElement element) {
		super(element);
	}

	private void init() {
		Transaction txn = Transaction.current();
		write(0, ROW_FORMAT, txn);
		write(new MediaDocument(), DESCRIPTION, txn);
	}

	/** The name the element had in older versions, used when an old model is read. */
	@NotNull
	public UIName getLegacyName() {
		NameData<?> name = getNameData();
		// A name that is not a UIName is turned into a global UIName of its text.
		return name instanceof UIName ? (UIName) name : UIName.GLOBAL(getNameAsString());
	}

	/** A number that tells the kind of workspace in older files; 0 for a plain entry. */
	public byte getWorkspaceType() {
		// Written as the "type" attribute by getLNXMLElement.
		return 0;
	}

	@Nullable
	@Override
	public Folder getParent() {
		return (Folder) read(PARENT, Transaction.current());
	}

	@Override
	public void setParent(@Nullable Folder newParent) {
		Folder old = getParent();
		// The same parent, including null to null, changes nothing and fires no event.
		if (old == newParent) {
			return;
		}
		if (old != null) {
			// The old folder loses the child before the slot changes and the new folder gains it
			// after, so both child lists match the slot once the event is scheduled.
			old.removeChild(this);
		}
		write(newParent, PARENT, Transaction.current());
		if (newParent != null) {
			newParent.addChild(this);
		}
		scheduleModelEditEvent();
	}

	@NotNull
	@Override
	public List<? extends SearchElement> getChildren() {
		return Collections.emptyList();
	}

	/** Changes of workspace elements are told under the Workspace class, the key the workspace tree listens to. */
	@Override
	public NotificationKey getNotificationKey() {
		return new ClassNotificationKey(Workspace.class.getName());
	}

	@Override
	protected int getListIndex() {
		Folder p = getParent();
		// Gives -1 when there is no parent; otherwise the position in the parent's children, e.g.
		// 2 for the third child.
		return p == null ? -1 : p.getChildren().indexOf(this);
	}

	@NotNull
	@Override
	public Symbol getSymbol() {
		Symbol s = (Symbol) read(SYMBOL, Transaction.current());
		// An unset symbol reads as Symbol.NIL, never null.
		return s == null ? Symbol.NIL : s;
	}

	@Override
	public void setSymbol(@Nullable Symbol symbol) {
		// A null symbol clears the slot, which getSymbol then reports as Symbol.NIL.
		write(symbol, SYMBOL, Transaction.current());
		scheduleModelEditEvent();
	}

	public int getRowFormatID() {
		Integer id = (Integer) read(ROW_FORMAT, Transaction.current());
		return id == null ? 0 : id;
	}

	@Override
	public void setRowFormatID(int rowFormatID) {
		write(rowFormatID, ROW_FORMAT, Transaction.current());
		scheduleModelEditEvent();
	}

	@NotNull
	public MediaDocument getMediaDocument() {
		MediaDocument d = (MediaDocument) read(DESCRIPTION, Transaction.current());
		// An unset slot yields a fresh empty document; nothing is written back, so changes to it
		// are not stored.
		return d == null ? new MediaDocument() : d;
	}

	public void setDescription(@Nullable MediaDocument description) {
		// null is stored as an empty document, so the slot holds a value after any call.
		write(description == null ? new MediaDocument() : description, DESCRIPTION, Transaction.current());
		scheduleModelEditEvent();
	}

	/** The values the workspace manager shows of the element, as of a folder: name, symbol, row format and description. */
	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = new HashMap<>();
		data.put("oid", getObjectID());
		data.put("name", getNameData());
		data.put("symbol", getSymbol());
		data.put("rowFormatID", getRowFormatID());
		data.put("descriptionMediaDocument", getMediaDocument());
		return data;
	}

	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		// name and rowFormatID apply only when their values have the right type, while symbol and
		// description apply whenever the key is present, so a null there clears the symbol or
		// empties the description. Each setter schedules its own edit event.
		if (data.get("name") instanceof NameData) {
			setName((NameData<?>) data.get("name"));
		}
		if (data.containsKey("symbol")) {
			setSymbol((Symbol) data.get("symbol"));
		}
		if (data.get("rowFormatID") instanceof Integer) {
			setRowFormatID((Integer) data.get("rowFormatID"));
		}
		if (data.containsKey("descriptionMediaDocument")) {
			setDescription((MediaDocument) data.get("descriptionMediaDocument"));
		}
	}

	/** The element for a workspace file: its identity, class, symbol and row format. */
	@NotNull
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = getLNXMLElement(tagName, true);
		element.setAttribute("class", getClass().getName());
		element.setAttribute("type", XMLUtil.toString(getWorkspaceType()));
		// The raw slot is read rather than getSymbol, so an unset or NIL symbol writes no iconID
		// and the LNElement constructor then leaves the symbol unset.
		Symbol own = (Symbol) read(SYMBOL, Transaction.current());
		if (own != null && !own.isNIL()) {
			element.setAttribute("iconID", XMLUtil.toString(own.getIconID()));
		}
		element.setAttribute("rowFormatID", XMLUtil.toString(getRowFormatID()));
		// The description becomes a PersistentMediaDocument tied to this object's ID before going
		// into the Description child, the form the LNElement constructor reads back.
		PersistentMediaDocument description = new PersistentMediaDocument();
		description.fillWithMediaDocument(getMediaDocument(), getObjectID());
		PersistentMediaDocument.fillXMLElement(element, description, "Description");
		return element;
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		Folder p = getParent();
		if (p != null) {
			// The element leaves its parent's child list before the superclass kills it; the
			// parent slot itself is not cleared here.
			p.removeChild(this);
		}
		super.doKill(hints);
	}

	private Object read(int index, Transaction txn) {
		// Own offsets are shifted past the superclass's slots, leaving the superclass's layout
		// unchanged.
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
		// Indexes below the superclass count go to the superclass; the rest map to offsets 0 to 3,
		// and anything beyond throws IllegalStateException.
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		switch (index - base) {
			case PARENT: return parent;
			case SYMBOL: return symbol;
			case ROW_FORMAT: return rowFormatID;
			case DESCRIPTION: return description;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - base) {
			case PARENT: parent = (Folder) value; return;
			case SYMBOL: symbol = (Symbol) value; return;
			case ROW_FORMAT: rowFormatID = (Integer) value; return;
			case DESCRIPTION: description = (MediaDocument) value; return;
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
			case PARENT: return "parent";
			case SYMBOL: return "symbol";
			case ROW_FORMAT: return "rowFormatID";
			case DESCRIPTION: return "description";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		// None of the own slots is swapped; an index past them throws.
		if (index - base < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
