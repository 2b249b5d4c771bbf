/*
 * Routes row actions and row insert/remove requests for the tax period form block, choosing what
 * to do from the concrete class of the row passed in. getUserActionList offers the seasonal
 * assistant action only for the interest difference row and the interest value row. addRows and
 * removeRow cast the block to TaxPeriodFormBlock and hand it the template row's data. Row classes
 * not tested for are ignored.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.tax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.AbstractPeriodFormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.interest.InterestPeriodFormBlockDiffRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.interest.InterestPeriodFormBlockInterestValueRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

public class TaxPeriodFormBlockActionController extends AbstractPeriodFormBlockActionController {

	public TaxPeriodFormBlockActionController(PeriodFormViewContext viewContext) {
		super(viewContext);
	}

	@Override
	public UserActionList getUserActionList(LNTableContext tableContext,
			FormValueContext valueContext, Period period, byte paramId, PeriodFormBlockRow rowElement) {
		UserActionList actions = new UserActionList();
		// For any other row class the returned list stays empty.
		if (rowElement instanceof InterestPeriodFormBlockDiffRow || rowElement instanceof InterestPeriodFormBlockInterestValueRow)
			actions.add(getSeasonalAssistentUserAction(tableContext, valueContext, period, paramId, rowElement));
		return actions;
	}

	@Override
	public void addRows(FormBlock formBlock, FormBlockRow templateRow, IdentifiableView[] profitCenter) {
		// The cast of formBlock requires the caller to pass a TaxPeriodFormBlock; any other block
		// type fails here with a ClassCastException.
		if (templateRow instanceof TaxPeriodFormEarningsBeforeTaxRow) {
			TaxPeriodFormEarningsBeforeTaxRow row = (TaxPeriodFormEarningsBeforeTaxRow) templateRow;
			((TaxPeriodFormBlock) formBlock).insertEarningsBeforeTaxRow(row.getRowData(), profitCenter);
		} else if (templateRow instanceof TaxPeriodFormAdjustmentRow) {
			TaxPeriodFormAdjustmentRow row = (TaxPeriodFormAdjustmentRow) templateRow;
			// Adjustment rows are added only when no profit-center array is given; with a non-null
			// array, even an empty one, nothing is inserted.
			if (profitCenter == null) {
				((TaxPeriodFormBlock) formBlock).addAdjustmentRow(row.getRowData());
			}
		}
	}

	@Override
	public void removeRow(FormBlock formBlock, FormBlockRow templateRow) {
		// Removal covers the same two row classes as addRows but has no profit-center condition,
		// so adjustment rows are removed in every case.
		if (templateRow instanceof TaxPeriodFormAdjustmentRow) {
			TaxPeriodFormAdjustmentRow row = (TaxPeriodFormAdjustmentRow) templateRow;
			((TaxPeriodFormBlock) formBlock).removeAdjustmentRow(row.getRowData());
		} else if (templateRow instanceof TaxPeriodFormEarningsBeforeTaxRow) {
			TaxPeriodFormEarningsBeforeTaxRow row = (TaxPeriodFormEarningsBeforeTaxRow) templateRow;
			((TaxPeriodFormBlock) formBlock).removeEarningsBeforeTaxRow(row.getRowData());
		}
	}

}
