/*
 * Stores a display currency's decimal digits, thousands-separator flag, optional mirrored
 * transaction currency, folder parent support and description as five persistent fields. Getters
 * and setters go through readField and writeField, which address the current transaction's change
 * manager at indexes after the superclass's fields, and the _ln_ methods map those same indexes
 * onto the backing Java fields. Every constructor registers the currency in the currency model's
 * display-currency index to get its transient byte ID; doKill removes it from its folder and
 * deregisters it. getLNXMLElement writes the attributes the element constructor reads back, and
 * the panel data methods exchange values with the detail panel.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.NameAndAttributes;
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
import org.jetbrains.annotations.Nullable;

/**
 * A currency that values are shown in. It knows its decimal digits, whether thousands are
 * separated, and the transaction currency that mirrors it (none for the standard display currency).
 * Values are kept as longs scaled by 10^decimal digits.
 */
public class PersistentDisplayCurrency extends DefaultIdentifiable implements DisplayCurrency, DisplayCurrencyElement, PanelDataProvider, PanelDataCapable, Navigatable,
		DefaultObjectGraphMember {

	/** Object ID of the standard display currency. */
	public static final long DEFAULT_DISPLAY_CURRENCY_OID = 1320L;

	/**
	 * Positions of this class's persistent fields relative to the superclass's; readField and
	 * writeField add the superclass field count and the _ln_ methods subtract it. OWN_FIELD_COUNT
	 * must equal the number of indexes above it.
	 */
	private static final int DECIMAL_DIGITS_INDEX = 0;
	private static final int THREE_DIGIT_SEPARATOR_INDEX = 1;
	private static final int TRANSACTION_CURRENCY_INDEX = 2;
	private static final int PARENT_SUPPORT_INDEX = 3;
	private static final int MEDIA_DOCUMENT_INDEX = 4;
	private static final int OWN_FIELD_COUNT = 5;

	/**
	 * Backing values that _ln_getFieldValue and _ln_setFieldValue read and write; the getters of
	 * this class go through readField instead of using them directly.
	 */
	private int decimalDigits;
	private boolean threeDigitSeparator;
	private TransactionCurrency transactionCurrency;
	private FolderElementParentSupport<PersistentDisplayCurrencyFolder, DisplayCurrencyElement> parentSupport;
	private PersistentMediaDocument mediaDocument;

	/** Index in the currency model's byte index; given anew on every start. */
	private transient byte byteID;

	/** A display currency with a fixed object ID, two decimal digits and thousands separation. */
	public PersistentDisplayCurrency(long objectID, int listIndex, @NotNull NameAndAttributes name) {
		// Delegates with 2 decimal digits and thousands separation switched on; the name is cast
		// to NameData.
		this(objectID, 2, true, (NameData) name);
	}

	/**
	 * @param objectID the object ID, or 0 for a new one
	 */
	public PersistentDisplayCurrency(long objectID, int decimalDigits, boolean threeDigitSeparator, @NotNull NameData name) {
		// A zero objectID draws a fresh one from the IdentifiableManager; any other value is used
		// as given.
		super(objectID != 0 ? objectID : com.calnolio.identifiable.database.model.IdentifiableManager.current().createObjectID(), name);
		Transaction transaction = Transaction.current();
		// The transaction currency is not written here; it is set later through
		// setTransactionCurrency.
		writeField(decimalDigits, DECIMAL_DIGITS_INDEX, transaction);
		writeField(threeDigitSeparator, THREE_DIGIT_SEPARATOR_INDEX, transaction);
		// Each currency gets its own parent support object; the folder link itself is made later
		// through setParent.
		writeField(new FolderElementParentSupport<PersistentDisplayCurrencyFolder, DisplayCurrencyElement>(), PARENT_SUPPORT_INDEX, transaction);
		// byteID is transient, so every constructor calls register to assign it for the new
		// instance.
		register();
		handleDomainID();
	}

	/** Restores a display currency written by getLNXMLElement; the parent folder sets itself. */
	public PersistentDisplayCurrency(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		// Missing attributes fall back to 2 digits and thousands separation, the same defaults as
		// the name-only constructor.
		writeField(XMLUtil.getInteger(element, "decimalDigits", 2), DECIMAL_DIGITS_INDEX, transaction);
		writeField(XMLUtil.getBoolean(element, "threeDigitSeparator", true), THREE_DIGIT_SEPARATOR_INDEX, transaction);
		writeField(new FolderElementParentSupport<PersistentDisplayCurrencyFolder, DisplayCurrencyElement>(), PARENT_SUPPORT_INDEX, transaction);
		// The attribute exists only for a currency with a mirror; without it the transaction
		// currency field is not written.
		if (XMLUtil.containsAttribute(element, "transactionCurrencyOID")) {
			writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "transactionCurrencyOID"),
					TRANSACTION_CURRENCY_INDEX, transaction);
		}
		register();
		handleDomainID();
	}

	public PersistentDisplayCurrency(LogConstructorElement element) {
		super(element);
		// Only register runs here, so instances built from these elements also get their byteID.
		register();
	}

	public PersistentDisplayCurrency(InstanceConstructorElement element) {
		super(element);
		register();
	}

	private void register() {
		// The currency model's index manager hands out the byte ID; doKill undoes this with
		// deregister.
		byteID = Currency2Model.getCurrent().getDisplayCurrencyIndexedIdentifiableManager().register(this);
	}

	@Override
	public byte getByteID() {
		return byteID;
	}

	@Override
	public int getDecimalDigits() {
		return (Integer) readField(DECIMAL_DIGITS_INDEX, Transaction.current());
	}

	public boolean isThreeDigitSeparator() {
		return (Boolean) readField(THREE_DIGIT_SEPARATOR_INDEX, Transaction.current());
	}

	/** The stored long scaled back by the decimal digits, e.g. 12345 with 2 digits gives 123.45. */
	@Override
	public double getDoubleValue(long pValue) {
		// With 0 digits the value comes back unchanged as a double; with 3 digits, 12345 gives
		// 12.345.
		return pValue / Math.pow(10, getDecimalDigits());
	}

	@Nullable
	@Override
	public TransactionCurrency getTransactionCurrency() {
		return (TransactionCurrency) readField(TRANSACTION_CURRENCY_INDEX, Transaction.current());
	}

	public void setTransactionCurrency(@Nullable TransactionCurrency transactionCurrency) {
		writeField(transactionCurrency, TRANSACTION_CURRENCY_INDEX, Transaction.current());
	}

	@Override
	public boolean isDefaultDisplayCurrency() {
		// Only the object ID decides, so the standard display currency is recognised whatever its
		// name or folder.
		return getObjectID() == DEFAULT_DISPLAY_CURRENCY_OID;
	}

	@Override
	public boolean setName(NameData pNameData, boolean pOverwrite) {
		return super.setName(pNameData, pOverwrite);
	}

	@Override
	public void setMediaDocument(MediaDocument pMediaDocument) {
		Transaction transaction = Transaction.current();
		// updateBy receives the stored document, the new one and this object's ID, and its result
		// replaces the stored document before the edit event is scheduled.
		writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(MEDIA_DOCUMENT_INDEX, transaction), pMediaDocument,
				getObjectID()), MEDIA_DOCUMENT_INDEX, transaction);
		scheduleModelEditEvent();
	}

	/** Takes over a description already stored for this object. */
	public void setPersistentMediaDocument(PersistentMediaDocument document) {
		// Stores the given document as it is, without passing it through updateBy.
		writeField(document, MEDIA_DOCUMENT_INDEX, Transaction.current());
		scheduleModelEditEvent();
	}

	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(MEDIA_DOCUMENT_INDEX, Transaction.current()));
	}

	/** The values of the detail panel; the transaction currency is null for a display currency without one. */
	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		TransactionCurrency mirror = getTransactionCurrency();
		Map<String, Object> panelData = new HashMap<>();
		panelData.put("oid", getObjectID());
		panelData.put("name", getNameData());
		panelData.put("key_type", UIText.DE("Anzeigewährung"));
		panelData.put("decimalDigits", getDecimalDigits());
		// The mirror is handed over as its tree view, or as null when there is none.
		panelData.put("referenceTransactionCurrency", mirror == null ? null : mirror.createIdentifiableView());
		panelData.put("descriptionMediaDocument", getMediaDocument());
		// A new HashMap filled from the model's attribute values, so changes to the panel map do
		// not reach the map the model returned.
		panelData.put("attributeValueMap", new HashMap<>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)));
		return panelData;
	}

	/**
	 * Takes the name, the description and the attribute values; the other values are shown only.
	 * A missing or null value leaves its part as it is.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setPanelData(Map<String, Object> panelData) {
		Object name = panelData.get("name");
		// setName runs only for a NameData that differs from the current name, so an unchanged
		// panel does not rename.
		if (name instanceof NameData && !name.equals(getNameData())) {
			setName((NameData) name);
		}
		// Each part is taken only when its key holds a value of the expected type; decimalDigits
		// and the transaction currency in the map are never applied.
		if (panelData.get("descriptionMediaDocument") instanceof MediaDocument) {
			setMediaDocument((MediaDocument) panelData.get("descriptionMediaDocument"));
		}
		if (panelData.get("attributeValueMap") instanceof Map) {
			ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, (Map<String, ?>) panelData.get("attributeValueMap"));
		}
		// An edit event is scheduled on every call, even when nothing was taken over.
		scheduleModelEditEvent();
	}

	@SuppressWarnings("unchecked")
	private FolderElementParentSupport<PersistentDisplayCurrencyFolder, DisplayCurrencyElement> getParentSupport() {
		return (FolderElementParentSupport<PersistentDisplayCurrencyFolder, DisplayCurrencyElement>) readField(PARENT_SUPPORT_INDEX,
				Transaction.current());
	}

	@Override
	public PersistentDisplayCurrencyFolder getParent() {
		// The folder is held by the parent support, not by a field of this object.
		return getParentSupport().getParent();
	}

	@Override
	public void setParent(Folder parent) {
		// The presence check runs before the cast; a folder of another type then fails the cast
		// with ClassCastException.
		IdentifiableUtil.validateParentPresence(parent, getNameData());
		getParentSupport().setParent((PersistentDisplayCurrencyFolder) parent, this);
	}

	public List<? extends FolderElement> getChildren() {
		// A display currency is always a leaf in the folder tree.
		return Collections.emptyList();
	}

	@NotNull
	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.CURRENCY;
	}

	@Override
	public NotificationKey getNotificationKey() {
		return NOTIFICATION_KEY;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE_DISPLAY_CURRENCY;
	}

	@NotNull
	public Symbol getSymbol() {
		return Symbol.CURRENCY_16;
	}

	@NotNull
	@Override
	public DisplayCurrencyTreeDataNode createIdentifiableView() {
		TransactionCurrency mirror = getTransactionCurrency();
		// -1 stands for "no mirrored transaction currency" in the tree node.
		DisplayCurrencyTreeDataNode node = new DisplayCurrencyTreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				getDecimalDigits(), mirror == null ? -1 : mirror.getObjectID(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		return node;
	}

	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		return Collections.emptyIterator();
	}

	@Override
	public DisplayCurrency getCastedInstance() {
		return this;
	}

	public final short getChangeEventCategoryID() {
		return 143;
	}

	public LNElement getLNXMLElement(String tagName) {
		// Uses the same attribute names that the LNElement constructor reads, so a written element
		// restores with the same digits, separator flag and mirror.
		LNElement element = getLNXMLElement(tagName, true);
		element.setAttribute("decimalDigits", XMLUtil.toString(getDecimalDigits()));
		element.setAttribute("threeDigitSeparator", XMLUtil.toString(isThreeDigitSeparator()));
		TransactionCurrency mirror = getTransactionCurrency();
		// The mirror attribute is left out when there is none, so restoring leaves the transaction
		// currency field unwritten.
		if (mirror != null) {
			element.setAttribute("transactionCurrencyOID", XMLUtil.toString(mirror.getObjectID()));
		}
		return element;
	}

	@Override
	protected void doKill(java.util.Set<com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint> hints) {
		// First detaches from the folder, then leaves the byte index, and only then lets the
		// superclass kill the object.
		PersistentDisplayCurrencyFolder parent = getParent();
		if (parent != null) {
			getParentSupport().setParent(null, this);
		}
		Currency2Model.getCurrent().getDisplayCurrencyIndexedIdentifiableManager().deregister(this);
		super.doKill(hints);
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Indexes below the superclass count belong to the superclass; e.g. if the superclass had
		// 7 fields, index 9 would be own field 2, the transaction currency.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case DECIMAL_DIGITS_INDEX:
				return decimalDigits;
			case THREE_DIGIT_SEPARATOR_INDEX:
				return threeDigitSeparator;
			case TRANSACTION_CURRENCY_INDEX:
				return transactionCurrency;
			case PARENT_SUPPORT_INDEX:
				return parentSupport;
			case MEDIA_DOCUMENT_INDEX:
				return mediaDocument;
			default:
				// The message shows the absolute index, not the own one.
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (own) {
			case DECIMAL_DIGITS_INDEX:
				decimalDigits = (Integer) o;
				return;
			case THREE_DIGIT_SEPARATOR_INDEX:
				threeDigitSeparator = (Boolean) o;
				return;
			case TRANSACTION_CURRENCY_INDEX:
				transactionCurrency = (TransactionCurrency) o;
				return;
			case PARENT_SUPPORT_INDEX:
				parentSupport = (FolderElementParentSupport<PersistentDisplayCurrencyFolder, DisplayCurrencyElement>) o;
				return;
			case MEDIA_DOCUMENT_INDEX:
				mediaDocument = (PersistentMediaDocument) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Five own fields follow after those of the superclass.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		switch (own) {
			case DECIMAL_DIGITS_INDEX:
				return "decimalDigits";
			case THREE_DIGIT_SEPARATOR_INDEX:
				return "threeDigitSeparator";
			case TRANSACTION_CURRENCY_INDEX:
				return "transactionCurrency";
			case PARENT_SUPPORT_INDEX:
				return "parentSupport";
			case MEDIA_DOCUMENT_INDEX:
				return "mediaDocument";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(i);
		}
		// None of the own fields is swapped; indexes beyond them are rejected.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// Every own field is addressed by its absolute index, which is also the form
		// _ln_getFieldValue and _ln_setFieldValue receive.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}

	/** A link to the currency opens it in the currency section, as one to the currency model does. */
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		// The navigation point carries the section prefix and the object ID, and it requires the
		// SHOW_CURRENCY permission.
		return new ObjectIDNavigationPoint("currency2Section_", getNameData(), getObjectID())
				.checkPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
	}
}
