/*
 * Gives each tab of the credit section typed access to one shared DPSectionModel, taken from the
 * section in initDPSection. initDPSection must run before any getter or setter here, since they
 * all read that field. Start day, month count and transaction currency are read from the model by
 * key. The month count is stored as count minus one, and the end month is derived from the start
 * day plus that count. A currency switch whose decimal digits differ becomes a power-of-ten factor
 * handed to subclasses.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.Data;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for all tabs of the credit section
 */
abstract class CreditSectionTab extends DPSectionTab
{
	private DPSectionModel sectionModel;

	protected CreditSectionTab(@NotNull Data label)
	{
		super(label);
	}

	protected void initDPSection(final DPSection entitySection)
	{
		sectionModel = entitySection.getDPSectionModel();
	}

	protected final DPSectionModel getDpSectionModel()
	{
		return sectionModel;
	}

	protected final Date getCreditStartDay()
	{
		return (Date) sectionModel.get("startDay");
	}

	protected final Month getCreditEndMonth()
	{
		// The offset handed to createMonth is the month count minus one, which is the raw stored
		// value, or 0 when none is stored.
		return Month.create(getCreditStartDay().getYear(), getCreditStartDay().getMonth()).createMonth(getCreditMonthCount() - 1);
	}

	protected final int getCreditMonthCount()
	{
		// A missing entry means one month, and a stored 11 yields 12.
		Integer returnValue = ((Integer) sectionModel.get("monthCount"));
		return returnValue == null ? 1 : returnValue + 1;
	}

	protected final void setCreditMonthCount(int newCreditMonthCount)
	{
		// Counts of zero or below, and counts equal to the current one, are ignored, so no model
		// write happens; a count of 12 is stored as 11.
		if ((newCreditMonthCount > 0) && (getCreditMonthCount() != newCreditMonthCount)) sectionModel.set("monthCount", newCreditMonthCount - 1);
	}

	protected final void setCreditEndMonth(Month newEndMonth)
	{
		setCreditMonthCount(PeriodFactory.createMonthRange(Month.create(getCreditStartDay().getYear(), getCreditStartDay().getMonth()), newEndMonth)
				.getMonthCount());
	}

	protected final void transactionCurrencyChanged(TransactionCurrencyTreeDataNode oldCurrency,
			TransactionCurrencyTreeDataNode newCurrency)
	{
		if (oldCurrency.getDecimalDigits() != newCurrency.getDecimalDigits())
		{
			// The factor is 10 raised to the digit difference: going from 2 to 0 digits gives
			// 0.01, and from 0 to 3 gives 1000.
			transactionCurrencyDecimalDigitsChanged(Math.pow(10, newCurrency.getDecimalDigits() - oldCurrency.getDecimalDigits()), newCurrency);
		}
	}

	/**
	 * Template method called when the user changes the transaction currency and
	 * the decimal digits are not the same for the old and the new currency.
	 * For subclass to override.
	 * 
	 * @param factor the factor to multiply user entered amounts
	 */
	protected abstract void transactionCurrencyDecimalDigitsChanged(final double factor, TransactionCurrencyTreeDataNode newTransactionCurrency);

	protected final TransactionCurrencyTreeDataNode getTransactionCurrency()
	{
		return (TransactionCurrencyTreeDataNode) sectionModel.get("transactionCurrency");
	}

}
