/*
 * Shows and edits the booking rows of one block of a default business event. showBlock or focusRow
 * set the block, and rebuildLists creates one ListEditor with a ConfigListEditorModel per list
 * key. editors, models, positionModelOIDs and focusListeners are parallel lists sharing the same
 * index per list. The display switches feed one ToolbarButtonSelectionContext and trigger a
 * rebuild; the position model and value column dialogs edit the block directly and then rebuild
 * through blockChanged. Focus moves in a list become a BlockDetailsContext for the historical rate
 * panel. registerListeners and unregisterListeners attach and detach all listeners as a pair and
 * may be called repeatedly.
 */
package com.calnolio.summa.client.sections.journal.defaultbe;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorFocusedRowListener;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.summa.client.sections.journal.defaultbe.dialogs.PositionModelOKCancelDialogCreator;
import com.calnolio.summa.client.sections.journal.defaultbe.dialogs.ValueColumnOKCancelDialogCreator;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.ColumnTypeWrapper;
import com.calnolio.summa.client.sections.journal.defaultbe.useractions.CalcDifferenceUserAction;
import com.calnolio.summa.client.sections.journal.defaultbe.useractions.comment.AddValueCommentUserAction;
import com.calnolio.summa.client.sections.journal.defaultbe.useractions.comment.RemoveValueCommentUserAction;
import com.calnolio.summa.client.sections.journal.wizard.BEWizardChooser;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.SubBlock;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The right side of the values tab of a default business event: the rows of the selected block,
 * one list editor per position model (the debit and credit sub blocks 1717/1818 and -1717/-1818
 * shown together as one ledger list), the switches for the optional columns, and below them the
 * historical rates of the focused booking value.
 */
final class BlockDetailsPanel extends FormPanel {

    /** The booking value the historical rate panel works on: the row, its value and the list model showing it. */
    static final class BlockDetailsContext {
        private final Row row;
        private final BookingValueContainer bookingValueContainer;
        private final ConfigListEditorModel configListEditorModel;

        BlockDetailsContext(@NotNull Row row, @NotNull BookingValueContainer bookingValueContainer,
                @NotNull ConfigListEditorModel configListEditorModel) {
            this.row = row;
            this.bookingValueContainer = bookingValueContainer;
            this.configListEditorModel = configListEditorModel;
        }

        Row getRow() {
            return row;
        }

        BookingValueContainer getBookingValueContainer() {
            return bookingValueContainer;
        }

        ConfigListEditorModel getConfigListEditorModel() {
            return configListEditorModel;
        }
    }

    /**
     * Passed to every list model and difference action, so the switch states reach every list.
     */
    private final ToolbarButtonSelectionContext selectionContext = new ToolbarButtonSelectionContext();
    private final LNCheckBox cumulatedCheckBox = new LNCheckBox(UIText.DE("Kumulierte Werte"), false);
    private final LNCheckBox profitCenterCheckBox = new LNCheckBox(UIText.DE("Profit-Center"), false);
    private final LNCheckBox partnerCheckBox = new LNCheckBox(UIText.DE("Partner"), false);
    private final LNCheckBox transactionTypeCheckBox = new LNCheckBox(UIText.DE("Bewegungsart"), false);
    private final LNCheckBox historicalRatesCheckBox = new LNCheckBox(UIText.DE("Historische Kurse"), false);
    private final FormPanel listsPanel = new FormPanel(UIText.DE("Buchungszeilen"), false);
    private final HistoricalRateDetailPanel historicalRatePanel = new HistoricalRateDetailPanel(UIText.DE("Historische Kurse"), true);
    private final LNLabel emptyLabel = LNLabel.createCaption(UIText.DE("Der Block enthält keine Buchungszeilen."));
    private final LNHyperlink positionModelsLink = new LNHyperlink(UIText.DE("Kontenhierarchien ein- und ausblenden"));
    private final LNHyperlink valueColumnsLink = new LNHyperlink(UIText.DE("Wertespalten bearbeiten"));
    private final LNHyperlink wizardLink = new LNHyperlink(UIText.DE("Assistent"));

    /**
     * Parallel to models, positionModelOIDs and focusListeners: index i in each belongs to the
     * same list, which focusChanged and removeEditorListeners rely on.
     */
    private final List<ListEditor> editors = new ArrayList<>();
    private final List<ConfigListEditorModel> models = new ArrayList<>();
    private final List<Long> positionModelOIDs = new ArrayList<>();
    private final List<ListEditorFocusedRowListener> focusListeners = new ArrayList<>();
    /** The actions of the lists, which change the block: offered while the panel is usable. */
    private final List<ListEditorUserAction> editorActions = new ArrayList<>();

    private DPSectionModel sectionModel;
    private DetailPanelContext detailPanelContext;
    private DPSection dpSection;
    @Nullable
    private BlockContainer block;
    /**
     * Tracks whether listeners are attached. It makes register and unregister idempotent and tells
     * rebuildLists whether the new editors need focus listeners.
     */
    private boolean listenersRegistered;

    private final ActionListener switchListener = e -> switchesChanged();
    /**
     * Currency and calculator events only refresh the existing models, since the columns stay the
     * same; the switches, by contrast, rebuild the lists.
     */
    private final PropertyChangeListener modelListener = e -> refreshLists();

    BlockDetailsPanel() {
        super(UIText.DE("Details"), true);
    }

    /**
     * Gives a new block its booking month, the first month of the time level (none without a time
     * level range), and the debit and credit sub blocks, as a new journal entry's block has them.
     */
    static void initBlockContainer(@NotNull BlockContainer block, @Nullable TimeLevelTreeDataNode timeLevel) {
        // No booking month is added without a time level or its month range, nor when the block
        // already has months.
        MonthRange range = timeLevel == null ? null : timeLevel.getTimeLevelMonthRange();
        if (range != null && block.getBookingMonthContainers().isEmpty()) {
            block.addBookingMonthContainer(new BookingMonthContainer(range.getFirstMonth()));
        }
        // The sub block OIDs are added on every call, whatever happened with the months.
        block.addPositionModelOID(1717L);
        block.addPositionModelOID(1818L);
    }

    void setSectionModel(@NotNull DPSectionModel sectionModel) {
        this.sectionModel = sectionModel;
    }

    void setDetailPanelContext(DetailPanelContext detailPanelContext) {
        this.detailPanelContext = detailPanelContext;
    }

    void setDPSection(DPSection dpSection) {
        this.dpSection = dpSection;
    }

    /** Lays the panel out; the section model must be set. */
    void initializeComponents() {
        FormPanel switches = new FormPanel(UIText.DE("Anzeige"), false);
        switches.add(0, 0, cumulatedCheckBox);
        switches.add(1, 0, profitCenterCheckBox);
        switches.add(2, 0, partnerCheckBox);
        switches.add(3, 0, transactionTypeCheckBox);
        switches.add(4, 0, historicalRatesCheckBox);
        switches.add(0, 1, positionModelsLink);
        switches.add(1, 1, valueColumnsLink);
        positionModelsLink.addActionListener(e -> choosePositionModels());
        valueColumnsLink.addActionListener(e -> editValueColumns());
        // - the entry's wizards fill its blocks
        switches.add(2, 1, wizardLink);
        wizardLink.addActionListener(e -> BEWizardChooser.choose(this, detailPanelContext, (DefaultBEDPSectionModel) sectionModel));
        // the last column takes the room left over, so where the room is short the link columns give theirs up to the boxes
        switches.addColToFillIfSpaceAvailable(4);
        add(0, 0, switches, HORIZONTAL_FILL);
        add(0, 1, listsPanel, BOTH_FILL);
        add(0, 2, historicalRatePanel, HORIZONTAL_FILL);
        addColToFillIfSpaceAvailable(0);
        addRowToFillIfSpaceAvailable(1);
        historicalRatePanel.setSectionModel(sectionModel);
        historicalRatePanel.setVisible(false);
    }

    private ClarkAppFrameViewConfig viewConfig() {
        return (ClarkAppFrameViewConfig) sectionModel.getContext().getAppFrameViewConfig();
    }

    private boolean isEditable() {
        // Counts as editable unless the section model holds a Boolean false; a missing or
        // non-Boolean value counts as editable.
        Object editable = sectionModel.get("isEditable");
        return !(editable instanceof Boolean) || (Boolean) editable;
    }

    /** Shows the rows of the block. */
    void showBlock(@Nullable BlockContainer block) {
        this.block = block;
        rebuildLists();
    }

    /** The keys of the lists shown: one per sub block, the debit and credit blocks joined as one ledger list. */
    private static List<Long> listKeys(BlockContainer block) {
        // The LinkedHashSet merges the paired OIDs into one key and keeps first-seen order. For
        // example, sub blocks 1717, 1818 and 42 give [CREDIT_DEBIT_KEY, 42].
        Set<Long> keys = new LinkedHashSet<>();
        for (Long oid : block.getSubBlockMap().keySet()) {
            if (oid == 1717L || oid == 1818L) {
                keys.add(BlockContainer.CREDIT_DEBIT_KEY);
            } else if (oid == -1717L || oid == -1818L) {
                keys.add(BlockContainer.AUTO_COMPLETE_KEY);
            } else {
                keys.add(oid);
            }
        }
        return new ArrayList<>(keys);
    }

    private void rebuildLists() {
        // Focus listeners are removed before editors is cleared, because removeEditorListeners
        // pairs each listener with the editor at the same index.
        removeEditorListeners();
        editors.clear();
        editorActions.clear();
        models.clear();
        positionModelOIDs.clear();
        listsPanel.removeAll();
        // With no block the lists panel stays empty; emptyLabel is not shown.
        if (block == null) {
            listsPanel.revalidate();
            listsPanel.repaint();
            return;
        }
        int y = 0;
        for (long oid : listKeys(block)) {
            // isEditable is read while the lists are built, so a later change to the section
            // model's flag takes effect at the next rebuild.
            ConfigListEditorModel model = new ConfigListEditorModel(oid, block, viewConfig(), selectionContext, sectionModel, isEditable());
            // the model's columns are built for the switches and the block's months
            model.refresh();
            ListEditor editor = new ListEditor();
            editor.setModel(model);
            editor.setAddAndRemoveAvailable(isEditable());
            editor.setMoveAvailable(isEditable());
            editor.setPrintAvailable(true);
            // New editors and actions take the panel's current usability; later setUsable calls
            // reach the actions through editorActions.
            editor.setUsable(isUsable());
            for (ListEditorUserAction action : new ListEditorUserAction[] {
                    new CalcDifferenceUserAction(block, oid, editor, model, sectionModel, selectionContext, true),
                    new AddValueCommentUserAction(block, oid, editor, model, sectionModel, detailPanelContext),
                    new RemoveValueCommentUserAction(block, oid, editor, model, sectionModel, detailPanelContext)}) {
                action.setEnabled(isUsable());
                editor.addListEditorUserAction(action);
                editorActions.add(action);
            }
            editors.add(editor);
            models.add(model);
            positionModelOIDs.add(oid);
            // the lists share the box's height, their tables taking what their rows leave
            listsPanel.add(0, y, editor, BOTH_FILL);
            listsPanel.addRowToFillIfSpaceAvailable(y++);
        }
        // emptyLabel appears only for a block with no sub blocks.
        if (editors.isEmpty()) {
            listsPanel.add(0, 0, emptyLabel, NORTHWEST);
        }
        listsPanel.addColToFillIfSpaceAvailable(0);
        // Before registerListeners runs, the new editors get no focus listener; registerListeners
        // adds them at that point.
        if (listenersRegistered) {
            addEditorListeners();
        }
        listsPanel.revalidate();
        listsPanel.repaint();
        // The focused row belonged to the old lists, so the rate panel is cleared.
        updateHistoricalRates(null);
    }

    /** Shows and hides the block's sub blocks as chosen in the dialog (the ledger's 1717 stands for its debit and credit blocks). */
    private void choosePositionModels() {
        if (block == null) {
            return;
        }
        ResultMap<String> result = PositionModelOKCancelDialogCreator.showDialog(detailPanelContext,
                new ArrayList<>(block.getSubBlockMap().keySet()), block.getFinancialArea());
        if (result.wasDialogCanceled()) {
            return;
        }
        // Choosing 1717 or -1717 also adds its partner 1818 or -1818, so both halves of a joined
        // list stay together. For example, [1717, 42] becomes {1717, 1818, 42}.
        Set<Long> chosen = new LinkedHashSet<>();
        for (long oid : result.<List<Long>>get("selectedPositionModelOIDs")) {
            chosen.add(oid);
            if (Math.abs(oid) == 1717L) {
                chosen.add(oid < 0 ? -1818L : 1818L);
            }
        }
        // OIDs not chosen are dropped from the block's sub block key set, then each chosen OID is
        // added to the block.
        block.getSubBlockMap().keySet().retainAll(chosen);
        chosen.forEach(block::addPositionModelOID);
        blockChanged();
    }

    /** Takes the booking months as edited in the dialog; the rows' values follow their months, those of removed months go. */
    private void editValueColumns() {
        TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) sectionModel.get("timeLevel");
        if (block == null || timeLevel == null) {
            return;
        }
        // Each current month is wrapped with its position, so the dialog's result tells which old
        // column a month came from.
        List<WrapperBookingMonthContainer> wrappers = new ArrayList<>();
        for (BookingMonthContainer month : block.getBookingMonthContainers()) {
            wrappers.add(new WrapperBookingMonthContainer(month, wrappers.size()));
        }
        ResultMap<String> result = ValueColumnOKCancelDialogCreator.showDialog(detailPanelContext, wrappers, timeLevel.getTimeLevelMonthRange());
        if (result.wasDialogCanceled()) {
            return;
        }
        List<WrapperBookingMonthContainer> chosen = result.get("selectedBookingMonthContainers");
        List<BookingMonthContainer> months = new ArrayList<>();
        Map<Integer, Integer> columnMapping = new HashMap<>();
        // Example: with three old months and a result of [old index 2, a wrapper with a negative
        // index], the first loop gives 0→2, 1→3, 2→4, placing every old column past the new ones.
        // The second loop maps old 2 to 0 and gives no entry for the negative index, leaving 0→2,
        // 1→3, 2→0 with two new months.
        for (int i = 0; i < wrappers.size(); i++) {
            columnMapping.put(i, chosen.size() + i);
        }
        for (WrapperBookingMonthContainer wrapper : chosen) {
            if (wrapper.getIndex() >= 0) {
                columnMapping.put(wrapper.getIndex(), months.size());
            }
            // The month list is rebuilt in the dialog's order, taking each chosen wrapper's month,
            // comment and group.
            BookingMonthContainer month = new BookingMonthContainer(wrapper.getMonth(), wrapper.getComment());
            month.setGroup(wrapper.getGroup());
            months.add(month);
        }
        block.adjustColumnIndexes(months, columnMapping);
        blockChanged();
    }

    private void blockChanged() {
        // Marks the entry changed before rebuilding, since the block was edited directly.
        sectionModel.propHasChanged().set(true);
        rebuildLists();
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
        // The block-changing actions are enabled and disabled together with the panel.
        editorActions.forEach(action -> action.setEnabled(usable));
    }

    private void refreshLists() {
        // Fires a change on each model without rebuilding the editors.
        for (ConfigListEditorModel model : models) {
            model.fireModelChanged();
        }
    }

    /** Shows the block of the focused row of the block list (-1: none). */
    @SuppressWarnings("unchecked")
    void focusRow(int row) {
        // A row of -1, a row out of range or a missing block list all show no block.
        List<BlockContainer> blocks = (List<BlockContainer>) sectionModel.get("blocks");
        showBlock(blocks != null && row >= 0 && row < blocks.size() ? blocks.get(row) : null);
    }

    private void addEditorListeners() {
        for (int i = 0; i < editors.size(); i++) {
            final int index = i;
            // index is captured so the listener reports which list moved; it stays valid until the
            // next rebuild replaces the listeners.
            ListEditorFocusedRowListener listener = focusedRow -> focusChanged(index, focusedRow);
            focusListeners.add(listener);
            editors.get(i).addListEditorFocusedRowListener(listener);
        }
    }

    private void removeEditorListeners() {
        // Bounded by both lists, so it never reads past either one.
        for (int i = 0; i < focusListeners.size() && i < editors.size(); i++) {
            editors.get(i).removeListEditorFocusedRowListener(focusListeners.get(i));
        }
        focusListeners.clear();
    }

    void registerListeners() {
        if (listenersRegistered) {
            return;
        }
        listenersRegistered = true;
        // The same switch and model listener instances are removed in unregisterListeners, which
        // removal by identity needs.
        for (LNCheckBox box : switchBoxes()) {
            box.addActionListener(switchListener);
        }
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("transactionCurrency", modelListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("CALCULATOR_IS_DONE", modelListener);
        addEditorListeners();
        historicalRatePanel.activateListeners();
    }

    void unregisterListeners() {
        if (!listenersRegistered) {
            return;
        }
        listenersRegistered = false;
        for (LNCheckBox box : switchBoxes()) {
            box.removeActionListener(switchListener);
        }
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("transactionCurrency", modelListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("CALCULATOR_IS_DONE", modelListener);
        removeEditorListeners();
        historicalRatePanel.deactivateListeners();
    }

    private LNCheckBox[] switchBoxes() {
        return new LNCheckBox[] {cumulatedCheckBox, profitCenterCheckBox, partnerCheckBox, transactionTypeCheckBox, historicalRatesCheckBox};
    }

    private void switchesChanged() {
        selectionContext.setShowCumulatedValues(cumulatedCheckBox.isSelected());
        selectionContext.setShowProfitCenterColumn(profitCenterCheckBox.isSelected());
        selectionContext.setShowLegalEntityPartnerColumn(partnerCheckBox.isSelected());
        selectionContext.setShowTransactionTypeColumn(transactionTypeCheckBox.isSelected());
        selectionContext.setShowHistoricalRatesPanel(historicalRatesCheckBox.isSelected());
        // the columns shown depend on the switches, so the lists are built anew
        rebuildLists();
    }

    private void focusChanged(int editorIndex, int focusedRow) {
        // Any focus that is not on a value column of an existing row clears the rate panel.
        if (focusedRow < 0 || block == null) {
            updateHistoricalRates(null);
            return;
        }
        ConfigListEditorModel model = models.get(editorIndex);
        int column = editors.get(editorIndex).getSelection().getFocusedColumn();
        Row row = rowAt(positionModelOIDs.get(editorIndex), focusedRow);
        if (row == null || column < 0) {
            updateHistoricalRates(null);
            return;
        }
        // The model translates the view column: only VALUE columns hold booking values, and
        // getMappedColumn gives the index into the row's booking values.
        ColumnTypeWrapper wrapped = model.getWrappedColumn(column);
        if (wrapped == null || wrapped.getColumnType() != ColumnTypeWrapper.ColumnType.VALUE) {
            updateHistoricalRates(null);
            return;
        }
        BookingValueContainer value = row.getBookingValueContainerAt(wrapped.getMappedColumn());
        updateHistoricalRates(value == null ? null : new BlockDetailsContext(row, value, model));
    }

    @Nullable
    private Row rowAt(long oid, int index) {
        // The joined lists read their rows from the block by index. A plain sub block gives null
        // for a missing sub block or an index past its last row.
        if (oid == BlockContainer.CREDIT_DEBIT_KEY) {
            return block.getCreditDebitRow(index);
        }
        if (oid == BlockContainer.AUTO_COMPLETE_KEY) {
            return block.getAutoCompleteRow(index);
        }
        SubBlock subBlock = block.getSubBlock(oid);
        return subBlock == null || index >= subBlock.getRows().size() ? null : subBlock.getRowAt(index);
    }

    private void updateHistoricalRates(@Nullable BlockDetailsContext context) {
        historicalRatePanel.setDetailContext(context);
        // Shown only with a focused booking value and the historical rates switch on; the context
        // is still passed on while the panel is hidden.
        historicalRatePanel.setVisible(context != null && selectionContext.showHistoricalRatesPanel());
        historicalRatePanel.updateView();
    }
}
