/*
 * Toolbar button that removes the profit center columns covered by the current table selection
 * from a profit center form. On every selection change it counts the selected profit center
 * columns and words its tooltip by that count and by whether the financial area is an accounting
 * area workspace. It is usable only while both editability flags are set and the focused cell lies
 * in a profit center column. On click it collects the same column set again and hands it to the
 * form for removal.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.useractions;

import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormProfitCenterColumn;
import com.calnolio.summa.client.sections.journal.formbe.useractions.FormUserActions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

public class RemoveProfitCenterButton extends AbstractFormButton {

  /**
   * Form whose columns are read from the selection and whose removeProfitCenter receives the
   * chosen set.
   */
  private ProfitCenterForm profitCenterForm;

  /**
   * Constructor.
   *
   * @param context The context information for the currently displayed business event.
   * @param profitCenterForm The profit center form.
   */
  public RemoveProfitCenterButton(FormViewContext context, ProfitCenterForm profitCenterForm) {
    super(Name.NIL, Symbol.COLUMN_DELETE_16, context);
    this.profitCenterForm = profitCenterForm;
  }

  @Override
  public void selectionChanged(LNTableSelection selection) {
    super.selectionChanged(selection);

    // Only profit center columns pass the filter, so other columns spanned by the selection are
    // not counted. A column hit by several overlapping ranges is counted once because the result
    // is a set.
    Set columns = FormUserActions.getSelectedColumns(selection, profitCenterForm,
                                                     new FormUserActions.ColumnFilter() {
                                                         public boolean addColumn(Column column) {
                                                             return (column instanceof ProfitCenterFormProfitCenterColumn);
                                                         }
                                                     });

    boolean isAccountingArea =
            getContext().getFinancialArea().getConsolidatableWorkspaceType()==ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE;

    // Exactly one column gets the fixed singular text. Any other count, including zero, goes
    // through the parameterised text with the count substituted for %1.
    if (columns.size() == 1)  {
        setToolTipText(isAccountingArea ? UIText.DE("Eine Kostenstelle entfernen") : UIText.DE("Eine Konsolidierungseinheit entfernen"));
    } else {
        setToolTipText(UIText.iif(isAccountingArea).thenDE("%1 Kostenstellen entfernen").otherwise("%1 Konsolidierungseinheit entfernen").param("%1", columns.size()).build());
    }

  }

  /**
   * {@inheritDoc}
   */
  protected boolean isUsable(LNTableSelection selection, boolean financialAreaEditable,
                             boolean userStateEditable) {
    // The focused column index must lie between 0 and getProfitCenterCount() - 1. With 3 profit
    // centers, columns 0, 1 and 2 enable the button and column 3 does not. A null focused cell
    // disables it.
    return financialAreaEditable && userStateEditable && selection.getFocusedCell() != null && selection.getFocusedCell().getColumn() >= 0 &&
        selection.getFocusedCell().getColumn() < profitCenterForm.getProfitCenterCount();
  }

  /**
   * {@inheritDoc}
   */
  protected void actionPerformed(LNTableSelection selection) {
    // The set is rebuilt here rather than kept from selectionChanged, so the removal matches the
    // selection at click time.
    Set columns = FormUserActions.getSelectedColumns(selection, profitCenterForm,
                                                     new FormUserActions.ColumnFilter() {
                                                         public boolean addColumn(Column column) {
                                                             return (column instanceof
                                                                     ProfitCenterFormProfitCenterColumn);
                                                         }
                                                     });
    profitCenterForm.removeProfitCenter(columns);
  }

}
