/*
 * Builds a spreadsheet-like form over ProfitCenterFormData, with fixed row-label columns (account,
 * legal entity partner, label), one value column per resolvable profit center plus a total column,
 * and rows flattened from the form's blocks. init registers one listener for eleven view-context
 * properties, then builds blocks, columns, rows and the initial selection in that order. Property
 * changes that affect layout rebuild the columns and fire a structure change. Changes that affect
 * values only fire a data change. Adding, removing and reordering profit centers edit the shared
 * data object first and then rebuild the columns, so the column list always mirrors that data.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormSelectionController;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.Row;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.BlockFormRow;
import com.calnolio.summa.client.sections.journal.formbe.blockform.SortFormBlocksButton;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormParameterColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormProfitCenterColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormRowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormTotalColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows.ProfitCenterFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows.ProfitCenterFormBlockRowWrapper;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows.ProfitCenterFormTitleRow;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.useractions.AddProfitCenterButton;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.useractions.ProfitCenterFormActionController;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.useractions.RemoveProfitCenterButton;
import com.calnolio.summa.client.sections.journal.formbe.useractions.AddBlockButton;
import com.calnolio.summa.client.sections.journal.formbe.useractions.FormDigitButton;
import com.calnolio.summa.client.viewconfig.BusinessEventColumnWidths;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_util.Util;

public class ProfitCenterForm extends AbstractBlockForm {
    /**
     * Keys for the toolbar groups fetched in updateFormButtonBarHandler. The column-config group
     * is requested with both flags false, the two modification groups with both flags true.
     */
    private static final String modifyBlocksToolBarGroupKey = "KEY_profitCenterFormModifyBocksToolBarGroup"; //$NON-NLS-1$
    private static final String modifyColumnsToolBarGroupKey = "KEY_profitCenterFormModifyColumnsToolBarGroup"; //$NON-NLS-1$

    private static final String columnConfigToolBarGroupKey = "KEY_profitCenterFormColumnConfigToolBarGroup"; //$NON-NLS-1$
    
    /**
     * Assigned only in doCreateFormViewContext. init, rebuildColumns and rebuildRows dereference
     * it, so the context must be created before any of them runs.
     */
    private ProfitCenterFormViewContext viewContext;
    private ProfitCenterFormData profitCenterFormData;

    
    /**
     * Leading label columns, reached through negative indices in getColumn. They are cleared and
     * refilled on every rebuildColumns.
     */
    private List rowLabelColumns = new ArrayList();
    /**
     * Profit-center value columns followed by one total column, each indexed by its position here.
     */
    private List columns = new ArrayList();
    /**
     * Flattened display rows from all blocks, rebuilt by rebuildRows whenever the block structure
     * changes.
     */
    private List rows = new ArrayList();

   
    /**
     * Keeps a typed reference to the same data object handed to the superclass, for the
     * profit-center specific calls below.
     */
    public ProfitCenterForm(ProfitCenterFormData profitCenterFormData) {
        super(profitCenterFormData);
        this.profitCenterFormData = profitCenterFormData;
    }

    /**
     * The context is built from the form parameter, and its action controller gets both the
     * context and this form, so user actions can call back into addProfitCenters,
     * removeProfitCenter and reorderColumns.
     */
    protected FormViewContext doCreateFormViewContext() {
        this.viewContext = new ProfitCenterFormViewContext(this.profitCenterFormData.getProfitCenterFormParameter());
        this.viewContext.setActionController(new ProfitCenterFormActionController(this.viewContext, this));
        return this.viewContext;
    }

    public void init(ClarkAppFrameViewConfig viewConfig) {
        super.init(viewConfig);
        
        
        // All eleven property names feed the same listener, which decides between a column rebuild
        // and a plain data refresh.
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("columnConfig",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("timeLevel",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("actualTimeLevel",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("enabledParameters",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("baseValuationLevel",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("bookingValuationLevel",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("refresh",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("labelWidth",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("digitConfig",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("month",this.propertyChangeListener); //$NON-NLS-1$
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("transactionCurrency",this.propertyChangeListener); //$NON-NLS-1$
        
        // rebuildRows reads getBlockList, so blocks must be initialised first; the selection is
        // set last, once rows and columns exist.
        initBlocks();
        rebuildColumns();
        rebuildRows();
       
        initSelectedBlock();
    }

    /**
     * Adds the digit button, the block add/remove/sort buttons and the profit-center add/remove
     * buttons to their groups, then lets the selected block contribute its own buttons; with no
     * selected block that last step is skipped.
     */
    public void updateFormButtonBarHandler(FormButtonBarHandler handler) {
        ToolBarGroup toolBarGroup;
        
        toolBarGroup = handler.getOrCreateToolBarGroup(columnConfigToolBarGroupKey, false, false);
        toolBarGroup.add(new FormDigitButton(this.viewContext));
        
        toolBarGroup = handler
                .getOrCreateToolBarGroup(modifyBlocksToolBarGroupKey, true, true);
        toolBarGroup.add(new AddBlockButton(this.viewContext,this));
        toolBarGroup.add(new AbstractBlockForm.RemoveBlockButton());
        toolBarGroup.add(new SortFormBlocksButton(this.viewContext,this));
        
        toolBarGroup = handler.getOrCreateToolBarGroup(modifyColumnsToolBarGroupKey,
                true, true);
        toolBarGroup.add(new AddProfitCenterButton(this.viewContext,this));
        toolBarGroup.add(new RemoveProfitCenterButton(this.viewContext,this));

        // The cast requires every block of this form to be a ProfitCenterFormBlock.
        ProfitCenterFormBlock block = (ProfitCenterFormBlock) getSelectedBlock();
        if (block != null) {
            block.updateFormButtonBarHandler(handler);
        }
    }

    /**
     * Chooses the cell to focus: the first label column whose parameter type is account or legal
     * entity partner, then the first block data row whose cell in that column has an editor.
     * Because rebuildColumns always puts the account column first, the column search stops at
     * index 0 once columns are built.
     */
    private FormSelectionController formSelectionController = new FormSelectionController() {
        public Cell getFocusRequestCell() {
            Column column = null;
            for (int i = 0; column == null && i < ProfitCenterForm.this.rowLabelColumns.size(); i++) {
                ProfitCenterFormParameterColumn col = (ProfitCenterFormParameterColumn) ProfitCenterForm.this.rowLabelColumns.get(i);
                if (Util
                        .equals(col.getParameterType(), "KEY_account")) column = col; //$NON-NLS-1$
                else if (Util.equals(col.getParameterType(),
                        "KEY_legalEntityPartner")) column = col; //$NON-NLS-1$
            }

            Row row = null;
            for (int i = 0; row == null && i < ProfitCenterForm.this.rows.size(); i++) {
                Row r = (Row) ProfitCenterForm.this.rows.get(i);
                if (r instanceof ProfitCenterFormBlockRowWrapper) {
                    if (r.getCell(column).getMetaData().getEditor(r.getCell(column)) != null) {
                        row = r;
                    }
                }
            }
            // With no editable data row, focus falls back to row 0, which is the leading empty row
            // of the first block when any block exists.
            if (row == null) {
                row = ProfitCenterForm.this.getRow(0);
            }
            // Column 0 is the first profit-center column, or the total column when no profit
            // center resolves.
            if (column == null) {
                column = ProfitCenterForm.this.getColumn(0);
            }

            return row.getCell(column);
        }

    };

    public FormSelectionController getFormSelectionController() {
        return this.formSelectionController;
    }
    
    /**
     * Counts only value and total columns; label columns are reported separately by
     * getRowLabelColumnCount.
     */
    public int getColumnCount() {
        return this.columns.size();
    }

    public int getRowLabelColumnCount() {
        return this.rowLabelColumns.size();
    }

    /**
     * Negative indices address label columns from the end, matching setIndex(i - size) in
     * rebuildColumns: with three label columns, -3 is account, -2 legal entity partner and -1 the
     * row label.
     */
    public Column getColumn(int i) {
        if (i < 0) {
            i += this.rowLabelColumns.size();
            return (Column) this.rowLabelColumns.get(i);
        } else {
            return (Column) this.columns.get(i);
        }
    }

    public int getRowCount() {
        return this.rows.size();
    }

    public Row getRow(int i) {
        return (Row) this.rows.get(i);
    }

    /**
     * Rows are rebuilt before the superclass notification, so anything reacting to it already sees
     * the new row list.
     */
    public void blockStructureChanged() {
        rebuildRows();
        super.blockStructureChanged();
    }

    /**
     * The argument indexes the data's profit-center list. That can differ from a form column
     * index, because rebuildColumns skips profit centers with no resolvable element.
     */
    public long getProfitCenter(int column) {
        return this.profitCenterFormData.getProfitCenter(column);
    }
    public ProfitCenterFormData getProfitCenterFormData()
    {
    	return this.profitCenterFormData;
    }
    public int getProfitCenterCount() {
        return this.profitCenterFormData.getProfitCenterCount();
    }
    
    /**
     * Views whose object id is already in the data are skipped. Each new one is passed the same
     * columnIdx, walking the array from last to first, and the columns are rebuilt once after the
     * loop.
     */
    public void addProfitCenters(IdentifiableView[] views,int columnIdx) {
        for (int i = views.length - 1; i >= 0; i--) {
            if (!this.profitCenterFormData.containsProfitCenter(views[i].getObjectID())) this.profitCenterFormData.addProfitCenter(views[i].getObjectID(), columnIdx);
        }
        rebuildColumns();
        fireFormStructureChanged();

    }

    /**
     * Every element of the set must be a ProfitCenterFormProfitCenterColumn, or the cast fails.
     * Removal goes by the profit center's object id, not by column position.
     */
    public void removeProfitCenter(Set columns) {
        Object[] pCCols = columns.toArray();
        for (int i = pCCols.length - 1; i >= 0; i--) {
            ProfitCenterFormProfitCenterColumn pCC = (ProfitCenterFormProfitCenterColumn) pCCols[i];
            this.profitCenterFormData.removeProfitCenter(pCC.getProfitCenter().getObjectID());
        }
        rebuildColumns();
        fireFormStructureChanged();
    }
    
    /**
     * The data reorders its profit centers from the given list; the columns are then rebuilt from
     * the new data order.
     */
    public void reorderColumns(List columns) {
        this.profitCenterFormData.reorderProfitCenters(columns);
        rebuildColumns();
        fireFormStructureChanged();
    }
    
    /**
     * Time level, enabled parameters and column config change which columns exist, so they need a
     * rebuild and a structure event. The other seven names only change displayed values and fire a
     * data change.
     */
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("timeLevel") || evt.getPropertyName().equals("actualTimeLevel")
                    || evt.getPropertyName().equals("enabledParameters") || evt.getPropertyName().equals("columnConfig")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            {
                rebuildColumns();
                fireFormStructureChanged();
            } else if (evt.getPropertyName().equals("refresh") ||//$NON-NLS-1$
                    evt.getPropertyName().equals("baseValuationLevel") ||//$NON-NLS-1$
                    evt.getPropertyName().equals("month") ||//$NON-NLS-1$
                    evt.getPropertyName().equals("labelWidth") ||//$NON-NLS-1$
                    evt.getPropertyName().equals("digitConfig") ||//$NON-NLS-1$
                    evt.getPropertyName().equals("bookingValuationLevel") ||//$NON-NLS-1$
                    evt.getPropertyName().equals("transactionCurrency") //$NON-NLS-1$
            ) {
                ProfitCenterForm.this.fireFormDataChanged();
            }
        }
    };

    /**
     * Rebuilds both column lists from scratch and registers widths with the column width
     * controller. Account and legal entity partner columns take their visibility flag from the
     * view context.
     */
    private void rebuildColumns() {
        this.rowLabelColumns.clear();

        ProfitCenterFormParameterColumn parameterColumn = new ProfitCenterFormParameterColumn("KEY_account",  //$NON-NLS-1$
                                                                                              this.viewContext.isShowAccountParameterAllways());
        rowLabelColumns.add(parameterColumn);
        getColumnWidthController().registerColumnType(parameterColumn,
                BusinessEventColumnWidths.ACCOUNT_COLUMN_WIDTH);

        parameterColumn = new ProfitCenterFormParameterColumn("KEY_legalEntityPartner", //$NON-NLS-1$
                                                              this.viewContext.isShowLegalEntityPartner());
        rowLabelColumns.add(parameterColumn);
        getColumnWidthController().registerColumnType(parameterColumn,
                BusinessEventColumnWidths.LEGAL_ENTITY_COLUMN_WIDTH);

        rowLabelColumns.add(new ProfitCenterFormRowLabelColumn(this.viewContext));

        // Gives label columns indices from -size to -1, e.g. -3, -2, -1 for the three added above,
        // which is what getColumn expects.
        for (int i = 0; i < rowLabelColumns.size(); i++) {
            ((ProfitCenterFormColumn) rowLabelColumns.get(i)).setIndex(i - rowLabelColumns.size());
        }

        List pccColumns = new ArrayList();

        this.columns.clear();
        
        
        // Scans back for the highest profit-center index whose element resolves. For four profit
        // centers with index 3 unresolvable, lastIdx is 2; if none resolve it ends at -1 and no
        // column is flagged as last.
        int lastIdx = this.profitCenterFormData.getProfitCenterCount() - 1;
        while (lastIdx >= 0 && ConsolidatableElementClientUtil.getConsolidatableElement(this.profitCenterFormData.getProfitCenter(lastIdx)) == null) lastIdx--;
        // Unresolvable profit centers get no column, so with data indices 0, 2, 3 resolvable the
        // form columns get indices 0, 1, 2.
        for (int i = 0; i < this.profitCenterFormData.getProfitCenterCount(); i++) {
            ConsolidatableElementTreeDataNode element = ConsolidatableElementClientUtil.getConsolidatableElement(this.profitCenterFormData.getProfitCenter(i));
            if (element != null) {
                // The last-column flag marks the last profit center that has a resolvable
                // element.
                ProfitCenterFormProfitCenterColumn pCC = new ProfitCenterFormProfitCenterColumn(element, i == lastIdx);

                pccColumns.add(pCC);
                addColumn(pCC);
            }
        }

        // The total column always comes last and receives exactly the profit-center columns built
        // in this pass.
        addColumn(new ProfitCenterFormTotalColumn(pccColumns));

    }

    /**
     * A column's index is its position in the columns list at the time it is added. Both value and
     * total columns get the value width; other column types get no width registration here.
     */
    private void addColumn(ProfitCenterFormColumn column) {
        column.setIndex(this.columns.size());
        this.columns.add(column);
        if (column instanceof ProfitCenterFormProfitCenterColumn) {
            getColumnWidthController().registerColumnType(column,
                    BusinessEventColumnWidths.VALUE_COLUMN_WIDTH);
        } else if (column instanceof ProfitCenterFormTotalColumn) {
            getColumnWidthController().registerColumnType(column,
                    BusinessEventColumnWidths.VALUE_COLUMN_WIDTH);
        }
    }

    /**
     * Each block contributes an empty row, a title row, another empty row and one wrapper per
     * block row, each tagged with its position. Two blocks with 2 and 1 rows give 3 + 2 + 3 + 1 =
     * 9 rows.
     */
    private void rebuildRows() {
        this.rows.clear();

        List blocks = getBlockList();
        for (int i = 0; i < blocks.size(); i++) {
            ProfitCenterFormBlock block = (ProfitCenterFormBlock) blocks.get(i);
            this.rows.add(BlockFormRow.getEmptyRow(block, this.rows.size()));
            this.rows
                    .add(new ProfitCenterFormTitleRow(block, this.rows.size(),
                            this.viewContext));
            this.rows.add(BlockFormRow.getEmptyRow(block, this.rows.size()));
            for (int j = 0; j < block.getRowCount(); j++) {
                ProfitCenterFormBlockRow bRow = block.getRow(j);
                // The same form parameter is read from the data for every wrapped row.
                ProfitCenterFormParameter profitCenterParam = this.profitCenterFormData.getProfitCenterFormParameter();
                this.rows
                        .add(new ProfitCenterFormBlockRowWrapper(block,this.rows.size(),bRow,viewContext, profitCenterParam));
            }
        }
    }

}
