package com.calnolio.summa.client.sections.journal.formbe.periodform;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.table.LNTableUserInteractionEvent;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

/**
 * <p/>
 * An interface to clients which extends the
 * {@link FormBlockActionController} with specific methods for interaction
 * within a {@link PeriodFormBlock} and a
 * {@link PeriodFormBlockRow}
 */
public interface PeriodFormBlockActionController extends FormBlockActionController {
    /**
     * @param tableContext The table context
     * @param valueContext The value context of the cell
     * @param period       The period
     * @param periodType   The period type
     * @param referenceRow The referencing row (to access business specific data)
     * @return the user action list for a specific value cell.
     */
    UserActionList getUserActionList(LNTableContext tableContext,
                                     FormValueContext valueContext,
                                     Period period,
                                     byte periodType,
                                     PeriodFormBlockRow referenceRow);

    /**
     * @param paramName    The parameter name
     * @param referenceRow The referencing row (to access business specific data)
     * @return the user action list for a specific parameter.
     */
    UserActionList getUserActionList(String paramName, PeriodFormBlockRow referenceRow);

    /**
     * Method to notify the client code about any user interaction (selecting / editing) on a value cell.
     *
     * @param valueContext The value context of the cell
     * @param period       The period
     * @param periodType   The period type
     * @param referenceRow The referencing row
     * @param event        The interaction event
     */
    void userInteracted(FormValueContext valueContext,
                        Period period,
                        byte periodType,
                        PeriodFormBlockRow referenceRow,
                        LNTableUserInteractionEvent event);

    /**
     * Method to notify the client code about any user interaction (selecting / editing).
     *
     * @param paramName    The parameter name that has been selected / edited
     * @param referenceRow The referencing row
     * @param event        The interaction event
     */
    void userInteracted(String paramName, PeriodFormBlockRow referenceRow, LNTableUserInteractionEvent event);
}
