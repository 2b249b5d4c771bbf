/*
 * Supplies defaults for the period form block action controller: no action lists and no reaction
 * to user interaction. It also gives subclasses a helper that builds the seasonal assistant
 * action. That helper splits a group period's aggregated total into one share per month, using the
 * row's aggregator for both the total and each month. It then passes the shares and the
 * periodicity to ShowSeasonalAssistentUserAction.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.table.LNTableUserInteractionEvent;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.PeriodFormUserActions;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

public abstract class AbstractPeriodFormBlockActionController
    implements PeriodFormBlockActionController
{

    /**
     * Supplies the detail panel context, the edit mode and the period type of each month used by
     * the helper below.
     */
    private PeriodFormViewContext viewContext;

    public AbstractPeriodFormBlockActionController(PeriodFormViewContext viewContext)
    {
        this.viewContext = viewContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserActionList getUserActionList(LNTableContext tableContext, FormValueContext context,
                                            Period period, byte periodType,
                                            PeriodFormBlockRow representedFormRow)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation returns always <code>null</code>
     */
    @Override
    public UserActionList getUserActionList(String columnId, PeriodFormBlockRow row)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * empty implementation
     */
    @Override
    public void userInteracted(FormValueContext context, Period period, byte periodType,
                               PeriodFormBlockRow formRow, LNTableUserInteractionEvent evt)
    {
    }

    /**
     * {@inheritDoc}
     * 
     * empty implementation
     */
    @Override
    public void userInteracted(String columnId, PeriodFormBlockRow row,
                               LNTableUserInteractionEvent e)
    {
    }

    /**
     * Returns a user action which opens a seasonal assistent chooser.
     * 
     * @return the action or <code>null</code> if not available
     */
    protected UserAction getSeasonalAssistentUserAction(LNTableContext tableContext,
                                                        FormValueContext context, Period group,
                                                        byte periodType,
                                                        PeriodFormBlockRow graphFormRow)
    {

        // One quota per month of the periodicity; the month range walked below is assumed to have
        // that same length, since every month writes one slot.
        double[] quotas = new double[group.getPeriodicity().getMonthCount()];

        FormValue sumValue =
            graphFormRow.getAggregator().getValue((FormClientValueContext) context, group,
                                                  periodType);

        // Without a defined total for the group there is nothing to distribute, so no action is
        // offered and null is returned.
        if (sumValue != null && !sumValue.isUndefined()) {

            int quotaIndex = 0;
            double lastQuota = 1.0;
            Month[] months = group.toMonthRange().toArray();
            for (Month month : months) {

                // A zero total gives every month a quota of 0; the remainder correction below is
                // skipped in that case, so the quotas sum to 0, not 1.
                if (sumValue.getValue() == 0.0) {
                    quotas[quotaIndex] = 0.0;
                } else {
                    // Each month is read with its own period type from the view context, not the
                    // group's periodType.
                    byte monthPeriodType = this.viewContext.getPeriodType(month);
                    FormValue fv =
                        graphFormRow.getAggregator().getValue((FormClientValueContext) context,
                                                              month, monthPeriodType);

                    if (fv != null && !fv.isUndefined()) {
                        quotas[quotaIndex] = fv.getValue() / sumValue.getValue();
                    } else {

                        // A month with no defined value contributes 0, and its share ends up in
                        // the last month through the remainder.
                        quotas[quotaIndex] = 0.0;
                    }
                    // lastQuota starts at 1 and loses each month's share. The last month then
                    // takes whatever is left, so the quotas add up to 1. For example, with a total
                    // of 100 and months 30, 30 and 30, the quotas are 0.3, 0.3 and 0.3, the
                    // remainder is 0.1, and the last quota becomes 0.4.
                    lastQuota -= quotas[quotaIndex];

                    // last period:
                    if (quotaIndex == months.length - 1) {
                        quotas[quotaIndex] += lastQuota;
                    }
                }
                quotaIndex++;
            }

            UserAction seasonalAssistentUserAction =
                new PeriodFormUserActions.ShowSeasonalAssistentUserAction(this.viewContext.getDetailPanelContext(),
                                                                          group.getPeriodicity(),
                                                                          quotas);

            // The action is still returned when disabled: it is usable only in edit mode and only
            // when the periodicity type is not 2.
            seasonalAssistentUserAction.setEnabled(group.getPeriodicity().getType() != 2 &&
                                                   this.viewContext.isEditMode());

            return seasonalAssistentUserAction;
        }
        return null;
    }
}
