/*
 * Form panel that edits a parser's dimension settings: import type, data level and valuation level
 * code lists, booking periods per year, and one adjustment level suffix per period above 12. The
 * constructor builds the import type choice and calls activate, which binds the list editors and
 * registers listeners on the section model, the period field and the checkbox. A change of
 * "internalParameters" rebuilds the layout, resyncs the suffix list and may apply default code
 * lists. A period or checkbox change only updates visibility and resyncs the suffixes. fillConfig
 * and setConfig move code lists and import type to and from the config, while the panel and the
 * suffix table model share the adjustmentLevelSuffixes list.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.parser.stagingarea.LNFWHImportType;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.etl.fsa.InternalParameters;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;
import static ln.base_data.i18n.UIText.iif;

/**
 * Panel fuer normale Konfiguration der LN-Script oder LN-Program Parser
 */

public class LNScriptParserGeneralPanel extends InnerFormPanel {

    /**
     * Shared by every panel instance and used for the editable suffix column; its StringField
     * editor is attached in the static initializer at the end of the class.
     */
    private static LNCellFormat suffixCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    /**
     * Assigned once in the static initializer and passed as the default cell type of every suffix
     * table model.
     */
    private static final LNTableCellType suffixCellType;

    /**
     * Supplies "internalParameters" and "parserID" for all visibility, validation and default
     * decisions, and carries the property change facade that activate registers on.
     */
    private final DPSectionModel sectionModel;

    private final LNLabel introLabel = LNLabel.createMenuLabel(DE("Folgende Daten werden importiert:"), true);

    private final LNLabel importTypeLabel = LNLabel.createCaption(DE("Importart:"));
    /**
     * Built in the constructor from getSupportedImportTypes, so a subclass can change which import
     * types are offered.
     */
    private final ListSelectionField importTypeField;

    private final LNLabel dataLevelLabel = LNLabel.createCaption(DE("Datenebenen:"));

    private final LNLabel valuationLevelLabel = LNLabel.createCaption(DE("Bewertungsebenen:"));

    private final ListEditor dataLevelEditor = new ListEditor();
    private final ListEditor valuationLevelEditor = new ListEditor();

    private final CodeListEditorModel dataLevelModel = new CodeListEditorModel(Text.valueOf("DataLevelCode"));
    private final CodeListEditorModel valuationLevelModel = new CodeListEditorModel(Text.valueOf("AdjustmentLevelCode"));

    private final LNLabel bookingPeriodsLabel = LNLabel.createCaption(DE("Buchungsperioden pro Jahr:"));
    private final FormattedNumberField bookingPeriodsField = new FormattedNumberField(new NaturalFormattedNumber(16L, true), 1.0, 366.0);

    private final MultiLineLabel periodsHint = new MultiLineLabel();
    private final LNCheckBox separatePeriodsCheckBox = new LNCheckBox();

    /**
     * Reads adjustmentLevelSuffixes directly, so any change to that list must be followed by
     * fireModelChanged for the table to show it.
     */
    private final BookingPeriodSuffixModel suffixListModel = new BookingPeriodSuffixModel();
    private final ListEditor suffixEditor = new ListEditor();

    private final LNLabel suffixHintLabel = new LNLabel(DE("Der Suffix wird an die Bezeichnung der Bewertungsebene in der Datenquelle angehangen."));

    /**
     * Mutated in place by syncAdjustmentLevelSuffixes, so a list passed to
     * setAdjustmentLevelSuffixList must support add, remove and clear; it stays sorted by period
     * because entries are only appended in ascending order.
     */
    private List<BookingPeriodAdjustmentLevelContainer> adjustmentLevelSuffixes = new ArrayList<>();

    /**
     * One listener serves two sources, the section model and the period field, and tells them
     * apart by property name first, then by source.
     */
    private PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The order matters here: the layout is rebuilt first, then visibility and suffixes
            // are settled, and the default code lists come last so they replace whatever lists an
            // LN parser without levels had.
            if (Util.equals(evt.getPropertyName(), "internalParameters")) {
                refreshUI();
                updateVisibility();
                syncAdjustmentLevelSuffixes();
                applyDefaultCodeLists();
            } else if (evt.getSource() == bookingPeriodsField) {
                updateVisibility();
                syncAdjustmentLevelSuffixes();
                // update hint
                periodsHint.setText(buildPeriodMessage(getBookingPeriods()));
                // With 13 the singular text is used; with 16 the plural text is built and "%1"
                // becomes 16.
                separatePeriodsCheckBox.setText(iif(getBookingPeriods() == 13).
                        thenDE("Periode 13 in separate Bewertungsebene importieren").
                        otherwise("Perioden 13 bis %1 in separate Bewertungsebenen importieren").
                        param("%1", getBookingPeriods()).build());
            }
        }
    };

    private ActionListener checkBoxListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the separate-periods checkbox is handled; other action sources are ignored.
            if (e.getSource() == separatePeriodsCheckBox) {

                // Bold font marks a selected checkbox, the same rule setAdjustmentLevelSuffixList
                // applies when it loads saved suffixes.
                if (separatePeriodsCheckBox.isSelected()) {
                    separatePeriodsCheckBox.setFont(LookAndFeel.FONT_STANDARD_BOLD);
                } else {
                    separatePeriodsCheckBox.setFont(LookAndFeel.FONT_STANDARD);
                }

                // Selecting fills the empty suffix list with periods 13 up to the current count,
                // and deselecting clears it.
                updateVisibility();
                syncAdjustmentLevelSuffixes();
            }
        }

    };

    /**
     * @param sectionModel die Model des Hauptreiters der Konfiguration
     */
    public LNScriptParserGeneralPanel(DPSectionModel sectionModel) {
        super();
        this.sectionModel = sectionModel;
        // Must be set before activate runs, because the listeners can trigger refreshUI, which
        // adds this field to the layout.
        importTypeField = new ListSelectionField(getSupportedImportTypes());
        // Binding and listening start immediately; deactivate removes exactly the three
        // registrations made here.
        activate();
    }

    public void activate() {
        bindEditors();
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("internalParameters", propertyListener);
        bookingPeriodsField.addPropertyChangeListener("value", propertyListener);
        separatePeriodsCheckBox.addActionListener(checkBoxListener);
    }

    public void deactivate() {
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("internalParameters", propertyListener);
        bookingPeriodsField.removePropertyChangeListener("value", propertyListener);
        separatePeriodsCheckBox.removeActionListener(checkBoxListener);
    }

    /**
     * Aggregiere Werte der Felder in der Konfigurationsinstanz
     *
     * @param configToFill Konfiguration
     */
    public void fillConfig(LNFWHParserDimensionConfig configToFill) {

        // LN specific settings
        configToFill.setTimeLevelList(dataLevelModel.getList());
        // The lists held by the two code list models are handed over directly as the time level
        // and adjustment level lists.
        configToFill.setAdjustmentLevelList(valuationLevelModel.getList());

        // standard settings (currently no gui)
        configToFill.setImportFinancialValues(true);
        // Financial values are always switched on and statistic values off; booking periods and
        // suffixes are not written here but are read through their own getters.
        configToFill.setImportStatisticValues(false);

        // importType
        configToFill.setImportType((LNFWHImportType) importTypeField.getSelectedItem());
    }

    /**
     * Setzt die anzuszeigende Konfiguration
     *
     * @param gc Konfiguration
     */
    public void setConfig(LNFWHParserDimensionConfig gc) {

        // transform codelists in table format
        dataLevelModel.setCodeList(gc.getTimeLevelList());
        // The given lists become the models' backing lists, which insertRow and setValue then
        // change in place.
        valuationLevelModel.setCodeList(gc.getAdjustmentLevelList());

        // set importType:
        importTypeField.getOriginalModel().setSelectedItem(gc.getImportType());

    }

    /**
     * Validiert die gesetzten Eigenschaften. Prueft dass Daten- bzw. Bewertungsebenen nicht leer sind,
     * ausser bei LN-Parsern, deren interne Parameter weder die jeweilige Ebene noch die zugehoerige Tabelle enthalten.
     * @throws ValidationException wenn keine Ebenen gesetzt wurden.
     */
    public void validateProperties() throws ValidationException {

        // ip is only dereferenced when isLnParser is true, because the || conditions below stop at
        // !isLnParser() for other parsers.
        InternalParameters ip = getInternalParameters();

        // Example: an LN parser whose parameters hold neither time level nor data level table may
        // keep an empty list; any other parser must give at least one entry. This is the same rule
        // that hides the editor in refreshUI.
        if (dataLevelModel.getList().isEmpty() && (!isLnParser() || ip.containsTimeLevel() || ip.containsDataLevelTable())) {
            throw new ValidationException(DE("Bitte geben Sie mindestens eine Datenebene an!"));
        }

        if (valuationLevelModel.getList().isEmpty() && (!isLnParser() || ip.containsValuationLevel() || ip.containsValuationLevelTable())) {
            throw new ValidationException(DE("Bitte geben Sie mindestens eine Bewertungsebene an!"));
        }

    }


    /**
     * Picks the hint for period 13 alone or, for any other count, a text with the range 13 to the
     * count filled in; it is only visible when the count exceeds 12.
     */
    private UIText buildPeriodMessage(int periods) {
        return iif(periods == 13).
                thenDE("Die Werte für die Periode 13 im Contoso.Ledger Store werden in " +
                        "den Contoso.Ledger Cube in die Periode 12 importiert (d.h. in den Dezember, " +
                        "wenn das Wirtschaftsjahr mit dem Kalenderjahr übereinstimmt).").
                otherwise("Die Werte für die Perioden 13 bis %1 im Contoso.Ledger Store werden in " +
                        "den Contoso.Ledger Cube in die Periode 12 importiert (d.h. in den Dezember, " +
                        "wenn das Wirtschaftsjahr mit dem Kalenderjahr übereinstimmt).").param("%1", periods).build();
    }

    /**
     * Aktualisiert die GUI (insb. abhaengig von den InternalParametern)
     */
    public final void refreshUI() {

        // Current layout row; each row++ moves on once a row's last component has been placed.
        int row = 0;

        InternalParameters ip = getInternalParameters();

        // Clearing first lets refreshUI run repeatedly without adding components twice.
        removeAll();

        // setting up message label
        periodsHint.setText(buildPeriodMessage(getBookingPeriods()));
        // setter separatePeriodsMessage accordingly
        separatePeriodsCheckBox.setText(iif(getBookingPeriods() == 13).
                thenDE("Periode 13 in separate Bewertungsebene importieren").
                otherwise("Perioden 13 bis %1 in separate Bewertungsebenen importieren").
                param("%1", getBookingPeriods()).build());

        // layout
        periodsHint.setFakePreferredSize(true, false);
        FormLayout layout = FormLayout.createEmbeddedDefault(this);

        layout.add(0, row++, 2, 1, introLabel);

        // Hook for subclasses to insert rows after the intro; it returns the next free row, and
        // the default adds none.
        row = addValueComponents(layout, row);

        layout.add(0, row, importTypeLabel, FormLayout.LABEL_WEST);
        layout.add(1, row++, importTypeField);

        layout.add(0, row, dataLevelLabel, FormLayout.LABEL_WEST);
        layout.add(1, row++, dataLevelEditor);

        layout.add(0, row, valuationLevelLabel, FormLayout.LABEL_WEST);
        layout.add(1, row++, valuationLevelEditor);

        // An editor is shown unless this is an LN parser whose internal parameters contain neither
        // the level nor its table, mirroring validateProperties and applyDefaultCodeLists.
        boolean dataLevelVisibility =  !isLnParser() || ip.containsTimeLevel() || ip.containsDataLevelTable();
        boolean adjustmentVisibility = !isLnParser() || ip.containsValuationLevel() || ip.containsValuationLevelTable();

        dataLevelLabel.setVisible(dataLevelVisibility);
        dataLevelEditor.setVisible(dataLevelVisibility);

        valuationLevelLabel.setVisible(adjustmentVisibility);
        valuationLevelEditor.setVisible(adjustmentVisibility);

        layout.add(0, row, bookingPeriodsLabel, FormLayout.LABEL_WEST);
        layout.add(1, row++, bookingPeriodsField, FormLayout.WEST);

        // Hint, checkbox, suffix table and suffix note sit in the value column, span two columns,
        // and are shown or hidden later by updateVisibility.
        layout.add(1, row++, 2, 1, periodsHint, FormLayout.HORIZONTAL_FILL);
        layout.add(1, row++, 2, 1, separatePeriodsCheckBox);

        layout.add(1, row++, 2, 1, suffixEditor, FormLayout.BOTH_FILL);
        layout.add(1, row, 2, 1, suffixHintLabel, FormLayout.BOTH_FILL);

        layout.addColumnToFillIfSpaceAvailable(1);
        layout.setRowToCrunchIfNecessary(suffixEditor, 50);

        // Since the components were just re-added, their visibility and the suffix rows are
        // settled against the current period count.
        updateVisibility();
        syncAdjustmentLevelSuffixes();

    }

    public int getBookingPeriods() {
        // Every visibility and sync decision reads the count here; a value above 12 means extra
        // periods exist.
        return bookingPeriodsField.getFormattedNumber().intValue();
    }

    public void setBookingPeriods(int periods) {
        bookingPeriodsField.setFormattedNumber(new FormattedNumber(periods, 0, false));
    }

    public List<BookingPeriodAdjustmentLevelContainer> getAdjustmentLevelSuffixList() {
        // Returns the live list that the suffix table edits, not a copy.
        return adjustmentLevelSuffixes;
    }

    /**
     * @param newList Liste der Anpassungssuffixe
     */
    public void setAdjustmentLevelSuffixList(List<BookingPeriodAdjustmentLevelContainer> newList) {
        // The suffix model reads this field on each access, so it follows the new list without
        // rebinding.
        this.adjustmentLevelSuffixes = newList;
        // Only a non-empty list changes the checkbox, which then becomes selected and bold; an
        // empty list leaves its state as it was. The list is not trimmed to the current period
        // count here.
        if (!adjustmentLevelSuffixes.isEmpty()) {
            separatePeriodsCheckBox.setSelected(!adjustmentLevelSuffixes.isEmpty());
            separatePeriodsCheckBox.setFont(adjustmentLevelSuffixes.isEmpty() ? LookAndFeel.FONT_STANDARD : LookAndFeel.FONT_STANDARD_BOLD);
        }

        // If the count is 12 or less this unselects and hides the checkbox but keeps the loaded
        // list until the next sync.
        updateVisibility();
        suffixListModel.fireModelChanged();
    }

    /**
     * Unterstuetzte Importtypen. Kann von SubKlassen ueberschrieben werden um weitere
     * Importtypen zu unterstuetzen.
     * @return List interessanter Importtypen.
     */
    protected List<LNFWHImportType> getSupportedImportTypes() {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
        // would throw.
        List<LNFWHImportType> importTypes = new ArrayList<>(Arrays.asList(LNFWHImportType.values()));
        importTypes.remove(LNFWHImportType.OPENING_BALANCE);
        return importTypes;
    }

    /**
     * Erlaubt das hinzufuegen von UI-Komponenten
     *
     * @param layout  das layout
     * @param currRow die aktuelle zeile
     */
    protected int addValueComponents(FormLayout layout, int currRow) {
        // The default adds nothing and returns the row unchanged.
        return currRow;
    }


    private void bindEditors() {
        dataLevelEditor.setModel(dataLevelModel);
        valuationLevelEditor.setModel(valuationLevelModel);
        suffixEditor.setModel(suffixListModel);
        // Suffix rows are derived from the period count, so the user may only edit them, not add,
        // remove or reorder them.
        suffixEditor.setAddAndRemoveAvailable(false);
        suffixEditor.setMoveAvailable(false);
    }

    private void updateVisibility() {
        boolean periodsMoreThan12 = getBookingPeriods() > 12;

        periodsHint.setVisible(periodsMoreThan12);
        separatePeriodsCheckBox.setVisible(periodsMoreThan12);

        // The checkbox is forced off when hidden, so the next sync clears the suffix list instead
        // of keeping stale rows.
        if (!periodsMoreThan12) {
            separatePeriodsCheckBox.setSelected(false);
        }
        // The table and its note appear only when extra periods exist and the user chose separate
        // levels for them.
        suffixEditor.setVisible(periodsMoreThan12 && separatePeriodsCheckBox.isSelected());
        suffixHintLabel.setVisible(periodsMoreThan12 && separatePeriodsCheckBox.isSelected());
    }

    /**
     * Sync adjustments level suffixes with booking periods and handle insertion.
     */
    private void syncAdjustmentLevelSuffixes() {

        if (separatePeriodsCheckBox.isSelected()) {
            int bookingPeriods = getBookingPeriods();

            // Example: with 16 periods and an empty list, i runs 1 to 4 and adds periods 13, 14,
            // 15 and 16.
            if (adjustmentLevelSuffixes.isEmpty()) {
                // 1 --> 16, add periods 13 till 16
                for (int i = 1; i <= bookingPeriods - 12; i++) {
                    // add period
                    adjustmentLevelSuffixes.add(new BookingPeriodAdjustmentLevelContainer(12 + i));
                }
                suffixListModel.fireModelChanged();

            } else {
                // * --> 1, delete periods above 12
                // 12 --> 13, add periods 13 till 13
                // 12 --> 16, add periods 13 till 16

                int lastPeriod = adjustmentLevelSuffixes.get(adjustmentLevelSuffixes.size() - 1).getBookingPeriod();

                // lastPeriod is the highest period held, because entries are appended in ascending
                // order.
                if (bookingPeriods <= 12) {
                    adjustmentLevelSuffixes.clear();

                } else if (lastPeriod < bookingPeriods) {
                    // add additional period
                    for (int i = lastPeriod + 1; i <= bookingPeriods; i++) {
                        // add period
                        adjustmentLevelSuffixes.add(new BookingPeriodAdjustmentLevelContainer(i));
                    }
                    suffixListModel.fireModelChanged();

                } else if (lastPeriod > bookingPeriods) {
                    // delete periods; loop from _end_!
                    for (int i = adjustmentLevelSuffixes.size() - 1; i >= bookingPeriods - 12; i--) {
                        // Example: list 13 to 16 (size 4) and a new count of 14: indexes 3 and 2
                        // are removed, leaving 13 and 14; going backwards keeps the lower indexes
                        // valid.
                        adjustmentLevelSuffixes.remove(i);
                    }
                    suffixListModel.fireModelChanged();
                }
            }

        } else {
            // Unchecked means no separate levels, so all suffix rows are dropped.
            adjustmentLevelSuffixes.clear();
        }

    }

    private boolean isLnParser() {
        // The parser is LN when the section's "parserID" matches either the LN script or the LN
        // program meta info by string.
        return Util.equals(sectionModel.get("parserID").toString(), SuSaParserMetaInfo.LN_SCRIPT_PARSER_META_INFO.toString()) ||
                Util.equals(sectionModel.get("parserID").toString(), SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.toString());
    }

    /**
     * Runs only on an "internalParameters" change and replaces a code list only for LN parsers
     * lacking that level and its table, using "Actual" and "LocalGAAP".
     */
    private void applyDefaultCodeLists() {
        InternalParameters ip = getInternalParameters();

        if (isLnParser() && !ip.containsTimeLevel() && !ip.containsDataLevelTable()) {
            // A fresh ArrayList is used so the editor can later insert rows into the default list.
            List<String> defaultScenarios = new ArrayList<>();
            defaultScenarios.add("Actual");
            dataLevelModel.setCodeList(defaultScenarios);
        }

        if (isLnParser() && !ip.containsValuationLevel() && !ip.containsValuationLevelTable()) {
            List<String> defaultAdjustments = new ArrayList<>();
            defaultAdjustments.add("LocalGAAP");
            valuationLevelModel.setCodeList(defaultAdjustments);
        }
    }

    private InternalParameters getInternalParameters() {
        // The section model value is cast without a check, so it must hold an InternalParameters
        // object or null.
        return (InternalParameters) sectionModel.get("internalParameters");
    }

    /**
     * Model, das einfach Strings eintraegt
     */
    protected static final class CodeListEditorModel extends AbstractListEditorModel<String> {

        @NotNull
        private final Data columnLabel;

        /**
         * Stays empty until setCodeList supplies the backing list, and getList returns that same
         * object.
         */
        private List<String> codeList = Collections.emptyList();

        /**
         * Each model gets its own clone with a StringField editor, used both for existing rows and
         * for the empty insert row.
         */
        private final LNCellFormat masterCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        /**
         * @param columnLabel der titel der Spalte
         */
        public CodeListEditorModel(@NotNull Data columnLabel) {

            super(0, LNTableCellType.STRING_CELL_TYPE);
            this.columnLabel = columnLabel;
            this.masterCellFormat.setCellEditor(new StringField());

        }

        public List<String> getList() {
            return codeList;
        }

        /**
         * @param codeList neue Code Liste
         */
        public void setCodeList(List<String> codeList) {
            this.codeList = codeList;
            fireModelChanged();
        }

        @Override
        public boolean isMasterColumnValueInsertable(Object value) {
            // Blank or whitespace-only entries cannot be inserted.
            return (StringUtil.trimToNull((String) value) != null);
        }

        @Override
        public boolean isRowRemovable(int row) {
            // immer mindestens ein
            return (codeList.size() > 1);
        }

        @Override
        public void insertRow(int index, Object toInsert) {
            // The value is inserted untrimmed at the editor's index, shifting later codes down.
            codeList.add(index, (String) toInsert);
            fireModelChanged();
        }

        @Override
        public Object getValue(int row, int column) {
            // Single-column model, so the column index is ignored.
            return codeList.get(row);
        }

        @Override
        public void setValue(int row, int column, Object value) {
            // A blank edit is dropped and the old code kept; otherwise the value is stored as
            // typed.
            if (StringUtil.trimToNull((String) value) != null) {
                codeList.set(row, (String) value);
                fireModelChanged();
            }
        }

        @Override
        public LNCellFormat getCellFormat(int row, int column) {
            return masterCellFormat;
        }


        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return masterCellFormat;
        }

        @Override
        @NotNull
        public Data getColumnLabel(int row, int column) {
            return columnLabel;
        }

        @Override
        public void fireModelChanged() {
            // raise visibility
            super.fireModelChanged();
        }

    }

    /**
     * Model for booking periods to adjustment levels
     */
    private final class BookingPeriodSuffixModel extends AbstractListEditorModel<BookingPeriodAdjustmentLevelContainer> {

        private BookingPeriodSuffixModel() {
            // Uses the shared static cell type, which the static initializer creates before any
            // instance exists.
            super(0, 2, suffixCellType);
        }

        @Override
        protected List<BookingPeriodAdjustmentLevelContainer> getList() {
            // Reads the outer field on each call, so a list swapped in by
            // setAdjustmentLevelSuffixList is seen at once.
            return adjustmentLevelSuffixes;
        }

        @Override
        public boolean isMasterColumnValueInsertable(Object value) {
            // Rows come only from syncAdjustmentLevelSuffixes, so insertion and removal through
            // the editor are refused.
            return false;
        }

        @Override
        public boolean isRowRemovable(int row) {
            return false;
        }

        @Override
        public void insertRow(int index, Object toInsert) {
            // Never reached while insertion is refused and add is disabled on the editor.
            throw new UnsupportedOperationException("snh");
        }

        @Override
        public Object getValue(int row, int column) {
            // Column 0 shows the period number and column 1 its suffix.
            BookingPeriodAdjustmentLevelContainer statPosExportFmt = getList().get(row);

            switch (column) {
                case 0:
                    return statPosExportFmt.getBookingPeriod();
                case 1:
                    return statPosExportFmt.getAdjustmentLevelSuffix();
                default:
                    throw new IllegalArgumentException("invalid column index: " + column);
            }
        }

        @Override
        public void setValue(int row, int column, Object value) {
            BookingPeriodAdjustmentLevelContainer statPosExportFmt = getList().get(row);

            // Only the suffix column is written; other columns are ignored, but listeners are
            // still notified.
            switch (column) {
                case 1:
                    statPosExportFmt.setAdjustmentLevelSuffix((String) value);
                    break;
            }
            fireModelChanged();

        }

        @Override
        public LNCellFormat getCellFormat(int row, int column) {
            switch (column) {
                case 0:
                    // Column 0 gets a fresh clone with no editor, while column 1 uses the shared
                    // format with a StringField editor.
                    return LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
                case 1:
                    return suffixCellFormat;
                default:
                    throw new IllegalArgumentException("invalid column index: " + column);
            }
        }

        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            // There is no empty insert row, since rows cannot be added.
            return null;
        }

        @Override
        public LNTableCellType getCellType(int row, int column) {
            // The suffix column is a string cell; every other column uses the custom type.
            switch (column) {
                case 1:
                    return LNTableCellType.STRING_CELL_TYPE;
                default:
                    return suffixCellType;
            }
        }

        @Override
        @NotNull
        public Data getColumnLabel(int row, int column) {
            // The label is chosen by the first argument: 0 gives the period header, 1 the suffix
            // header, and anything else throws.
            switch (row) {
                case 0:
                    return DE("Buchungsperiode");
                case 1:
                    return DE("Suffix");
                default:
                    throw new IllegalArgumentException("invalid column index: " + row);
            }
        }

        @Override
        public void fireModelChanged() {
            // raise visibility
            super.fireModelChanged();
        }
    }

    static {
        // Runs once when the class loads, before any panel exists, so the shared format and the
        // final cell type are ready for the suffix models.
        suffixCellFormat.setCellEditor(new StringField());
        suffixCellType = new LNTableCellType("suffixCellType");
    }

}
