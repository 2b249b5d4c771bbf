/*
 * Keeps a tax calculation period form block: a list of base-for-tax rows, a list of tax expense
 * adjustment rows, one double-valued tax row and an accumulated deficit carried across periods.
 * When the block moves to a new period, checkFor rolls the deficit forward using the base-for-tax
 * rows of the months between the old and new start, then revalidates every row for the new period.
 * removeEmptyRows prunes each list on its own and leaves at least one row in each, the same start
 * state createDefault builds.
 */
package com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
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

import org.jetbrains.annotations.Nullable;

public class TaxNewPeriodFormBlockData extends AbstractPeriodFormBlockData {
	private final List<DefaultLongRowData> baseForTaxAccountRows = new ArrayList<DefaultLongRowData>();
	private final List<DefaultLongRowData> taxExpanseAdjustmentRows = new ArrayList<DefaultLongRowData>();
	/**
	 * checkFor overwrites this with the carried-forward result, while setAccumulatedDeficit only
	 * reports whether the value really changed.
	 */
	private long accumulatedDeficit;
	private final DefaultDoubleRowData taxData = new DefaultDoubleRowData();

	public static TaxNewPeriodFormBlockData createDefault(String title, @Nullable IdentifiableView profitCenterView) {
		TaxNewPeriodFormBlockData data = new TaxNewPeriodFormBlockData();
		data.setTitle(title);
		data.addBaseForTaxAccountRow(0);
		data.addTaxExpanseAdjustmentRow(0);
		data.overwriteProfitCenter(profitCenterView);
		return data;
	}

	@Override
	public Data getTypeName() {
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
	 * Returns false and leaves the field alone when the new value equals the stored one, so
	 * callers can tell whether anything changed.
	 */
	public boolean setAccumulatedDeficit(long accumulatedDeficit) {
		if (this.accumulatedDeficit == accumulatedDeficit) {
			return false;
		}
		
		this.accumulatedDeficit = accumulatedDeficit;
		return true;
	}

	public int getBaseForTaxAccountRowCount() {
		return baseForTaxAccountRows.size();
	}
	
	public DefaultLongRowData getBaseForTaxAccountRow(int index) {
		return baseForTaxAccountRows.get(index);
	}

	public DefaultLongRowData addBaseForTaxAccountRow(int index) {
		// Base-for-tax rows are built with the true flag, unlike the adjustment rows;
		// computeDeficitCarriedForward sums these rows month by month.
		DefaultLongRowData rowData = new DefaultLongRowData(true);
		baseForTaxAccountRows.add(index, rowData);
		return rowData;
	}

	public void removeBaseForTaxAccountRow(int index) {
		baseForTaxAccountRows.remove(index);
	}

	public int indexOfBaseForTaxAccountRow(DefaultLongRowData entry) {
		return baseForTaxAccountRows.indexOf(entry);
	}
	
	public int getTaxExpanseAdjustmentRowCount() {
		return taxExpanseAdjustmentRows.size();
	}

	public DefaultLongRowData getTaxExpanseAdjustmentRow(int index) {
		return taxExpanseAdjustmentRows.get(index);
	}
	
	public DefaultLongRowData addTaxExpanseAdjustmentRow(int index) {
		DefaultLongRowData rowData = new DefaultLongRowData();
		taxExpanseAdjustmentRows.add(index, rowData);
		return rowData;
	}
	
	public void removeTaxExpanseAdjustmentRow(int index) {
		taxExpanseAdjustmentRows.remove(index);
	}

	public int indexOfTaxExpanseAdjustmentRow(DefaultLongRowData entry) {
		return taxExpanseAdjustmentRows.indexOf(entry);
	}

	public DefaultDoubleRowData getTaxData() {
		return taxData;
	}

	@Override
	public void removeEmptyRows() {
		Iterator<DefaultLongRowData> iterator = baseForTaxAccountRows.iterator();
		while (iterator.hasNext()) {
			DefaultLongRowData rowData = iterator.next();
			if (rowData.isEmpty()) {
				iterator.remove();
			}
		}

		if (baseForTaxAccountRows.isEmpty()) {
			addBaseForTaxAccountRow(0);
		}

		iterator = taxExpanseAdjustmentRows.iterator();
		while (iterator.hasNext()) {
			DefaultLongRowData rowData = iterator.next();
			if (rowData.isEmpty()) {
				iterator.remove();
			}
		}

		if (taxExpanseAdjustmentRows.isEmpty()) {
			addTaxExpanseAdjustmentRow(0);
		}
	}

    @Override
	public String getFormBlockClassName() {
		return "com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew.TaxNewPeriodFormBlock";
	}

    @Override
	public String getPersistentDataClassName() {
		return "com.calnolio.summa.database.model.businessevent.form.TaxNewPersistentPeriodFormBlockData";
	}

	@Override
	public Set<FormBlockData.ParameterData> getParameterDataFromRows() {
		Set<FormBlockData.ParameterData> parameterData = new HashSet<FormBlockData.ParameterData>();
		for (DefaultLongRowData row: this.baseForTaxAccountRows) {
			parameterData.add(row.getParameterData());
		}
		for (DefaultLongRowData row: this.taxExpanseAdjustmentRows) {
			parameterData.add(row.getParameterData());
		}
		// The tax row's parameter data go into one HashSet with those of both row lists, so equal
		// entries appear once.
		parameterData.add(this.taxData.getParameterData());

		return parameterData;
	}

	@Override
	public int checkFor(FormValueContext valueContext, MonthRange oldPeriod, MonthRange newPeriod, boolean b2b, boolean switchToUnknownProfitCenter) {
		// With switchToUnknownProfitCenter the deficit is reset to 0 and no months are walked.
		long computedDeficit = switchToUnknownProfitCenter ? 0 : computeDeficitCarriedForward(oldPeriod, newPeriod); 
		// Computed before the field is overwritten, since it compares the stored deficit with the
		// new one; a changed deficit alone is enough to return 2.
		boolean changed = this.accumulatedDeficit != computedDeficit;
		this.accumulatedDeficit = computedDeficit;
		
		for (DefaultLongRowData row: baseForTaxAccountRows) {
			// row.checkFor sits before || so every row in both lists and the tax row get checked
			// even after a change has been found.
			changed = row.checkFor(newPeriod, b2b, switchToUnknownProfitCenter) || changed;
		}
		for (DefaultLongRowData row: taxExpanseAdjustmentRows) {
			changed = row.checkFor(newPeriod, b2b, switchToUnknownProfitCenter) || changed;
		}
		changed = taxData.checkFor(newPeriod, b2b, switchToUnknownProfitCenter) || changed;

		// Returns 2 if the deficit or any row changed, and 1 otherwise.
		return changed ? 2 : 1;
	}

	private long computeDeficitCarriedForward(MonthRange oldPeriod, MonthRange newPeriod) {
		// When the new period starts in the same month as the old one or earlier, the stored
		// deficit is returned unchanged.
		if (!newPeriod.getFirstMonth().after(oldPeriod.getFirstMonth())) {
			// move backward, i.e. move to the past
			return accumulatedDeficit;
		}
		
		// The months walked run from the old period's first month up to the month before the new
		// period's first month.
		MonthRange rangeToCompute = PeriodFactory.createMonthRange(oldPeriod.getFirstMonth(), newPeriod.getFirstMonth().createMonth(-1));
		long computedDeficit = accumulatedDeficit;
		for (Month m : rangeToCompute) {
			long baseForTax = 0;
			for (DefaultLongRowData accountRow: baseForTaxAccountRows) {
				baseForTax += accountRow.getValue(m);
			}
			// Each month's summed base for tax reduces the deficit by no more than the deficit
			// itself: deficit 100 with a month total of 30 becomes 70, and a following total of
			// 150 is capped at 70 and leaves 0.
			long deficitOffset = Math.min(baseForTax, computedDeficit);
			// A deficit of 0 or below is left as it is for the rest of the range.
			if (computedDeficit > 0) {
				computedDeficit -= deficitOffset;
			}
		}
		
		return computedDeficit;
	}

}
