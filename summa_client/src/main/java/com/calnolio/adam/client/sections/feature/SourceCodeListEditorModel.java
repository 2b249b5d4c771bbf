/*
 * Presents a two-column table of FeatureTranslationString entries, with German text in column 0
 * and American English text in column 1. The panel model, LIST_KEY and the first column label go
 * to the superclass constructor. getValue then reads entries by row index from getList().
 * Inserting values, adding empty rows and cutting are all switched off, and setValue and insertRow
 * have empty bodies.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.shared.develop.FeatureTranslationString;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * editor model for i18n demand collected from source code
 */
public class SourceCodeListEditorModel extends SimplePanelModelListEditorModel<FeatureTranslationString> {

    private static UIText[] COLUMN_LABELS = {UIText.DE("Deutscher Text"), UIText.DE("Englischer Text")};
    private static LNCellFormat CELL_FORMAT = new LNCellFormat();
    private static LNTableCellType CELL_TYPE = LNTableCellType.STRING_CELL_TYPE;
    private static String LIST_KEY = "featureInternationalisationList";


    public SourceCodeListEditorModel(PanelModel model) {
        // The German column label is handed over as the master column label.
        super(model, LIST_KEY ,  COLUMN_LABELS[0], CELL_FORMAT);
    }

    @Override
    public int getColumnCount() {
        // Two columns, one per entry in COLUMN_LABELS.
        return COLUMN_LABELS.length;
    }

    @Override
    public boolean isMasterColumnValueInsertable(Object o) {
        return false;
    }

    @Override
    public LNCellFormat getCellFormat(int row, int column) {
        return CELL_FORMAT;
    }

    @Override
    public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
        return CELL_FORMAT;
    }

    @Override
    public LNTableCellType getCellType(int row, int column) {
        return CELL_TYPE;
    }

    @Override
    public Object getValue(int row, int column) {
        // row must be a valid index into getList(), otherwise the list access fails.
        final FeatureTranslationString translations = getList().get(row);
        switch (column) {
            case 0:
                return translations.getGermanString();
            case 1:
                return translations.getAmericanString();
            // Column indexes other than 0 and 1 yield null here, whereas getColumnLabel throws for
            // them.
            default:
                return null;
        }
    }

    @Override
    public void setValue(int i, int i1, Object o) {

    }

    @Override
    public void insertRow(int index, Object value) {
    }

    @Override
    public boolean isEmptyRowAddableAfter(int i) {
        return false;
    }

    @Override
    public boolean isCutAvailable(int i, int i1) {
        return false;
    }

    @NotNull
    @Override
    public Data getColumnLabel(int index, int i1) {
        switch (index) {
            case 0:
                return COLUMN_LABELS[0];
            case 1:
                return COLUMN_LABELS[1];
            default:
                throw new IllegalStateException("snh column:" + index);
        }
    }
}
