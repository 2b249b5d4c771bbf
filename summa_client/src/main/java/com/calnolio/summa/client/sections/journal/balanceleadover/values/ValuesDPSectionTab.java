/*
 * Detail panel tab that shows a sheet table driven by a SheetController, with an eliminate
 * hyperlink and a toolbar button that widens the visible month range. initDPSection builds the
 * SheetContext and the layout and initUI wires the buttons and hands the controller's sheet to the
 * table. activate and deactivate switch the controller on and off and add or remove one listener
 * for four section model properties. While the sheet updates, the focused cell is saved and then
 * restored if it still fits. The eliminate hyperlink is usable only while one column whose type is
 * the manual column type is selected; clicking it passes the selected month and the partner items
 * of the selected rows to the context.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover.values;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * DPSectionTab showing the balance lead over values.
 *
 */
public final class ValuesDPSectionTab extends DPSectionTab
{

    /**
     * Visible under the same toolbar rule as the add button; its usable state follows the table
     * selection, and outside changes to it are refused in shouldSetUsable.
     */
    private final LNHyperlink eliminateButton = new LNHyperlink( UIText.DE( "Restwerte eliminieren" ) );

    private final LNButton addColumnButton = LNButton.createToolbarButton( Text.NIL, Symbol.COLUMN_ADD_AFTER_16,
                Text.NIL );

    private final SheetTable sheetTable = new SheetTable();

    /**
     * Owns both the sheet shown in sheetTable and the SheetContext; every getSheetContext call in
     * this tab relies on initDPSection having set that context.
     */
    private final SheetController sheetController = new SheetController();

    /**
     * Set in initDPSection; activate and deactivate use it to add and remove the property
     * listener.
     */
    private DPSectionModel sectionModel;

    public ValuesDPSectionTab()
    {
        super( UIName.DE( "Werte" ) );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "boxing" )
    @Override
    public boolean shouldSetUsable(Usable component, boolean usable)
    {
        if (Util.equals( component, this.eliminateButton ))
        {
            // the eliminate button's usable state is managed by this tab, so the change is refused
            // and the state is refreshed here instead.
            refreshEliminateButton();
            return false;
        }
        else
        {
            return super.shouldSetUsable( component, usable );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initDPSection(DPSection dpSection)
    {
        this.sectionModel = dpSection.getDPSectionModel();
        // The context gets the section model, this controller and the detail panel context, and
        // the update listener is attached so that sheet rebuilds keep the focused cell.
        this.sheetController.setSheetContext( new SheetContext( this.sectionModel, this.sheetController,
            dpSection.getDetailPanelContext() ) );
        this.sheetController.setSheetUpdateListener( this.sheetUpdateListener );

        FormLayout formLayout = getContentPanelLayout();
        // Row 0 holds the two buttons side by side and row 1 holds the table across both columns;
        // column 1 and row 1 take any surplus space, so the buttons stay packed to the left while
        // the table grows.
        formLayout.add( 0, 0, this.eliminateButton, WEST );
        formLayout.add( 1, 0, this.addColumnButton, WEST );
        formLayout.add( 0, 1, 2, 1, this.sheetTable, BOTH_FILL );
        formLayout.addColumnToFillIfSpaceAvailable( 1 );
        formLayout.addRowToFillIfSpaceAvailable( 1 );

        // Selection changes drive the usable state of the eliminate hyperlink.
        this.sheetTable.getSelectionModel().addSelectionListener( this.selectionListener );

        // Preferred column widths are worked out automatically, with the second flag limiting that
        // to expanding columns.
        this.sheetTable.setAutoCalcPreferredColumnWidth( true );
        this.sheetTable.setAutoCalcPreferredColumnWidthOnlyExpand( true );

        this.sheetTable.setOpaque( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void activate()
    {
        // The controller is activated first, then the four properties are watched; a change of any
        // of them re-runs refreshEliminateButton. The same four names are removed in deactivate,
        // so both lists have to be kept in step.
        this.sheetController.activate();

        this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
            "LeadOverDeltaEnabled", this.propertyChangeListener );
        this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
            "LeadOverRuleEnabled", this.propertyChangeListener );
        this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
            "LeadOverManualEnabled", this.propertyChangeListener );
        this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
            "planStartValues", this.propertyChangeListener );
        // Aligns both buttons with the current state at once instead of waiting for the next
        // property event.
        refreshEliminateButton();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void deactivate()
    {
        this.sheetController.deactivate();

        this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
            "LeadOverDeltaEnabled", this.propertyChangeListener );
        this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
            "LeadOverRuleEnabled", this.propertyChangeListener );
        this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
            "LeadOverManualEnabled", this.propertyChangeListener );
        this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
            "planStartValues", this.propertyChangeListener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initUI()
    {
        this.eliminateButton.addActionListener( this.eliminateListener );
        this.addColumnButton.addActionListener( this.addColumnListener );
        // The table shows the controller's own sheet object, so later updates by the controller
        // appear in this table.
        this.sheetTable.setSheet( this.sheetController.getSheet() );
    }

    /**
     * Refreshes eliminate button.
     */
    private void refreshEliminateButton()
    {
        // Shown only while the tab is usable and the context asks for a toolbar; each refresh
        // resets it to unusable, and only a selection change onto the manual column makes it
        // usable again.
        this.eliminateButton.setVisible( isUsable() && this.sheetController.getSheetContext().showToolbar() );
        this.eliminateButton.setUsable( false );
        // The add column button is refreshed here too, as it follows the same visibility rule.
        refreshAddColumnButton();
    }

    /**
     * Refreshes add visible column button.
     */
    private void refreshAddColumnButton()
    {
        final boolean buttonVisible = isUsable() && this.sheetController.getSheetContext().showToolbar();
        this.addColumnButton.setVisible( buttonVisible );
        // Usable state and tooltip are updated only while the button is shown; a hidden button
        // keeps its last values.
        if (buttonVisible)
        {
            this.addColumnButton.setUsable( this.sheetController.getSheetContext().isAddVisibleColumnButtonUsable() );
            this.addColumnButton.setToolTipText( this.sheetController.getSheetContext().generateAddVisibleColumnButtonText() );
        }
    }

    /**
     * Listener for sheet updates.
     */
    private final SheetController.SheetUpdateListener sheetUpdateListener =
        new SheetController.SheetUpdateListener()
        {

            // Position of the focused cell saved in beforeUpdate; both stay null when no cell was
            // focused.
            private Integer focusedColumn;

            private Integer focusedRow;

            @Override
            public void beforeUpdate()
            {
                LNTableCell focusedCell = ValuesDPSectionTab.this.sheetTable.getSelectionModel().getSelection().getFocusedCell();

                if (focusedCell == null)
                {
                    this.focusedColumn = null;
                    this.focusedRow = null;
                }
                else
                {
                    this.focusedColumn = focusedCell.getColumn();
                    this.focusedRow = focusedCell.getRow();
                }
            }

            @Override
            public void afterUpdate()
            {
                // The saved cell is restored only when both coordinates exist and still fit the
                // rebuilt sheet; a focus on row 5 is dropped if the sheet now has 5 rows.
                if (this.focusedColumn != null && this.focusedRow != null
                    && this.focusedColumn.intValue() < ValuesDPSectionTab.this.sheetTable.getSheet().getColumnCount()
                    && this.focusedRow.intValue() < ValuesDPSectionTab.this.sheetTable.getSheet().getRowCount())
                {
                    ValuesDPSectionTab.this.sheetTable.getSelectionModel().setSelection(
                        new LNTableSelection( this.focusedRow.intValue(), this.focusedColumn.intValue() ), false, false );
                }
            }

        };

    /**
     * Listener for property changes on section model.
     */
    private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Any of the four watched properties leads to the same refresh of both buttons.
            refreshEliminateButton();
        }

    };

    /**
     * Selection listener for sheet table.
     */
    private final LNTableSelectionListener selectionListener = new LNTableSelectionListener()
    {

        @Override
        public void selectionWillChange(LNTableSelectionEvent event) throws SelectionVetoException
        {
        }

        @Override
        public void selectionChanged(LNTableSelectionEvent event)
        {
            // Recomputed on every change, so moving away from the manual column disables the
            // hyperlink again.
            ValuesDPSectionTab.this.eliminateButton.setUsable( isManualColumnSelected() );
        }

        /**
         * Determines whether currently selected column refers to {@link SheetContext#getManualColumnType} and not more.
         * 
         * @return true iff the currently selected column is the manual column
         */
        private boolean isManualColumnSelected()
        {
            // If the manual column type reports, for a null argument, that it does not show its
            // column, the hyperlink stays unusable whatever is selected.
            if (!ValuesDPSectionTab.this.sheetController.getSheetContext().getManualColumnType().showColumn( null ))
            {
                return false;
            }

            LNTableSelection selection = ValuesDPSectionTab.this.sheetTable.getSelectionModel().getSelection();

            // Selections over more than one column, such as columns 3 to 4, are rejected; one
            // column selected across many rows still passes.
            if ((selection == null) || (selection.getFirstSelectedColumn() != selection.getLastSelectedColumn()))
            {
                return false;
            }

            // Column label row 1 holds the column type objects, compared here by identity with the
            // manual type, while row 0 holds the months read by getSelectedMonth.
            ColumnLabels topColumnLabels =
                ValuesDPSectionTab.this.sheetController.getSheet().getColumnLabels( 1 );

            LabelCell labelCell = topColumnLabels.getLabelCell( selection.getFirstSelectedColumn() );
            return (labelCell != null)
                && (labelCell.getValue() == ValuesDPSectionTab.this.sheetController.getSheetContext().getManualColumnType());
        }

    };

    /**
     * Listener for add column button.
     */
    private final ActionListener addColumnListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Widens the visible month range in the context, then refreshes the add button so its
            // usable state and tooltip match the new range.
            ValuesDPSectionTab.this.sheetController.getSheetContext().incrementVisibleMonthRange();
            refreshAddColumnButton();
        }
    };

    /**
     * Listener for eliminate button.
     */
    private final ActionListener eliminateListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            LNTableSelection selection = ValuesDPSectionTab.this.sheetTable.getSelectionModel().getSelection();
            if (selection == null)
            {
                return;
            }

            // Nothing is eliminated while the context has no table content.
            if (!ValuesDPSectionTab.this.sheetController.getSheetContext().hasTableContent())
            {
                return;
            }

            // The month of the first selected column and the partner items of all selected rows go
            // to the context, after which update() rebuilds the sheet.
            ValuesDPSectionTab.this.sheetController.getSheetContext().eleminateDifferences(
                this.getSelectedMonth( selection ), this.getSelectedLegalEntityPartnerItems( selection ) );
            ValuesDPSectionTab.this.sheetController.update();
        }

        /**
         * Returns legal entity partner items selected by selection.
         * 
         * @param selection a selection
         * @return legal entity partner items selected by selection
         */
        private Set<LegalEntityPartnerItemTreeDataNode> getSelectedLegalEntityPartnerItems(LNTableSelection selection)
        {
            // Row i of the sheet is taken as the i-th item of this sorted list, so the sheet rows
            // have to follow the same order.
            List<LegalEntityPartnerItemTreeDataNode> entryItems =
                ValuesDPSectionTab.this.sheetController.getSheetContext().getSortedLegalEntityPartnerItems();
            Set<LegalEntityPartnerItemTreeDataNode> result = new HashSet<LegalEntityPartnerItemTreeDataNode>();

            // Every range of a multi-range selection counts, the set drops rows chosen twice, and
            // rows outside the list are skipped; with 3 items, rows 1 to 4 add items 1 and 2.
            for (int i = 0; i < selection.getRangeCount(); ++i)
            {
                LNTableCellRange range = selection.getRangeAt( i );
                int firstRow = range.getFirstPosition().getRow();
                int lastRow = range.getLastPosition().getRow();
                for (int row = firstRow; row <= lastRow; ++row)
                {
                    if (row >= 0 && row < entryItems.size())
                    {
                        result.add( entryItems.get( row ) );
                    }
                }
            }
            return result;
        }

        /**
         * Returns month represented by selected column.
         *
         * @param selection a selection
         * @return month represented by column selected by selection
         */
        private Month getSelectedMonth(LNTableSelection selection)
        {
            ColumnLabels topColumnLabels =
                ValuesDPSectionTab.this.sheetController.getSheet().getColumnLabels( 0 );

            Month result = null;
            int i = 0;
            // Walks left from the first selected column until a row 0 label cell holds a Month, so
            // a column without its own month label takes the nearest one to its left; a selection
            // at column 7 with its month at column 5 checks 7, 6, then 5.
            while (result == null)
            {
                int column = selection.getFirstSelectedColumn() - (i++);
                LabelCell labelCell = topColumnLabels.getLabelCell( column );
                result = (Month) labelCell.getValue();
            }
            return result;
        }
    };

}
