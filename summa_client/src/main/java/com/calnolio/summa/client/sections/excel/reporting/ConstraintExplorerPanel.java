/*
 * Shows the placeholder keys of an ExcelReportingPlaceholderMap as a one-column sheet and lets the
 * user reorder them with up and down toolbar buttons, next to a print menu. setPlaceholders stores
 * the map and rebuilds the sheet from it; a move shifts the selected key inside that same map
 * object, rebuilds the sheet, sets the section model's changed flag and moves the selection along
 * with the key. Every selection change recomputes which move buttons are enabled. Only keys the
 * current license allows become rows, so the sheet can have fewer rows than the map has keys.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.excel.export.LNTableExcelExportTable;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.AbstractScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.ScalablePrintProperties;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractButton;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public final class ConstraintExplorerPanel extends FormPanel {

    /**
     * The sheet holds the rows, and the table displays it; refreshSheet rebuilds the rows from the
     * placeholders each time.
     */
    private Sheet sheet = new Sheet();
    private SheetTable sheetTable = new SheetTable(sheet);

    private LNButton moveUpButton = LNButton.createToolbarButton(Text.NIL, Symbol.ARROW_UP_16, UIText.DE("Nach oben"));
    private LNButton moveDownButton = LNButton.createToolbarButton(Text.NIL, Symbol.ARROW_DOWN_16, UIText.DE("Nach unten"));

    private DPSectionModel sectionModel;

    /**
     * Null until setPlaceholders is called; while null the sheet stays empty and both moves do
     * nothing. Moves change this map in place, so whoever passed it in sees the new order.
     */
    private ExcelReportingPlaceholderMap placeholders;

    /**
     * Only reacts after a change, to recompute the button states; it never vetoes a selection.
     */
    private LNTableSelectionListener selectionListener = new LNTableSelectionListener() {

        @Override
        public void selectionWillChange(LNTableSelectionEvent event) throws SelectionVetoException {
            // nothing to do

        }

        @Override
        public void selectionChanged(LNTableSelectionEvent event) {
            updateButtonStates();

        }
    };

    /**
     * Shared by both move buttons and dispatches on the event source.
     */
    private ActionListener buttonListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == moveUpButton) {
                movePlaceholderUp();
            } else if (e.getSource() == moveDownButton) {
                movePlaceholderDown();
            }
        }

    };

    /**
     * The layout is built before the first refresh; placeholders are still null then, so the sheet
     * starts empty.
     */
    public ConstraintExplorerPanel(UIContext uiContext, DPSectionModel sectionModel) {
        super(UIText.DE("Platzhalter"), false);

        this.sectionModel = sectionModel;

        initLayout(uiContext);

        refreshSheet();
    }

    /**
     * Passing null clears the sheet.
     */
    public void setPlaceholders(ExcelReportingPlaceholderMap placeholders) {
        this.placeholders = placeholders;

        refreshSheet();
    }

    public void addSelectionListener(LNTableSelectionListener listener) {
        sheetTable.getSelectionModel().addSelectionListener(listener);
    }

    public void removeSelectionListener(LNTableSelectionListener listener) {
        sheetTable.getSelectionModel().removeSelectionListener(listener);
    }

    /**
     * Casts the current cell's value to a key, which holds because refreshSheet fills every row
     * with a key; returns null when no cell is current.
     */
    public ExcelReportingPlaceholderKey getSelectedPlaceholder() {
        return sheetTable.getCurrentCell()
            .map(cell -> (ExcelReportingPlaceholderKey) sheet.getCell(cell).getValue())
            .orElse(null);
    }

    /**
     * Up needs a focused row above 0, down a focused row before the last one. Example: with 3 rows
     * and focus on row 2, up is enabled and down disabled; with focus on row 0 it is the other way
     * round.
     */
    void updateButtonStates() {
        LNTableSelection sel = sheetTable.getSelectionModel().getSelection();
        moveUpButton.setEnabled(sel.isSelected() && sel.getFocusedCell().getRow() > 0);
        moveDownButton.setEnabled(sel.isSelected() && sel.getFocusedCell().getRow() < (sheet.getRowCount() - 1));
    }

    private void initLayout(UIContext uiContext) {
        sheetTable.getSelectionModel().setSelectionPolicy(1);
        addSelectionListener(selectionListener);

        addSelectionListener(selectionListener);

        // Button listener
        moveUpButton.addActionListener(buttonListener);
        moveDownButton.addActionListener(buttonListener);

        // Layout the sheet table
        InnerFormPanel buttonBar = new InnerFormPanel();
        HorizontalFormFlowLayout buttonBarLayout = HorizontalFormFlowLayout.createForToolBarButtons(buttonBar);
        // The print button comes from a new PrintMenuAction, which keeps the button so its popup
        // can be placed beneath it.
        buttonBarLayout.addColumn(new PrintMenuAction(uiContext).createToolbarButton());
        buttonBarLayout.addColumn(moveDownButton);
        buttonBarLayout.addColumn(moveUpButton);

        FormLayout layout = FormLayout.createDefault(this);
        // Row 0 holds the button bar, filling horizontally; row 1 holds the table, filling both
        // ways and taking any spare height.
        layout.add(0, 0, buttonBar, FormPanel.HORIZONTAL_FILL);
        layout.add(0, 1, sheetTable, FormPanel.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(1);
    }

    private void refreshSheet() {
        // Clearing first means each refresh starts from an empty sheet; with no map, the sheet
        // gets not even the column label.
        sheet.clear();

        if (placeholders == null) {
            return;
        }

        // Text cell format
        LNCellFormat textCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        textCellFormat.setBorderStyle(3, LNCellBorderStyle.NONE);

        // Add column labels
        sheet.addColumnLabels().setValue(UIText.DE("Platzhalter"));

        // Text column
        Column textColumn = sheet.addColumn();
        textColumn.setColumnAdjustingWeight(1);
        textColumn.setFormat(textCellFormat);

        // Add placeholder keys
        final List<ExcelReportingPlaceholderKey> placeholderList = placeholders.getPlaceholders();

        // Rows follow the map's order, skipping keys the license hides; the license is fetched
        // again for each key.
        for (ExcelReportingPlaceholderKey placeholder : placeholderList) {
            if (isPlaceholderVisible(getAccessBridge().getLicense(), placeholder)) {
                sheet.addRow().setValue(placeholder);
            }
        }

        // Fired once after all rows are added, not per row.
        sheet.fireSheetChanged();
    }

    /**
     * Keys of type 1 are shown only when the license enables planning time levels; keys of any
     * other type are always shown.
     */
    private boolean isPlaceholderVisible(@NotNull final License license, final ExcelReportingPlaceholderKey placeholderKey) {
        switch (placeholderKey.getType()) {
            case 1:
                return license.isPlanningTimeLevelsEnabled();
            default:
                return true;
        }
    }

    /**
     * The current cell is read before the refresh because refreshSheet clears the sheet;
     * afterwards the selection is placed one row lower in the same column. Example: a key selected
     * in row 1 ends up selected in row 2.
     */
    private void movePlaceholderDown() {
        ExcelReportingPlaceholderKey placeholder = getSelectedPlaceholder();

        if (placeholder == null || placeholders == null) {
            return;
        }

        // Get current cell index
        Optional<LNTableCell> currentCellOpt = sheetTable.getCurrentCell();

        placeholders.shiftDown(placeholder);
        refreshSheet();
        updateButtonStates();

        // Mark the section as changed
        sectionModel.propHasChanged().set(true);

        if (currentCellOpt.isPresent()) {
            LNTableCell currentCell = currentCellOpt.get();
            LNTableSelection newSelection = new LNTableSelection(currentCell.getRow() + 1, currentCell.getColumn());
            sheetTable.getSelectionModel().setSelection(newSelection, true, false);
        }
    }

    /**
     * Mirror of movePlaceholderDown: after the shift and refresh, the selection moves one row up,
     * e.g. from row 2 to row 1.
     */
    private void movePlaceholderUp() {
        ExcelReportingPlaceholderKey placeholder = getSelectedPlaceholder();

        if (placeholder == null || placeholders == null) {
            return;
        }

        // Get current cell index
        Optional<LNTableCell> currentCellOpt = sheetTable.getCurrentCell();

        placeholders.shiftUp(placeholder);
        refreshSheet();
        updateButtonStates();

        // Mark the section as changed
        sectionModel.propHasChanged().set(true);

        if (currentCellOpt.isPresent()) {
            LNTableCell currentCell = currentCellOpt.get();
            LNTableSelection newSelection = new LNTableSelection(currentCell.getRow() - 1, currentCell.getColumn());
            sheetTable.getSelectionModel().setSelection(newSelection, true, false);
        }
    }

    /**
     * One title shared by the Excel export and the print header.
     */
    private Data getPlaceholderTitle() {
        return UIText.DE("Platzhalter");
    }

    /**
     * Toolbar action whose click opens a print popup menu anchored under its own button.
     */
    private final class PrintMenuAction extends ClientUserAction {

        private AbstractButton printButton;

        private PrintMenuAction(UIContext uiContext) {
            super(uiContext, UIText.DE("Drucken"), Symbol.PRINT_16);
            setTooltip(UIText.DE("Drucken"));
            setAccelerator(LNKeyStroke.PRINT);
            setAccelerationType(0);
        }

        @Override
        public AbstractButton createToolbarButton() {
            // Stores the created button, which doExecute needs to place the popup, so this must
            // run before the action is executed.
            printButton = super.createToolbarButton();
            return printButton;
        }

        @Override
        public void doExecute(ActionEvent e) {
            UserActionList menu = createPrintMenu();
            // The popup opens at x 0 and y equal to the button height, i.e. directly below the
            // button.
            PopupManager.showPopup(menu, printButton, 0, printButton.getHeight(), false);
        }

        /**
         * Built anew on each click: print, then save as graphic and copy to clipboard, then Excel
         * export of the sheet table. The three graphic actions share one print handler created for
         * this menu.
         */
        private UserActionList createPrintMenu() {
            UserActionList actionList = new UserActionList(UIText.DE("Drucken"), LNKeyStroke.PRINT);
            actionList.setSymbol(Symbol.PRINT_16);

            ConstraintPrintHandler scalablePrintHandler = new ConstraintPrintHandler();
            actionList.add(new LisaUserActions.PrintUserAction(getUIContext(), scalablePrintHandler, null));

            actionList.addSeparator();

            actionList.add(new LisaUserActions.SaveAsGraphicUserAction(getUIContext(), scalablePrintHandler));
            actionList.add(new LisaUserActions.CopyGraphicToClipboardUserAction(getUIContext(), scalablePrintHandler));

            actionList.addSeparator();

            actionList
                .add(new LisaUserActions.ExportToExcelUserAction(getUIContext(),
                    new LNTableExcelExportTable(sheetTable.getTable(), getPlaceholderTitle())));

            return actionList;
        }

    }

    /**
     * Supplies the sheet table as printable content with the placeholder title centered in the
     * header, and keeps the scalable print properties it is given; they are null until set.
     */
    private final class ConstraintPrintHandler extends AbstractScalablePrintHandler {

        private ScalablePrintProperties printProperties;

        @Override
        public PrintableComponent getPrintableComponent() {
            return sheetTable;
        }

        @Override
        public HeaderFooter getHeader() {
            HeaderFooter header = new HeaderFooter(true);
            header.setCenterComponent(new StringHeaderFooterPart(getPlaceholderTitle()));
            return header;
        }

        @Override
        public ScalablePrintProperties getScalablePrintProperties() {
            return printProperties;
        }

        @Override
        public void setScalablePrintProperties(ScalablePrintProperties printProperties) {
            this.printProperties = printProperties;
        }
    }

    /**
     * Same privileged lookup of the bridge singleton as in the other Excel classes.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
