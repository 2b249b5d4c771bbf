/*
 * Extends the default value entry with a transaction type and optional per-period tooltips. The
 * tooltip store is created on the first setTooltip and dropped again once it becomes empty, so
 * null means no tooltips. Every tooltip getter and mutator here handles that null case.
 * clearValues removes the superclass value entries for the given periods and leaves tooltips as
 * they are.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.DeferredTaxesCalculator;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataContainer;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * More concrete version of {@link com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer}.
 */
public class ExtendedConsolidationValueEntryContainer extends DefaultConsolidationValueEntryContainer
        implements TooltipPeriodDataHolder, DeferredTaxesCalculator.DataProvider {

    private TransactionTypeTreeDataNode transactionType;
	private TooltipPeriodDataContainer tooltipData;

	@SuppressWarnings("UnusedDeclaration")
    public ExtendedConsolidationValueEntryContainer() {
	}

	/**
	 * Takes over the source's tooltip container by reference, so both entries then share the same
	 * tooltip data object.
	 */
	public ExtendedConsolidationValueEntryContainer(ExtendedConsolidationValueEntryContainer source) {
		super(source);
		transactionType = source.transactionType;
		tooltipData = source.tooltipData;
	}

	public ExtendedConsolidationValueEntryContainer(AccountTreeDataNode account,
                                                    TransactionTypeTreeDataNode transactionType,
                                                    LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
		super(account, legalEntityPartnerItem);
		this.transactionType = transactionType;
	}

	@Override
	public TransactionTypeTreeDataNode getTransactionType() {
		return transactionType;
	}

	@Override
	public void setTransactionType(TransactionTypeTreeDataNode transactionType) {
		this.transactionType = transactionType;
	}

	@Override
	public final String getTooltip(Period time) {
		return tooltipData != null ? tooltipData.getTooltip(time) : null;
	}

	@Override
	public final void setTooltip(Period time, String message) {
		// Created on demand, so setting a tooltip on an entry without tooltips works.
		if (tooltipData == null) {
			tooltipData = new TooltipPeriodDataContainer();
		}
		tooltipData.setTooltip(time, message);
		// Resets to null when a call leaves no tooltips, keeping null the single representation of
		// "none".
		if (tooltipData.isEmpty()) {
			tooltipData = null;
		}
	}

	public final TooltipPeriodDataContainer getTooltipData() {
		return tooltipData;
	}

	public final void setTooltipData(@Nullable TooltipPeriodDataContainer tooltipData) {
		this.tooltipData = tooltipData;
	}

	public final void clearTooltipsNotInPeriods(Period[] times) {
		// A null or empty times array clears nothing, rather than clearing every tooltip.
		if (tooltipData != null && times != null && times.length != 0) {
			List<Period> allowedPeriods = Arrays.asList(times);
			tooltipData.clearTooltipsNotInPeriods(allowedPeriods);
		}
	}

	public final void moveTooltip(Period fromTime, Period toTime) {
		if (tooltipData != null) {
			tooltipData.moveTooltip(fromTime, toTime);
		}
	}

	public void clearValues(Period[] times) {
		for (Period period : times) {
			// Only the value entries are removed; tooltips for these periods stay.
			removeValueEntry(period);
		}
	}
}
