/*
 * Routes table actions for the balance block. Only contra account rows get a user action, the
 * seasonal assistant, and only they accept dropped views. Row removal is passed straight to the
 * block.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.balance;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.AbstractPeriodFormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

public class BalancePeriodFormBlockActionController extends AbstractPeriodFormBlockActionController {
	public BalancePeriodFormBlockActionController(
			PeriodFormViewContext viewContext) {
		super(viewContext);
	}

	@Override
	public UserActionList getUserActionList(LNTableContext tableContext, FormValueContext fvc, Period currentPeriod, byte blockValueType, PeriodFormBlockRow row) {
		// return default Assistent action
		UserActionList actionList = new UserActionList();
		// Every other row, including the balance and sum rows, gets an empty action list.
		if (row instanceof BalancePeriodFormContraAccountRow) {
			actionList.add(getSeasonalAssistentUserAction(tableContext, fvc, currentPeriod, blockValueType, row));
		}
		return actionList;

	}

	@Override
	public void addRows(FormBlock block, FormBlockRow dropTarget, IdentifiableView[] rows) {
		// Drops on any other row are ignored. On a contra row, the block inserts the views after
		// the target row.
		if (dropTarget instanceof BalancePeriodFormContraAccountRow) {
			((BalancePeriodFormBlock) block).addContraAccountRows (
					(BalancePeriodFormContraAccountRow) dropTarget, rows);
		}
	}

	/**
	 * Casts without checks: the block must be a BalancePeriodFormBlock and the row a contra row,
	 * or a ClassCastException is thrown. The block's remove button is only usable on contra rows
	 * while more than one exists.
	 */
	@Override
	public void removeRow(FormBlock block, FormBlockRow row) {
		((BalancePeriodFormBlock) block).removeContraAccountRow(
					(BalancePeriodFormContraAccountRow) row);
	}
}
