/*
 * Supplies the row actions and the add and remove operations for the tax period form block. User
 * actions are offered only for the interest difference and interest value rows. Adding and
 * removing rows is dispatched on the concrete type of the prototype or row to the matching methods
 * of TaxNewPeriodFormBlock, which receive only the row data and the partners.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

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

public class TaxNewPeriodFormBlockActionController extends AbstractPeriodFormBlockActionController {

	public TaxNewPeriodFormBlockActionController(PeriodFormViewContext viewContext) {
		super(viewContext);
	}

	@Override
	public UserActionList getUserActionList(LNTableContext context, FormValueContext value, Period month, byte columnType, PeriodFormBlockRow periodRow) {
		UserActionList ret = new UserActionList();
		// Any other row type gets an empty list rather than null, so callers can iterate the
		// result without a null check.
		if (periodRow instanceof InterestPeriodFormBlockDiffRow || periodRow instanceof InterestPeriodFormBlockInterestValueRow) {
			ret.add(getSeasonalAssistentUserAction(context, value, month, columnType, periodRow));
		}
		return ret;
	}
	
	@Override
	public void addRows(FormBlock block, FormBlockRow rowPrototype, IdentifiableView[] partners) {
		// The block is cast to TaxNewPeriodFormBlock without a check, so this controller must only
		// be given blocks of that type. Base-for-tax account rows are added with the partner array
		// passed through unchanged. An adjustment row is added only when no partners are given.
		// Any other prototype, or an adjustment prototype with partners, adds nothing.
		if (rowPrototype instanceof TaxNewPeriodFormBaseForTaxAccountRow)
			((TaxNewPeriodFormBlock)block).addBaseForTaxAccountRows(((TaxNewPeriodFormBaseForTaxAccountRow) rowPrototype).getRowData(), partners);
		else if (rowPrototype instanceof TaxNewPeriodFormAdjustmentRow && partners == null) {
			((TaxNewPeriodFormBlock)block).addTaxExpanseAdjustmentRow(((TaxNewPeriodFormAdjustmentRow) rowPrototype).getRowData());
		}
	}
	
	@Override
	public void removeRow(FormBlock block, FormBlockRow row) {
		// Only the row's data is handed to the block, and rows of any other type are left
		// untouched.
		if (row instanceof TaxNewPeriodFormBaseForTaxAccountRow)
			((TaxNewPeriodFormBlock)block).removeBaseForTaxAccountRow(((TaxNewPeriodFormBaseForTaxAccountRow) row).getRowData());
		else if (row instanceof TaxNewPeriodFormAdjustmentRow) {
			((TaxNewPeriodFormBlock)block).removeTaxExpanseAdjustmentRow(((TaxNewPeriodFormAdjustmentRow) row).getRowData());
		}
	}
}
