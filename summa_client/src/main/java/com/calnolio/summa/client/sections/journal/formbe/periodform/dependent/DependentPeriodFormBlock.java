/*
 * Presents a block of a period form in which source rows are summed, each factor row is paired
 * with a result row, and each factor can be shown as a percentage. The block keeps a flat list of
 * row objects that is rebuilt from DependentPeriodFormBlockData after every structural change. The
 * action controller calls the package-private add and remove methods. Each of them edits the data
 * first, then rebuilds the rows, notifies the form, and finally moves the table selection. The
 * toolbar buttons expose add, remove, refresh and the properties dialog that switches between
 * factor and percentage display.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.dependent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSubTitleRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSumRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractFormBlockButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractPeriodFormBlock;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.DependentPeriodFormBlockData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.Nullable;

public class DependentPeriodFormBlock extends AbstractPeriodFormBlock
{
  /**
   * Tells computeSelectionRow whether rows were inserted or removed, which decides the direction
   * in which the selection is shifted.
   */
  private enum SelectionChangeOption
  {
    REMOVE,
    ADD
  }

  // column index used for selections that span no particular column
  private static final int NO_COLUMN = -2;

  /**
   * Backing model: every rebuild of the row list reads from it, and all structural edits are
   * applied to it before the rows are rebuilt.
   */
  private DependentPeriodFormBlockData data;
  /**
   * Display order produced by rebuildRows, which getRow and getRowCount index directly. With S
   * source and P percentage rows it holds title, S source rows, sum, blank, factor label, P
   * percentage rows, blank, title and P result rows, so S + 2P + 6 rows (S=2, P=1 gives 10).
   */
  private List<AbstractPeriodFormBlockRow> rows = new ArrayList<AbstractPeriodFormBlockRow>();
  private DependentPeriodFormBlockActionController actionController;
  /**
   * Single instance reused by every rebuild; its label is computed from data.isFactorPercentage on
   * each getParameter call, so a mode switch changes the caption without rebuilding rows.
   */
  private PeriodFormBlockSubTitleRow factorLabelRow = new PeriodFormBlockSubTitleRow(
      UIName.NIL)
  {
    @Override
    public RowFormat getRowFormat()
    {
      return new RowFormat(RowFormat.FORMAT_TYPE_SUB_TITLE);
    }

    @Override
    public Object getParameter(String parameterType,
        FormValueContext valueContext)
    {
      // Only the label parameter is answered; any other parameter type yields null.
      if (Util.equals(parameterType, "label"))
      {
        return DisplayDataFormatContextManager.toDisplayString(data.isFactorPercentage() ? (Data) UIName.DE("Prozentsatz:")
          : (Data) UIName.DE("Faktor:"));
      }
      return null;
    }
  };

  /**
   * Button that opens the factor properties dialog; it is offered only for form rows in form mode
   * and only for this block type.
   */
  private static class PropertiesButton extends AbstractFormBlockButton
  {
    PropertiesButton(FormViewContext context, AbstractBlockForm form)
    {
      super((Data) Name.NIL, Symbol.PROPERTIES_16, context, form);
      setToolTipText((Data) UIText.DE("Eigenschaften"));
    }

    @Override
    protected boolean isUsable(FormBlock block, FormBlockRow row, Column column,
        boolean isForm, boolean formRow)
    {
      return isForm && formRow && block instanceof DependentPeriodFormBlock;
    }

    @Override
    protected void actionPerformed(FormBlock block, FormBlockRow row,
        Column column)
    {
      DependentPeriodFormBlock pfb = (DependentPeriodFormBlock) block;
      pfb.showFactorDialog();
    }
  }

  /**
   * Offers row insertion only on percentage, source and result rows; title, sum and factor label
   * rows get no add action.
   */
  private static class AddRowActionButton extends
      AbstractFormBlockButton.AddRowButton
  {
    AddRowActionButton(FormViewContext context, AbstractBlockForm form)
    {
      super(context, form);
    }

    @Override
    protected boolean isUsable(FormBlock block, FormBlockRow row, Column column,
        boolean isForm, boolean formRow)
    {
      return isForm && formRow
          && ((row instanceof DependentPeriodFormPercentageRow)
              || (row instanceof DependentPeriodFormSourceRow) || (row instanceof DependentPeriodFormResultRow));
    }
  }

  /**
   * Result rows share their data with a percentage row, so removing either kind counts against the
   * percentage row total.
   */
  private static class RemoveRowActionButton extends
      AbstractFormBlockButton.RemoveRowButton
  {
    RemoveRowActionButton(FormViewContext context, AbstractBlockForm form)
    {
      super(context, form);
    }

    @Override
    protected boolean isUsable(FormBlock block, FormBlockRow row, Column column,
        boolean isForm, boolean formRow)
    {
      if (isForm && formRow)
      {
        if ((row instanceof DependentPeriodFormPercentageRow)
            || (row instanceof DependentPeriodFormResultRow))
        {
          DependentPeriodFormBlock pfb = (DependentPeriodFormBlock) block;
          // at least one percentage row must be present
          return pfb.getPercentageRowCount() > 1;
        }
        else if (row instanceof DependentPeriodFormSourceRow)
        {
          DependentPeriodFormBlock pfb = (DependentPeriodFormBlock) block;
          // at least one source row must be present
          return pfb.getSourceRowCount() > 1;
        }
      }
      return false;
    }
  }

  /**
   * Unlike the properties and row buttons, this one does not require form mode, only a form row of
   * this block type.
   */
  private static class RefreshButton extends AbstractFormBlockButton
  {
    RefreshButton(FormViewContext context, AbstractBlockForm form)
    {
      super((Data) Name.NIL, Symbol.REFRESH_16, context, form);
    }

    @Override
    protected boolean isUsable(FormBlock block, FormBlockRow row, Column column,
        boolean isForm, boolean formRow)
    {
      return formRow && block instanceof DependentPeriodFormBlock;
    }

    @Override
    protected void actionPerformed(FormBlock block, FormBlockRow row,
        Column column)
    {
      // The source values are cleared before the form is told the block data changed, so the
      // notification follows the cleared state.
      block.refreshValues();
      block.getForm().blockDataChanged();
    }
  }

  public DependentPeriodFormBlock(PeriodForm form, PeriodFormViewContext context,
      DependentPeriodFormBlockData data)
  {
    super(form, context);
    this.data = data;
    this.actionController = new DependentPeriodFormBlockActionController(context);
    // Builds the row list at once so getRowCount and getRow work as soon as the block exists.
    rebuildRows();
  }

  @Override
  public FormBlockData getData()
  {
    return data;
  }

  @Override
  public String getTitle()
  {
    return data.getTitle();
  }

  @Override
  public boolean setTitle(String title)
  {
    return data.setTitle(title);
  }

  @Override
  public int getRowCount()
  {
    return rows.size();
  }

  @Override
  public PeriodFormBlockRow getRow(int index)
  {
    return rows.get(index);
  }

  @Override
  public void updateFormButtonBarHandler(FormButtonBarHandler handler)
  {
    ToolBarGroup rowGroup, toolGroup;

    // New button instances are created on every call and added to the groups; the 5-pixel struts
    // add fixed spacing after the buttons.
    rowGroup = handler.getOrCreateToolBarGroup("rowModifierBlock", true, true);

    rowGroup.add(new PropertiesButton(this.getPeriodFormContext(), this.getForm()));
    rowGroup.add(new AddRowActionButton(this.getPeriodFormContext(), this.getForm()));
    rowGroup.add(new RemoveRowActionButton(this.getPeriodFormContext(), this.getForm()));
    rowGroup.add(Box.createHorizontalStrut(5));

    toolGroup = handler.getOrCreateToolBarGroup("refreshButtonBlock", false, true);
    toolGroup.add(new RefreshButton(this.getPeriodFormContext(), this.getForm()));
    toolGroup.add(Box.createHorizontalStrut(5));
  }

  @Override
  public FormBlockActionController getActionController()
  {
    return actionController;
  }

  /**
   * Inserts percentage rows right after the one holding rowData. With prev, one row per entry is
   * added, each carrying the stripped identifiable view; without prev, a single row gets a profit
   * center permitted for the context's financial area. The selection ends one row beyond the ADD
   * result of computeSelectionRow.
   */
  void addPercentageRow(AbstractPeriodFormBlockData.DefaultDoubleRowData rowData, @Nullable IdentifiableView[] prev)
  {
    int insertIndex = data.indexOfPercentageRow(rowData);
    AbstractPeriodFormBlockData.DefaultDoubleRowData newRowData;
    int selRow;

    insertIndex++;
    if (prev != null)
    {
      // Walking prev backwards while always inserting at the same index keeps prev's order: for
      // [A, B, C] at index 3, C goes in first, B pushes C to 4, then A pushes both down, giving A,
      // B, C at 3 to 5.
      for (int i = prev.length - 1; i >= 0; --i)
      {
        newRowData = data.addPercentageRow(insertIndex);
        assert prev[i] != null;
        newRowData.setIdentifiableView(prev[i].strip());
      }
    }
    else
    {
      newRowData = data.addPercentageRow(insertIndex);
      newRowData.setProfitCenter(FormBEPermissionUtil.findPermittedProfitCenter(getPeriodFormContext().getFinancialArea()));
    }

    // The rows are rebuilt before the structure notification so that it is issued against the new
    // row list.
    rebuildRows();
    getForm().blockStructureChanged();

    // The selection is computed after the rebuild. Example: with focus on row 7 this yields 8, and
    // row 9 is selected.
    selRow = computeSelectionRow(insertIndex, SelectionChangeOption.ADD);

    getViewContext().selectionChanged(new LNTableSelection(selRow + 1, DependentPeriodFormBlock.NO_COLUMN));
  }

  /**
   * Removes the percentage data at the index of rowData. Result rows wrap the same data, so the
   * matching result row disappears in the rebuild as well. The selection ends one row before the
   * REMOVE result: with focus on row 9 and a non-zero index, that result is 8 and row 7 is
   * selected.
   */
  void removePercentageRow(AbstractPeriodFormBlockData.DefaultDoubleRowData rowData)
  {
    int selRow;
    int removeIndex = data.indexOfPercentageRow(rowData);

    data.removePercentageRow(removeIndex);
    rebuildRows();
    getForm().blockStructureChanged();

    selRow = computeSelectionRow(removeIndex, SelectionChangeOption.REMOVE);

    getViewContext().selectionChanged(new LNTableSelection(selRow - 1, DependentPeriodFormBlock.NO_COLUMN));
  }

  /**
   * Uses the same insertion scheme as addPercentageRow, including the reverse loop that keeps
   * prev's order. A row added without prev gets no profit center, and the selection is the ADD
   * result itself.
   */
  void addSourceRow(DependentPeriodFormSourceRow sourceRow,
      IdentifiableView[] prev)
  {
    int insertIndex = data.indexOfSourceRow(sourceRow.getRowData());

    insertIndex++;
    if (prev != null)
    {
      for (int i = prev.length - 1; i >= 0; --i)
      {
        data.addSourceRow(insertIndex).setIdentifiableView(prev[i].strip());
      }
    }
    else
    {
      data.addSourceRow(insertIndex);
    }

    rebuildRows();
    getForm().blockStructureChanged();

    int selRow = computeSelectionRow(insertIndex, SelectionChangeOption.ADD);

    getViewContext().selectionChanged(new LNTableSelection(selRow, DependentPeriodFormBlock.NO_COLUMN));
  }

  /**
   * Removes the source data behind sourceRow, and the rebuild creates a new sum row over the
   * remaining source rows. The selection is the REMOVE result without a further offset.
   */
  void removeSourceRow(DependentPeriodFormSourceRow sourceRow)
  {
    int removeIndex = data.indexOfSourceRow(sourceRow.getRowData());
    int selRow;

    data.removeSourceRow(removeIndex);
    rebuildRows();
    getForm().blockStructureChanged();

    selRow = computeSelectionRow(removeIndex, SelectionChangeOption.REMOVE);

    getViewContext().selectionChanged(new LNTableSelection(selRow,DependentPeriodFormBlock.NO_COLUMN));
  }

  /**
   * Clears the values of every source row's data; percentage row data is left untouched.
   */
  @Override
  public void refreshValues()
  {
    for (int i = 0; i < data.getSourceRowCount(); ++i)
      data.getSourceRow(i).clearValues();
  }

  private int getPercentageRowCount()
  {
    return data.getPercentageRowCount();
  }
  
  private int getSourceRowCount()
  {
    return data.getSourceRowCount();
  }

  /**
   * Starts from the focused row: ADD moves it one down, REMOVE moves it one up unless the index is
   * 0. Example: with focus on row 5, REMOVE at index 0 stays at 5 and at index 2 gives 4. The
   * parameter removeIndex also receives insertion indices.
   */
  private int computeSelectionRow(int removeIndex, SelectionChangeOption option)
  {
    int selRow = getFocusedRowIndex(removeIndex);
    
    switch(option)
    {
    case ADD:
      selRow++;
      break;
    case REMOVE:
    {
      if (removeIndex != 0)
        selRow--;
      break;
    }
    default:
      // Reachable only if the enum gains a constant without a matching case here.
      throw new IllegalArgumentException("snh: Unknown SelectionChangeOption '" + option + "'!");
    }
    
    return selRow;
  }
  
  /**
   * Without a focused cell, the form's row count is returned, plus one when nonFocusIndex is not
   * 0. With 20 form rows this gives 20 for index 0 and 21 otherwise.
   */
  private int getFocusedRowIndex(int nonFocusIndex)
  {
    LNTableCell focusedCell = getViewContext().getSelection().getFocusedCell();
    
    if(focusedCell != null)
      return focusedCell.getRow();
    else if(nonFocusIndex == 0)
      return getForm().getRowCount();
    else
      return getForm().getRowCount() + 1;
  }
  
  /**
   * New source, sum, percentage and result rows are created on each call, while factorLabelRow is
   * reused.
   */
  private void rebuildRows()
  {
    rows.clear();

    List<DependentPeriodFormSourceRow> peFormSourceRows = new ArrayList<DependentPeriodFormSourceRow>();
    rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Basis:"))); // $NON-NLS-1$
    for (int i = 0; i < data.getSourceRowCount(); i++)
    {
      DependentPeriodFormSourceRow sourceRow = new DependentPeriodFormSourceRow(data.getSourceRow(i),
                                                                                getPeriodFormContext(),                                                                              getViewContext());
      rows.add(sourceRow);
      peFormSourceRows.add(sourceRow);
    }
    // The sum row iterates the source rows just created, so it must be recreated whenever the
    // source rows change.
    PeriodFormBlockSumRow sumRow = new PeriodFormBlockSumRow(new FormBlockRow.CollectionIterator(peFormSourceRows));
    rows.add(sumRow);

    rows.add(new PeriodFormBlockSubTitleRow(UIName.NIL));
    rows.add(factorLabelRow);

    // Result rows are gathered separately so they can be appended after the result title, in the
    // same order as their percentage rows.
    List<DependentPeriodFormResultRow> resultRows = new ArrayList<DependentPeriodFormResultRow>();
    DependentPeriodFormPercentageRow percentageRow;
    for (int i = 0; i < data.getPercentageRowCount(); i++)
    {
      // A percentage row and its result row wrap the same percentage data and the same sum row;
      // the link is needed because the percentage row reads the result row for its column value
      // and aggregator.
      percentageRow = new DependentPeriodFormPercentageRow(
                                                           sumRow,
                                                           data.getPercentageRow(i),
                                                           data);
      DependentPeriodFormResultRow resultRow = new DependentPeriodFormResultRow(
                                                                                data.getPercentageRow(i),
                                                                                sumRow,
                                                                                getViewContext());
      percentageRow.setResultRow(resultRow);
      rows.add(percentageRow);
      resultRows.add(resultRow);
    }

    rows.add(new PeriodFormBlockSubTitleRow(UIName.NIL));
    rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Ergebnis:"))); // $NON-NLS-1$
    rows.addAll(resultRows);
  }

  /**
   * Nothing changes when the dialog is cancelled or when both the percentage flag and the decimal
   * digit count equal the current ones. Otherwise both values are stored and the view is
   * refreshed.
   */
  private void showFactorDialog()
  {
    ResultMap m = FormBlockPropertiesDialog.showDialog(
        getViewContext().getDetailPanelContext().getUiContainer(),
        getViewContext().getDetailPanelContext(), data);
    boolean factorPercentage = (Boolean) m.get(FormBlockPropertiesDialog.ResultKey.IS_FACTOR_PERCENTAGE);
    int factorDecimalDigits = (Integer) m.get(FormBlockPropertiesDialog.ResultKey.FACTOR_DECIMAL_DIGITS);

    if (m.wasDialogCanceled()
        || (factorPercentage == data.isFactorPercentage()
        && factorDecimalDigits == data.getFactorDecimalDigits()))
      return;

    data.setFactorPercentage(factorPercentage);
    data.setFactorDecimalDigits(factorDecimalDigits);
    getViewContext().refresh();
  }
}
