/*
 * Models a transaction type whose color, show-always flag and description document live in managed
 * slots. These slots are read and written through the current transaction's change manager, while
 * the short ID comes from registering with the transaction type indexed identifiable manager.
 * Every constructor except the log and instance element ones writes the defaults (color 1,
 * showAlways false) and registers; the XML constructor then replaces those values from the
 * element. The readField/writeField offset of 3 must match the layout of the _ln_ methods that
 * expose the raw fields. Killing deletes the description, deregisters the instance and notifies
 * the comment and assignment state bookkeeping.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.util.RowFormatUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateController;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTransactionTypeImpl extends TransactionTypeModelElement implements
		TransactionType, DefaultObjectGraphMember {

	/**
	 * Defines the color options for row formats.
	 */
	private byte color;

	/**
	 * Defines whether the transaction type is always shown.
	 */
	private boolean showAlways;

	/**
	 * The description for this transaction type.
	 */
	private PersistentMediaDocument descriptionMediaDocument;

	/**
	 * Short ID registered at the transaction type indexed identifiable manager.
	 */
	private short shortID;

	// indices of the managed fields, relative to the fields of the super class
	private static int colorIndex = 0;
	private static int showAlwaysIndex = 1;
	private static int descriptionMediaDocumentIndex = 2;
	private static int shortIDIndex = 3;
	/**
	 * Four own slots follow the three superclass slots, which gives the total of 7 that
	 * _ln_getFieldCount reports.
	 */
	private static int ownFieldCount = 4;

	@Override
	public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
		// The navigation point is keyed by object ID in the transaction types section and is tied
		// to the SHOW_TRANSACTION_TYPES permission through checkPermission.
		return new ObjectIDNavigationPoint("transactionTypesSection_", getNameData(), getObjectID())
				.checkPermission(SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> optionalStructureChangeHints) {
		Transaction transaction = Transaction.current();
		// The stored description document is deleted and whatever PersistentMediaDocument.delete
		// returns is written back before the superclass kill runs.
		writeField(PersistentMediaDocument.delete(
				(PersistentMediaDocument) readField(descriptionMediaDocumentIndex, transaction)),
				descriptionMediaDocumentIndex, transaction);
		super.doKill(optionalStructureChangeHints);
		// Deregistration mirrors the register call that the constructors use to obtain shortID.
		SummaRoot.current().getTransactionTypeModel().getTransactionTypeIndexedIdentifiableManager().deregister(this);
		CommentManager.dimensionObjectKilled(this);
		// Assignment state config owners are rechecked once this type has been removed.
		PersistentAssignmentStateController.getInstance().checkAllPersistentAssignmentStateConfigOwner();
	}

	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectionReasons) {
		// hasNext only tests whether dependent business events exist; a fresh iterator is fetched
		// for the not-killable list so that it starts from the first event.
		if (EntryManager.getBusinessEvents(this).hasNext()) {
			killRejectionReasons.addAll(EntryManager.createDependencyNotKillableListForBusinessEvents(EntryManager
					.getBusinessEvents(this)));
		}
	}

	protected AbstractTransactionTypeImpl(long objectID, NameData name) {
		super(objectID, name);
		Transaction transaction = Transaction.current();
		// Defaults for a new instance are color 1 and showAlways false; subclasses or the XML
		// loader may overwrite them afterwards.
		writeField(Byte.valueOf((byte) 1), colorIndex, transaction);
		writeField(Boolean.valueOf(false), showAlwaysIndex, transaction);
		// The register call returns the short ID, which is kept in the plain field; doKill
		// deregisters it again.
		this.shortID = SummaRoot.current().getTransactionTypeModel().getTransactionTypeIndexedIdentifiableManager()
				.register(this);
	}

	/**
	 * Writes the same defaults and does the same registration as the constructor above, adding a
	 * sequence position.
	 */
	protected AbstractTransactionTypeImpl(long objectID, int sequencePosition, NameData name) {
		super(objectID, sequencePosition, name);
		Transaction transaction = Transaction.current();
		writeField(Byte.valueOf((byte) 1), colorIndex, transaction);
		writeField(Boolean.valueOf(false), showAlwaysIndex, transaction);
		this.shortID = SummaRoot.current().getTransactionTypeModel().getTransactionTypeIndexedIdentifiableManager()
				.register(this);
	}

	/**
	 * checks this transactionType if it a booking entryType
	 *
	 * @return true if entryType can be booked , false if it cannot be booked
	 */
	@Override
	public final boolean isBookable() {
		// Query transaction types are never bookable; because this method is final, subclasses
		// change the result only through isQueryTransactionType.
		return !isQueryTransactionType();
	}

	public final short getChangeEventCategoryID() {
		// Fixed category ID shared by all transaction types, since the method is final.
		return 58;
	}

	@Override
	public final String getNamespace() {
		return "namespaceTransactionType";
	}

	@NotNull
	public final Optional<@NotNull String> getOptionalNameToManage() {
		// Always present: the current name string is offered as the name to manage.
		return Optional.of(getNameAsString());
	}

	/**
	 * Writes the same defaults and does the same registration as the other constructors.
	 */
	protected AbstractTransactionTypeImpl() {
		super();
		Transaction transaction = Transaction.current();
		writeField(Byte.valueOf((byte) 1), colorIndex, transaction);
		writeField(Boolean.valueOf(false), showAlwaysIndex, transaction);
		this.shortID = SummaRoot.current().getTransactionTypeModel().getTransactionTypeIndexedIdentifiableManager()
				.register(this);
	}

	/**
	 * Writes the given document into the description slot as it is, unlike
	 * setDescriptionMediaDocument, which goes through updateBy.
	 */
	void storeDescriptionMediaDocument(PersistentMediaDocument pmd) {
		Transaction transaction = Transaction.current();
		writeField(pmd, descriptionMediaDocumentIndex, transaction);
	}

	public void setDescriptionMediaDocument(MediaDocument descriptionMedia) {
		Transaction transaction = Transaction.current();
		// updateBy receives the stored document, the new content and this object's ID, and its
		// result replaces the slot value.
		writeField(PersistentMediaDocument.updateBy(
				(PersistentMediaDocument) readField(descriptionMediaDocumentIndex, transaction), descriptionMedia,
				getObjectID()), descriptionMediaDocumentIndex, transaction);
	}

	@Override
	public MediaDocument getMediaDocument() {
		Transaction transaction = Transaction.current();
		return PersistentMediaDocument.toMediaDocument(
				(PersistentMediaDocument) readField(descriptionMediaDocumentIndex, transaction));
	}

	@Override
	public Chapter[] getChapterChildren() {
		return no_children;
	}

	@Override
	public NameData getName(UITranslationService context) {
		return getNameData();
	}

	@Override
	public NotificationKey getNotificationKey() {
		return new ClassNotificationKey(TransactionType.class.getName());
	}

	/*
	 * Symbol shown on top of the transaction type symbol; NIL if there is none.
	 */
	@NotNull
	Symbol getTypeSymbol() {
		return Symbol.NIL;
	}

	@Override
	public Symbol getSymbol() {
		// A non-NIL type symbol from a subclass is cascaded over TRANSACTIONTYPE_16; otherwise
		// TRANSACTIONTYPE_16 alone is returned.
		Symbol typeSymbol = getTypeSymbol();
		if (typeSymbol != Symbol.NIL) {
			return Symbol.createCascadingSymbol(new Symbol[] { Symbol.TRANSACTIONTYPE_16, typeSymbol });
		}
		return Symbol.TRANSACTIONTYPE_16;
	}

	@Override
	public int getRowFormatID() {
		Transaction transaction = Transaction.current();
		// The stored color byte is mapped to a row format ID by RowFormatUtil.
		return RowFormatUtil.getRowFormatID((Byte) readField(colorIndex, transaction));
	}

	@Override
	public byte getColor() {
		Transaction transaction = Transaction.current();
		return (Byte) readField(colorIndex, transaction);
	}

	public void setColor(Byte color) {
		Transaction transaction = Transaction.current();
		// A null color is rejected with a user-facing exception that names this transaction type.
		if (color == null) {
			throw new IllegalUserActionException(UIText.textDE(
				"F\u00fcr den Namen der Bewegungsart '%1' muss die Farbe definiert sein!").param("%1", getName_2())
					.build());
		}
		// An unchanged color returns early, so nothing is written and no model edit event is
		// scheduled; for example, 1 over a stored 1 is a no-op, while 2 over a stored 1 writes the
		// value and schedules an event.
		if (getColor() == color.byteValue()) {
			return;
		}
		writeField(Byte.valueOf(color.byteValue()), colorIndex, transaction);
		scheduleModelEditEvent();
	}

	@Override
	public boolean isShowAlways() {
		Transaction transaction = Transaction.current();
		return (Boolean) readField(showAlwaysIndex, transaction);
	}

	public void setShowAlways(boolean show) {
		Transaction transaction = Transaction.current();
		// The same early return as in setColor: only a real change writes the flag and schedules a
		// model edit event.
		if (((Boolean) readField(showAlwaysIndex, transaction)).booleanValue() == show) {
			return;
		}
		writeField(Boolean.valueOf(show), showAlwaysIndex, transaction);
		scheduleModelEditEvent();
	}

	@Override
	public boolean isQueryTransactionType() {
		return false;
	}

	@Override
	public boolean isCurrencyDifference() {
		return false;
	}

	@Override
	public boolean isDefaultTransactionType() {
		return false;
	}

	@Override
	public final TransactionTypeTreeDataNode createIdentifiableView() {
		// Builds the view node from this type's own symbol and row format.
		return this.createTreeDataNode(this.getSymbol(), this.getRowFormatID());
	}

	@Override
	public TransactionTypeTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		// The node is created from the current name, color, bookable, query and showAlways values
		// together with the URI path of this object.
		final TransactionTypeTreeDataNode res = new TransactionTypeTreeDataNode(getObjectID(), this.getClass().getName(),
				this.getNameData(), this.getColor(), this.isBookable(), this.isQueryTransactionType(), this
				.isShowAlways(), IdentifiableUtil.getURIPath(this));
		res.setSymbol(symbol);
		res.setRowFormatID(rowFormatID);
		res.setShowChangeEventProtocolEnabled();
		return res;
	}

	@Override
	protected LNElement getLNXMLElement(String tagName, boolean includePrivate) {
		Transaction transaction = Transaction.current();
		LNElement element = super.getLNXMLElement(tagName, includePrivate);
		// Color and showAlways become attributes and the description is written under
		// DescriptionMediaDocument, which loadFromXMLElement reads back.
		element.setAttribute("color", XMLUtil.toString(((Byte) readField(colorIndex, transaction)).byteValue()));
		element.setAttribute("showAlways",
				XMLUtil.toString(((Boolean) readField(showAlwaysIndex, transaction)).booleanValue()));
		PersistentMediaDocument.fillXMLElement(element,
				(PersistentMediaDocument) readField(descriptionMediaDocumentIndex, transaction),
				"DescriptionMediaDocument");
		return element;
	}

	protected AbstractTransactionTypeImpl(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		// The defaults and the registration come first; loadFromXMLElement then replaces the
		// values with those from the element or with its own defaults.
		writeField(Byte.valueOf((byte) 1), colorIndex, transaction);
		writeField(Boolean.valueOf(false), showAlwaysIndex, transaction);
		this.shortID = SummaRoot.current().getTransactionTypeModel().getTransactionTypeIndexedIdentifiableManager()
				.register(this);
		loadFromXMLElement(element);
	}

	private void loadFromXMLElement(LNElement element) {
		Transaction transaction = Transaction.current();
		// A showTransactionType attribute takes precedence over color: true maps to color 1 and
		// false to color 2.
		if (XMLUtil.containsAttribute(element, "showTransactionType")) {
			boolean showTransactionType = XMLUtil.getBoolean(element, "showTransactionType", true);
			writeField(Byte.valueOf(showTransactionType ? (byte) 1 : (byte) 2), colorIndex, transaction);
		}
		else {
			// Without that attribute, the color attribute is read, with 1 as the default.
			writeField(Byte.valueOf(XMLUtil.getByte(element, "color", (byte) 1)), colorIndex, transaction);
		}
		writeField(Boolean.valueOf(XMLUtil.getBoolean(element, "showAlways", false)), showAlwaysIndex, transaction);
		writeField(PersistentMediaDocument.fromXMLElement(element, "DescriptionMediaDocument", "description",
				getObjectID()), descriptionMediaDocumentIndex, transaction);
	}

	@Override
	public short getShortID() {
		// Returns the plain field that was set from the register call in the constructors.
		return shortID;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Raw field access for the persistence layer. Indices 0 to 2 belong to the superclass, and
		// 3 to 6 map to color, showAlways, descriptionMediaDocument and shortID; for example,
		// index 5 returns descriptionMediaDocument. Any index above 6 throws.
		if (i < 3) {
			return super._ln_getFieldValue(i);
		}
		switch (i - 3) {
			case 0:
				return color;
			case 1:
				return showAlways;
			case 2:
				return descriptionMediaDocument;
			case 3:
				return shortID;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public void _ln_setFieldValue(int i, Object value) {
		if (i < 3) {
			// Uses the same index layout as _ln_getFieldValue; each value is cast to the field's
			// type, so a value of the wrong type throws ClassCastException.
			super._ln_setFieldValue(i, value);
			return;
		}
		switch (i - 3) {
			case 0:
				color = (Byte) value;
				return;
			case 1:
				showAlways = (Boolean) value;
				return;
			case 2:
				descriptionMediaDocument = (PersistentMediaDocument) value;
				return;
			case 3:
				shortID = (Short) value;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public int _ln_getFieldCount() {
		// 3 superclass slots plus 4 own slots.
		return 7;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i < 3) {
			return super._ln_getFieldName(i);
		}
		switch (i - 3) {
			case 0:
				return "color";
			case 1:
				return "showAlways";
			case 2:
				return "descriptionMediaDocument";
			case 3:
				// shortID is reported under the name id.
				return "id";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// None of the four own fields is swapped.
		if (i < 3) {
			return super._ln_isSwappedField(i);
		}
		switch (i - 3) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return false;
			case 3:
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	// reads a managed field through the change manager of the transaction
	private Object readField(int index, Transaction transaction) {
		// The own index 0 to 3 is shifted past the 3 superclass slots, matching the layout of the
		// _ln_ methods.
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 3, transaction);
	}

	// writes a managed field through the change manager of the transaction
	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 3, value, transaction);
	}

	private Object readSwapData(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapData(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Only delegates to the superclass: no defaults are written and no short ID is registered on
	 * this path.
	 */
	public AbstractTransactionTypeImpl(LogConstructorElement element) {
		super(element);
	}

	public AbstractTransactionTypeImpl(InstanceConstructorElement element) {
		super(element);
	}
}
