/*
 * Edits a fixed list of key/value settings in a two-column sheet, one row per TableItem. Column 0
 * shows each item's label, and column 1 reads and writes the item's value through a CellFormula. A
 * read-only notes area under the sheet shows the defaultData text of the current row and is hidden
 * when there is no current cell. setValues loads the values from a
 * SuSaParserAssignmentTableContext, and the typed getters and setters access them by key.
 * validateProperties moves focus to the first missing value through the owning ParserConfigPanel
 * and shows an error dialog.
 */
package com.calnolio.summa.parser.util.assignmenttable;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.ScrollStringArea;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssignmentTableKeyValuePairPanel extends FormPanel implements Usable.Callback {

    private ParserConfigPanel m_parserConfigPanel;
    private final Sheet m_sheet = new Sheet();
    private final SheetTable m_sheetTable = new SheetTable(m_sheet);
    private final LNLabel m_captionLabel = LNLabel.createCaption(UIText.DE("Hinweise zur selektierten Zeile:"));
    private final ScrollStringArea m_notesArea = new ScrollStringArea();

    /**
     * The order of the array is the row order, and row i of the sheet always maps to items[i].
     */
    private final TableItem[] items;
    private final Data m_data;

    /**
     * Each subclass keeps its value in its own typed field. parseValue and formatValue convert
     * between the string form found in the property data and the object form that the value cell
     * shows. Because the constructor is private, only classes nested in this panel can extend it.
     */
    public static abstract class TableItem {
        private final String key;   // discriminating key
        private final Data data;    // user-visible name given to the key
        /**
         * This is not a default value but the text that the notes area shows for this item's row.
         */
        private final Data defaultData;

        private TableItem(String key, @NotNull Data data, @NotNull Data defaultData) {
            this.key = key;
            this.data = data;
            this.defaultData = defaultData;
        }

        abstract boolean isValueMissing();

        abstract void setValue2(Object v);

        abstract Object getValue2();

        abstract Object getDefaultValue();

        abstract Object parseValue(String s);

        abstract String formatValue(Object v);

        abstract LNCellFormat getCellFormat();

        abstract LNTableCellType getCellType();
    }

    public static class StringTableItem extends TableItem {
        /**
         * Static, so every string item shares this format and its single StringField editor.
         */
        private static final LNCellFormat CELL_FORMAT =
            LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        static {
            CELL_FORMAT.setCellEditor(new StringField());
        }

        private String value;
        private String defaultValue;

        public StringTableItem(String key, @NotNull Data _data) {
            // The notes text is Text.NIL and the default value is null. If the property is absent,
            // setValues turns null into null, so the value stays missing.
            this(key, _data, Text.NIL, null);
        }

        StringTableItem(String key, @NotNull Data _data, @NotNull Data defaultData, String defaultValue) {
            super(key, _data, defaultData);
            this.defaultValue = defaultValue;
        }

        @Override
        boolean isValueMissing() {
            // Whether a value counts as missing is decided by StringUtil.isEmpty on the stored
            // string.
            return StringUtil.isEmpty(value);
        }

        @Override
        void setValue2(Object v) {
            value = (String)v;
        }

        @Override
        Object getValue2() {
            return value;
        }

        @Override
        Object getDefaultValue() {
            return defaultValue;
        }

        @Override
        Object parseValue(String s) {
            return s;
        }

        @Override
        String formatValue(Object v) {
            return (String)v;
        }

        @Override
        LNCellFormat getCellFormat() {
            return CELL_FORMAT;
        }

        @Override
        LNTableCellType getCellType() {
            return LNTableCellType.STRING_CELL_TYPE;
        }
    }

    public static class IntegerTableItem extends TableItem {
        /**
         * Each instance gets its own format, because each editor carries its own default, min and
         * max.
         */
        private LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private int value;
        private int defaultValue;

        public IntegerTableItem(String key, @NotNull Data _data, @NotNull Data defaultData, int defaultValue, int min,
                int max)
        {
            super(key, _data, defaultData);

            this.defaultValue = defaultValue;

            FormattedNumberField editor = new FormattedNumberField(new FormattedNumber(defaultValue, 0, true), min, max);
            cellFormat.setCellEditor(editor);
        }

        @Override
        boolean isValueMissing() {
            // A value of zero counts as missing, so 0 fails validation even if it lies between min
            // and max.
            return value == 0;
        }

        @Override
        void setValue2(Object v) {
            // Any Number is accepted and truncated by intValue, so 3.7 is stored as 3. Null
            // becomes 0, which then counts as missing. Any other type throws ClassCastException.
            if (v instanceof Number) {
                value = ((Number)v).intValue();
            } else if (v == null) {
                value = 0;
            } else {
                throw new ClassCastException(v.getClass().getName());
            }
        }

        @Override
        Object getValue2() {
            // A new FormattedNumber with zero decimals is built on every call; getIntegerValue and
            // formatValue depend on getting this type.
            return new FormattedNumber(value, 0, true);
        }

        @Override
        Object getDefaultValue() {
            return new FormattedNumber(defaultValue, 0, true);
        }

        @Override
        Object parseValue(String s) {
            // Integer.parseInt throws NumberFormatException for text such as "12.5" or an empty
            // string, so setValues fails on such a stored property.
            return new FormattedNumber(Integer.parseInt(s), 0, true);
        }

        @Override
        String formatValue(Object v) {
            // Expects the FormattedNumber that getValue2, getDefaultValue and parseValue produce;
            // 42 becomes "42".
            return Integer.toString(((FormattedNumber)v).intValue());
        }

        @Override
        LNCellFormat getCellFormat() {
            return cellFormat;
        }

        @Override
        LNTableCellType getCellType() {
            // The value is shown as a double cell, but the FormattedNumber carries zero decimals.
            return LNTableCellType.DOUBLE_CELL_TYPE;
        }
    }

    public AssignmentTableKeyValuePairPanel(ParserConfigPanel parserConfigPanel, TableItem[] items, @NotNull Data _data) {
        super(true);

        setUsableCallback(this);    // ensure that notes area is never enabled
        m_parserConfigPanel = parserConfigPanel;
        this.items = items;
        this.m_data = _data;

        // initLayout registers the selection listener before populateSheet sets the first current
        // cell. selectionListener and cellFormula are field initializers, so they already exist
        // when these methods run.
        initLayout();
        populateSheet();
    }

    /* ensure that notes area is never enabled */
    @Override
    public boolean shouldSetUsable(Usable usable, boolean b) {
        // Yields true only when b is true and the target is not the notes area: enabling the sheet
        // table gives true, while enabling the notes area or any request with b false gives false.
        return b && usable != m_notesArea;
    }

    @Override
    public void requestFocus() {
        m_sheetTable.requestFocus();
    }

    public boolean validateProperties() {
        // Checks the items in row order and stops at the first missing one, so only one error
        // dialog appears.
        for (int i = 0; i < items.length; i++) {
            TableItem item = items[i];
            if (item.isValueMissing()) {
                // Column 1 holds the values, and row i belongs to items[i].
                m_sheetTable.setCurrentCell(i, 1);
                // Asks the owning configuration panel to bring the sheet into view and give it
                // focus before the dialog opens.
                m_parserConfigPanel.requestFocus(m_sheetTable);
                UIUnicodeData description = UIText.textDE("Bitte tragen Sie die fehlende Information nach: '%1'!")
                    .param("%1", item.data).build();
                LNOptionPane.showErrorMessage(m_parserConfigPanel.getUIContext().getXWindow(), m_data, description);
                return false;
            }
        }
        return true;
    }

    public void setStringValue(String key, String value) {
        // A linear search in which the first item with a matching key wins; an unknown key throws.
        // The sheet is not refreshed here, so callers need fireValuesChanged afterwards.
        for (TableItem i : items) {
            if (i.key.equals(key)) {
                i.setValue2(value);
                return;
            }
        }
        throw new IllegalStateException("should not happen: " + key);
    }

    public void setIntegerValue(String key, int value) {
        for (TableItem i : items) {
            if (i.key.equals(key)) {
                // The int is autoboxed to Integer, which IntegerTableItem accepts as a Number; a
                // StringTableItem with this key would throw ClassCastException.
                i.setValue2(value);
                return;
            }
        }
        throw new IllegalStateException("should not happen: " + key);
    }

    public void fireValuesChanged() {
        m_sheet.fireSheetChanged();
    }

    public void setValues(SuSaParserAssignmentTableContext propertyData) {
        for (TableItem i : items) {
            String value = propertyData.getProperty(i.key);
            // An absent property falls back to the default through a format and parse round trip;
            // an integer default of 5 becomes "5" and then FormattedNumber 5.
            if (value == null) {
                value = i.formatValue(i.getDefaultValue());
            }
            i.setValue2(i.parseValue(value));
        }
        // The sheet is refreshed once, after all items are set.
        fireValuesChanged();
    }

    public String getStringValue(String key) {
        for (TableItem i : items) {
            if (i.key.equals(key)) {
                // Returns the string form of the value; for an integer item holding 42 this is
                // "42".
                return i.formatValue(i.getValue2());
            }
        }
        throw new IllegalStateException("should not happen: " + key);
    }

    public int getIntegerValue(String key) {
        for (TableItem i : items) {
            if (i.key.equals(key)) {
                // Works only for integer items; a string item's value fails the cast with
                // ClassCastException.
                return ((FormattedNumber)i.getValue2()).intValue();
            }
        }
        throw new IllegalStateException("should not happen: " + key);
    }

    public void localeChanged() {
        // The notes come from defaultData through the display format context, so they are
        // formatted again on a locale change.
        m_notesArea.setText(currentNotes());
        super.localeChanged();
    }

    private void initLayout() {
        m_sheetTable.getSelectionModel().addSelectionListener(selectionListener);
        m_notesArea.setMinimumSize(new Dimension(0, 100));
        m_notesArea.setMaximumSize(new Dimension(0, 300));
        // Starts unusable, and shouldSetUsable keeps it that way whenever usability is applied
        // later.
        m_notesArea.setUsable(false);
        m_notesArea.setFont(LookAndFeel.FONT_STANDARD);

        FormLayout formLayout = FormLayout.createDefault(this);
        // The sheet goes in row 0, the caption in row 1 and the notes in row 2. Only the sheet is
        // set to take up extra space.
        formLayout.add(0, 0, m_sheetTable, FormLayout.VERTICAL_FILL);
        formLayout.add(0, 1, m_captionLabel);
        formLayout.add(0, 2, m_notesArea, FormAlignment.HORIZONTAL_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(m_sheetTable);
        formLayout.addRowToFillIfSpaceAvailable(m_sheetTable);
    }

    private LNTableSelectionListener selectionListener = new LNTableSelectionListener() {
        @Override
        public void selectionWillChange(LNTableSelectionEvent lnTableSelectionEvent) {
        }

        @Override
        public void selectionChanged(LNTableSelectionEvent lnTableSelectionEvent) {
            updateNotes();
        }
    };

    private void populateSheet() {
        Column keyColumn = m_sheet.addColumn();
        Column valueColumn = m_sheet.addColumn();
        // Only the value column uses the formula, which sends reads and writes to items; the key
        // column keeps the plain label values set below.
        valueColumn.setFormula(cellFormula);

        ColumnLabels columnLabels = m_sheet.addColumnLabels();

        columnLabels.getLabelCell(0).setValue(UIName.DE("Schlüssel"));
        columnLabels.getLabelCell(1).setValue(UIName.DE("Wert"));

        for (int i = 0; i < items.length; ++i) {
            Row row = m_sheet.addRow();
            // Format and cell type are set per row because integer and string items need different
            // editors.
            row.getCell(1).setFormat(items[i].getCellFormat());
            row.getCell(1).setCellType(items[i].getCellType());
            // The key column shows the item's user-visible label, not its key string.
            keyColumn.getCell(i).setValue(items[i].data);
        }

        m_sheet.fireSheetChanged();
        m_sheetTable.setCurrentCell(0, 1);
        m_sheetTable.setAutoCalcPreferredColumnWidth(true);
    }

    private CellFormula cellFormula = new CellFormula() {
        @Override
        public boolean setValue(Cell cell, Object newValue) {
            // The row index selects the item. The sheet is refreshed so that the stored value is
            // shown, and every edit is accepted.
            items[cell.getRowIndex()].setValue2(newValue);
            m_sheet.fireSheetChanged();
            return true;
        }

        @Override
        public Object getValue(Cell cell) {
            return items[cell.getRowIndex()].getValue2();
        }
    };

    private void updateNotes() {
        String notes = currentNotes();
        m_notesArea.setText(notes);
        // Notes are null when there is no current cell; the caption and the area are then hidden
        // and the layout is redone.
        boolean showNotes = notes != null;
        m_captionLabel.setVisible(showNotes);
        m_notesArea.setVisible(showNotes);
        revalidate();
        repaint();
    }

    @Nullable
    private String currentNotes() {
        // The Optional current cell is mapped to its row's defaultData shown as a display string,
        // or to null when there is no current cell.
        return m_sheetTable.getCurrentCell()
                .map(cell -> DisplayDataFormatContextManager.toDisplayString(items[cell.getRow()].defaultData))
                .orElse(null);
    }
}
