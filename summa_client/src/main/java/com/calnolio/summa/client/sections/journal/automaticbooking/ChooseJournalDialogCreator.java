/*
 * Builds and runs an OK/Cancel dialog for copying a booking rule into other journals. The user
 * picks target accounting areas and time levels in two checkbox sheets, and can tick an option to
 * include all child positions. The checkbox columns store no values of their own: their formulas
 * read and write selectedTimeLevels and selectedAccountingAreas. Those two sets are the state
 * shared by the sheets, the select-all links, validation and the returned Result. Each time the
 * dialog is shown, both sheets are reloaded and only the selections that are still listed are
 * kept. On commit, endLoading runs only when validateSelection yields NIL.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_locale.BaseLocaleManager;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * Creator for the dialog that copies a booking rule into other journals by
 * selecting target accounting areas and time levels.
 */
public final class ChooseJournalDialogCreator {
    /** The table cell type for the checkboxes of the accounting area selection. */
    private static final LNTableCellType benCheckBoxCellType = new LNTableCellType("benCheckBox");
    /** The table cell type for the checkboxes of the time level selection. */
    private static final LNTableCellType timeLevelCheckBoxCellType = new LNTableCellType("timeLevelCheckBox");
    /** The content panel. The panel is set as dialog content. */
    private final LNPanel contentPanel = new LNPanel();
    /** The panel showing the time level selection */
    private final FormPanel timeLevelFormPanel =
            new FormPanel(UIText.DE("Datenebenen"), true);
    /** The panel showing the source nodes and the option for all child positions */
    private final FormPanel benefitFormPanel =
            new FormPanel(UIText.DE("Bezug"), true);
    /** The panel showing the accounting area selection */
    private final FormPanel accountingAreaFormPanel =
            new FormPanel(UIText.DE("Buchungskreise"), true);
    /** The sheet model for the list of time levels. */
    private final Sheet timeLevelSheet = new Sheet();
    /** The sheet table presenting the time level sheet. */
    private final SheetTable timeLevelSheetTable = new SheetTable(timeLevelSheet);
    /** The sheet model for the list of accounting areas. */
    private final Sheet accountingAreaSheet = new Sheet();
    /** The sheet table presenting the accounting area sheet. */
    private final SheetTable accountingAreaSheetTable = new SheetTable(accountingAreaSheet);
    /** The link for selecting all time levels at once. */
    private final LNHyperlink selectAllTimeLevelsLink =
            new LNHyperlink(UIText.DE("Alle Datenebenen wählen"));
    /** The link for selecting all accounting areas at once. */
    private final LNHyperlink selectAllAccountingAreasLink =
            new LNHyperlink(UIText.DE("Alle Buchungskreise wählen"));
    /**
     * Starts unticked, but adjustDialogOnShow ticks it each time the dialog is shown. Its state
     * after show returns becomes Result.isAllChildren.
     */
    private final LNCheckBox allChildrenCheckBox = new LNCheckBox(
            UIText.DE("Auch für alle untergeordneten Positionen und Konten"),
            false);
    /** Set containing the selected accounting areas. */
    private final Set<IdentifiableView> selectedAccountingAreas = new HashSet<>();
    /** Set containing the selected time levels. */
    private final Set<IdentifiableView> selectedTimeLevels = new HashSet<>();
    /**
     * Source accounting area: its general ledger OID limits which accounting areas are offered,
     * and validation compares it against a single selected accounting area.
     */
    private final FinancialAreaTreeDataNode sourceNode;
    /**
     * Validation compares this view against a single selected time level when checking whether the
     * source journal was chosen as the target.
     */
    private final IdentifiableView sourceView;
    /**
     * Copied in the constructor; the node names are listed in the dialog only when there is more
     * than one node.
     */
    private final TreeDataNode[] sourceNodes;
    /** Formula for the checkboxes in the time level sheet. */
    private final CellFormula timeLevelFormula = new CellFormula() {
        @Override
        public Object getValue(Cell refCell) {
            // The view sits in column 1 of the same row, because fillTimeLevelSheet adds the
            // checkbox column first and the view column second. Row 3, for example, shows ticked
            // exactly when the view in cell (3,1) is in selectedTimeLevels.
            IdentifiableView timeLevel = (IdentifiableView) timeLevelSheet.
                    getCell(refCell.getRowIndex(), 1).getValue();
            return selectedTimeLevels.contains(timeLevel) ? Boolean.TRUE : Boolean.FALSE;
        }

        // A null value counts as unticked. Returns false without firing when the set already
        // matches the requested state. Otherwise it adds or removes the view, fires a change for
        // the cell and returns true.
        public boolean setValue(Cell refCell, Object value) {
            IdentifiableView timeLevel = (IdentifiableView) timeLevelSheet.
                    getCell(refCell.getRowIndex(), 1).getValue();
            boolean bNewSelected = value != null && (Boolean) value;

            if (bNewSelected) {
                if (selectedTimeLevels.contains(timeLevel))
                    return false;
                selectedTimeLevels.add(timeLevel);
            } else {
                if (!selectedTimeLevels.contains(timeLevel))
                    return false;
                selectedTimeLevels.remove(timeLevel);
            }

            // Fires only after the set has changed, so the table repaints this checkbox from
            // getValue with the new state.
            timeLevelSheet.fireCurrentCell(refCell);
            return true;
        }
    };
    /** Formula for the checkboxes in the accounting area sheet. */
    private final CellFormula accountingAreaFormula = new CellFormula() {
        @Override
        public Object getValue(Cell refCell) {
            // Same row lookup as in timeLevelFormula: column 1 holds the accounting area that this
            // row's checkbox stands for.
            IdentifiableView accountingArea = (IdentifiableView) accountingAreaSheet
                    .getCell(refCell.getRowIndex(), 1).getValue();
            return selectedAccountingAreas.contains(accountingArea) ? Boolean.TRUE : Boolean.FALSE;
        }

        public boolean setValue(Cell refCell, Object value) {
            IdentifiableView accountingArea = (IdentifiableView) accountingAreaSheet
                    .getCell(refCell.getRowIndex(), 1).getValue();
            // Same rule as for time levels: null means unticked, and a request that changes
            // nothing returns false without an event.
            boolean bNewSelected = value != null && (Boolean) value;

            if (bNewSelected) {
                if (selectedAccountingAreas.contains(accountingArea))
                    return false;
                selectedAccountingAreas.add(accountingArea);
            } else {
                if (!selectedAccountingAreas.contains(accountingArea))
                    return false;
                selectedAccountingAreas.remove(accountingArea);
            }

            // Notifies the table only after selectedAccountingAreas was updated, so the
            // re-rendered checkbox reflects the set.
            accountingAreaSheet.fireCurrentCell(refCell);
            return true;
        }
    };

    /**
     * The constructor lays out the content, and the dialog calls adjustDialogOnShow when it opens
     * and validateAndCommit on OK. The Result is built after show returns, whether or not the
     * dialog was canceled, so callers must check isCanceled before using the selections.
     */
    public static Result showDialog(
            XComponent parentComp,  UIContext uiContext,
            FinancialAreaTreeDataNode sourceFinAreaNode, IdentifiableView counterBookingRuleContainerDelegate,
            TreeDataNode[] sourceNodes) {
        // The creator lives only for this call; the dialog content, both callbacks and the Result
        // all refer to this one instance's state.
        ChooseJournalDialogCreator dialogCreator = new ChooseJournalDialogCreator(uiContext, sourceFinAreaNode, counterBookingRuleContainerDelegate, sourceNodes);

        // @formatter:off
        XDialog dialog = DialogBuilder.forOKCancel(uiContext)
                .owner(parentComp.getXWindowOrNull())
                .title(UIText.DE("Buchungsregel in andere Journale übernehmen"))
                .content(dialogCreator.contentPanel)
                .onShow(dialogCreator::adjustDialogOnShow)
                .onCommit(dialogCreator::validateAndCommit)
                .create();
        // @formatter:on

        dialog.show();
        // Read after the dialog is gone, so the result holds the checkbox's final state, including
        // the tick set in adjustDialogOnShow.
        boolean doAllSuccessors = dialogCreator.allChildrenCheckBox.isSelected();
        return new Result(dialog.isCanceled(), doAllSuccessors, dialogCreator.selectedAccountingAreas,
                dialogCreator.selectedTimeLevels);
    }

    private ChooseJournalDialogCreator(
            UIContext uiContext, FinancialAreaTreeDataNode sourceFinAreaNode, IdentifiableView counterBookingRuleContainerDelegate,
            TreeDataNode[] sourceNodes) {
        // Copies the array itself, not the nodes in it, so later changes to the caller's array do
        // not change the list shown. A null array throws when its length is read.
        this.sourceNodes = Arrays.copyOf(sourceNodes, sourceNodes.length);
        sourceNode = sourceFinAreaNode;
        sourceView = counterBookingRuleContainerDelegate;
        // Only the layout is built here; the sheets stay empty until adjustDialogOnShow fills
        // them.
        buildLayout(uiContext);
    }

    @SuppressWarnings("unused")
    private void adjustDialogOnShow(@NotNull Runnable endLoading) {
        // Finds the dialog through the content panel, which only works once the panel has been
        // placed in the dialog, as it is by the time onShow runs.
        XDialog dialog = LNSwingUtilities.getXDialogAncestor(contentPanel);
        // Loads the sheet rows before pack, so pack measures the filled tables.
        refreshSelectionLists();
        dialog.pack();
        // Enforces a width of at least 470 and a height of at most 500. A packed size of 400 by
        // 620, for example, becomes 470 by 500, while 520 by 300 stays as it is.
        dialog.setSize(
                Math.max(dialog.getWidth(), 470),
                Math.min(dialog.getHeight(), 500));
        allChildrenCheckBox.setSelected(true);
        // Runs last, after the lists, the size and the checkbox are all set.
        endLoading.run();
    }

    @SuppressWarnings("unused")
    private void validateAndCommit(Runnable endLoading) {
        XDialog dialog = LNSwingUtilities.getXDialogAncestor(contentPanel);
        // An error is any non-NIL text; NIL means the selection is accepted.
        Data errorMessage = validateSelection(dialog);
        if (errorMessage.isNIL()) {
            endLoading.run();
        } else {
            // endLoading is not run on this path; the user sees the validation text under the
            // title for choosing a target journal.
            LNOptionPane.showErrorMessage(dialog, UIText.DE("Ziel-Journal wählen"), errorMessage);
        }
    }

    /**
     * Checks run in this order: the source-journal check first, then an empty accounting area set,
     * then an empty time level set. When both sourceNode and sourceView are null, no check runs at
     * all, so even empty selections pass.
     */
    private Data validateSelection(XDialog dialog) {
        if (sourceNode == null && sourceView == null)
            return UIText.NIL;

        // The source journal counts as the target only when the single selected accounting area
        // equals sourceNode and the single selected time level equals sourceView. Selecting areas
        // {A} with time levels {T, U}, for example, passes this check even if A and T are the
        // source.
        boolean finAreaIsTarget = isOnlySelectedView(sourceNode, selectedAccountingAreas);
        boolean timeLevelIsTarget = isOnlySelectedView(sourceView, selectedTimeLevels);
        if (finAreaIsTarget && timeLevelIsTarget) {
            return UIText.DE("Sie haben das Quell-Journal als Ziel-Journal selektiert!");
        }

        if (selectedAccountingAreas.isEmpty()) {
            return UIText.DE("Bitte wählen Sie mindestens einen Ziel-Buchungskreis!");
        } else if (selectedTimeLevels.isEmpty()) {
            return UIText.DE("Bitte wählen Sie mindestens eine Ziel-Datenebene!");
        } else {
            return UIText.NIL;
        }
    }

    /**
     * Returns true only when the set has exactly one element and that element equals the given
     * view. An empty set or a set of two or more gives false. The parameter, not the field of the
     * same name, is the view compared.
     */
    private boolean isOnlySelectedView(IdentifiableView sourceView, Set selectedViews) {
        Iterator it = selectedViews.iterator();
        if (selectedViews.size() > 1)
            return false;

        if (it.hasNext()) {
            IdentifiableView viewAsElement = (IdentifiableView) it.next();
            return viewAsElement.equals(sourceView);
        }
        return false;
    }

    /**
     * Refreshes the time level and accounting area sheets. The current
     * selection is kept for the accounting areas and time levels that
     * still exist.
     */
    private void refreshSelectionLists() {
        // Fetched fresh each time the dialog is shown; the boolean argument is passed through
        // unchanged.
        List timeLevelList = DimensionAccess.getInstance().
                getTimeLevelList(false);
        // Drops selected time levels that are no longer listed before the sheet is rebuilt, so the
        // ticks shown and the Result match the rows.
        selectedTimeLevels.retainAll(timeLevelList);
        fillTimeLevelSheet(timeLevelList);

        List benefitList = loadAccountingAreasForSource();
        // Locale-aware comparison of the display strings. The same reference short-circuits to 0
        // without calling toString.
        benefitList.sort((o1, o2) -> {
            if (o1 == o2)
                return 0;
            else
                return BaseLocaleManager.compareStrings(o1.toString(), o2.toString());
        });
        // Done after loading and sorting, so an area kept in the selection is always one of the
        // rows shown.
        selectedAccountingAreas.retainAll(benefitList);
        fillAccountingAreaSheet(benefitList);
    }

    private void fillTimeLevelSheet(List<TimeLevelTreeDataNode> timeLevelList) {
        // Rebuilds the sheet from scratch on every call, with column 0 as checkboxes driven by
        // timeLevelFormula and column 1 holding the views. The formula reads index 1, so the order
        // of the two addColumn calls must stay as it is.
        timeLevelSheet.clear();
        Column checkBoxCol = timeLevelSheet.addColumn();
        LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER
                .cloneFormat();
        // One checkbox instance serves as the editor and supplies the renderer for every row of
        // the column.
        LNCheckBox checkBoxPanel = new LNCheckBox();
        format.setCellEditor(checkBoxPanel);
        format.setCellRenderer(
                checkBoxPanel.getCellRenderer());
        checkBoxCol.setFormula(timeLevelFormula);
        checkBoxCol.setFormat(format);
        checkBoxCol.setColumnWidth(22);
        checkBoxCol.setCellType(timeLevelCheckBoxCellType);

        Column timeLevelCol = timeLevelSheet.addColumn();
        timeLevelCol.setFormat(
                LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());
        timeLevelCol.setColumnWidth(150);
        // Only the name column takes extra width; the checkbox column stays at 22.
        timeLevelCol.setColumnAdjustingWeight(1.0);

        for (IdentifiableView timeLevel : timeLevelList) {
            // Only the view cell gets a value; the checkbox cell in the same row gets its value
            // from the formula.
            timeLevelSheet.addRow().getCell(timeLevelCol.getColumnIndex()).setValue(timeLevel);
        }

        // Tells the table that rows and columns were replaced, so it re-lays out instead of only
        // repainting values.
        timeLevelSheet.fireSheetChanged();
    }

    private void fillAccountingAreaSheet(List<IdentifiableView> benefitList) {
        // Mirrors fillTimeLevelSheet: accountingAreaFormula reads column 1, so the checkbox column
        // must be added first.
        accountingAreaSheet.clear();
        Column checkBoxCol = accountingAreaSheet.addColumn();
        LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER
                .cloneFormat();
        LNCheckBox checkBoxPanel = new LNCheckBox();
        format.setCellEditor(checkBoxPanel);
        format.setCellRenderer(
                checkBoxPanel.getCellRenderer());
        checkBoxCol.setFormula(accountingAreaFormula);
        checkBoxCol.setFormat(format);
        checkBoxCol.setColumnWidth(22);
        // The cell type differs from the one in the time level sheet, which lets the two checkbox
        // columns be told apart.
        checkBoxCol.setCellType(benCheckBoxCellType);

        Column benefitCol = accountingAreaSheet.addColumn();
        benefitCol.setFormat(
                LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());
        benefitCol.setColumnWidth(150);
        benefitCol.setColumnAdjustingWeight(1.0);

        for (IdentifiableView benefit : benefitList) {
            // The list arrives already sorted from refreshSelectionLists, so the rows appear in
            // that order.
            accountingAreaSheet.addRow().getCell(benefitCol.getColumnIndex()).setValue(benefit);
        }

        // Fired after all rows are added, so the table refreshes once for the whole new content.
        accountingAreaSheet.fireSheetChanged();
    }

    private void buildLayout(UIContext uiContext) {
        // Wired here once; the handlers change only the selection sets and fire data changes, and
        // they do not rebuild the sheets.
        selectAllTimeLevelsLink.addActionListener(e -> selectAllTimeLevels());
        selectAllAccountingAreasLink.addActionListener(e -> selectAllAccountingAreas());

        timeLevelSheetTable.setOpaque(false);
        timeLevelSheetTable.getSelectionModel().setSelectionPolicy(3);
        timeLevelFormPanel.add(0, 0, timeLevelSheetTable,
                FormAlignment.BOTH_FILL);
        timeLevelFormPanel.add(0, 1, selectAllTimeLevelsLink,
                FormAlignment.CENTER);
        timeLevelFormPanel.setVerticalGapBefore(selectAllTimeLevelsLink,
                FormGap.MINOR_GAP);
        // Only the sheet cell grows with the panel, while the select-all link keeps its size below
        // the table.
        timeLevelFormPanel.addColToFillIfSpaceAvailable(0);
        timeLevelFormPanel.addRowToFillIfSpaceAvailable(0);
        timeLevelFormPanel.setRowToCrunchIfNecessary(0, 20);

        accountingAreaSheetTable.setOpaque(false);
        accountingAreaSheetTable.getSelectionModel().setSelectionPolicy(3);
        accountingAreaFormPanel.add(0, 0, accountingAreaSheetTable,
                FormAlignment.BOTH_FILL);
        accountingAreaFormPanel.add(0, 1, selectAllAccountingAreasLink,
                FormAlignment.CENTER);
        accountingAreaFormPanel.setVerticalGapBefore(selectAllAccountingAreasLink,
                FormGap.MINOR_GAP);
        accountingAreaFormPanel.addColToFillIfSpaceAvailable(0);
        accountingAreaFormPanel.addRowToFillIfSpaceAvailable(0);
        accountingAreaFormPanel.setRowToCrunchIfNecessary(0, 20);

        InnerFormPanel tablesPanel = new InnerFormPanel();
        FormLayout layout = FormLayout.createEmbeddedDefault(tablesPanel);
        // Time levels on the left and accounting areas on the right, with equal fill weights so
        // both panels share the width evenly.
        layout.add(0, 0, timeLevelFormPanel, FormAlignment.BOTH_FILL);
        layout.add(1, 0, accountingAreaFormPanel, FormAlignment.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0, 1.0);
        layout.addColumnToFillIfSpaceAvailable(1, 1.0);
        // When space is short, both panels shrink by the same amount instead of one giving way
        // first.
        layout.setCrunchAllEvenly(true);

        int row = 0;
        // The node list appears only for two or more source nodes. The row counter then moves the
        // checkbox down one row, so with a single node the checkbox sits in row 0.
        if (sourceNodes.length > 1) {
            LNScrollPane scrollPane = LNScrollPane.create(createNodeListComponent(uiContext));
            // Caps only the height at 200 and keeps the scroll pane's own maximum width, so a long
            // node list scrolls.
            scrollPane.setMaximumSize(new Dimension(scrollPane.getMaximumSize().width, 200));
            benefitFormPanel.add(0, row++, scrollPane, FormPanel.HORIZONTAL_FILL);
        }
        benefitFormPanel.add(0, row, 2, 1, allChildrenCheckBox, FormAlignment.HORIZONTAL_FILL);
        benefitFormPanel.addColToFillIfSpaceAvailable(0);

        VerticalFormFlowLayout vLayout = VerticalFormFlowLayout.createEmbeddedDefault(contentPanel);
        contentPanel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
        // The table row may shrink and fill the height, while the panel with the node list and
        // checkbox keeps its natural height below it.
        vLayout.addCrunchableAndFillableRow(tablesPanel, 20);
        vLayout.addRow(benefitFormPanel);
    }

    /**
     * Builds a bulleted list of the source node names as a document and shows it in a read-only
     * embedded HTML editor.
     */
    private Component createNodeListComponent(UIContext uiContext) {
        MediaDocument contentDocument = new MediaDocument();

        ListBlock listBlock = new ListBlock(false);
        for (TreeDataNode node : sourceNodes) {
            // Takes each name from getNameData, in array order.
            listBlock.addBullet(new ListBulletBlock(node.getNameData()));
        }
        contentDocument.addBlock(listBlock);

        SimpleMediaDocumentSource documentSource = new SimpleMediaDocumentSource();
        documentSource.setMediaDocument(contentDocument);
        return new EmbeddedHTMLEditor(uiContext, documentSource, new ReadOnlyHTMLEditorConfig());
    }

    private void selectAllTimeLevels() {
        // Re-fetches the list instead of reading the sheet rows. The set only grows here, so
        // selections made earlier stay.
        List timeLevels = DimensionAccess
                .getInstance().getTimeLevelList(false);
        selectedTimeLevels.addAll(timeLevels);
        // Only the data changed, not the structure, so the formulas are re-evaluated and every
        // checkbox repaints as ticked.
        timeLevelSheet.fireSheetDataChanged();
    }

    private void selectAllAccountingAreas() {
        // Loads and filters the same way as refreshSelectionLists, then adds every listed area to
        // the selection.
        List benefitList = loadAccountingAreasForSource();
        benefitList.sort((o1, o2) -> {
            if (o1 == o2)
                return 0;
            else
                return BaseLocaleManager.compareStrings(o1.toString(), o2.toString());
        });
        selectedAccountingAreas.addAll(benefitList);
        // Repaints the checkbox column from the updated set.
        accountingAreaSheet.fireSheetDataChanged();
    }

    private List<IdentifiableView> loadAccountingAreasForSource() {
        List<IdentifiableView> accountingAreaList = new ArrayList<>();
        // Collects the accounting areas from the shared data model into a new list. The two
        // boolean flags are passed as they stand.
        DimensionAccess.getInstance().getAccountingAreaDataModel().fillAccountingAreas(accountingAreaList, true, true);
        // Keeps only the areas with the same general ledger OID as sourceNode, so the targets
        // share the source's ledger. The cast requires every item to be a
        // FinancialAreaTreeDataNode; any other item would throw ClassCastException.
        accountingAreaList.removeIf(item -> {
            FinancialAreaTreeDataNode accountingArea = (FinancialAreaTreeDataNode) item;
            return accountingArea.getGeneralLedgerOID() != sourceNode.getGeneralLedgerOID();
        });
        return accountingAreaList;
    }

    /**
     * Carries the canceled flag from DialogResult, the all-children option and the two selection
     * sets.
     */
    public static final class Result extends DialogResult {
        private final boolean allChildren;
        private final Set<IdentifiableView> selectedAccountingAreas;
        private final Set<IdentifiableView> selectedTimeLevels;

        public Result(boolean canceled, boolean allChildren,
                Set<IdentifiableView> selectedAccountingAreas, Set<IdentifiableView> selectedTimeLevels) {
            super(canceled);
            this.allChildren = allChildren;
            // Collections.unmodifiableSet returns a read-only view of the creator's set, not a
            // copy, so callers cannot add to or remove from the selection through the Result.
            this.selectedAccountingAreas = Collections.unmodifiableSet(selectedAccountingAreas);
            this.selectedTimeLevels = Collections.unmodifiableSet(selectedTimeLevels);
        }

        public boolean isAllChildren() {
            return allChildren;
        }

        public Set<IdentifiableView> getSelectedAccountingAreas() {
            return selectedAccountingAreas;
        }

        public Set<IdentifiableView> getSelectedTimeLevels() {
            return selectedTimeLevels;
        }
    }
}
