/*
 * Maps the generic row actions of a period form onto a dependent block. addRows and removeRow
 * check the concrete row class, cast the block and call the matching package-private method of
 * DependentPeriodFormBlock. Rows of any other class are ignored.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.dependent;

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

public class DependentPeriodFormBlockActionController extends
    AbstractPeriodFormBlockActionController
{
  public DependentPeriodFormBlockActionController(PeriodFormViewContext context)
  {
    super(context);
  }

  @Override
  public UserActionList getUserActionList(LNTableContext tc, FormValueContext valueContext, Period month, byte type, PeriodFormBlockRow row)
  {
    UserActionList ual = new UserActionList();
    if((row instanceof DependentPeriodFormSourceRow) ||(row instanceof DependentPeriodFormResultRow))
      ual.add(getSeasonalAssistentUserAction(tc, valueContext, month, type, row));
    return ual;
  }

  /**
   * A result row adds percentage rows through its own row data, which it shares with a percentage
   * row. A percentage row adds one plain row only when prev is null; with prev given, nothing is
   * added.
   */
  @Override
  public void addRows(FormBlock block, FormBlockRow row,
      IdentifiableView[] prev)
  {
    if (row instanceof DependentPeriodFormSourceRow)
      ((DependentPeriodFormBlock) block).addSourceRow(
          (DependentPeriodFormSourceRow) row, prev);
    else if (row instanceof DependentPeriodFormResultRow)
      ((DependentPeriodFormBlock) block).addPercentageRow(
          ((DependentPeriodFormResultRow) row).getRowData(), prev);
    else if ((row instanceof DependentPeriodFormPercentageRow) && (prev == null))
      ((DependentPeriodFormBlock) block).addPercentageRow(
          ((DependentPeriodFormPercentageRow) row).getRowData(), null);
  }

  @Override
  public void removeRow(FormBlock block, FormBlockRow row)
  {
    if (row instanceof DependentPeriodFormResultRow)
      ((DependentPeriodFormBlock) block).removePercentageRow(
          ((DependentPeriodFormResultRow) row).getRowData());
    else if (row instanceof DependentPeriodFormPercentageRow)
      ((DependentPeriodFormBlock) block).removePercentageRow(
          ((DependentPeriodFormPercentageRow) row).getRowData());
    else if (row instanceof DependentPeriodFormSourceRow)
      ((DependentPeriodFormBlock) block).removeSourceRow((DependentPeriodFormSourceRow) row);
  }
}
