/*
 * Persistent transaction currency stored as an in-memory database object. Its three own fields
 * (display currency, parent support, media document) sit after the superclass's fields in one
 * index space. The class's methods read and write them through readField and writeField, that is,
 * through the current transaction's change manager. The _ln_ methods map those indices to the Java
 * fields. The kind of currency is decided only by its object ID: four fixed IDs mark the place
 * holders and technical units, and any other ID is user defined. Every constructor registers the
 * currency in the currency model's index manager to get its byteID, and doKill deregisters it.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency;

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
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.Currency2XMLImportTransactionAndDisplayCurrencyConnector;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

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
 * A currency that postings are made in. A user defined one is mirrored by a display currency, which
 * gives its decimal digits; the others stand for all transaction currencies, the area's default
 * one, or a technical unit (percentage, decimal number).
 */
public class PersistentTransactionCurrency extends DefaultIdentifiable implements TransactionCurrency, TransactionCurrencyElement, PanelDataProvider, PanelDataCapable, Navigatable,
		DefaultObjectGraphMember {

	/** Object ID of the place holder for all transaction currencies. */
	public static final long ALL_TRANSACTION_CURRENCIES_OID = 1355L;
	/** Object ID of the place holder for the default transaction currency of an area. */
	public static final long DEFAULT_TRANSACTION_CURRENCY_OID = 1356L;
	/** Object IDs of the technical currencies for percentages and decimal numbers. */
	public static final long TECHNICAL_PERCENTAGE_OID = 1358L;
	public static final long TECHNICAL_QUANTITY_OID = 1359L;

	/**
	 * Own field indices are relative. The absolute index is super._ln_getFieldCount() plus this
	 * value, e.g. with 5 superclass fields the display currency is 5, the parent support 6 and the
	 * media document 7.
	 */
	private static final int DISPLAY_CURRENCY_INDEX = 0;
	private static final int PARENT_SUPPORT_INDEX = 1;
	private static final int MEDIA_DOCUMENT_INDEX = 2;
	/**
	 * Must equal the number of own indices. _ln_getFieldCount and _ln_isSwappedField depend on it.
	 */
	private static final int OWN_FIELD_COUNT = 3;

	/**
	 * These fields are only touched by _ln_getFieldValue and _ln_setFieldValue. The other methods
	 * go through readField and writeField with the current transaction.
	 */
	private PersistentDisplayCurrency displayCurrency;
	private FolderElementParentSupport<PersistentTransactionCurrencyFolder, TransactionCurrencyElement> parentSupport;
	private PersistentMediaDocument mediaDocument;

	/** Index in the currency model's byte index; given anew on every start. */
	private transient byte byteID;

	/** A currency without display currency (place holder or technical) under a fixed object ID. */
	public PersistentTransactionCurrency(long objectID, int listIndex, @NotNull NameAndAttributes name) {
		// Passes no display currency, so getDisplayCurrency throws for such currencies and
		// getDecimalDigits gives 2. The list index is not used.
		this(objectID, (NameData) name, null);
	}

	/**
	 * @param objectID        the object ID, or 0 for a new one
	 * @param displayCurrency the mirroring display currency of a user defined currency, else null
	 */
	public PersistentTransactionCurrency(long objectID, @NotNull NameData name, @Nullable PersistentDisplayCurrency displayCurrency) {
		// An object ID of 0 asks the IdentifiableManager for a new one; any other value is kept as
		// the fixed ID.
		super(objectID != 0 ? objectID : com.calnolio.identifiable.database.model.IdentifiableManager.current().createObjectID(), name);
		Transaction transaction = Transaction.current();
		// Display currency and a fresh, parentless parent support are written first. The media
		// document stays unset until setMediaDocument or setPersistentMediaDocument.
		writeField(displayCurrency, DISPLAY_CURRENCY_INDEX, transaction);
		writeField(new FolderElementParentSupport<PersistentTransactionCurrencyFolder, TransactionCurrencyElement>(), PARENT_SUPPORT_INDEX, transaction);
		register();
		// handleDomainID runs only in this constructor and the XML one, not in the log or instance
		// constructors.
		handleDomainID();
	}

	/** Restores a currency written by getLNXMLElement; the parent folder sets itself. */
	public PersistentTransactionCurrency(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		// Starts without a parent, since the parent folder sets itself when it is restored.
		writeField(new FolderElementParentSupport<PersistentTransactionCurrencyFolder, TransactionCurrencyElement>(), PARENT_SUPPORT_INDEX, transaction);
		if (XMLUtil.containsAttribute(element, "displayCurrencyOID")) {
			// the display currencies are restored after the transaction currencies: set once both are read
			Currency2XMLImportTransactionAndDisplayCurrencyConnector.addConnection(
					new XMLImportIdentifiableSetter<PersistentTransactionCurrency, PersistentDisplayCurrency>(this, element, "displayCurrencyOID") {
						@Override
						protected void set(PersistentTransactionCurrency target, PersistentDisplayCurrency value) {
							// Runs when the connector resolves the link, so it writes in the
							// transaction current at that time, not in this constructor's
							// transaction.
							target.writeField(value, DISPLAY_CURRENCY_INDEX, Transaction.current());
						}
					});
		}
		register();
		handleDomainID();
	}

	public PersistentTransactionCurrency(LogConstructorElement element) {
		super(element);
		// This constructor and the instance constructor only register, because the transient
		// byteID must be assigned again in each run.
		register();
	}

	public PersistentTransactionCurrency(InstanceConstructorElement element) {
		super(element);
		register();
	}

	private void register() {
		// Called once by every constructor. The returned byte is the currency's slot in the
		// model's index manager.
		byteID = Currency2Model.getCurrent().getTransactionCurrencyIndexedIdentifiableManager().register(this);
	}

	@Override
	public byte getByteID() {
		return byteID;
	}

	/** The mirroring display currency; only user defined currencies have one. */
	@NotNull
	@Override
	public PersistentDisplayCurrency getDisplayCurrency() throws UnsupportedOperationException {
		// Throws for the place holders, the technical currencies and any currency created without
		// a mirror.
		PersistentDisplayCurrency currency = (PersistentDisplayCurrency) readField(DISPLAY_CURRENCY_INDEX, Transaction.current());
		if (currency == null) {
			throw new UnsupportedOperationException(getNameAsString() + " has no display currency");
		}
		return currency;
	}

	/** The digits of the display currency; the technical and place holder currencies have 2. */
	@Override
	public int getDecimalDigits() {
		PersistentDisplayCurrency currency = (PersistentDisplayCurrency) readField(DISPLAY_CURRENCY_INDEX, Transaction.current());
		// E.g. a mirror with 0 digits gives 0, and a currency without a mirror gives 2.
		return currency != null ? currency.getDecimalDigits() : 2;
	}

	/** The stored long scaled back by the decimal digits, e.g. 12345 with 2 digits gives 123.45. */
	@Override
	public double getDoubleValue(long pValue) {
		// With 3 digits, 12345 gives 12.345. With 0 digits the value comes back unchanged as a
		// double.
		return pValue / Math.pow(10, getDecimalDigits());
	}

	@Override
	public boolean isUserDefinedTransactionCurrency() {
		// Checks only the four fixed IDs, not the mirror, so a currency with any other ID counts
		// as user defined even without a display currency.
		return !isDefaultTransactionCurrency() && !isAllTransactionCurrencies() && !isTechnicalTransactionCurrency();
	}

	@Override
	public boolean isDefaultTransactionCurrency() {
		return getObjectID() == DEFAULT_TRANSACTION_CURRENCY_OID;
	}

	@Override
	public boolean isAllTransactionCurrencies() {
		return getObjectID() == ALL_TRANSACTION_CURRENCIES_OID;
	}

	@Override
	public boolean isTechnicalTransactionCurrency() {
		return getObjectID() == TECHNICAL_PERCENTAGE_OID || getObjectID() == TECHNICAL_QUANTITY_OID;
	}

	@Override
	public boolean setName(NameData pNameData, boolean pOverwrite) {
		return super.setName(pNameData, pOverwrite);
	}

	@Override
	public void setMediaDocument(MediaDocument pMediaDocument) {
		Transaction transaction = Transaction.current();
		// updateBy merges the stored document with the new one for this object ID, and the result
		// replaces the stored field.
		writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(MEDIA_DOCUMENT_INDEX, transaction), pMediaDocument,
				getObjectID()), MEDIA_DOCUMENT_INDEX, transaction);
		scheduleModelEditEvent();
	}

	/** Takes over a description already stored for this object. */
	public void setPersistentMediaDocument(PersistentMediaDocument document) {
		writeField(document, MEDIA_DOCUMENT_INDEX, Transaction.current());
		scheduleModelEditEvent();
	}

	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(MEDIA_DOCUMENT_INDEX, Transaction.current()));
	}

	/** The values of the detail panel; the display currency is null for the currencies without one. */
	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		// A new map on every call. The attribute values are copied into their own HashMap, so
		// changing the panel's map does not reach the attribute model.
		PersistentDisplayCurrency mirror = (PersistentDisplayCurrency) readField(DISPLAY_CURRENCY_INDEX, Transaction.current());
		Map<String, Object> panelData = new HashMap<>();
		panelData.put("oid", getObjectID());
		panelData.put("name", getNameData());
		panelData.put("key_type", UIText.DE("Transaktionswährung"));
		panelData.put("decimalDigits", getDecimalDigits());
		// Panels get the mirror as a view, or null for currencies without one.
		panelData.put("directDisplayCurrency", mirror == null ? null : mirror.createIdentifiableView());
		panelData.put("descriptionMediaDocument", getMediaDocument());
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
		// The equality check skips renaming when the name is unchanged.
		if (name instanceof NameData && !name.equals(getNameData())) {
			setName((NameData) name);
		}
		if (panelData.get("descriptionMediaDocument") instanceof MediaDocument) {
			// setMediaDocument schedules its own edit event, so a description change schedules one
			// here and another at the end.
			setMediaDocument((MediaDocument) panelData.get("descriptionMediaDocument"));
		}
		if (panelData.get("attributeValueMap") instanceof Map) {
			ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, (Map<String, ?>) panelData.get("attributeValueMap"));
		}
		// Scheduled even when none of the three values was present or changed.
		scheduleModelEditEvent();
	}

	@SuppressWarnings("unchecked")
	private FolderElementParentSupport<PersistentTransactionCurrencyFolder, TransactionCurrencyElement> getParentSupport() {
		return (FolderElementParentSupport<PersistentTransactionCurrencyFolder, TransactionCurrencyElement>) readField(PARENT_SUPPORT_INDEX,
				Transaction.current());
	}

	@Override
	public PersistentTransactionCurrencyFolder getParent() {
		return getParentSupport().getParent();
	}

	@Override
	public void setParent(Folder parent) {
		// Checks the parent's presence first. A folder that is not a
		// PersistentTransactionCurrencyFolder fails the cast with a ClassCastException.
		IdentifiableUtil.validateParentPresence(parent, getNameData());
		getParentSupport().setParent((PersistentTransactionCurrencyFolder) parent, this);
	}

	public List<? extends FolderElement> getChildren() {
		// A currency is a leaf in the folder tree.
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
		return NAMESPACE_TRANSACTION_CURRENCY;
	}

	@NotNull
	public Symbol getSymbol() {
		return Symbol.CURRENCY_16;
	}

	@NotNull
	@Override
	public TransactionCurrencyTreeDataNode createIdentifiableView() {
		PersistentDisplayCurrency mirror = (PersistentDisplayCurrency) readField(DISPLAY_CURRENCY_INDEX, Transaction.current());
		// -1 stands for "no display currency" in the view; otherwise the mirror's object ID is
		// passed.
		TransactionCurrencyTreeDataNode node = new TransactionCurrencyTreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				getDecimalDigits(), mirror == null ? -1 : mirror.getObjectID(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		return node;
	}

	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		return Collections.emptyIterator();
	}

	@Override
	public TransactionCurrency getCastedInstance() {
		return this;
	}

	public final short getChangeEventCategoryID() {
		return 144;
	}

	public LNElement getLNXMLElement(String tagName) {
		// Writes displayCurrencyOID only for a mirrored currency. This is the attribute the XML
		// constructor checks to restore the link.
		LNElement element = getLNXMLElement(tagName, true);
		PersistentDisplayCurrency mirror = (PersistentDisplayCurrency) readField(DISPLAY_CURRENCY_INDEX, Transaction.current());
		if (mirror != null) {
			element.setAttribute("displayCurrencyOID", XMLUtil.toString(mirror.getObjectID()));
		}
		return element;
	}

	@Override
	protected void doKill(java.util.Set<com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint> hints) {
		// Detaches from the parent folder first, then clears the mirror's back reference and frees
		// the byteID. Only after that does the superclass kill the object.
		PersistentTransactionCurrencyFolder parent = getParent();
		if (parent != null) {
			getParentSupport().setParent(null, this);
		}
		PersistentDisplayCurrency mirror = (PersistentDisplayCurrency) readField(DISPLAY_CURRENCY_INDEX, Transaction.current());
		if (mirror != null) {
			mirror.setTransactionCurrency(null);
		}
		Currency2Model.getCurrent().getTransactionCurrencyIndexedIdentifiableManager().deregister(this);
		super.doKill(hints);
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// A negative result means the index belongs to the superclass. An index past the own
		// fields throws, with the absolute index in the message.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case DISPLAY_CURRENCY_INDEX:
				return displayCurrency;
			case PARENT_SUPPORT_INDEX:
				return parentSupport;
			case MEDIA_DOCUMENT_INDEX:
				return mediaDocument;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		// Same mapping as _ln_getFieldValue. The casts assume each index receives the type that
		// _ln_getFieldValue returns for it.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (own) {
			case DISPLAY_CURRENCY_INDEX:
				displayCurrency = (PersistentDisplayCurrency) o;
				return;
			case PARENT_SUPPORT_INDEX:
				parentSupport = (FolderElementParentSupport<PersistentTransactionCurrencyFolder, TransactionCurrencyElement>) o;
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
		// E.g. 5 superclass fields plus 3 own ones give 8.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		switch (own) {
			case DISPLAY_CURRENCY_INDEX:
				return "displayCurrency";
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
		// None of the own fields is swapped. An index beyond them throws instead of returning
		// false.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(i);
		}
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// Adds the superclass field count, turning a relative own index into the absolute one the
		// change manager uses.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}

	/** A link to the currency opens it in the currency section, as one to the currency model does. */
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		// Opening the link requires the SHOW_CURRENCY permission.
		return new ObjectIDNavigationPoint("currency2Section_", getNameData(), getObjectID())
				.checkPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
	}
}
