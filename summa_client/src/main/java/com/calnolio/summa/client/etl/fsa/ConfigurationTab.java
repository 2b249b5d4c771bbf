/*
 * Builds the general settings tab of an ETL process detail panel. It has three areas: a headline,
 * note and list editor for the processes to run; a second list editor for the ordered data
 * transformations; and two radio buttons plus a number field for the post-processing process
 * count. All widgets bind to the section's DPSectionModel: the list models work on the lists under
 * their model keys, the radio buttons write the boolean individualThreadsConfiguration, and the
 * number field copies its value into individualThreadsCount. A model listener shows the number
 * field only while individualThreadsConfiguration is true.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.summa.client.widgets.DataTransformationSelectionField;

import javax.swing.ButtonGroup;
import javax.swing.ScrollPaneConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;
import static ln.base_data.i18n.UIText.NIL;

/**
 * The tab panel with the general settings of an ETL process.
 *
 */
public class ConfigurationTab extends FormPanel {

    /**
     * Headline and note text come from the LabelMode passed to the constructor, so one tab class
     * serves both script and program processes.
     */
    private final LNLabel modeHeadline;
    private final MultiLineLabel modeNote;
    /**
     * Its model and hyperlink handler are supplied by the constructor rather than built here.
     */
    private final ListEditor processListEditor = new ListEditor();
    private final LNLabel transformationHeadline = LNLabel.createInnerHeadline(DE("Die folgenden Datentransformationen werden im Rahmen der Aktualisierung des CalnoLio.Financial Warehouse ausgef\u00fchrt:"));
    private final MultiLineLabel transformationNote = new MultiLineLabel(DE("Die Datentransformationen werden in der hier definierten Reihenfolge ausgef\u00fchrt."));
    private final ListEditor transformationListEditor = new ListEditor();
    private final LNLabel threadsHeadline = LNLabel.createInnerHeadline(DE("Anzahl der Betriebssystemprozesse f\u00fcr das Post-Processing festlegen"));
    private final MultiLineLabel threadsNote = new MultiLineLabel(DE("Die Daten\u00fcbernahme aus dem tempor\u00e4ren CalnoLio.Financial Warehouse in das persistente CalnoLio.Financial Warehouse kann auf mehrere Betriebssystemprozesse aufgeteilt werden."));
    private final LNRadioButton standardThreadsRadio = new LNRadioButton(DE("Standard (60 % der zur Verf\u00fcgung stehenden CPUs)"));
    private final LNRadioButton individualThreadsRadio = new LNRadioButton(DE("Individuell"));
    /**
     * Created in the constructor because its start value is read from the section model.
     */
    private final FormattedNumberField threadCountField;

    /**
     * Shared model of the enclosing detail panel section; the widgets on this tab read from or
     * write into it.
     */
    private final DPSectionModel sectionModel;

    /**
     * Constructs a new ConfigurationTab.
     */
    public ConfigurationTab(DPSection section, ListEditorModel listEditorModel, LabelMode labelMode) {
        // Passes NIL as title; the tab label shown to the user comes from getTitle.
        super(NIL, true);

        sectionModel = section.getDPSectionModel();

            // Initialize resources:
            this.modeHeadline = LNLabel.createInnerHeadline(labelMode.getHeadline());
            this.modeNote = new MultiLineLabel(labelMode.getNote());

            processListEditor.setModel(listEditorModel);
            // Hyperlinks in the process list navigate by OID within the section's detail panel
            // context.
            processListEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(section.getDetailPanelContext()));

            // Binds the transformation list to the list under dataTransformationNodes in the
            // section model.
            transformationListEditor.setModel(new DataTransformationListModel(sectionModel, "dataTransformationNodes"));

            // Both radio buttons share the key individualThreadsConfiguration: the standard button
            // stands for false, the individual button for true, and the ButtonGroup built in
            // buildLayout lets only one be selected.
            standardThreadsRadio.setModel(new PanelRadioButtonModel(sectionModel, "individualThreadsConfiguration", false));
            individualThreadsRadio.setModel(new PanelRadioButtonModel(sectionModel, "individualThreadsConfiguration", true));

            // The stored count becomes the field's start value; the field itself is given the
            // bounds 1.0 and 128.0.
            int threadCount = (int) section.getDPSectionModel().get("individualThreadsCount");
            threadCountField = new FormattedNumberField(new NaturalFormattedNumber(threadCount, true), 1.0, 128.0);
            // On each value change the number is stored as an int under individualThreadsCount, so
            // a new value of 4.0 is stored as 4. The model is then flagged as changed so the edit
            // counts as unsaved, and listeners of that key are notified.
            threadCountField.addPropertyChangeListener("value", (event) -> {
                if (event.getPropertyName().equals("value")) {
                    sectionModel.set("individualThreadsCount", ((Number) event.getNewValue()).intValue());
                    sectionModel.propHasChanged().set(true);
                    sectionModel.firePropertyChange("individualThreadsCount");
                }
            });
            // Keeps the count field in step with the radio choice: true from the model shows the
            // field, false hides it.
            section.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("individualThreadsConfiguration", (event) -> {
                setThreadCountVisible((boolean) event.getNewValue());
            });
            // Applies the stored setting once, because the listener above only reacts to later
            // changes.
            setThreadCountVisible((boolean) sectionModel.getValue("individualThreadsConfiguration"));

            // Runs last, after every final field has been assigned and bound.
            buildLayout();
    }

    @NotNull
    @Override
    public Data getTitle() {
        return DE("Allgemein");
    }

    /**
     * Places the widgets in an inner form panel inside a scroll pane that never scrolls sideways
     * and fills this tab. Rows 0 to 8 each span both columns; row 9 puts the individual radio
     * button in column 0 and the count field in column 1, which takes the spare width.
     */
    private void buildLayout() {
        InnerFormPanel contentPanel = new InnerFormPanel();
        LNScrollPane contentPanelScrollPane = LNScrollPane.createForInnerFormPanel(contentPanel);
        contentPanelScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        add(0, 0, contentPanelScrollPane, FormAlignment.BOTH_FILL);
        addRowToFillIfSpaceAvailable(0);
        addColToFillIfSpaceAvailable(0);

        FormLayout contentPanelLayout = FormLayout.createEmbeddedDefault(contentPanel);
        contentPanelLayout.add(0, 0, 2, 1, this.modeHeadline, BOTH_FILL);
        contentPanelLayout.add(0, 1, 2, 1, this.processListEditor, FormAlignment.HORIZONTAL_FILL);
        contentPanelLayout.add(0, 2, 2, 1, this.modeNote, FormAlignment.HORIZONTAL_FILL);
        contentPanelLayout.add(0, 3, 2, 1, this.transformationHeadline, BOTH_FILL);
        contentPanelLayout.add(0, 4, 2, 1, this.transformationListEditor, FormAlignment.HORIZONTAL_FILL);
        contentPanelLayout.add(0, 5, 2, 1, this.transformationNote, FormAlignment.HORIZONTAL_FILL);

        // The group makes the standard and individual buttons mutually exclusive.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(standardThreadsRadio);
        buttonGroup.add(individualThreadsRadio);
        contentPanelLayout.add(0, 6, 2, 1, this.threadsHeadline, BOTH_FILL);
        contentPanelLayout.add(0, 7, 2, 1, this.threadsNote, FormAlignment.HORIZONTAL_FILL);
        contentPanelLayout.add(0, 8, 2, 1, this.standardThreadsRadio, FormAlignment.HORIZONTAL_FILL);
        contentPanelLayout.add(0, 9, this.individualThreadsRadio, FormAlignment.LABEL_WEST);
        contentPanelLayout.add(1, 9, this.threadCountField);
        contentPanelLayout.addColumnToFillIfSpaceAvailable(1);

        contentPanelLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);

        // Larger gaps separate the transformation and thread groups, and a minor gap sits above
        // the individual radio row.
        contentPanelLayout.setVerticalGapBefore(this.transformationHeadline, FormGap.GAP_BETWEEN_ROWS);
        contentPanelLayout.setVerticalGapBefore(this.threadsHeadline, FormGap.GAP_BETWEEN_ROWS);
        contentPanelLayout.setVerticalGapBefore(this.individualThreadsRadio, FormGap.MINOR_GAP);
    }

    private void setThreadCountVisible(boolean visible) {
        threadCountField.setVisible(visible);
    }

    /**
     * Chooses the headline and note shown above the process list: SCRIPT for script processes,
     * PROGRAM for app processes.
     */
    public enum LabelMode {
        SCRIPT(
                DE("Die folgenden Skripte werden im Rahmen der Aktualisierung des CalnoLio.Financial Warehouse ausgef\u00fchrt:"),
                DE("Die Skripte werden in der hier definierten Reihenfolge ausgef\u00fchrt.")
        ),
        PROGRAM(
                DE("Die folgende Apps werden im Rahmen der Aktualisierung des CalnoLio.Financial Warehouse ausgef\u00fchrt:"),
                DE("Die Apps werden in der hier definierten Reihenfolge ausgef\u00fchrt.")
        );

        private final UIText headline;
        private final UIText note;

        LabelMode(@NotNull UIText headline, @NotNull UIText note) {
            this.headline = headline;
            this.note = note;
        }

        @NotNull
        UIText getHeadline() {
            return headline;
        }

        @NotNull
        UIText getNote() {
            return note;
        }
    }

    /**
     * Single-column list editor model over the IdentifiableView list held under the given path in
     * the panel model. Every cell uses one left-aligned traversable format whose editor is a data
     * transformation selection field, so rows are filled by picking a transformation.
     */
    private static class DataTransformationListModel extends AbstractPanelModelListEditorModel<IdentifiableView> {

        private final LNCellFormat traversableLeftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private DataTransformationListModel(PanelModel panelModel, String path) {
            super(panelModel, 0, path, new String[0]);

            DataTransformationSelectionField field = new DataTransformationSelectionField();
            field.initSelectionField();

            traversableLeftFormat.setCellEditor(field);
        }

        /**
         * One shared format instance serves all cells, including the empty insert row below.
         */
        @Override
        public LNCellFormat getCellFormat(int rowIndex, int colIndex) {
            return this.traversableLeftFormat;
        }

        @Override
        public void insertRow(int rowIndex, Object rowValue) {
            // Inserts at rowIndex, shifting later rows down, then fires a change so the editor
            // redraws; with rows [A, B], inserting C at 1 gives [A, C, B].
            this.getList().add(rowIndex, (IdentifiableView) rowValue);
            fireModelChanged();
        }

        @Override
        public boolean isMasterColumnValueInsertable(Object obj) {
            // Rejects a transformation already in the list, so each appears at most once; sameness
            // is decided by equals on the elements.
            return !getList().contains(obj);
        }

        @Override
        public Object getValue(int rowIndex, int colIndex) {
            // With one column the row's element itself is the cell value, and colIndex is ignored.
            return this.getList().get(rowIndex);
        }

        @Override
        public void setValue(int rowIndex, int colIndex, Object value) {
            // Replaces the row's entry in place; a value that is not an IdentifiableView makes the
            // cast throw ClassCastException.
            this.getList().set(rowIndex, (IdentifiableView) value);
            fireModelChanged();
        }

        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return this.traversableLeftFormat;
        }

        @NotNull
        @Override
        public Data getColumnLabel(int rowIndex, int colIndex) {
            // The same label is returned for every cell.
            return DE("Datentransformation");
        }
    }
}
