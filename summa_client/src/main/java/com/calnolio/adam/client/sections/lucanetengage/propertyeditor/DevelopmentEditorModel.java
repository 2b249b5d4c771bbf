/*
 * Describes the development measures table for the generic property editor: four columns holding a
 * short text, two text blocks and a date, with no row label column. The table asks it for column
 * types and headers and builds one DevelopmentMeasureProperties row model per list entry. When a
 * row is added, the table appends the result of createEmptyContainer.
 */
package com.calnolio.adam.client.sections.lucanetengage.propertyeditor;

import com.calnolio.adam.shared.lucanetengage.DevelopmentMeasure;
import com.calnolio.lisa.panelwidgets.PanelModel;

import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;

public class DevelopmentEditorModel implements PropertyEditorModel<DevelopmentMeasure> {

    @Override
    public boolean hasLabelColumn() {
        return false;
    }

    @Override
    public Data getRowLabel(int index) {
        // Never shown, because hasLabelColumn is false and rows then lay out no label.
        return Text.NIL;
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public UserDefinedDataType getColumnType(int columnIndex) {

        // Column order must match the keys the row model returns; any index outside 0 to 3 throws.
        switch (columnIndex) {
        case 0: return UserDefinedDataType.valueOf(Text.TYPE);
        case 1: return UserDefinedDataType.valueOf(TextBlock.TYPE);
        case 2: return UserDefinedDataType.valueOf(TextBlock.TYPE);
        case 3: return UserDefinedDataType.valueOf(Date.TYPE);
        }
        throw new IllegalArgumentException("invalid column index: " + columnIndex + "!");
    }

    @Override
    public UIText getColumnLabel(boolean onramp, int columnIndex) {

        // For onramp talks the third column gets a NIL header, which the table draws as an empty
        // caption.
        if (onramp && columnIndex == 2) {
            return UIText.NIL;
        }
        switch (columnIndex) {
        case 0: return UIText.DE("Entwicklungsma\u00dfnahme");
        case 1: return UIText.DE("Beschreibung");
        case 2: return UIText.DE("Unternehmenseffekt");
        case 3: return UIText.DE("F\u00e4lligkeitsdatum");
        }
        throw new IllegalArgumentException("invalid column index: " + columnIndex + "!");
    }

    @Override
    public PropertyEditorRowModel createRowModel(PanelModel model, String key, int rowIndex, Consumer<Boolean> changeNotifier) {
        return new DevelopmentMeasureProperties(model, key, rowIndex, changeNotifier);
    }

    @Override
    public DevelopmentMeasure createEmptyContainer() {
        return new DevelopmentMeasure(Text.NIL);
    }
}
