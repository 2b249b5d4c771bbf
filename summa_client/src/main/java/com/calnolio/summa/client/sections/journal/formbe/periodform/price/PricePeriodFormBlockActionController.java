/*
 * Controls user actions for the price block: the seasonal assistant is offered only on result and
 * quantity rows. Adding and removing rows do nothing, which keeps the block's three-row structure
 * fixed.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.price;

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

public class PricePeriodFormBlockActionController extends AbstractPeriodFormBlockActionController {

	public PricePeriodFormBlockActionController(PeriodFormViewContext viewContext) {
		super(viewContext);
	}

	@Override
	public UserActionList getUserActionList(LNTableContext context,	FormValueContext valueContext, Period range, byte monthLane, PeriodFormBlockRow row) {
		// A fresh list is built per call; for the price row and any other row type, it stays
		// empty.
		UserActionList userActions = new UserActionList();
		if(row instanceof PricePeriodFormResultRow || row instanceof PricePeriodFormQuantityRow) {
			userActions.add(getSeasonalAssistentUserAction(context, valueContext, range, monthLane, row));
		}
		return userActions;
	}

	@Override
	public void removeRow(FormBlock block, FormBlockRow row) {
		// No row can be removed
	}

	@Override
	public void addRows(FormBlock block, FormBlockRow anchorRow, IdentifiableView[] newRowElements) {
		//No rows can be added
	}

}
