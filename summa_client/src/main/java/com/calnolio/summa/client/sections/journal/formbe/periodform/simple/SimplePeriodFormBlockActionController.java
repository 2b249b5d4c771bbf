/*
 * Routes table actions to a SimplePeriodFormBlock: it offers the seasonal assistant action on
 * entry and sum rows, and passes add and remove requests to the block only when they target an
 * entry row.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.simple;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.AbstractPeriodFormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSumRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

public class SimplePeriodFormBlockActionController extends AbstractPeriodFormBlockActionController {

    public SimplePeriodFormBlockActionController(
            PeriodFormViewContext viewContext) {
        super(viewContext);
    }

    @Override
    public UserActionList getUserActionList(LNTableContext context,
            FormValueContext formValueContext,  Period period, byte mode,
            PeriodFormBlockRow row) {
        UserActionList list = new UserActionList();
        // Any other row type gets an empty list rather than null.
        if (row instanceof SimplePeriodFormEntryRow || row instanceof PeriodFormBlockSumRow) {
            list.add(getSeasonalAssistentUserAction(context, formValueContext, period, mode, row));
        }
        return list;
    }

    @Override
    public void addRows(FormBlock block, FormBlockRow row,
            IdentifiableView[] identifiableViews) {
        // Requests on other rows, such as the sum row, are ignored. The block is cast without a
        // check, so this controller works only with a SimplePeriodFormBlock.
        if (row instanceof SimplePeriodFormEntryRow) {
            ((SimplePeriodFormBlock) block).insertRows((SimplePeriodFormEntryRow) row,
                    identifiableViews);
        }
    }

    @Override
    public void removeRow(FormBlock block, FormBlockRow row) {
        // As with adding, only entry rows can be removed, and the block must be a
        // SimplePeriodFormBlock.
        if (row instanceof SimplePeriodFormEntryRow) {
            ((SimplePeriodFormBlock) block).removeEntryRow((SimplePeriodFormEntryRow) row);
        }
    }
}
