/*
 * Extends the plain consolidation value entry with a transaction type and optional period
 * tooltips, stored in two more slots after the four inherited ones. Its private readField and
 * writeField add the inherited slot count to their own index, so the transaction type is slot 4
 * and the tooltips slot 5. Each constructor first lets the plain entry fill its slots, then writes
 * its own. Liability bookings use the plain entry's path, which gets this type through
 * getTransactionTypeForBooking. Profit/loss bookings go through an EntryUpdateHandler instead. All
 * three copy methods return extended entries, and the container and XML forms add the type and the
 * tooltips.
 */
package com.calnolio.summa.database.model.legalconsolidation.entry;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.tooltipperioddata.PersistentTooltipPeriodData;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationWizardBE;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;

import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * A consolidation value entry that also names the transaction type its values are booked with, and
 * keeps the tooltips the user gave its periods.
 */
public class ExtendedConsolidationValueEntry extends DefaultConsolidationValueEntry implements DefaultObjectGraphMember {

	/**
	 * Reached only through the shifted slots, like the fields of the plain entry.
	 */
	private TransactionType transactionType;
	private PersistentTooltipPeriodData tooltipData;

	/**
	 * Relative slot numbers; writeField and readField add the plain entry's count of 4.
	 */
	private static final int TRANSACTION_TYPE_INDEX = 0;
	private static final int TOOLTIP_DATA_INDEX = 1;
	private static final int OWN_FIELD_COUNT = 2;

	public ExtendedConsolidationValueEntry(ExtendedConsolidationValueEntryContainer container) {
		super(container);
		// A null transaction type in the container ends up as a null slot value here.
		writeField(SarahServerUtil.getIdentifiableOrNull(container.getTransactionType()), TRANSACTION_TYPE_INDEX, Transaction.current());
		// Without tooltip data the tooltip slot is not written.
		if (container.getTooltipData() != null) {
			// Builds a new persistent tooltip object from the container's data rather than storing
			// the container's object.
			PersistentTooltipPeriodData tooltips = new PersistentTooltipPeriodData();
			tooltips.updateByTooltipData(container.getTooltipData());
			writeField(tooltips, TOOLTIP_DATA_INDEX, Transaction.current());
		}
	}

	public ExtendedConsolidationValueEntry(LNElement element) {
		super(element);
		if (XMLUtil.containsAttribute(element, "transactionTypeOID")) {
			writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "transactionTypeOID"), TRANSACTION_TYPE_INDEX,
					Transaction.current());
		}
		// Written whatever createByXML returns for the element, unlike the container constructor,
		// which skips empty tooltips.
		writeField(PersistentTooltipPeriodData.createByXML(element), TOOLTIP_DATA_INDEX, Transaction.current());
	}

	/** A copy of an entry; a plain entry gets no transaction type. */
	ExtendedConsolidationValueEntry(DefaultConsolidationValueEntry other) {
		super(other);
		// A plain source has neither slot, so neither is written here.
		if (other instanceof ExtendedConsolidationValueEntry) {
			// The transaction type is the same object as in the source entry.
			writeField(((ExtendedConsolidationValueEntry) other).getTransactionType(), TRANSACTION_TYPE_INDEX, Transaction.current());
			PersistentTooltipPeriodData tooltips = ((ExtendedConsolidationValueEntry) other).getTooltipData();
			// The tooltips are copied so the two entries never share one persistent tooltip
			// object.
			writeField(tooltips != null ? tooltips.createCopy() : null, TOOLTIP_DATA_INDEX, Transaction.current());
		}
	}

	public ExtendedConsolidationValueEntry(LogConstructorElement element) {
		super(element);
	}

	public ExtendedConsolidationValueEntry(InstanceConstructorElement element) {
		super(element);
	}

	public TransactionType getTransactionType() {
		return (TransactionType) readField(TRANSACTION_TYPE_INDEX, Transaction.current());
	}

	public void setTransactionType(TransactionType transactionType) {
		writeField(transactionType, TRANSACTION_TYPE_INDEX, Transaction.current());
	}

	private PersistentTooltipPeriodData getTooltipData() {
		return (PersistentTooltipPeriodData) readField(TOOLTIP_DATA_INDEX, Transaction.current());
	}

	/** Books the value of the month unscaled (see the plain entry). */
	public void updateLiabilitiesConsolidation(SchukoWizardBookingHandler handler, Month month, AdditionalBookingData bookingData,
			boolean inverse, LegalConsolidationCancellationBE cancellationBE, boolean round) {
		updateLiabilitiesConsolidation(handler, month, bookingData, inverse, cancellationBE, 1d, 1d, null, round);
	}

	/** Books the sum over the periods unscaled (see the plain entry). */
	public void updateLiabilitiesConsolidation(SchukoWizardBookingHandler handler, Month month, AdditionalBookingData bookingData,
			boolean inverse, LegalConsolidationCancellationBE cancellationBE, Period[] periods, boolean round) {
		updateLiabilitiesConsolidation(handler, month, bookingData, inverse, cancellationBE, 1d, 1d, periods, round);
	}

	/** Books the value of the month as counterpart of the profit center entries (see below). */
	public void updateProfitLossConsolidation(EntryUpdateHandler euh, EntryUpdateHandler.BEHandler beHandler, Month yearMonth,
			AdditionalBookingData additionalBookingData, BusinessEvent be, LegalConsolidationWizardBE wizardBE) {
		updateProfitLossConsolidation(euh, beHandler, yearMonth, additionalBookingData, be, wizardBE, null);
	}

	/**
	 * Books, on the wizard's profit center in the month, the value of the month (or the sum over the
	 * periods where given). The profit center entries book their values negated, so the target
	 * entries, which hold the same total, book theirs as they are and the event balances. The
	 * profit center, account and partner are registered even where nothing is booked.
	 */
	public void updateProfitLossConsolidation(EntryUpdateHandler euh, EntryUpdateHandler.BEHandler beHandler, Month yearMonth,
			AdditionalBookingData additionalBookingData, BusinessEvent be, LegalConsolidationWizardBE wizardBE,
			Period[] periods) {
		// Without periods, only the value of yearMonth is taken.
		long sum = periods != null ? getTotalValue(periods) : getTotalValue(new Period[] { yearMonth });
		ProfitCenter profitCenter = wizardBE.getProfitCenterForBooking();
		// A missing profit center is not registered, but the booking below still goes ahead with a
		// null profit center.
		if (profitCenter != null) {
			euh.registerProfitCenter(be, profitCenter);
		}
		// The account is registered even when it is null.
		euh.registerAccount(be, getAccount());
		if (getLegalEntityPartner() != null) {
			euh.registerLegalEntityPartnerValueProvider(be, getLegalEntityPartner());
		}
		// Unlike the liability path there is no quote and no sign flip; the booking date is the
		// last day of the month, in the wizard's transaction currency.
		if (sum != 0) {
			beHandler.addEntry(getAccount(), profitCenter, LisaTimeUtil.toDate(yearMonth.getLastDay()), getTransactionType(),
					getLegalEntityPartner(), sum, additionalBookingData, wizardBE.getTransactionCurrency());
		}
	}

	@Override
	protected TransactionType getTransactionTypeForBooking() {
		return getTransactionType();
	}

	/** Like the plain entry; a transaction type the new account's category lacks is dropped. */
	@Override
	public boolean replaceAccount(Set<? extends Account> accounts, Account newAccount) {
		// When the current account is not in the set, nothing changes and the transaction type is
		// left alone.
		if (!super.replaceAccount(accounts, newAccount)) {
			return false;
		}
		TransactionType type = getTransactionType();
		// Example: a new account whose transaction category lacks the current type leaves the
		// entry with no type, so later bookings carry null.
		if (type != null && !newAccount.getTransactionCategory().containsTransactionType(type)) {
			setTransactionType(null);
		}
		return true;
	}

	/** Takes the transaction type the helper finds valid for the account. */
	public void transactionCategoryChange(TransactionTypeChangeHelper helper) {
		// The helper's answer replaces the type even when it is null.
		setTransactionType(helper.validateTransactionType(getAccount(), getTransactionType()));
	}

	@Override
	public ExtendedConsolidationValueEntry copy() {
		return copyAsExtended();
	}

	/**
	 * Returns an extended entry as well, so copying through the plain method keeps the transaction
	 * type and the tooltips.
	 */
	@Override
	DefaultConsolidationValueEntry copyAsDefault() {
		return new ExtendedConsolidationValueEntry(this);
	}

	@Override
	ExtendedConsolidationValueEntry copyAsExtended() {
		return new ExtendedConsolidationValueEntry(this);
	}

	@Override
	public ExtendedConsolidationValueEntryContainer createContainer(Period[] periods) {
		// The cast holds because doCreateContainer is overridden below to make an extended
		// container.
		ExtendedConsolidationValueEntryContainer container = (ExtendedConsolidationValueEntryContainer) super.createContainer(periods);
		TransactionType type = getTransactionType();
		if (type != null) {
			container.setTransactionType(type.createIdentifiableView());
		}
		if (getTooltipData() != null) {
			// The container gets plain tooltip data converted from the persistent object.
			container.setTooltipData(getTooltipData().createToolTipData());
		}
		return container;
	}

	@Override
	protected DefaultConsolidationValueEntryContainer doCreateContainer() {
		return new ExtendedConsolidationValueEntryContainer();
	}

	@Override
	public LNElement getXMLElement(String name) {
		// Tooltips go in as a child element, which the XML constructor hands back to createByXML.
		LNElement element = super.getXMLElement(name);
		TransactionType type = getTransactionType();
		if (type != null) {
			element.setAttribute("transactionTypeOID", XMLUtil.toString(type.getObjectID()));
		}
		if (getTooltipData() != null) {
			element.addChild(getTooltipData().getXMLElement());
		}
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Example: i = 5 gives own = 1, the tooltips; i = 3 gives -1 and goes to the plain entry.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		if (own == TRANSACTION_TYPE_INDEX) {
			return transactionType;
		}
		if (own == TOOLTIP_DATA_INDEX) {
			return tooltipData;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public void _ln_setFieldValue(int i, Object value) {
		// Same split as _ln_getFieldValue: inherited slots first, then the two own ones.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, value);
			return;
		}
		if (own == TRANSACTION_TYPE_INDEX) {
			transactionType = (TransactionType) value;
			return;
		}
		if (own == TOOLTIP_DATA_INDEX) {
			tooltipData = (PersistentTooltipPeriodData) value;
			return;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	/** 4 inherited fields, the transaction type and the tooltips; QuoteConsolidationValueEntry counts on 6. */
	@Override
	public int _ln_getFieldCount() {
		// super is bound to the plain entry, so this stays 4 + 2 whatever a subclass returns.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		if (own == TRANSACTION_TYPE_INDEX) {
			return "transactionType";
		}
		if (own == TOOLTIP_DATA_INDEX) {
			return "tooltipData";
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(i);
		}
		// Own slots 0 and 1 are never swapped; higher indexes throw.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// super._ln_getFieldCount() always calls the plain entry's version, so the shift stays 4
		// even if a subclass overrides the count.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
