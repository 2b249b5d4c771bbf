/*
 * Builds the detail-panel configuration for an insert-values transformer: a tab with a
 * dimension-code list, two import checkboxes and an output-to-input mapping table, all backed by
 * one section model. The checkboxes write booleans into the model, and property-change listeners
 * on those properties refresh the mapping editor model. Changes to the "outputToInputMapping"
 * property resync the mapping panel. Edits to the dimension list refresh both the list and the
 * mapping model. The listeners added in the tab's constructor are removed in kill, so the two must
 * stay paired.
 */
package com.calnolio.summa.shared.parsers.lnscript.transformer;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionTab;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;
import com.calnolio.common.dom.script.sections.ConfigurationDPSectionTab;
import com.calnolio.common.dom.script.sections.pipeline.InputFixedOutputTab;
import com.calnolio.common.dom.script.sections.pipeline.transformers.AbstractTransformerDPSection;
import com.calnolio.common.dom.script.sections.pipeline.transformers.OutputToInputMappingListEditorModel;
import com.calnolio.common.dom.script.sections.pipeline.transformers.OutputToInputMappingPanel;
import com.calnolio.common.dom.script.util.InternalScriptUtil;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLNCellFormatFactory;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration class with GUI for InsertValueElement.
 */
public class InsertValueTransformerElementDPSection extends AbstractTransformerDPSection {

    /**
     * Creates the section and, in detail panel mode, inserts the configuration tab.
     *
     * @param uiContext        The {@link DOMUIContext}.
     * @param dpSectionModel   The {@link DOMDPSectionModel}.
     * @param mode             The {@link DOMGUIController.Mode}.
     * @param additionalOption Additional {@link DOMGUIController.Options}.
     */
    public InsertValueTransformerElementDPSection(DOMUIContext uiContext, DOMDPSectionModel dpSectionModel,
                                                  DOMGUIController.Mode mode, DOMGUIController.Options... additionalOption) {
        // The help ID ties this section to the insert-values transformer help page; the rest of
        // the setup comes from the superclass.
        super(uiContext, dpSectionModel, HelpID.create("ScriptDesigner.InsertValuesTransformer"), mode, additionalOption);

        // The configuration tab is created only in detail-panel mode; inserting it at index 0 puts
        // it before any tabs added by the superclass.
        if (mode.isDPSection()) {
            insertTab(0, new InsertValueConfigTab(uiContext, dpSectionModel));
        }

    }

    /**
     * Configuration tab with mapping panel for output/input fields and additional configuration options.
     */
    private class InsertValueConfigTab extends ConfigurationDPSectionTab {

        /**
         * This input-column cell format gets the column selection field as its editor in the
         * constructor, so input cells of the mapping table are picked from a combo of input column
         * names.
         */
        private LNCellFormat inputCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private ListSelectionField columnSelectionField = new ListSelectionField();

        private final OutputToInputMappingListEditorModel mappingModel;
        private final DimensionCodeListEditorModel dimensionModel;
        private final ListEditor dimensionEditor;
        private final MappingEditorPanel mappingPanel;
        private final LNCheckBox bookingTextsCheckBox;
        private final LNCheckBox currencyCheckBox;
        /**
         * Kept so that kill can remove the listeners from the same model they were added to.
         */
        private DOMDPSectionModel sectionModel;
        /**
         * Both listeners are stored in fields because removal needs the identical instances; a
         * lambda written again in kill would be a different object and would not match.
         */
        private final PropertyChangeListener mappingModelRefresh;
        private final PropertyChangeListener mappingPanelSync;

        /**
         * Initializes the tab and builds the layout.
         *
         * @param uiContext    The {@link DOMUIContext}.
         * @param dpSectionModel The {@link DOMDPSectionModel}.
         */
        private InsertValueConfigTab(DOMUIContext uiContext, DOMDPSectionModel dpSectionModel) {
            super(true);
            // Attaches the combo before any table can request the input format.
            inputCellFormat.setCellEditor(columnSelectionField);
            dimensionEditor = new ListEditor();
            bookingTextsCheckBox = new LNCheckBox(UIText.DE("Buchungstexte importieren"));
            currencyCheckBox = new LNCheckBox(UIText.DE("Transaktionsw\u00e4hrung importieren"));

            // Must be assigned before the models are built and before getInputData is called,
            // because both read sectionModel.
            sectionModel = dpSectionModel;

            mappingModel = new OutputMappingEditorModel(uiContext, sectionModel, "outputToInputMapping");
            dimensionModel = new DimensionCodeListEditorModel(sectionModel, "dimensionCodes");
            dimensionEditor.setModel(dimensionModel);

            mappingPanel = new MappingEditorPanel(mappingModel, true);

            // The combo choices are the column names of the "inputData" metadata as read here,
            // once, at construction; nothing in this tab refills them later.
            DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(InternalScriptUtil.getColumnNames(getInputData()));
            columnSelectionField.setModel(model);

            // One listener instance is shared by both checkbox properties, so toggling either
            // checkbox makes the mapping table redraw.
            mappingModelRefresh = e -> mappingModel.fireModelChanged();
            // The checkbox writes the model, and the model's property change then fires the
            // refresh; the checkbox does not refresh the mapping directly.
            bookingTextsCheckBox.addActionListener(e -> dpSectionModel.set("shouldImportBookingTexts", bookingTextsCheckBox.isSelected()));
            dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("shouldImportBookingTexts", mappingModelRefresh);
            currencyCheckBox.addActionListener(e -> dpSectionModel.set("shouldImportTransactionCurrency", currencyCheckBox.isSelected()));
            dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("shouldImportTransactionCurrency", mappingModelRefresh);
            // The layout is built before the first sync, so the mapping panel is already placed
            // when it syncs. Later mapping changes are then handled by the listener added below.
            buildLayout();
            mappingPanel.syncWithSimpleTableReport();
            mappingPanelSync = e -> mappingPanel.syncWithSimpleTableReport();
            dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("outputToInputMapping", mappingPanelSync);
        }

        @Override
        protected void kill() {
            // Removes the three registrations from the constructor; without this the section model
            // would keep calling into a discarded tab.
            sectionModel.getPropertyChangeFacade().removePropertyChangeListener("shouldImportBookingTexts", mappingModelRefresh);
            sectionModel.getPropertyChangeFacade().removePropertyChangeListener("shouldImportTransactionCurrency", mappingModelRefresh);
            sectionModel.getPropertyChangeFacade().removePropertyChangeListener("outputToInputMapping", mappingPanelSync);
        }

        /**
         * Builds the layout for the configuration tab.
         */
        private void buildLayout() {
            // The configuration form holds the dimension editor in the first row and the two
            // checkboxes below it.
            FormPanel configPanel = new FormPanel(UIText.DE("Konfiguration"), true);
            configPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Dimensionen:")), FormPanel.LABEL_WEST);
            configPanel.add(1, 0, dimensionEditor);
            configPanel.add(0, 1, bookingTextsCheckBox);
            configPanel.add(0, 2, currencyCheckBox);

            FormPanel mappingFormPanel = new FormPanel(UIText.DE("Zuordnung"), true);
            mappingFormPanel.add(0, 0, mappingPanel);

            InnerFormPanel contentPane = new InnerFormPanel();
            FormLayout layout = FormLayout.createEmbeddedDefault(contentPane);

            // The configuration panel sits above the mapping panel. The mapping panel takes spare
            // vertical space and is the row allowed to shrink when space runs short.
            layout.add(0, 0, configPanel, FormAlignment.BOTH_FILL);
            layout.add(0, 1, mappingFormPanel, FormAlignment.BOTH_FILL);
            layout.addColumnToFillIfSpaceAvailable(configPanel);
            layout.addRowToFillIfSpaceAvailable(mappingFormPanel);
            layout.setRowToCrunchIfNecessary(mappingFormPanel, 50);

            // Wraps the whole form so that it scrolls instead of clipping when the tab is small.
            LNScrollPane scrollPane = LNScrollPane.create(contentPane);
            scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());

            add(0, 0, scrollPane, FormAlignment.BOTH_FILL);
            addRowToFillIfSpaceAvailable(0);
            addColToFillIfSpaceAvailable(0);

            // Initial checkbox states come from the model after layout. The action listeners only
            // write the model when the user clicks.
            bookingTextsCheckBox.setSelected((Boolean) InsertValueTransformerElementDPSection.this.getDPSectionModel().get("shouldImportBookingTexts"));
            currencyCheckBox.setSelected((Boolean) InsertValueTransformerElementDPSection.this.getDPSectionModel().get("shouldImportTransactionCurrency"));
        }

        /**
         * Reads the input column metadata fresh from the model on each call.
         */
        private ColumnMetaData getInputData() {
            return (ColumnMetaData) sectionModel.get("inputData");
        }

        /**
         * Inner class for the mapping of output to input fields.
         */
        private class OutputMappingEditorModel extends OutputToInputMappingListEditorModel {

            private OutputMappingEditorModel(DOMUIContext uiContext, DOMDPSectionModel dpSectionModel, String property) {
                // Copy and paste is disabled for the mapping table cells.
                super(uiContext, dpSectionModel, property, LNTableCellType.NO_COPY_PASTE_SUPPORTED);
            }

            @Override
            protected LNCellFormat getInputFormat() {
                return inputCellFormat;
            }

            @Override
            protected Data getOutputColumnLabelName() {
                return UIText.DE("Ausgabe");
            }

            @Override
            protected Data getInputColumnLabelName() {
                return UIText.DE("Eingabe");
            }
        }

        /**
         * Inner class for managing dimension codes.
         */
        private class DimensionCodeListEditorModel extends AbstractPanelModelListEditorModel<String> {

            private DimensionCodeListEditorModel(PanelModel panelModel, String property) {
                super(panelModel, 0, LNTableCellType.STRING_CELL_TYPE, property, new String[0]);
            }

            /**
             * Rejects duplicates by code. With the list ["A"], a DimensionContainer whose code is
             * "A" or the plain string "A" is not insertable.
             */
            @Override
            public boolean isMasterColumnValueInsertable(Object value) {
                if (value instanceof DimensionContainer) {
                    return !getList().contains(((DimensionContainer) value).getCode());
                }
                return !getList().contains(value);
            }

            /**
             * Stores only codes: a DimensionContainer is reduced to its code, and a String is
             * stored as it is.
             */
            @Override
            public void insertRow(int index, Object value) {
                String aValue = null;
                if(value instanceof DimensionContainer) {
                    aValue = ((DimensionContainer) value).getCode();
                }
                else if (value instanceof String) {
                    aValue = (String) value;
                }
                getList().add(index, aValue);
                notifyChanged();
                fireModelChanged();
            }

            @Override
            public void removeRows(List<Integer> rows) {
                // Removing dimensions also resyncs the mapping panel, on top of the refresh that
                // notifyChanged performs.
                super.removeRows(rows);
                notifyChanged();
                mappingPanel.syncWithSimpleTableReport();
            }

            @Override
            public void moveRow(int atRow, int toRow) {
                super.moveRow(atRow, toRow);
                notifyChanged();
            }

            @Override
            public Object getValue(int rowIndex, int columnIndex) {
                return getList().get(rowIndex);
            }

            @Override
            public void setValue(int rowIndex, int columnIndex, Object aValue) {

                if(aValue instanceof DimensionContainer) {
                    getList().set(rowIndex, ((DimensionContainer) aValue).getCode());
                }
                else if (aValue instanceof String) {
                    getList().set(rowIndex, (String) aValue);
                }

                // The mapping panel is resynced only for these column indices; the other values
                // still update the list and fire refreshes.
                if (columnIndex == 0 || columnIndex == 4 || columnIndex == 3
                        || columnIndex == 7) {
                    mappingPanel.syncWithSimpleTableReport();
                }


                fireModelChanged();
                notifyChanged();
            }

            @Override
            public LNCellFormat getCellFormat(int row, int col) {
                return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT;
            }

            @Override
            public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
                return FinancialWarehouseLNCellFormatFactory.FORMAT_SELECT_DIMENSION_LEFT;
            }

            @Override
            @NotNull
            public Data getColumnLabel(int row, int col) {
                return UIText.DE("DimensionCode");
            }

            /**
             * Fires this list's change and then the mapping model's, so the mapping table reflects
             * the current dimension codes.
             */
            private void notifyChanged() {
                fireModelChanged();
                mappingModel.fireModelChanged();
            }
        }

        /**
         * Inner class for the panel managing the mapping of output to input fields.
         */
        private class MappingEditorPanel extends OutputToInputMappingPanel {

            private MappingEditorPanel(OutputToInputMappingListEditorModel editorModel, boolean drawTitle) {
                // No header orientation is used, and getHeadline returns Text.NIL, so no headline
                // text appears above the table.
                super(editorModel, drawTitle, HeaderOrientation.NONE);
            }

            @Override
            protected Data getHeadline() {
                return Text.NIL;
            }

            @Override
            protected ColumnMetaData getInputMetaData() {
                return (ColumnMetaData) sectionModel.get("inputData");
            }

            @Override
            protected List<OutputToInputMapping> getOutputToInputMappingList() {
                // The model value is cast unchecked to a mapping list; it is the same property
                // that the mapping editor model edits.
                return (List<OutputToInputMapping>) sectionModel.get("outputToInputMapping");
            }
        }

    }

    @Override
    protected DOMDPSectionTab createInputOutputTab(DOMUIContext uiContext, DOMDPSectionModel dpSectionModel) {
        return new InputFixedOutputTab(dpSectionModel, uiContext);
    }

}
