/*
 * Adds one persistent field, the transaction type, after the superclass's fields. Its own index 0
 * is offset by super._ln_getFieldCount() in readField, writeField and every _ln_ method. Each way
 * of building a detail (arguments, container, XML, legacy XML, copy) lets the superclass handle
 * account and partner and then sets the type. equals, hashCode, isEmpty, clear and the container
 * and XML conversions extend the superclass versions by this field, and register also reports the
 * type to the entry update handler.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.Objects;

import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * A booking data detail (account and partner) that also names the transaction type to book with.
 */
@Persistent
public class ExtendedBookingDataDetail extends BookingDataDetail implements DefaultObjectGraphMember {

	/**
	 * Backing field, set only through _ln_setFieldValue.
	 */
	private TransactionType transactionType;

	/**
	 * Local index. The absolute index is the superclass field count plus this value.
	 */
	private static final int TRANSACTION_TYPE_FIELD = 0;
	private static final int OWN_FIELD_COUNT = 1;

	public ExtendedBookingDataDetail() {
	}

	/**
	 * The superclass stores account and partner first, then the type is written at its offset
	 * position. Null is allowed for all three.
	 */
	public ExtendedBookingDataDetail(@Nullable BookableAccount account, @Nullable TransactionType transactionType,
	                                 @Nullable LegalEntityPartnerItem partner) {
		super(account, partner);
		writeField(transactionType, TRANSACTION_TYPE_FIELD, Transaction.current());
	}

	/** A null container gives an empty detail. */
	public ExtendedBookingDataDetail(@Nullable ExtendedBookingDataDetailContainer container) {
		super(container);
		// With a null container the superclass also receives null and no type is written.
		if (container != null) {
			writeField(SarahServerUtil.getIdentifiableOrNull(container.getTransactionType()), TRANSACTION_TYPE_FIELD,
					Transaction.current());
		}
	}

	/** Restores the detail written by {@link #getXMLElement(String)}. */
	public ExtendedBookingDataDetail(LNElement element, MasterSaldoSwitchLegacy switchLegacy) {
		super(element, switchLegacy);
		// Reads the attribute that getXMLElement writes only for a non-null type. A missing
		// attribute leaves the type unwritten.
		if (XMLUtil.containsAttribute(element, "transactionTypeOID")) {
			writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "transactionTypeOID"),
					TRANSACTION_TYPE_FIELD, Transaction.current());
		}
	}

	public ExtendedBookingDataDetail(LogConstructorElement element) {
		super(element);
	}

	public ExtendedBookingDataDetail(InstanceConstructorElement element) {
		super(element);
	}

	/** Reads a detail of the old format, whose account is given by a legacy object ID. */
	public static ExtendedBookingDataDetail createLegacy(LNElement element, String accountOIDAttributeName) {
		// Without a transaction type attribute name, the type stays null.
		return createLegacy(element, accountOIDAttributeName, null);
	}

	/**
	 * Reads a detail of the old format: the account by a legacy object ID and, if the attribute is
	 * given and present, the transaction type by its object ID.
	 */
	public static ExtendedBookingDataDetail createLegacy(LNElement element, String accountOIDAttributeName,
	                                                     @Nullable String transactionTypeOIDAttributeName) {
		BookableAccount account = null;
		TransactionType type = null;
		// A null element yields a detail with null account and type.
		if (element != null) {
			if (XMLUtil.containsAttribute(element, accountOIDAttributeName)) {
				// The mapped object is cast to Account and then to BookableAccount, so any other
				// kind of object fails with a ClassCastException.
				account = (BookableAccount) (Account) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(
						XMLUtil.getLong(element, accountOIDAttributeName));
			}
			if (transactionTypeOIDAttributeName != null && XMLUtil.containsAttribute(element, transactionTypeOIDAttributeName)) {
				type = (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(
						XMLUtil.getLong(element, transactionTypeOIDAttributeName));
			}
		}
		// The partner is always null for legacy details.
		return new ExtendedBookingDataDetail(account, type, null);
	}

	@Nullable
	public TransactionType getTransactionType() {
		return (TransactionType) readField(TRANSACTION_TYPE_FIELD, Transaction.current());
	}

	public void setTransactionType(@Nullable TransactionType type) {
		writeField(type, TRANSACTION_TYPE_FIELD, Transaction.current());
	}

	@Override
	public void fillKillingVetoerSubjects(KillingVetoableSet set) {
		super.fillKillingVetoerSubjects(set);
		// The type is added after the superclass's subjects, even when it is null.
		set.add(getTransactionType());
	}

	@Override
	public void register(BusinessEvent be, EntryUpdateHandler entryUpdateHandler) {
		super.register(be, entryUpdateHandler);
		TransactionType type = getTransactionType();
		// Without a type only the superclass registration happens.
		if (type != null) {
			entryUpdateHandler.registerTransactionType(be, type);
		}
	}

	@Override
	public ExtendedBookingDataDetailContainer createContainer() {
		// Reuses the superclass container for the account and partner values.
		BookingDataDetailContainer base = super.createContainer();
		return new ExtendedBookingDataDetailContainer(base.getAccount(),
				(TransactionTypeTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getTransactionType()),
				base.getLegalEntityPartnerItem());
	}

	/** Takes account, partner and (from an extended container) the transaction type; true if anything changed. */
	@Override
	public boolean updateByContainer(BookingDataDetailContainer container) {
		boolean changed = super.updateByContainer(container);
		// A plain container counts as no type. A detail with type T updated from one therefore
		// gets null and reports a change.
		TransactionType type = container instanceof ExtendedBookingDataDetailContainer
				? (TransactionType) SarahServerUtil.getIdentifiableOrNull(((ExtendedBookingDataDetailContainer) container).getTransactionType())
				: null;
		// The type is written only when it differs, so an unchanged type keeps the superclass's
		// result.
		if (!Util.equals(type, getTransactionType())) {
			setTransactionType(type);
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean isEmpty() {
		// Empty only when the superclass part is empty and no type is set.
		return super.isEmpty() && getTransactionType() == null;
	}

	@Override
	public ExtendedBookingDataDetail copy() {
		// Builds a new detail in the current transaction that refers to the same account, type and
		// partner.
		return new ExtendedBookingDataDetail(getBookableAccount(), getTransactionType(), getLegalEntityPartner());
	}

	@Override
	public void clear() {
		super.clear();
		setTransactionType(null);
	}

	@Override
	public boolean equals(Object obj) {
		// Because of &&, the cast runs only after super.equals has returned true.
		return super.equals(obj) && Util.equals(getTransactionType(), ((ExtendedBookingDataDetail) obj).getTransactionType());
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null type, so a detail without a type hashes to 31 times
		// the superclass hash.
		return 31 * super.hashCode() + Objects.hashCode(getTransactionType());
	}

	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = super.getXMLElement(elementName);
		TransactionType type = getTransactionType();
		if (type != null) {
			// Written only for a set type; the restore constructor relies on the attribute's
			// presence.
			element.setAttribute("transactionTypeOID", XMLUtil.toString(type.getObjectID()));
		}
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// A negative own index belongs to the superclass. For example, with two superclass fields,
		// index 2 is the transaction type and index 3 throws.
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(index);
		}
		if (own == TRANSACTION_TYPE_FIELD) {
			return transactionType;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (own == TRANSACTION_TYPE_FIELD) {
			transactionType = (TransactionType) value;
			return;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(index);
		}
		if (own == TRANSACTION_TYPE_FIELD) {
			return "transactionType";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Own indices below OWN_FIELD_COUNT are not swapped; larger ones throw.
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(index);
		}
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int field, Transaction transaction) {
		// Adding the superclass field count turns the local index into the absolute one.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
