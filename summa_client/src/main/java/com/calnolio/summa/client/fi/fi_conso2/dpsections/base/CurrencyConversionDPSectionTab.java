/*
 * Tab that edits the list of currency conversion tables held under currencyConversions and shows a
 * red warning when the change needs the next reorganisation. It reads three more model values.
 * activeCurrencyConversionOIDs holds the object IDs of tables now in effect, and
 * newCurrencyConversionTables collects every table the user inserts or sets in the editor.
 * defaultProfitCenterContainer tells whether the legal entity is booked. Tables that would trigger
 * the warning are also shown in bold red in the list. initDPSection must run before activate,
 * since the warning check needs the section model it stores.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.CurrencyConversionSelectionField;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.DefaultProfitCenterContainer;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * This {@link DPSectionTab} edits the list of allowed currency conversion tables and
 * warns about changes that only take effect after the next database reorganisation.
 */
public final class CurrencyConversionDPSectionTab extends DPSectionTab {

    /**
     * One shared cell type, returned for every cell of the list.
     */
    private static final LNTableCellType currencyConversionCellType = new LNTableCellType("currencyConversionCellType");

    private final PanelLabel defaultCurrencyLabel;
    private final ListEditor conversionEditor;
    private final MultiLineLabel warningLabel;

    /**
     * Both fields are set in initDPSection. The inner list model reads detailContext while it is
     * built, so the context is stored before that model is created.
     */
    private DPSectionModel sectionModel;
    private DetailPanelContext detailContext;

    /**
     * Creates a new tab.
     */
    public CurrencyConversionDPSectionTab() {
        super(UIText.DE("Währungsumrechnung"));

        defaultCurrencyLabel = new PanelLabel();
        conversionEditor = new ListEditor();
        warningLabel = new MultiLineLabel(UIText.DE("Bitte beachten Sie, dass Ihre Änderungen an der Liste der erlaubten Wechselkurstabellen erst nach der nächsten Reorganisation der Datenbank wirksam werden! Sollten Sie Wechselkurstabellen entfernt haben, werden die entsprechenden historischen Kursfixierungen ebenfalls entfernt."));
    }

    public void initDPSection(final DPSection parent) {
        sectionModel = parent.getDPSectionModel();
        detailContext = parent.getDetailPanelContext();

        conversionEditor.setModel(new CurrencyConversionListEditorModel(sectionModel));
        defaultCurrencyLabel.setModelAndKey(sectionModel, "DefaultTransactionCurrency");

        // Each change of the list refreshes the warning immediately, in addition to the refresh on
        // activate.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("currencyConversions", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refreshWarningVisibility();
            }
        });
    }

    public void activate() {
        refreshWarningVisibility();
    }

    public void deactivate() {
        // do nothing
    }

    public void initUI() {
        warningLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        warningLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        add(0, 0, conversionEditor, FormLayout.BOTH_FILL);
        add(0, 1, warningLabel, FormLayout.HORIZONTAL_FILL);

        addColToFillIfSpaceAvailable(0);
        setColToCrunchIfNecessary(0, 0);
        setRowToCrunchIfNecessary(conversionEditor, 0);
    }

    @SuppressWarnings("unchecked")
    private void refreshWarningVisibility() {
        // The warning stays hidden for a legal entity that is not booked.
        boolean warningVisibility = false;

        // For a booked entity the warning shows when any listed table is flagged by
        // isWarningTable. Failing that, it shows when an active table no longer appears in the
        // list.
        if (isLegalEntityBooked2()) {
            List<CurrencyConversionTreeDataNode> tableList = (List<CurrencyConversionTreeDataNode>) sectionModel.get("currencyConversions");

            for (CurrencyConversionTreeDataNode ccNode : tableList) {
                if (ccNode != null && isWarningTable(ccNode)) {
                    warningVisibility = true;
                    break;
                }
            }

            if (!warningVisibility) {
                // Example: active OIDs {10, 20} with a list holding only the node for 10 give
                // true, because the node looked up for 20 is not in the list.
                Set<Long> currentTableList = (Set<Long>) sectionModel.get("activeCurrencyConversionOIDs");

                // an active table that was removed from the list also needs the warning
                warningVisibility = currentTableList.stream()
                        .filter(Objects::nonNull)
                        .anyMatch(oid -> !tableList.contains(
                        DimensionAccess.getInstance().getCurrency2TreeDataModel().getTreeDataNodeForOID(oid)));
            }
        }

        warningLabel.setVisible(warningVisibility);
    }

    private boolean isWarningTable(CurrencyConversionTreeDataNode ccNode) {
        Set<CurrencyConversionTreeDataNode> addedTableSet = (Set<CurrencyConversionTreeDataNode>) sectionModel.get("newCurrencyConversionTables");
        Set<Long> currentTableList = (Set<Long>) sectionModel.get("activeCurrencyConversionOIDs");

        // Cases: a newly added table that is not yet active warns only for a booked entity. A
        // newly added table that is already active does not warn. A table not newly added warns
        // exactly when it is not active.
        if (addedTableSet.contains(ccNode)) {
            if (!currentTableList.contains(ccNode.getObjectID())) {
                // When reached from refreshWarningVisibility the entity was just found booked;
                // getCellFormat reaches here without that check.
                return isLegalEntityBooked2();
            }
        } else {
            if (currentTableList.contains(ccNode.getObjectID())) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    private boolean isLegalEntityBooked2() {
        DefaultProfitCenterContainer defaultProfitCenterContainer
                = (DefaultProfitCenterContainer) sectionModel.get("defaultProfitCenterContainer");

        return defaultProfitCenterContainer.getBookingStateHolder().isLegalEntityBooked();
    }

    @SuppressWarnings("unchecked")
    private final class CurrencyConversionListEditorModel extends AbstractPanelModelListEditorModel<CurrencyConversionTreeDataNode> {

        private final LNCellFormat plainFormat;
        private final LNCellFormat highlightFormat;

        private CurrencyConversionListEditorModel(final PanelModel panelModel) {
            super(panelModel, 0, 1, currencyConversionCellType,
                    "currencyConversions",
                    new String[] {"activeCurrencyConversionOIDs", "defaultProfitCenterContainer"});

            plainFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

            // The cell editor is a multiple-selection currency conversion field built on a copy of
            // the context's view configuration.
            CurrencyConversionSelectionField selectionField = new CurrencyConversionSelectionField();
            selectionField.initSelectionFieldAndIncludeHyperLink(detailContext,
                    (ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig().createCopy());
            selectionField.setMultipleSelection(true);
            plainFormat.setCellEditor(selectionField);

            // Cloned after the editor is set on plainFormat, then given bold red text like the
            // warning label.
            highlightFormat = plainFormat.cloneFormat();
            highlightFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
            highlightFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        }

        @Override
        @NotNull
        public Data getColumnLabel(final int row, final int column) {
            return UIText.DE("Wechselkurstabelle");
        }

        public LNCellFormat getCellFormat(final int row, final int column) {
            CurrencyConversionTreeDataNode node = nodeAt(row);

            // Empty cells use the plain format; a listed table is highlighted when isWarningTable
            // flags it.
            if (node == null) {
                return plainFormat;
            } else {
                return isWarningTable(node) ? highlightFormat : plainFormat;
            }
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            // The master column of an empty row always gets the highlight format.
            return highlightFormat;
        }

        public LNTableCellType getCellType(final int row, final int column) {
            return currencyConversionCellType;
        }

        /**
         * Rejects a table whose transaction and display currency pair matches a table already in
         * the list, so an insert cannot add a second table for a listed pair.
         */
        public boolean isMasterColumnValueInsertable(final Object value) {
            CurrencyConversionTreeDataNode selectedCurrencyConversionTable = (CurrencyConversionTreeDataNode) value;

            for (CurrencyConversionTreeDataNode node : getList()) {
                if (isSameCurrencyPair(selectedCurrencyConversionTable, node)) {
                    return false;
                }
            }

            return true;
        }

        public boolean isRowRemovable(final int row) {
            return true;
        }

        public void insertRow(final int row, final Object value) {
            // The inserted table is also recorded as new, so isWarningTable treats it as added
            // until it becomes active.
            getList().add(row, (CurrencyConversionTreeDataNode) value);
            ((Set<CurrencyConversionTreeDataNode>) sectionModel.get("newCurrencyConversionTables")).add((CurrencyConversionTreeDataNode) value);
            fireModelChanged();
        }

        @Override
        public Object getValue(final int row, final int column) {
            return nodeAt(row);
        }

        @Override
        public void setValue(final int row, final int column, final Object value) {
            CurrencyConversionTreeDataNode oldValue = nodeAt(row);
            CurrencyConversionTreeDataNode newValue = (CurrencyConversionTreeDataNode) value;

            // A replacement with the same currency pair as the old table is ignored; otherwise it
            // is stored and recorded as new. Example: replacing a table for transaction currency 1
            // and display currency 2 with another 1-to-2 table changes nothing.
            if (!isSameCurrencyPair(newValue, oldValue)) {
                getList().set(row, newValue);
                ((Set<CurrencyConversionTreeDataNode>) sectionModel.get("newCurrencyConversionTables")).add(newValue);
                fireModelChanged();
            }
        }

        /**
         * Casts the raw list entry. It can be null, and callers such as getCellFormat check for
         * that.
         */
        CurrencyConversionTreeDataNode nodeAt(final int row) {
            return (CurrencyConversionTreeDataNode) getList().get(row);
        }

        boolean isSameCurrencyPair(CurrencyConversionTreeDataNode newValue, CurrencyConversionTreeDataNode oldValue) {
            // False when oldValue is null, so any value can fill an empty row; otherwise both
            // currency OIDs must match.
            return oldValue != null && newValue.getTransactionCurrencyOID() == oldValue.getTransactionCurrencyOID()
                    && newValue.getDisplayCurrencyOID() == oldValue.getDisplayCurrencyOID();
        }
    }
}
