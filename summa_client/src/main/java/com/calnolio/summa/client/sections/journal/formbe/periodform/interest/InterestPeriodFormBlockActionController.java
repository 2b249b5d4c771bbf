/*
 * Supplies the user actions for the interest block. addRows and removeRow do nothing, so the
 * block's rows cannot be added or removed through the controller. The action list gets the
 * seasonal assistant action only for the diff row and the interest value row.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.interest;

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

public class InterestPeriodFormBlockActionController extends AbstractPeriodFormBlockActionController {
    public InterestPeriodFormBlockActionController(PeriodFormViewContext viewContext) {
        super(viewContext);
    }
    
    @Override
    public void addRows(FormBlock block, FormBlockRow row, IdentifiableView[] viewObjects) {
    }

    @Override
    public void removeRow(FormBlock block, FormBlockRow row) {
    }
    
    @Override
    public UserActionList getUserActionList(LNTableContext conext, FormValueContext fvc, Period period, byte direction, PeriodFormBlockRow row) {
        UserActionList actionList = new UserActionList();
        
        // For every other row, including the start, end and rate rows, the returned list is empty.
        if (row instanceof InterestPeriodFormBlockDiffRow || row instanceof InterestPeriodFormBlockInterestValueRow) {
            actionList.add(getSeasonalAssistentUserAction(conext, fvc, period, direction, row));
        }
        
        return actionList;
    }
}
