/*
 * Describes the expectations table for the generic property editor: five columns holding three
 * text blocks, a date and a short text, preceded by a numbered label column. The table reads types
 * and headers from it and creates one ExpectationProperties row model per list entry. When a row
 * is added, the table appends an all-NIL container.
 */
package com.calnolio.adam.client.sections.lucanetengage.propertyeditor;

import com.calnolio.adam.shared.lucanetengage.ExpectationContainer;
import com.calnolio.lisa.panelwidgets.PanelModel;

import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;

public class ExpectationEditorModel implements PropertyEditorModel<ExpectationContainer> {

    @Override
    public boolean hasLabelColumn() {
        return true;
    }

    @Override
    public Data getRowLabel(int index) {
        // The table passes the one-based row number, so the first entry reads as Ziel 1.
        return UIText.textDE("Ziel %1").param("%1", index).build();
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    @Override
    public UserDefinedDataType getColumnType(int columnIndex) {

        // Indexes 0 to 4 match getColumnCount and any other index throws; the order must agree
        // with the row model's column keys.
        switch (columnIndex) {
        case 0: return UserDefinedDataType.valueOf(TextBlock.TYPE);
        case 1: return UserDefinedDataType.valueOf(TextBlock.TYPE);
        case 2: return UserDefinedDataType.valueOf(TextBlock.TYPE);
        case 3: return UserDefinedDataType.valueOf(Date.TYPE);
        case 4: return UserDefinedDataType.valueOf(Text.TYPE);
        }
        throw new IllegalArgumentException("invalid column index: " + columnIndex + "!");
    }

    @Override
    public UIText getColumnLabel(boolean onramp, int columnIndex) {

        // For onramp talks the last column's header is NIL, so the table shows a blank caption
        // above it.
        if (onramp && columnIndex == 4) {
            return UIText.NIL;
        }
        switch (columnIndex) {
        case 0: return UIText.DE("Erwartung oder Teamziel");
        case 1: return UIText.DE("Was?");
        case 2: return UIText.DE("Weshalb?");
        case 3: return UIText.DE("Wann?");
        case 4: return UIText.DE("Strategische Dimension");
        }
        throw new IllegalArgumentException("invalid column index: " + columnIndex + "!");
    }

    @Override
    public PropertyEditorRowModel createRowModel(PanelModel model, String key, int rowIndex, Consumer<Boolean> changeNotifier) {
        return new ExpectationProperties(model, key, rowIndex, changeNotifier);
    }

    @Override
    public ExpectationContainer createEmptyContainer() {
        // One NIL value per column, in the same order as the column types.
        return new ExpectationContainer(TextBlock.NIL, TextBlock.NIL, TextBlock.NIL, Date.NIL, Text.NIL);
    }
}
