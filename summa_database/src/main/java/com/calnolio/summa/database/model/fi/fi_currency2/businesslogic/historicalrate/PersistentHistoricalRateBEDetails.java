/*
 * Stores one detail line of a historical rate: a bookable account, an optional profit center, a
 * transaction type, a legal entity partner item and a long value. Each getter and setter reads or
 * writes through the change manager of the current Transaction, addressing fields by the static
 * index constants. Those constants must match the switch cases of the _ln_ accessor methods. An
 * instance is built either from a HistoricalRateBEDataHolder.Detail or from XML, and writeToXML
 * emits the same attribute names that restoreFromXML reads. Both build paths take a FinancialArea,
 * and a profit center equal to that area is stored as null.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.Objects;

import ln.base_data.Data;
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

@Persistent
public final class PersistentHistoricalRateBEDetails extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * The raw Java fields are read and written only by _ln_getFieldValue and _ln_setFieldValue;
	 * all other access goes through readField and writeField.
	 */
	private BookableAccount account;

	/**
	 * Null means there is no profit center, including the case where the given one equalled the
	 * financial area.
	 */
	@Nullable
	private ProfitCenter profitCenter;

	private TransactionType transactionType;

	private LegalEntityPartnerItem legalEntityPartnerItem;

	private long value;

	public PersistentHistoricalRateBEDetails(@NotNull LNElement xmlElement, @NotNull FinancialArea financialArea) {
		restoreFromXML(xmlElement, financialArea);
	}

	/**
	 * All writes in this constructor use the one transaction fetched at its start.
	 */
	public PersistentHistoricalRateBEDetails(@NotNull HistoricalRateBEDataHolder.Detail detail, @NotNull FinancialArea financialArea) {
		super();
		Transaction tx = Transaction.current();
		// setAccount casts to BookableAccount, so a detail whose account is not bookable fails
		// here with a ClassCastException.
		setAccount(detail.getAccount());
		// detail.getValue() must not be null, because longValue is called on it.
		writeField(detail.getValue().longValue(), valueIndex, tx);
		// Optional references that are null are not written at all.
		if (detail.getTransactionType() != null) {
			writeField(detail.getTransactionType(), transactionTypeIndex, tx);
		}
		if (detail.getLegalEntityPartnerItem() != null) {
			writeField(detail.getLegalEntityPartnerItem(), legalEntityPartnerItemIndex, tx);
		}
		if (detail.getProfitCenter() != null) {
			// The profit center passes through filterProfitCenter, so one equal to financialArea
			// ends up as null.
			writeField(filterProfitCenter(detail.getProfitCenter(), financialArea), profitCenterIndex, tx);
		}
	}


	public BookableAccount getAccount() {
		Transaction tx = Transaction.current();
		return readField(accountIndex, tx);
	}

	public long getValue() {
		Transaction tx = Transaction.current();
		// The stored Long is unboxed into the primitive return value.
		return this.<Long>readField(valueIndex, tx);
	}

	public TransactionType getTransactionType() {
		Transaction tx = Transaction.current();
		return readField(transactionTypeIndex, tx);
	}

	public LegalEntityPartnerItem getLegalEntityPartnerItem() {
		Transaction tx = Transaction.current();
		return readField(legalEntityPartnerItemIndex, tx);
	}

	@Nullable
	public ProfitCenter getProfitCenter() {
		Transaction tx = Transaction.current();
		return readField(profitCenterIndex, tx);
	}

	@Override
	public boolean equals(Object rhs) {
		Transaction tx = Transaction.current();
		if (this == rhs) return true;
		if (rhs == null || getClass() != rhs.getClass()) return false;

		PersistentHistoricalRateBEDetails that = (PersistentHistoricalRateBEDetails) rhs;

		// The values are compared as primitive longs, before any of the object fields.
		if (this.<Long>readField(valueIndex, tx).longValue() != that.<Long>readField(valueIndex, tx).longValue()) return false;
		// Each reference field counts as equal when both sides are null or when equals holds; a
		// null on one side only makes the objects unequal.
		if (this.<BookableAccount>readField(accountIndex, tx) != null
				? !this.<BookableAccount>readField(accountIndex, tx).equals(that.<BookableAccount>readField(accountIndex, tx))
				: that.<BookableAccount>readField(accountIndex, tx) != null) return false;
		if (this.<ProfitCenter>readField(profitCenterIndex, tx) != null
				? !this.<ProfitCenter>readField(profitCenterIndex, tx).equals(that.<ProfitCenter>readField(profitCenterIndex, tx))
				: that.<ProfitCenter>readField(profitCenterIndex, tx) != null) return false;

		if (this.<TransactionType>readField(transactionTypeIndex, tx) != null
				? !this.<TransactionType>readField(transactionTypeIndex, tx).equals(that.<TransactionType>readField(transactionTypeIndex, tx))
				: that.<TransactionType>readField(transactionTypeIndex, tx) != null) return false;

		// The last field's comparison is returned directly as the overall result.
		return this.<LegalEntityPartnerItem>readField(legalEntityPartnerItemIndex, tx) != null
				? this.<LegalEntityPartnerItem>readField(legalEntityPartnerItemIndex, tx).equals(that.<LegalEntityPartnerItem>readField(legalEntityPartnerItemIndex, tx))
				: that.<LegalEntityPartnerItem>readField(legalEntityPartnerItemIndex, tx) == null;
	}

	@Override
	public int hashCode() {
		Transaction tx = Transaction.current();
		// The same five fields as in equals are combined, so equal objects hash alike. A null
		// field contributes 0, and the multipliers 7, 17, 31 and 37 are applied in turn.
		int result = this.<BookableAccount>readField(accountIndex, tx) != null ? this.<BookableAccount>readField(accountIndex, tx).hashCode() : 0;
		result = 7 * result + (this.<ProfitCenter>readField(profitCenterIndex, tx) != null ? this.<ProfitCenter>readField(profitCenterIndex, tx).hashCode() : 0);
		result = 17 * result + (this.<TransactionType>readField(transactionTypeIndex, tx) != null ? this.<TransactionType>readField(transactionTypeIndex, tx).hashCode() : 0);
		result = 31 * result + (this.<LegalEntityPartnerItem>readField(legalEntityPartnerItemIndex, tx) != null ? this.<LegalEntityPartnerItem>readField(legalEntityPartnerItemIndex, tx).hashCode() : 0);
		// The long is folded by XORing its high and low halves. For example, a value of 2^32+1
		// gives (2^32+1) ^ 1 = 2^32, whose int cast is 0.
		result = 37 * result + (int) (this.<Long>readField(valueIndex, tx) ^ (this.<Long>readField(valueIndex, tx) >>> 32));
		return result;
	}


	/**
	 * The setters are package-private. This one applies the same financial-area filter as the
	 * constructors.
	 */
	void setProfitCenter(@Nullable ProfitCenter profitCenter, @NotNull FinancialArea financialArea) {
		Transaction tx = Transaction.current();
		writeField(filterProfitCenter(profitCenter, financialArea), profitCenterIndex, tx);
	}

	void setAccount(Account account) {
		Transaction tx = Transaction.current();
		// A non-bookable Account throws a ClassCastException at this cast.
		writeField((BookableAccount) account, accountIndex, tx);
	}

	void setTransactionType(TransactionType transactionType) {
		Transaction tx = Transaction.current();
		writeField(transactionType, transactionTypeIndex, tx);
	}

	void setValue(long value) {
		Transaction tx = Transaction.current();
		writeField(value, valueIndex, tx);
	}


	@Nullable
	private static ProfitCenter filterProfitCenter(@Nullable ProfitCenter profitCenter, @NotNull FinancialArea financialArea) {
		// Objects.equals is null-safe, so a null profit center stays null. One equal to
		// financialArea becomes null, and any other is returned unchanged.
		return Objects.equals(profitCenter, financialArea) ? null : profitCenter;
	}

	/**
	 * accountOID and value are read without checking whether they are present. The other three
	 * references are set only when their attribute exists.
	 */
	private void restoreFromXML(@NotNull LNElement xmlElement, @NotNull FinancialArea financialArea) {
		Transaction tx = Transaction.current();

		writeField((BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(xmlElement, "accountOID")), accountIndex, tx);
		writeField(XMLUtil.getLong(xmlElement, "value"), valueIndex, tx);
		if (XMLUtil.containsAttribute(xmlElement, "transactionTypeOID")) {
			writeField((TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlElement, "transactionTypeOID"), transactionTypeIndex, tx);
		}

		// optional fields
		if (XMLUtil.containsAttribute(xmlElement, "legalEntityPartnerOID")) {
			writeField((LegalEntityPartnerItem) XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlElement, "legalEntityPartnerOID"), legalEntityPartnerItemIndex, tx);
		}
		if (XMLUtil.containsAttribute(xmlElement, "profitCenterOID")) {
			writeField((ProfitCenter) XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlElement, "profitCenterOID"), profitCenterIndex, tx);
			// The raw profit center is written first, then read back and filtered. The slot
			// therefore ends as null when it equals financialArea.
			writeField(filterProfitCenter(readField(profitCenterIndex, tx), financialArea), profitCenterIndex, tx);
		}
	}

	/**
	 * The account must be set, because getObjectID is called on it without a null check. Null
	 * optional fields are left out, so restoreFromXML skips them.
	 */
	void writeToXML(LNElement xmlElement) {
		Transaction tx = Transaction.current();

		xmlElement.setAttribute("accountOID", XMLUtil.toString((this.<BookableAccount>readField(accountIndex, tx)).getObjectID()));
		xmlElement.setAttribute("value", XMLUtil.toString(this.<Long>readField(valueIndex, tx).longValue()));
		if (readField(transactionTypeIndex, tx) != null) {
			xmlElement.setAttribute("transactionTypeOID", XMLUtil.toString((this.<TransactionType>readField(transactionTypeIndex, tx)).getObjectID()));
		}

		if (readField(legalEntityPartnerItemIndex, tx) != null) {
			xmlElement.setAttribute("legalEntityPartnerOID", XMLUtil.toString((this.<LegalEntityPartnerItem>readField(legalEntityPartnerItemIndex, tx)).getObjectID()));
		}
		if (readField(profitCenterIndex, tx) != null) {
			xmlElement.setAttribute("profitCenterOID", XMLUtil.toString((this.<ProfitCenter>readField(profitCenterIndex, tx)).getObjectID()));
		}
	}


	/**
	 * These indexes are the keys used with the change manager and must stay in step with the
	 * switch cases below and with the field count of 5.
	 */
	private static int accountIndex = 0;

	private static int profitCenterIndex = 1;

	private static int transactionTypeIndex = 2;

	private static int legalEntityPartnerItemIndex = 3;

	private static int valueIndex = 4;

	private static int unusedIndex = 5;

	/**
	 * Maps each index to its raw field; any index outside 0 to 4 throws an IllegalStateException.
	 */
	public Object _ln_getFieldValue(int fieldIndex) {
		switch (fieldIndex) {
			case 0:
				return this.account;
			case 1:
				return this.profitCenter;
			case 2:
				return this.transactionType;
			case 3:
				return this.legalEntityPartnerItem;
			case 4:
				return this.value;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	public void _ln_setFieldValue(int fieldIndex, Object fieldValue) {
		switch (fieldIndex) {
			case 0:
				this.account = (BookableAccount) fieldValue;
				return;
			case 1:
				this.profitCenter = (ProfitCenter) fieldValue;
				return;
			case 2:
				this.transactionType = (TransactionType) fieldValue;
				return;
			case 3:
				this.legalEntityPartnerItem = (LegalEntityPartnerItem) fieldValue;
				return;
			case 4:
				// fieldValue must be a non-null Long, because it is cast and then unboxed into the
				// primitive field.
				this.value = (Long) fieldValue;
				return;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	public int _ln_getFieldCount() {
		return 5;
	}

	public String _ln_getFieldName(int fieldIndex) {
		switch (fieldIndex) {
			case 0:
				return "account";
			case 1:
				return "profitCenter";
			case 2:
				return "transactionType";
			case 3:
				return "legalEntityPartnerItem";
			case 4:
				return "value";
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	/**
	 * Every field reports false, so none of them is held as swap data.
	 */
	public boolean _ln_isSwappedField(int fieldIndex) {
		switch (fieldIndex) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return false;
			case 3:
				return false;
			case 4:
				return false;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@SuppressWarnings("unchecked")
	private <T> T readField(int fieldIndex, Transaction tx) {
		// Reads take the field value from the change manager for tx, not from the Java field
		// itself; writeField does the same for writes.
		return (T) _ln_getChangeManager(tx).getFieldValue(this, fieldIndex, tx);
	}

	private void writeField(Object value, int fieldIndex, Transaction tx) {
		_ln_getChangeManager(tx).setFieldValue(this, fieldIndex, value, tx);
	}

	private Object readSwapField(int fieldIndex, Transaction tx) {
		return tx.readSwapData(this, fieldIndex + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int fieldIndex, Transaction tx) {
		tx.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * These two constructors only delegate to the superclass and set no fields here.
	 */
	public PersistentHistoricalRateBEDetails(LogConstructorElement element) {
		super(element);
	}

	public PersistentHistoricalRateBEDetails(InstanceConstructorElement element) {
		super(element);
	}
}
