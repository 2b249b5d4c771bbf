/*
 * Holds one persistent row of a consolidation: an account, a partner, a note and a map from period
 * keys to long values. Every field lives in a numbered slot that is read and written through the
 * current transaction's change manager. The persistence layer reaches the same slots through the
 * _ln_ methods. Entries are built from a client container, from XML or as a copy, and go back out
 * through createContainer and getXMLElement. updateLiabilitiesConsolidation turns the stored
 * values into a booking on a handler. Subclasses change the booked transaction type and the
 * container kind by overriding getTransactionTypeForBooking and doCreateContainer.
 */
package com.calnolio.summa.database.model.legalconsolidation.entry;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.DeferredTaxesCalculator;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.RelationValueCalculator;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Map;
import java.util.Set;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * One row of a consolidation: an account, an optional partner and a note, with one value per
 * period. Values are kept under the persistent form of their period; a period without a value
 * reads as null, a zero value counts as set.
 */
public class DefaultConsolidationValueEntry extends DefaultPersistentObject implements DefaultObjectGraphMember,
		DeferredTaxesCalculator.DataProvider, RelationValueCalculator.DataProvider {

	/**
	 * The getters never read these fields directly; they go through readField, while the
	 * persistence layer uses _ln_getFieldValue and _ln_setFieldValue.
	 */
	private BookableAccount account;
	private LegalEntityPartnerItem legalEntityPartnerItem;
	private MediaDocument mediaDocument;
	private PersistentMap<String, Long> valueMap;

	/**
	 * Slot numbers shared by readField, writeField and the _ln_ switches;
	 * ExtendedConsolidationValueEntry numbers its own slots after FIELD_COUNT, so changing these
	 * shifts its slots too.
	 */
	private static final int ACCOUNT_INDEX = 0;
	private static final int PARTNER_INDEX = 1;
	private static final int MEDIA_DOCUMENT_INDEX = 2;
	private static final int VALUE_MAP_INDEX = 3;
	private static final int FIELD_COUNT = 4;

	/** Takes the account, partner, note and the values of the container. */
	public DefaultConsolidationValueEntry(DefaultConsolidationValueEntryContainer container) {
		// Slots are written through this transaction's change manager, like every other write in
		// this class.
		Transaction transaction = Transaction.current();
		// The value map is written first because the loop below reads it back through getValueMap.
		writeField(new PersistentHashMap<String, Long>(), VALUE_MAP_INDEX, transaction);
		writeField(SarahServerUtil.getIdentifiableOrNull(container.getAccount()), ACCOUNT_INDEX, transaction);
		writeField(SarahServerUtil.getIdentifiableOrNull(container.getLegalEntityPartnerItem()), PARTNER_INDEX, transaction);
		writeField(container.getMediaDocument(), MEDIA_DOCUMENT_INDEX, transaction);
		// Null values in the container are skipped, so such a period stays absent and reads as
		// null, while a stored 0 stays a set value.
		for (Map.Entry<Period, Long> entry : container.getValueMap().entrySet()) {
			if (entry.getValue() != null) {
				// makePersistent turns the period into the string key, the same conversion
				// getValue and setValue use, so later lookups hit this entry.
				getValueMap().put(entry.getKey().makePersistent(), entry.getValue());
			}
		}
	}

	/** Restores an entry written by {@link #getXMLElement(String)}. */
	public DefaultConsolidationValueEntry(LNElement element) {
		Transaction transaction = Transaction.current();
		// As in the container constructor, the map must be in place before the Value children are
		// put into it.
		writeField(new PersistentHashMap<String, Long>(), VALUE_MAP_INDEX, transaction);
		// Without the attribute the account slot is never written; the OID is resolved through the
		// legacy import mapping.
		if (XMLUtil.containsAttribute(element, "accountOID")) {
			writeField(XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "accountOID")),
					ACCOUNT_INDEX, transaction);
		}
		// Older data may lack the partner; such entries can get one later through
		// legacySetLegalEntityPartner.
		if (XMLUtil.containsAttribute(element, "legalEntityPartnerOID")) {
			writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "legalEntityPartnerOID"), PARTNER_INDEX, transaction);
		}
		// The period attribute already holds the persistent key that getXMLElement wrote, so it is
		// stored unchanged. The note is not part of the XML, so a restored entry has none.
		for (LNElement valueElement : element.getChildren("Value")) {
			getValueMap().put(XMLUtil.getString(valueElement, "period"), XMLUtil.getLong(valueElement, "value"));
		}
	}

	/** A copy with its own value map. */
	protected DefaultConsolidationValueEntry(DefaultConsolidationValueEntry other) {
		Transaction transaction = Transaction.current();
		// The copy gets its own map, so later changes to one entry's values never reach the other.
		writeField(new PersistentHashMap<String, Long>(), VALUE_MAP_INDEX, transaction);
		// Account, partner and note are the same objects as in the source entry.
		writeField(other.getAccount(), ACCOUNT_INDEX, transaction);
		writeField(other.getLegalEntityPartner(), PARTNER_INDEX, transaction);
		writeField(other.getMediaDocument(), MEDIA_DOCUMENT_INDEX, transaction);
		// Copies every key and value, including zeros, from the source map.
		getValueMap().putAll(other.getValueMap());
	}

	/**
	 * Used by the persistence layer to rebuild an entry; no slot is written here.
	 */
	public DefaultConsolidationValueEntry(LogConstructorElement element) {
		super(element);
	}

	public DefaultConsolidationValueEntry(InstanceConstructorElement element) {
		super(element);
	}

	public BookableAccount getAccount() {
		return (BookableAccount) readField(ACCOUNT_INDEX, Transaction.current());
	}

	public LegalEntityPartnerItem getLegalEntityPartner() {
		return (LegalEntityPartnerItem) readField(PARTNER_INDEX, Transaction.current());
	}

	/** Sets the partner of an entry restored from old data that had none. */
	public void legacySetLegalEntityPartner(LegalEntityPartnerItem partnerItem) {
		writeField(partnerItem, PARTNER_INDEX, Transaction.current());
	}

	public MediaDocument getMediaDocument() {
		return (MediaDocument) readField(MEDIA_DOCUMENT_INDEX, Transaction.current());
	}

	/**
	 * The slot is typed Object, hence the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	protected PersistentMap<String, Long> getValueMap() {
		return (PersistentMap<String, Long>) readField(VALUE_MAP_INDEX, Transaction.current());
	}

	@Override
	public boolean hasSubLedgerAccount() {
		// Yields true only when the account exists, has a position model and that model is of type
		// Sub_Ledger; a missing account or model gives false.
		BookableAccount bookableAccount = getAccount();
		return bookableAccount != null && bookableAccount.getPositionModel() != null
				&& bookableAccount.getPositionModel().getPositionModelType() == PositionModelType.Sub_Ledger;
	}

	/** The value of the period, or null if it has none. */
	@Override
	public Long getValue(Period period) {
		// A period missing from the map gives null, not 0.
		return getValueMap().get(period.makePersistent());
	}

	/**
	 * Takes a primitive long, so this method never stores null; an existing value for the period
	 * is replaced.
	 */
	public void setValue(Period period, long value) {
		getValueMap().put(period.makePersistent(), value);
	}

	/** The sum of the values of the periods; periods without a value count as 0. */
	public long getTotalValue(Period[] periods) {
		// Example: values Jan=5, Mar=-2 and no Feb value over the periods Jan, Feb, Mar give 5 + 0
		// - 2 = 3. An empty array gives 0, and long overflow wraps.
		long sum = 0;
		for (Period period : periods) {
			Long value = getValue(period);
			sum += value != null ? value : 0L;
		}
		return sum;
	}

	/**
	 * Same as the full overload with part 1.
	 */
	public void updateLiabilitiesConsolidation(SchukoWizardBookingHandler handler, Month month, AdditionalBookingData bookingData,
			boolean inverse, LegalConsolidationCancellationBE cancellationBE, double quote, Period[] periods, boolean round) {
		updateLiabilitiesConsolidation(handler, month, bookingData, inverse, cancellationBE, quote, 1d, periods, round);
	}

	/**
	 * Registers the account and partner and books, in the month, the value of the month (or the sum
	 * over the periods where given) times quote and part, rounded or cut as round says; inverse
	 * books it negated. Nothing is booked for 0 or without account.
	 */
	public void updateLiabilitiesConsolidation(SchukoWizardBookingHandler handler, Month month, AdditionalBookingData bookingData,
			boolean inverse, LegalConsolidationCancellationBE cancellationBE, double quote, double part, Period[] periods,
			boolean round) {
		BookableAccount bookableAccount = getAccount();
		LegalEntityPartnerItem partner = getLegalEntityPartner();
		// Registration happens before the amount is known, so account and partner are registered
		// even when nothing is booked. The account is registered even when it is null.
		handler.registerAccount(cancellationBE, bookableAccount);
		if (partner != null) {
			handler.registerLegalEntityPartner(cancellationBE, partner);
		}
		// Without periods, the month alone is summed, as a one-element array.
		long sum = periods != null ? getTotalValue(periods) : getTotalValue(new Period[] { month });
		// Example: sum 1000, quote 0.75, part 1 and inverse true give -750.0 before rounding. The
		// sum goes through double arithmetic, so very large sums can lose precision.
		long amount = MathUtil.legacyRound(sum * quote * part * (inverse ? -1d : 1d), round);
		// The amount is checked after rounding, so a small sum that rounds or cuts to 0 is not
		// booked.
		if (bookableAccount != null && amount != 0L) {
			// The transaction type comes from the subclass hook; a plain entry passes null.
			handler.addEntry(bookableAccount, getTransactionTypeForBooking(), partner, month, amount, bookingData);
		}
	}

	/** The transaction type the values are booked with; a plain entry has none. */
	protected TransactionType getTransactionTypeForBooking() {
		// Overridden by ExtendedConsolidationValueEntry to book with its own transaction type.
		return null;
	}

	/**
	 * Puts the new account in place where the current one is in the set.
	 *
	 * @return whether the account was replaced
	 */
	public boolean replaceAccount(Set<? extends Account> accounts, Account newAccount) {
		// Only the account slot changes; values, partner and note stay as they are.
		if (!accounts.contains(getAccount())) {
			return false;
		}
		writeField(newAccount, ACCOUNT_INDEX, Transaction.current());
		return true;
	}

	boolean hasNonZeroValue() {
		// An empty map or a map of only zeros gives false.
		return getValueMap().values().stream().anyMatch(value -> value != 0L);
	}

	void clearPositiveValues() {
		// Removed periods then read as null rather than 0; zero values are kept.
		getValueMap().entrySet().removeIf(entry -> entry.getValue() > 0);
	}

	void clearNegativeValues() {
		// The mirror of clearPositiveValues: negative values go, zeros and positives stay.
		getValueMap().entrySet().removeIf(entry -> entry.getValue() < 0);
	}

	/** A copy of the same kind as this entry. */
	public DefaultConsolidationValueEntry copy() {
		// copyAsDefault is overridden in the extended entry, so a copy keeps the entry's own kind.
		return copyAsDefault();
	}

	DefaultConsolidationValueEntry copyAsDefault() {
		return new DefaultConsolidationValueEntry(this);
	}

	/**
	 * Turns a plain entry into an extended one with the same values, but with no transaction type
	 * and no tooltips.
	 */
	ExtendedConsolidationValueEntry copyAsExtended() {
		return new ExtendedConsolidationValueEntry(this);
	}

	/** A container with the account, partner, note and one value for every period. */
	public DefaultConsolidationValueEntryContainer createContainer(Period[] periods) {
		// The hook lets ExtendedConsolidationValueEntry supply its own container type, which its
		// override casts back to.
		DefaultConsolidationValueEntryContainer container = doCreateContainer();
		BookableAccount bookableAccount = getAccount();
		if (bookableAccount != null) {
			// The container gets identifiable views, not the persistent objects themselves.
			container.setAccount(bookableAccount.createIdentifiableView());
		}
		LegalEntityPartnerItem partner = getLegalEntityPartner();
		if (partner != null) {
			container.setLegalEntityPartnerItem(partner.createIdentifiableView());
		}
		container.setMediaDocument(getMediaDocument());
		// Only the given periods are copied; values of other periods stay out, and periods without
		// a value are not set.
		for (Period period : periods) {
			Long value = getValue(period);
			if (value != null) {
				container.setValue(period, value);
			}
		}
		return container;
	}

	protected DefaultConsolidationValueEntryContainer doCreateContainer() {
		return new DefaultConsolidationValueEntryContainer();
	}

	@Override
	public LNElement getXMLElement(String name) {
		// Writes every stored period but not the note, matching what the XML constructor reads
		// back.
		LNElement element = new LNElement(name);
		BookableAccount bookableAccount = getAccount();
		if (bookableAccount != null) {
			element.setAttribute("accountOID", XMLUtil.toString(bookableAccount.getObjectID()));
		}
		LegalEntityPartnerItem partner = getLegalEntityPartner();
		if (partner != null) {
			element.setAttribute("legalEntityPartnerOID", XMLUtil.toString(partner.getObjectID()));
		}
		for (Map.Entry<String, Long> entry : getValueMap().entrySet()) {
			LNElement valueElement = new LNElement("Value");
			// The key is the persistent period string, which the XML constructor puts back into
			// the map unchanged.
			valueElement.setAttribute("period", entry.getKey());
			valueElement.setAttribute("value", XMLUtil.toString(entry.getValue()));
			element.addChild(valueElement);
		}
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// The cases must match the slot constants; any other index throws.
		switch (i) {
			case ACCOUNT_INDEX:
				return account;
			case PARTNER_INDEX:
				return legalEntityPartnerItem;
			case MEDIA_DOCUMENT_INDEX:
				return mediaDocument;
			case VALUE_MAP_INDEX:
				return valueMap;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object value) {
		switch (i) {
			case ACCOUNT_INDEX:
				account = (BookableAccount) value;
				return;
			case PARTNER_INDEX:
				legalEntityPartnerItem = (LegalEntityPartnerItem) value;
				return;
			case MEDIA_DOCUMENT_INDEX:
				mediaDocument = (MediaDocument) value;
				return;
			case VALUE_MAP_INDEX:
				valueMap = (PersistentMap<String, Long>) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		switch (i) {
			case ACCOUNT_INDEX:
				return "account";
			case PARTNER_INDEX:
				return "legalEntityPartnerItem";
			case MEDIA_DOCUMENT_INDEX:
				return "mediaDocument";
			case VALUE_MAP_INDEX:
				return "valueMap";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// Indexes 0 to 3 are never swapped; anything else throws.
		if (i < 0 || i >= FIELD_COUNT) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return false;
	}

	/**
	 * Reads go through the change manager of the given transaction rather than the field itself.
	 */
	private Object readField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
	}
}
