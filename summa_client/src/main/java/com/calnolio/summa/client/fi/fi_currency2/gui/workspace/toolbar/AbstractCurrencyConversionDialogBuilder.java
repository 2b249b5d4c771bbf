/*
 * Provides the shared body of OK/Cancel dialogs that collect currency conversion tables, time
 * levels and a monthly period range, with subclasses adding a component above and rows below
 * through two abstract hooks. The constructor wires the conversion list editor, initGUI builds the
 * layout, seeds the time level list with the actual level and sets up the period chooser, and
 * getBuilder yields a dialog that activates the chooser on show and deactivates it on close. Edits
 * in either list editor repack the dialog, and time level edits also recompute the selectable
 * month range and move the selection into it. Subclasses read the results through the
 * package-level getters.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.toolbar;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.CalendarYearPeriodModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.CurrencyConversionSelectionField;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract builder for dialogs choosing currency conversion tables,
 * a time frame and, additional to that, time levels.
 */
public abstract class AbstractCurrencyConversionDialogBuilder {

    private final FormPanel rootPanel = new FormPanel(true);
    private final Data titleData;
    private final UIContext uiContext;
    /**
     * Time levels whose month ranges limit the period chooser; initGUI adds the actual time level
     * as the first entry.
     */
    private final List<TimeLevelTreeDataNode> timeLevels = new ArrayList<>();
    private final ListEditor currencyConversionEditor = new ListEditor();
    private final CurrencyConversionListModel conversionModel;
    /**
     * Chooser and model are assigned only in initGUI, so getSelectedMonthRange, updatePeriodRange
     * and the show/close callbacks need initGUI to have run first.
     */
    private PeriodRangeChooser periodRangeChooser;
    private PeriodRangeChooserModel periodRangeModel;

    protected OKCancelDialogBuilder getBuilder(@NotNull UIContext uiContext, AbstractCurrencyConversionDialogBuilder builder) {
        // The dialog shows rootPanel, so initGUI should have filled it beforehand; on show the
        // period chooser is activated before the framework's own show action runs, and on close it
        // is deactivated again.
        return OKCancelDialogBuilder.forOKCancel(uiContext)
                .owner(uiContext.getUiContainer())
                .content(rootPanel)
                .title(titleData)
                .onShow((Runnable r) -> builder.activateAndRun(r))
                .onClose(builder::deactivatePeriodChooser);
    }

    /*
     * konstruktor des builders
     */
    AbstractCurrencyConversionDialogBuilder(UIContext uiContext, @NotNull Data titleData) {
        this.titleData = titleData;
        this.uiContext = uiContext;
        conversionModel = new CurrencyConversionListModel(uiContext);
        currencyConversionEditor.setModel(conversionModel);
        currencyConversionEditor.setMoveAvailable(false);
        // Any change to the chosen conversion tables repacks the dialog so the grown or shrunk
        // list fits.
        currencyConversionEditor.addListViewModelEditorListener(this::repackDialog);
        // Adds a list action that fills the editor with every conversion table found in the
        // currency tree.
        currencyConversionEditor.addListEditorUserAction(new SelectAllAction(currencyConversionEditor, conversionModel));
    }

    /**
     * Gibt das Wurzel-Panel des Dialogs zurück.
     */
    protected final LNPanel getRootPanel() {
        return rootPanel;
    }

    @NotNull
    protected final Data getTitleData() {
        return titleData;
    }

    protected final UIContext getUiContext() {
        return uiContext;
    }

    final MonthRange getSelectedMonthRange() {
        return periodRangeModel.getSelectedMonthRange();
    }

    /**
     * Gibt die Liste der gewaehlten Waehrungstabellen zurueck.
     */
    final List<CurrencyConversionTreeDataNode> getCurrencyConversions() {
        return conversionModel.getList();
    }

    /**
     * Gibt die Liste der gewaehlten Datenebenen zurueck.
     */
    final List<TimeLevelTreeDataNode> getTimeLevels() {
        return timeLevels;
    }

    /**
     * True only after the user has removed every entry, since initGUI starts the list with one
     * time level.
     */
    final boolean hasNoTimeLevels() {
        return timeLevels.isEmpty();
    }

    /**
     * Hook for a component placed above the editors; returning null leaves that row out.
     */
    protected abstract Container createAdditionalTopComponent();

    /**
     * Hook for extra rows in the bottom panel; initGUI passes row 1 because row 0 holds the period
     * chooser.
     */
    protected abstract void addBottomComponents(FormLayout formLayout, int row);

    /**
     * Initialisiert die GUI-Elemente des Dialoges.
     */
    protected void initGUI() {
        // Seeding with the actual time level makes the initial month range come from that level.
        timeLevels.add(DimensionAccess.getInstance().getActualTimeLevel());

        TimeLevelSelectionField timeLevelSelectionField = new TimeLevelSelectionField();
        timeLevelSelectionField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED);
        LNCellFormat cellEditorFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        cellEditorFormat.setCellEditor(timeLevelSelectionField);
        ListEditor timeLevelEditor = new ListEditor(
                new SimpleListEditorModel(timeLevels, UIText.DE("Datenebenen"), cellEditorFormat, new LNTableCellType("abstractCurrencyTimeLevel")));
        timeLevelEditor.addListViewModelEditorListener(this::onTimeLevelsChanged);
        timeLevelEditor.setMoveAvailable(false);

        // The default month is the calendar month before the current one, converted to the
        // widget's month type.
        Month currentMonth = LisaTimeLegacyUtil.dataMonthToLisaMonth(ln.base_data.time.point.Month.current().previous());

        periodRangeModel = new DefaultPeriodRangeChooserModel(CalendarYearPeriodModel.monthly);
        // If the common range does not cover the default month, the range's last month is selected
        // instead; with no time levels the range stays null and the default month is kept.
        MonthRange commonRange = computeCommonMonthRange();
        if (commonRange != null && !commonRange.contains(currentMonth)) {
            currentMonth = commonRange.getLastMonth();
        }
        periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(commonRange, currentMonth, DeviantYear.calendarYear.getMonthPeriodicity()));
        periodRangeChooser = new PeriodRangeChooser(CalendarYearPeriodModel.monthly, periodRangeModel, PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TODAY);

        VerticalFormFlowLayout rootLayout = VerticalFormFlowLayout.createDefault(rootPanel);
        InnerFormPanel topPanel = new InnerFormPanel();
        FormLayout topPanelLayout = FormLayout.createEmbeddedDefault(topPanel);

        InnerFormPanel bottomPanel = new InnerFormPanel();
        FormLayout bottomPanelLayout = FormLayout.createEmbeddedDefault(bottomPanel);

        //Sicherstellen, dass die Ueberschriften gleich breit sind
        FormLayout.ColumnWidthController columnWidthController = new FormLayout.ColumnWidthController();
        // Column 0 of both panels shares one width controller so the captions in the top and
        // bottom panels line up.
        topPanelLayout.setColumnWidthController(0, columnWidthController);
        bottomPanelLayout.setColumnWidthController(0, columnWidthController);

        // Waehrungstabellen-Editor
        topPanelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Wechselkurstabellen:")), FormLayout.NORTHWEST);
        topPanelLayout.add(1, 0, currencyConversionEditor, FormPanel.NORTHWEST);

        // Datenebenen-Editor
        topPanelLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Datenebenen:")), FormLayout.NORTHWEST);
        topPanelLayout.add(1, 1, timeLevelEditor, FormLayout.NORTHWEST);

        // Lets the editor row shrink when space is short, and the top panel itself is registered
        // as a crunchable row below.
        topPanelLayout.setRowToCrunchIfNecessary(0, 100);

        // Zeitspannen-Auswahl
        bottomPanelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Zeitraum:")), FormLayout.LABEL_WEST);
        bottomPanelLayout.add(1, 0, periodRangeChooser, FormLayout.WEST);

        // sonstige Elemente
        addBottomComponents(bottomPanelLayout, 1);

        // zusammenbauen
        Container comp = createAdditionalTopComponent();
        // The optional subclass component goes first, then the editors, then the period range and
        // subclass rows.
        if (comp != null) {
            rootLayout.addRow(comp);
        }
        rootLayout.addCrunchableRow(topPanel, 50);
        rootLayout.addRow(bottomPanel);
    }

    @SuppressWarnings("unused")
    private void activateAndRun(Runnable midAction) {
        // Activating before running the show action means the chooser is live when the dialog
        // appears.
        periodRangeChooser.activate();
        midAction.run();
    }

    @SuppressWarnings("unused")
    private void deactivatePeriodChooser() {
        periodRangeChooser.deactivate();
    }

    /**
     * The period range is updated first so that the repack sizes the dialog with the new chooser
     * state.
     */
    private void onTimeLevelsChanged() {
        updatePeriodRange();
        repackDialog();
    }

    private void repackDialog() {
        // Looks up the enclosing XDialog of the root panel, so this only works once the panel sits
        // in a shown dialog.
        XDialog dialog = LNSwingUtilities.getXDialogAncestor(rootPanel);
        dialog.pack();
        dialog.ensureVisibility();
    }

    /**
     * Folds all time level month ranges into one via join, starting from the first level's range;
     * an empty list yields null.
     */
    private MonthRange computeCommonMonthRange() {
        MonthRange commonRange = null;
        for (TimeLevelTreeDataNode dn : getTimeLevels()) {
            if (commonRange == null) {
                //noinspection ConstantConditions
                commonRange = dn.getTimeLevelMonthRange();
            } else {
                commonRange = dn.getTimeLevelMonthRange().join(commonRange);
            }
        }
        return commonRange;
    }

    /**
     * Keeps the current selection if the recomputed range still contains it; otherwise picks the
     * previous calendar month if it lies inside, or else the nearer end of the range.
     */
    private void updatePeriodRange() {
        MonthRange commonRange = computeCommonMonthRange();
        // With no time levels there is no range to apply, so the chooser keeps its previous state.
        if (commonRange == null) {
            return;
        }

        MonthRange range;
        if (commonRange.contains(periodRangeModel.getSelectedMonthRange())) {
            range = periodRangeModel.getSelectedMonthRange();
        } else {
            Month currentMonth = LisaTimeLegacyUtil.dataMonthToLisaMonth(ln.base_data.time.point.Month.current().previous());
            if (commonRange.contains(currentMonth)) {
                range = currentMonth;
            } else {
                // If subtract counts months, a range January to June with a current month of
                // September gives a negative difference and selects June, while a range lying
                // wholly after the current month selects its first month.
                if (commonRange.getFirstMonth().subtract(currentMonth) < 0) {
                    range = commonRange.getLastMonth();
                } else {
                    range = commonRange.getFirstMonth();
                }
            }
        }
        // Range and selection are written back together, which also narrows what the user can pick
        // in the chooser.
        periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(commonRange, range, DeviantYear.calendarYear.getMonthPeriodicity()));
    }

    /**
     * List model for the conversion tables, holding its own list and sharing one cell format whose
     * editor is a conversion selection field for every cell.
     */
    private static final class CurrencyConversionListModel extends AbstractListEditorModel<CurrencyConversionTreeDataNode> {

        private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final List<CurrencyConversionTreeDataNode> currencyConversions = new ArrayList<>();

        private CurrencyConversionListModel(UIContext uiContext) {
            super(0, new LNTableCellType("currencyConversionCellType"));

            CurrencyConversionSelectionField conversionSelectionField = new CurrencyConversionSelectionField();
            conversionSelectionField.initSelectionFieldAndIncludeHyperLink(uiContext, (ClarkAppFrameViewConfig) uiContext.getAppFrameViewConfig().createCopy());
            cellFormat.setCellEditor(conversionSelectionField);
        }

        @Override
        public @NotNull Data getColumnLabel(int i, int j) {
            return UIText.DE("Wechselkurstabelle");
        }

        @Override
        public LNCellFormat getCellFormat(int i, int i1) {
            return cellFormat;
        }

        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return cellFormat;
        }

        /**
         * Rejects a table already in the list (by equals), which prevents duplicate rows from user
         * input.
         */
        @Override
        public boolean isMasterColumnValueInsertable(Object o) {
            CurrencyConversionTreeDataNode conversion = (CurrencyConversionTreeDataNode) o;
            return !currencyConversions.contains(conversion);
        }

        /**
         * Inserts at the given position without a duplicate check; that check is handled by
         * isMasterColumnValueInsertable.
         */
        @Override
        public void insertRow(int i, Object o) {
            getList().add(i, (CurrencyConversionTreeDataNode) o);
            fireModelChanged();
        }

        @Override
        protected List<CurrencyConversionTreeDataNode> getList() {
            return currencyConversions;
        }

        /**
         * The model has a single column, so the column index is ignored.
         */
        @Override
        public Object getValue(int row, int col) {
            return getList().get(row);
        }

        /**
         * Null values are ignored, and a row is replaced and listeners notified only when the
         * object IDs differ, so re-selecting the same table fires nothing.
         */
        @Override
        public void setValue(int row, int col, Object value) {
            if (value != null) {
                CurrencyConversionTreeDataNode oldValue = getList().get(row);
                CurrencyConversionTreeDataNode newValue = (CurrencyConversionTreeDataNode) value;
                if (oldValue.getObjectID() != newValue.getObjectID()) {
                    getList().set(row, newValue);
                    fireModelChanged();
                }
            }
        }

        /**
         * Walks the currency tree restricted by PartialTreeDataModel and appends every conversion
         * table not yet listed; existing rows stay in place and listeners are notified once at the
         * end.
         */
        private void loadAllCurrencies() {
            PartialTreeDataModel model = new PartialTreeDataModel(DimensionAccess.getInstance().getCurrency2TreeDataModel(), 1324L);
            collectConversionNodes(model.getRoot().getChildren());
            fireModelChanged();
        }

        /**
         * Recurses into folders; a node that is neither a folder nor a conversion table aborts the
         * walk with an IllegalStateException, leaving any tables added so far in the list.
         */
        private void collectConversionNodes(List<TreeDataNode> nodes) {
            for (TreeDataNode node : nodes) {
                if (node instanceof FolderTreeDataNode) {
                    collectConversionNodes(node.getChildren());
                } else if (node instanceof CurrencyConversionTreeDataNode) {
                    CurrencyConversionTreeDataNode conversion = (CurrencyConversionTreeDataNode) node;
                    if (!getList().contains(conversion)) {
                        getList().add(conversion);
                    }
                } else {
                    throw new IllegalStateException("snh - unexpected type "+node.getClass().getSimpleName());
                }
            }
        }
    }

    private static class SelectAllAction extends ListEditorUserAction {

        final CurrencyConversionListModel model;

        SelectAllAction(ListEditor listEditor, CurrencyConversionListModel model) {
            super(listEditor, UIText.DE("Alle auswählen"), Symbol.NIL,
                    null, true);
            this.model = model;
        }

        @Override
        protected void execute(ListEditorSelection listEditorSelection) {
            model.loadAllCurrencies();
        }

        @Override
        protected boolean isUsable(ListEditorSelection listEditorSelection) {
            return true;
        }

    }
}
