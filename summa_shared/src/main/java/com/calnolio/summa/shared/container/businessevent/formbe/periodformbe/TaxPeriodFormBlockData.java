/*
 * Keeps a tax calculation period form block with three row lists (deficit adjustments, earnings
 * before tax and tax adjustments), a double-valued tax row and an accumulated deficit carried
 * across periods. On a period change checkFor first rolls the deficit forward month by month from
 * the adjustment and earnings rows, then revalidates every row for the new period and reports
 * whether anything changed. removeEmptyRows prunes each list and restores one row wherever a list
 * would end up empty, the same start state createDefault builds.
 */
package com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class TaxPeriodFormBlockData extends AbstractPeriodFormBlockData {
	private final List<DefaultLongRowData> accumulatedDeficitAdjustmentRows = new ArrayList<DefaultLongRowData>();
	private final List<DefaultLongRowData> earningsBeforeTaxRows = new ArrayList<DefaultLongRowData>();
	private final List<DefaultLongRowData> taxAdjustmentRows = new ArrayList<DefaultLongRowData>();
	private long accumulatedDeficit;
	private final DefaultDoubleRowData taxData = new DefaultDoubleRowData();

	/**
	 * Only a title is set here, with no profit center; each of the three lists gets one empty row.
	 */
	public static TaxPeriodFormBlockData createDefault(String title) {
		TaxPeriodFormBlockData data = new TaxPeriodFormBlockData();
		data.setTitle(title);
		data.addAccumulatedDeficitAdjustmentRow(0);
		data.addEarningsBeforeTaxRow(0);
		data.addTaxAdjustmentRow(0);
		return data;
	}

	@Override
	public Data getTypeName() {
		// Same type name and help IDs as TaxNewPeriodFormBlockData, so these values do not tell
		// the two blocks apart.
		return UIText.DE("Steuerberechnung");
	}

	@Override
	public HelpID getFormHelpIDForAccountingAreaTreeDataNode(FinancialAreaTreeDataNode node) {
		return chooseHelpID(HelpID.create("NewConsolidationAccountingAreaTaxNewPeriodForm"), HelpID.create("NewAccountingAreaTaxNewPeriodForm"), node);
	}

	public long getAccumulatedDeficit() {
		return accumulatedDeficit;
	}

	/**
	 * Returns true only if the stored value actually changed.
	 */
	public boolean setAccumulatedDeficit(long accumulatedDeficit) {
		if (this.accumulatedDeficit == accumulatedDeficit) {
			return false;
		}
		
		this.accumulatedDeficit = accumulatedDeficit;
		return true;
	}

	public int getAccumulatedDeficitAdjustmentRowCount() {
		return accumulatedDeficitAdjustmentRows.size();
	}
	
	public DefaultLongRowData getAccumulatedDeficitAdjustmentRow(int index) {
		return accumulatedDeficitAdjustmentRows.get(index);
	}
	
	public DefaultLongRowData addAccumulatedDeficitAdjustmentRow(int index) {
		DefaultLongRowData rowData = new DefaultLongRowData();
		accumulatedDeficitAdjustmentRows.add(index, rowData);
		return rowData;
	}

	public void removeAccumulatedDeficitAdjustmentRow(int index) {
		accumulatedDeficitAdjustmentRows.remove(index);
	}
	
	public int indexOfAccumulatedDeficitAdjustmentRow(DefaultLongRowData row) {
		return accumulatedDeficitAdjustmentRows.indexOf(row);
	}
	
	public int getEarningsBeforeTaxRowCount() {
		return earningsBeforeTaxRows.size();
	}

	public DefaultLongRowData getEarningsBeforeTaxRow(int index) {
		return earningsBeforeTaxRows.get(index);
	}

	public DefaultLongRowData addEarningsBeforeTaxRow(int index) {
		// Earnings rows are built with the true flag, unlike the rows of the two adjustment lists.
		DefaultLongRowData rowData = new DefaultLongRowData(true);
		earningsBeforeTaxRows.add(index, rowData);
		return rowData;
	}

	public int indexOfEarningsBeforeTaxRow(DefaultLongRowData row) {
		return earningsBeforeTaxRows.indexOf(row);
	}

	public void removeEarningsBeforeTaxRow(int index) {
		earningsBeforeTaxRows.remove(index);
	}
		
	public int getTaxAdjustmentRowCount() {
		return taxAdjustmentRows.size();
	}

	public DefaultLongRowData getTaxAdjustmentRow(int index) {
		return taxAdjustmentRows.get(index);
	}
	
	public DefaultLongRowData addTaxAdjustmentRow(int index) {
		DefaultLongRowData rowData = new DefaultLongRowData();
		taxAdjustmentRows.add(index, rowData);
		return rowData;
	}
	
	public void removeTaxAdjustmentRow(int index) {
		taxAdjustmentRows.remove(index);
	}

	public int indexOfTaxAdjustmentRow(DefaultLongRowData row) {
		return taxAdjustmentRows.indexOf(row);
	}
	
	public DefaultDoubleRowData getTaxData() {
		return taxData;
	}

	@Override
	public void removeEmptyRows() {
		// Each list gets its own iterator pass, so a list left empty is refilled with one row even
		// while the other lists still hold rows.
		Iterator<DefaultLongRowData> iterator = accumulatedDeficitAdjustmentRows.iterator();
		while (iterator.hasNext()) {
			DefaultLongRowData rowData = iterator.next();
			if (rowData.isEmpty()) {
				iterator.remove();
			}
		}

		if (accumulatedDeficitAdjustmentRows.isEmpty()) {
			addAccumulatedDeficitAdjustmentRow(0);
		}

		iterator = earningsBeforeTaxRows.iterator();
		while (iterator.hasNext()) {
			DefaultLongRowData rowData = iterator.next();
			if (rowData.isEmpty()) {
				iterator.remove();
			}
		}

		if (earningsBeforeTaxRows.isEmpty()) {
			addEarningsBeforeTaxRow(0);
		}

		iterator = taxAdjustmentRows.iterator();
		while (iterator.hasNext()) {
			DefaultLongRowData rowData = iterator.next();
			if (rowData.isEmpty()) {
				iterator.remove();
			}
		}

		if (taxAdjustmentRows.isEmpty()) {
			addTaxAdjustmentRow(0);
		}
	}

    @Override
	public String getFormBlockClassName() {
		return "com.calnolio.summa.client.sections.journal.formbe.periodform.tax.TaxPeriodFormBlock";
	}

    @Override
	public String getPersistentDataClassName() {
		return "com.calnolio.summa.database.model.businessevent.form.TaxPersistentPeriodFormBlockData";
	}

	@Override
	public Set<FormBlockData.ParameterData> getParameterDataFromRows() {
		Set<FormBlockData.ParameterData> parameterData = new HashSet<FormBlockData.ParameterData>();
		for (DefaultLongRowData row: this.accumulatedDeficitAdjustmentRows) {
			parameterData.add(row.getParameterData());
		}
		for (DefaultLongRowData row: this.earningsBeforeTaxRows) {
			parameterData.add(row.getParameterData());
		}
		for (DefaultLongRowData row: this.taxAdjustmentRows) {
			parameterData.add(row.getParameterData());
		}
		// Rows of all three lists plus the tax row feed one HashSet, which keeps equal parameter
		// data only once.
		parameterData.add(this.taxData.getParameterData());

		return parameterData;
	}

	@Override
	public int checkFor(FormValueContext valueContext, MonthRange oldPeriod, MonthRange newPeriod, boolean b2b, boolean switchToUnknownProfitCenter) {
		// With switchToUnknownProfitCenter the deficit is forced to 0 and no month is walked.
		long computedDeficit = switchToUnknownProfitCenter ? 0 : computeDeficitCarriedForward(oldPeriod, newPeriod); 
		// Compared before the overwrite, so a changed deficit alone is enough to return 2.
		boolean changed = this.accumulatedDeficit != computedDeficit;
		this.accumulatedDeficit = computedDeficit;
		
		for (DefaultLongRowData row: accumulatedDeficitAdjustmentRows) {
			// Calling row.checkFor before || keeps every row in all three lists and the tax row
			// checked even after an earlier change.
			changed = row.checkFor(newPeriod, b2b, switchToUnknownProfitCenter) || changed;
		}
		for (DefaultLongRowData row: earningsBeforeTaxRows) {
			changed = row.checkFor(newPeriod, b2b, switchToUnknownProfitCenter) || changed;
		}
		for (DefaultLongRowData row: taxAdjustmentRows) {
			changed = row.checkFor(newPeriod, b2b, switchToUnknownProfitCenter) || changed;
		}
		changed = taxData.checkFor(newPeriod, b2b, switchToUnknownProfitCenter) || changed;

		return changed ? 2 : 1;
	}
		
	private long computeDeficitCarriedForward(MonthRange oldPeriod, MonthRange newPeriod) {
		// Moving to a period that starts no later than the old one keeps the stored deficit.
		if (!newPeriod.getFirstMonth().after(oldPeriod.getFirstMonth())) {
			// move backward, i.e. move to the past
			return accumulatedDeficit;
		}
		
		// Walks the months from the old period's first month up to the month before the new
		// period's first month.
		MonthRange rangeToCompute = PeriodFactory.createMonthRange(oldPeriod.getFirstMonth(), newPeriod.getFirstMonth().createMonth(-1));
		long computedDeficit = accumulatedDeficit;
		for (Month m : rangeToCompute) {
			// The month's adjustment values are added to the deficit before its earnings are
			// applied, so the same month's earnings can offset a positive adjustment.
			for (DefaultLongRowData accumulatedDeficitAdjustmentRow: accumulatedDeficitAdjustmentRows) {
				computedDeficit += accumulatedDeficitAdjustmentRow.getValue(m);
			}
			long earningsBeforeTax = 0;
			for (DefaultLongRowData earningsBeforeTaxRow: earningsBeforeTaxRows) {
				earningsBeforeTax += earningsBeforeTaxRow.getValue(m);
			}
			// Positive earnings use up the deficit only while it is above 0 and never push it
			// below 0: deficit 100 with earnings 40 gives 60, and with earnings 250 gives 0.
			if (earningsBeforeTax > 0) {
				if (computedDeficit > 0) {
					long deficitOffset = Math.min(earningsBeforeTax, computedDeficit);
					computedDeficit -= deficitOffset;
				}
			} else {
				// Earnings of 0 or below are subtracted, which raises the deficit by the loss:
				// deficit 60 with earnings -25 becomes 85, and it rises this way even from 0.
				computedDeficit -= earningsBeforeTax;
			}
		}
		
		return computedDeficit;
	}

}
