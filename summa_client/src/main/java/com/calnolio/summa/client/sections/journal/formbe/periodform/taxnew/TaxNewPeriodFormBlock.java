/*
 * Builds and manages the tax block of a period form on top of a TaxNewPeriodFormBlockData.
 * rebuildRows turns the data into a flat, ordered list of row objects: the accumulated deficit,
 * the base-for-tax account rows, the accountable deficit, their sum, the tax percentage, the
 * calculated tax, the adjustment rows and the final tax. These rows reference one another.
 * Structural changes from the add and remove buttons edit the data, rebuild the rows and then call
 * blockStructureChanged. Value changes, made through the deficit editor or the refresh button,
 * call blockDataChanged.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockPanel;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.calculation.FormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSubTitleRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractFormBlockButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractPeriodFormBlock;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxNewPeriodFormBlockData;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

/**
 * Block of the tax journal entry form calculating the base for tax and the tax expense.
 */
public class TaxNewPeriodFormBlock extends AbstractPeriodFormBlock {

    /**
     * This is the single source of truth; row objects only wrap parts of it and are discarded and
     * recreated on every rebuild.
     */
    private TaxNewPeriodFormBlockData data;
    /**
     * The rows in display order. getRow casts entries to PeriodFormBlockRow, so only such rows may
     * be added.
     */
    private List rows = new ArrayList();
    private TaxNewPeriodFormBlockActionController actionController;

    /**
     * Binds the "Verlustvortrag" editor to the accumulated deficit stored in the data, in minor
     * units of the transaction currency.
     */
    private Editor.Handler handler = new Editor.AbstractHandler() {

        // This is the last number handed to or received from the editor, and setSelection uses it
        // to ignore unchanged input.
        private FormattedNumber selectedNumber = null;

        // Rebuilds the displayed number from the stored deficit each time, interpreting it with
        // the currency's decimal digits and formatting it with the view's digit type and decimals.
        @Override
        public Object getSelection() {
            // Format the accumulated deficit with the transaction currency decimals
            selectedNumber = FormCalculator.getFormattedNumber(
                    new FormValue(data.getAccumulatedDeficit(),
                            getPeriodFormContext().getTransactionCurrency().getDecimalDigits(), false, true),
                    getPeriodFormContext().getDigitType(),
                    getViewContext().getDecimalDigits(), false);
            return selectedNumber;
        }

        @Override
        public void setSelection(Object newValue) {
            // Only Process the value if it did change
            if (newValue == selectedNumber) {
                // This is an identity check, so only the very object last returned is skipped; an
                // equal but newly created number is still processed.
                return;
            }
            boolean result = false;
            selectedNumber = (FormattedNumber) newValue;
            // The editor's text is parsed back to a value, keeping the decimals the user entered.
            FormValue val = new FormValue(
                    FormCalculator.getValue(selectedNumber, getPeriodFormContext().getDigitType()),
                    selectedNumber.getDecimals(), false, true);

            // Stored in minor units of the currency digits, as getSelection reads it, also with view
            // decimal digits -1: 12.345 with 2 digits becomes round(1234.5) = 1235.
            if (getViewContext().getDecimalDigits() == -1) {
                result = data.setAccumulatedDeficit(Math.round(val.getValue()
                        * Math.pow(10D, getPeriodFormContext().getTransactionCurrency().getDecimalDigits())));
            } else {
                result = data.setAccumulatedDeficit(Math.round(val.getValue()
                        * Math.pow(10D, getPeriodFormContext().getTransactionCurrency().getDecimalDigits())));
            }
            // Only when the data reports an actual change is the form told to recalculate and are
            // selection listeners notified.
            if (result) {
                getForm().blockDataChanged();
                fireSelectionModelEvent(this, null, selectedNumber);
            }
        }
    };

    public TaxNewPeriodFormBlock(PeriodForm parentForm,
                          PeriodFormViewContext viewContext, TaxNewPeriodFormBlockData data) {
        // The action controller is created before rebuildRows, so the block is complete as soon as
        // the constructor returns.
        super(parentForm, viewContext);
        this.data = data;
        actionController = new TaxNewPeriodFormBlockActionController(viewContext);

        // Initialize the rows
        rebuildRows();
    }

    @Override
    public FormBlockData getData() {
        return data;
    }

    @Override
    public String getTitle() {
        return data.getTitle();
    }

    @Override
    public boolean setTitle(String title) {
        return data.setTitle(title);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public PeriodFormBlockRow getRow(int row) {
        return (PeriodFormBlockRow) rows.get(row);
    }

    @Override
    public void updateFormButtonBarHandler(FormButtonBarHandler buttonBarHandler) {
        // Add and remove share the "rowModifierBlock" group, and their isUsable checks decide on
        // which selected rows each applies.
        ToolBarGroup actionButtonBlock = buttonBarHandler.getOrCreateToolBarGroup("rowModifierBlock", true, true);
        actionButtonBlock.add(new RowAddButton(getPeriodFormContext(), getForm()));

        actionButtonBlock.add(new RowRemoveButton(getPeriodFormContext(), getForm()));

        buttonBarHandler.getOrCreateToolBarGroup("refreshButtonBlock", false, true)
                .add(new RefreshButton(getPeriodFormContext(), getForm()));

    }

    @Override
    public void initFormPanel(FormBlockPanel formPanel) {
        // The caption goes in column 1 and the editor in column 2 of grid row 0; the editor uses
        // the shared handler for reading and writing the deficit.
        formPanel.addComponent(1, 0, LNLabel.createCaption((Data) UIText.DE("Verlustvortrag:")), FormAlignment.LABEL_WEST);
        formPanel.addEditor(2, 0, new ValueEditor(false), handler, FormAlignment.WEST);
    }

    @Override
    public FormBlockActionController getActionController() {
        return actionController;
    }


    @Override
    public void refreshValues() {
        // Cached monthly values are cleared only for account rows that have an account selected.
        // The row then copies fresh account values on its next read. Rows without an account keep
        // the values the user typed.
        for (int i = 0; i < data.getBaseForTaxAccountRowCount(); i++) {
            final AbstractPeriodFormBlockData.DefaultLongRowData rowData = data.getBaseForTaxAccountRow(i);
            if (rowData.getValueHolder() != null) {
                rowData.clearValues();
            }
        }
    }

    // BASIC FORM BLOCK ROWS

    void addBaseForTaxAccountRows(AbstractPeriodFormBlockData.DefaultLongRowData currentRowData, IdentifiableView[] statisticViews) {
        // With no views, a single empty row is inserted directly after the selected row, at its
        // index plus one.
        if (statisticViews == null) { // no views given
            int baseForTaxAccountRowNr = data.indexOfBaseForTaxAccountRow(currentRowData) + 1;
            AbstractPeriodFormBlockData.DefaultLongRowData newRow = data.addBaseForTaxAccountRow(baseForTaxAccountRowNr);
            // Set profit center to first permitted entry by default
            final PeriodFormViewContext accountRowContext = getPeriodFormContext();
            // The new row's profit center defaults to one the user is permitted to use, found from
            // the financial area.
            newRow.setProfitCenter(FormBEPermissionUtil.findPermittedProfitCenter(accountRowContext.getFinancialArea()));
        } else {
            int baseForTaxAccountRowNr = data.indexOfBaseForTaxAccountRow(currentRowData) + 1;
            // Iterating backwards while inserting at the same index keeps the views in their given
            // order. For example, views A and B at index 3: B goes to 3, then A goes to 3 and
            // pushes B to 4.
            for (int i = statisticViews.length - 1; i >= 0; i--) {
                final AbstractPeriodFormBlockData.DefaultLongRowData newRowData
                        = data.addBaseForTaxAccountRow(baseForTaxAccountRowNr);
                IdentifiableView statisticView = statisticViews[i];
                newRowData.setIdentifiableView(statisticView.strip());
            }
        }

        // The row objects must be rebuilt before the form is notified, because the form reads the
        // new row count and rows from this block.
        rebuildRows();
        getForm().blockStructureChanged();
    }

    void removeBaseForTaxAccountRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData) {
        // The row's index in the data is looked up first, because removal works by position.
        int baseForTaxAccountRowNr = data.indexOfBaseForTaxAccountRow(rowData);
        data.removeBaseForTaxAccountRow(baseForTaxAccountRowNr);
        rebuildRows();
        getForm().blockStructureChanged();
    }

    /**
     * This lets RowRemoveButton prevent removing the last base-for-tax account row.
     */
    boolean hasMultipleBaseForTaxAccountRows() {
        return data.getBaseForTaxAccountRowCount() > 1;
    }

    void addTaxExpanseAdjustmentRow(AbstractPeriodFormBlockData.DefaultLongRowData taxExpanseRowData) {
        // The new adjustment row is inserted directly after the selected one.
        int adjustmentRowNr = data.indexOfTaxExpanseAdjustmentRow(taxExpanseRowData) + 1;
        data.addTaxExpanseAdjustmentRow(adjustmentRowNr);
        rebuildRows();
        getForm().blockStructureChanged();
    }

    boolean hasMultipleTaxExpanseAdjustmentRows() {
        return data.getTaxExpanseAdjustmentRowCount() > 1;
    }

    void removeTaxExpanseAdjustmentRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData) {
        int adjustmentRowNr = data.indexOfTaxExpanseAdjustmentRow(rowData);
        data.removeTaxExpanseAdjustmentRow(adjustmentRowNr);
        rebuildRows();
        getForm().blockStructureChanged();
    }

    private void rebuildRows() {
        // Every row object is recreated from the data, so no state other than what is stored in
        // the data survives a rebuild.
        rows.clear();
        List baseForTaxSumInputs = new ArrayList();
        // Base for tax calculation

        TaxNewPeriodFormAccumulatedDeficitRow accumulatedDeficitRow
        = new TaxNewPeriodFormAccumulatedDeficitRow(data, getPeriodFormContext());

        // The accumulated deficit row is created first because the rows after it depend on it. Its
        // own links to those rows are set afterwards.
        rows.add(accumulatedDeficitRow);

        rows.add(new PeriodFormBlockSubTitleRow(UIName.NIL));

        List baseForTaxAccountRows = new ArrayList();
        rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Bemessungsgrundlage (Jahreswert)")));
        for (int i = 0; i < data.getBaseForTaxAccountRowCount(); i++) {
            AbstractPeriodFormBlockData.DefaultLongRowData baseForTaxAccountRowData = data.getBaseForTaxAccountRow(i);
            TaxNewPeriodFormBaseForTaxAccountRow bftAccountRow
            = new TaxNewPeriodFormBaseForTaxAccountRow(baseForTaxAccountRowData, getPeriodFormContext());
            // Each account row is both an input of the base sum and a member of the list used by
            // the deficit rows.
            baseForTaxSumInputs.add(bftAccountRow);
            rows.add(bftAccountRow);
            baseForTaxAccountRows.add(bftAccountRow);
        }

        TaxNewPeriodFormAccountableDeficitRow accountableDeficitRow
        = new TaxNewPeriodFormAccountableDeficitRow(accumulatedDeficitRow,
                UIName.DE("anrechenbarer Verlustvortrag"), getPeriodFormContext());
        // The accountable deficit row is derived from the accumulated deficit and the account
        // rows. It is added last to the sum inputs, so the sum equals the account rows plus the
        // accountable deficit.
        accountableDeficitRow.setBaseForTaxRows(baseForTaxAccountRows);
        baseForTaxSumInputs.add(accountableDeficitRow);
        rows.add(accountableDeficitRow);

        // The sum row receives the inputs list assembled above and reads it live on every
        // calculation.
        TaxNewPeriodFormBaseForTaxSumRow baseForTaxSumRow = new TaxNewPeriodFormBaseForTaxSumRow(baseForTaxSumInputs, getPeriodFormContext());
        rows.add(baseForTaxSumRow);
        // These back-links close a cycle between the deficit rows and the account rows, which is
        // why they are set after construction instead of in the constructors.
        accumulatedDeficitRow.setBaseRow(accountableDeficitRow);
        accumulatedDeficitRow.setTaxRows(baseForTaxAccountRows);

        rows.add(new PeriodFormBlockSubTitleRow(UIName.NIL));

        List taxCalculationRows = new ArrayList();
        // Tax calculation

        rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Steueraufwand (Jahreswert)")));
        // The percentage and both tax rows share the data's tax part; the calculated tax row also
        // reads the base sum row.
        TaxNewPeriodFormPercentageRow percentageRow = new TaxNewPeriodFormPercentageRow(data.getTaxData());
        rows.add(percentageRow);
        TaxNewPeriodFormCalculatedTaxRow calculatedTaxRow = new TaxNewPeriodFormCalculatedTaxRow(data.getTaxData(), baseForTaxSumRow, getPeriodFormContext());
        taxCalculationRows.add(calculatedTaxRow);
        rows.add(calculatedTaxRow);
        for (int i = 0; i < data.getTaxExpanseAdjustmentRowCount(); i++) {
            AbstractPeriodFormBlockData.DefaultLongRowData taxExpanseAdjustmentRowData = data.getTaxExpanseAdjustmentRow(i);
            TaxNewPeriodFormAdjustmentRow adjustmentRow = new TaxNewPeriodFormAdjustmentRow(taxExpanseAdjustmentRowData, getPeriodFormContext());
            taxCalculationRows.add(adjustmentRow);
            rows.add(adjustmentRow);
        }
        // The final tax row combines the calculated tax row with all adjustment rows.
        TaxNewPeriodFormFinalTaxRow finalTaxCalculationRow = new TaxNewPeriodFormFinalTaxRow(taxCalculationRows, data.getTaxData(), getPeriodFormContext());
        rows.add(finalTaxCalculationRow);

    }

    // BUTTONS
    class RefreshButton extends AbstractFormBlockButton {
        RefreshButton(FormViewContext viewContext, AbstractBlockForm form) {
            // The refresh button has no label and shows only the refresh icon.
            super((Data) Name.NIL, Symbol.REFRESH_16, viewContext, form);
        }

        @Override
        protected boolean isUsable(FormBlock block,
                FormBlockRow row, Column column, boolean interactive, boolean singleSelection) {
            // Unlike add and remove, refresh does not need an interactive context, only a single
            // selection.
            return singleSelection;
        }

        @Override
        protected void actionPerformed(FormBlock block,
                FormBlockRow row, Column column) {
            // Cached account values are cleared first, then the form recalculates, so the account
            // rows read their values again.
            TaxNewPeriodFormBlock.this.refreshValues();
            TaxNewPeriodFormBlock.this.getForm().blockDataChanged();
        }
    }

    private static class RowAddButton extends AbstractFormBlockButton.AddRowButton {
        RowAddButton(FormViewContext viewContext, AbstractBlockForm form) {
            super(viewContext, form);
        }

        @Override
        protected boolean isUsable(FormBlock block,
                FormBlockRow row, Column column, boolean interactive, boolean singleSelection) {
            // Rows can be added only after an adjustment row or a base-for-tax account row; the
            // computed rows and subtitle rows cannot take new rows.
            return interactive && singleSelection
                    && (row instanceof TaxNewPeriodFormAdjustmentRow || row instanceof TaxNewPeriodFormBaseForTaxAccountRow);
        }
    }

    private static class RowRemoveButton extends AbstractFormBlockButton.RemoveRowButton {
        RowRemoveButton(FormViewContext viewContext, AbstractBlockForm form) {
            super(viewContext, form);
        }

        @Override
        protected boolean isUsable(FormBlock block,
                FormBlockRow row, Column column, boolean interactive, boolean singleSelection) {
            // Removal needs an interactive single selection and keeps at least one row of each
            // editable kind; every other row type returns false.
            if (interactive && singleSelection) {
                if (row instanceof TaxNewPeriodFormAdjustmentRow) {
                    // The adjustment rows are only removable if there
                    // is more than one adjustment row.
                    final TaxNewPeriodFormBlock block1 = (TaxNewPeriodFormBlock) block;
                    return block1.hasMultipleTaxExpanseAdjustmentRows();
                } else if (row instanceof TaxNewPeriodFormBaseForTaxAccountRow) {
                    // The base for tax account rows are only removable if there
                    // is more than one base for tax account row.
                    final TaxNewPeriodFormBlock block1 = (TaxNewPeriodFormBlock) block;
                    return block1.hasMultipleBaseForTaxAccountRows();
                }
            }
            return false;
        }
    }
}
