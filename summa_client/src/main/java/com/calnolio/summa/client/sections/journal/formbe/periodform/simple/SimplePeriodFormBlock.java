/*
 * Presents a SimplePeriodFormBlockData as editable entry rows followed by one sum row, and writes
 * row insertions and removals back to that data. The row list is derived state. rebuildRows
 * discards it and recreates one SimplePeriodFormEntryRow per data row, then a trailing
 * SimplePeriodFormBlockSumRow. Any structural change must therefore edit blockData first, then
 * call rebuildRows, then tell the form through blockStructureChanged. Requests reach insertRows
 * and removeEntryRow through SimplePeriodFormBlockActionController, and the add and remove toolbar
 * buttons decide from the selection whether those requests are offered.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.simple;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractFormBlockButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractPeriodFormBlock;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.SimplePeriodFormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.ArrayList;
import java.util.List;

public class SimplePeriodFormBlock extends AbstractPeriodFormBlock {

    // --------------------------------------------------------------------
    // Private members:
    // --------------------------------------------------------------------

    /** Data model */
    private SimplePeriodFormBlockData blockData;

    /** Handles the row actions of this block. */
    private SimplePeriodFormBlockActionController actionController;

    /** List of rows, rebuilt from the datamodel whenever its structure changes */
    private List rows = new ArrayList();

    /**
     * The button to add a new row
     */
    private static class SimplePeriodFormBlockAddRowButton
            extends AbstractFormBlockButton.AddRowButton {

        SimplePeriodFormBlockAddRowButton(FormViewContext viewContext, AbstractBlockForm blockForm) {
            super(viewContext, blockForm);
        }

        @Override
        protected boolean isUsable(FormBlock block, FormBlockRow row,
                Column column, boolean allPartOfMasterBlock,
                boolean allPartOfSelection) {
            // Adding is offered only on entry rows, so the sum row never starts an insertion, and
            // only when both flags passed in by the base class are true.
            return allPartOfMasterBlock && allPartOfSelection
                    && row instanceof SimplePeriodFormEntryRow;
        }
    }

    /**
     * The button to remove a row
     */
    private static class SimplePeriodFormBlockRemoveRowButton
            extends AbstractFormBlockButton.RemoveRowButton {

        SimplePeriodFormBlockRemoveRowButton(FormViewContext viewContext,
                AbstractBlockForm blockForm) {
            super(viewContext, blockForm);
        }

        @Override
        protected boolean isUsable(FormBlock block, FormBlockRow row,
                Column column, boolean allPartOfMasterBlock,
                boolean allPartOfSelection) {
            // The row-count check keeps at least one entry row in the data: with a single data row
            // removal is not offered, so the block is never left with only its sum row. The cast
            // assumes the block passed in is a SimplePeriodFormBlock.
            return allPartOfMasterBlock && allPartOfSelection
                    && row instanceof SimplePeriodFormEntryRow
                    && ((SimplePeriodFormBlock) block).getDataRowCount() > 1;
        }

    }

    /**
     * The super constructor runs first and sets up the view context, and blockData must be
     * assigned before rebuildRows reads it, so the row list is filled before the block is first
     * used.
     */
    public SimplePeriodFormBlock(PeriodForm aForm,
            PeriodFormViewContext context, SimplePeriodFormBlockData plan) {
        super(aForm, context);
        blockData = plan;
        actionController = new SimplePeriodFormBlockActionController(context);
        rebuildRows();
    }

    @Override
    public FormBlockData getData() {
        return blockData;
    }

    @Override
    public String getTitle() {
        return blockData.getTitle();
    }

    @Override
    public boolean setTitle(String title) {
        return blockData.setTitle(title);
    }

    @Override
    public int getRowCount() {
        // Counts derived rows, which is the number of data rows plus one for the sum row;
        // getDataRowCount gives the data rows alone.
        return rows.size();
    }

    @Override
    public PeriodFormBlockRow getRow(int rowIndex) {
        // Indexes 0 to getRowCount() - 2 are entry rows in data order, and the last index is the
        // sum row.
        return (PeriodFormBlockRow) rows.get(rowIndex);
    }

    @Override
    public void updateFormButtonBarHandler(FormButtonBarHandler buttonBar) {
        // Both buttons share the rowModifierBlock group and are created afresh on every call, each
        // bound to this form and its period context.
        ToolBarGroup group = buttonBar.getOrCreateToolBarGroup("rowModifierBlock", true, true);
        group.add(new SimplePeriodFormBlockAddRowButton(getPeriodFormContext(), getForm()));
        group.add(new SimplePeriodFormBlockRemoveRowButton(getPeriodFormContext(), getForm()));
    }

    @Override
    public FormBlockActionController getActionController() {
        return actionController;
    }

    // --------------------------------------------------------------------
    // Internal (non-interface) API:
    // --------------------------------------------------------------------

    void insertRows(SimplePeriodFormEntryRow clickedRow, IdentifiableView[] relevantViews) {
        // Position of the clicked row in the data model, found through its row data; new rows go
        // directly after it.
        int index = blockData.indexOf(clickedRow.getRowData());

        if (relevantViews != null) {
            // Fill the empty rows following the clicked row first; once a
            // filled row or the end of the data is reached, new rows are
            // inserted for the remaining views.
            boolean forward = false;
            // Whether an existing row counts as filled is checked against the organisation or the
            // other kind of view, chosen only from the type of the first view. An empty array
            // gives false, and the loop adds nothing, but the rows are still rebuilt and the form
            // notified.
            boolean isOrganisation = relevantViews.length > 0 ? relevantViews[0] instanceof OrganisationElementTreeDataNode : false;
            for (int i = 0; i < relevantViews.length; i++) {
                // Example: the clicked row is at index 2 of five data rows, rows 3 and 4 are
                // empty, and three views are given. i=0 fills row 3, i=1 fills row 4, and i=2
                // finds a row count of 5, not greater than 5, so it inserts row 5. If row 4 were
                // filled instead, i=1 would insert at 4 and i=2 at 5.
                int rowInsertPosition = index + 1 + i;
                // Once forward is set it stays set, so after the first insertion every later view
                // is inserted as well, even if empty rows follow further down. This keeps the
                // views contiguous after the clicked row.
                if (!forward && blockData.getRowCount() > rowInsertPosition
                        // only reuse rows whose view is not yet filled
                        && (blockData.getRow(rowInsertPosition).getIdentifiableView(isOrganisation) == null)) {

                    // A reused row keeps its other parameters and its period values; only its view
                    // is replaced.
                    blockData.getRow(rowInsertPosition).setIdentifiableView(
                            relevantViews[i]);
                    // clean the legal entity partner for the new entered values
                    blockData.getRow(rowInsertPosition).setLegalEntityPartner(null);
                } else {

                    // no reusable row left, insert a new one
                    forward = true;
                    // addRow places the new row at this position ahead of any row already there,
                    // so the filled row that stopped reuse ends up after all inserted views.
                    blockData.addRow(rowInsertPosition).setIdentifiableView(
                            relevantViews[i]);
                }
            }
        } else {
            // no relevant input views. Just add a row with a blank view and
            // the permitted profit center of the financial area.
            blockData.addRow(index + 1).setProfitCenter(
                    FormBEPermissionUtil.findPermittedProfitCenter(getPeriodFormContext()
                            .getFinancialArea()));
        }
        // The data changes first, so the rows are rebuilt from it before the form hears of the
        // change. Every entry row object is replaced, clickedRow included.
        rebuildRows();
        getForm().blockStructureChanged();
    }

    void removeEntryRow(SimplePeriodFormEntryRow simplePeriodFormEntryRow) {
        // The row is located by its row data, so the entry row passed in must come from this
        // block's current rows; the same rebuild-then-notify order as insertRows follows.
        blockData.removeRow(blockData.indexOf(simplePeriodFormEntryRow.getRowData()));
        rebuildRows();
        getForm().blockStructureChanged();
    }

    int getDataRowCount() {
        // Counts data rows only, without the sum row; the remove button uses it to keep at least
        // one entry row.
        return blockData.getRowCount();
    }

    private void rebuildRows() {
        // Every existing row object is dropped here, so callers must not keep entry rows across a
        // rebuild.
        rows.clear();
        FormViewContext viewContext = getViewContext();
        // The account choices are looked up once per rebuild and shared by every entry row and the
        // sum row for their account editors.
        long[] accountOIDs = StatisticsUtil.getAllPositionModelOIDsFor(
                viewContext.getFinancialArea().getGeneralLedgerOID(), true, true,
                false, true, viewContext.getDetailPanelContext());
        // Entry rows are gathered in a separate list so that the sum row's iterator covers exactly
        // the entry rows and never the sum row itself.
        List simpleRows = new ArrayList();
        for (int i = 0; i < blockData.getRowCount(); i++) {
            simpleRows.add(new SimplePeriodFormEntryRow(blockData.getRow(i),
                    accountOIDs));
        }
        rows.addAll(simpleRows);
        // The sum row is appended last. It reads its inputs through an iterator over the entry
        // rows and its own parameters from the block's sum row data.
        rows.add(new SimplePeriodFormBlockSumRow(new FormBlockRow.CollectionIterator(
                simpleRows), blockData.getSumRowData(), accountOIDs));
    }
}
