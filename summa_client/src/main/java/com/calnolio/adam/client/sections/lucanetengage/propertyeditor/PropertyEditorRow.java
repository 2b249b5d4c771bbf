/*
 * Creates one data field per column of a table row, binds each field to the row model under that
 * column's key, and places the fields into the table's form layout.
 */
package com.calnolio.adam.client.sections.lucanetengage.propertyeditor;

import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.TextBlock;

class PropertyEditorRow {

    private final PropertyEditorModel editorModel;
    private final List<PanelDataField> fields = new ArrayList<>();

    PropertyEditorRow(UIContext context, PropertyEditorModel editorModel, PropertyEditorRowModel rowModel) {

        this.editorModel = editorModel;

        // The row model's column key list is read by index, so it needs at least getColumnCount
        // entries, in column order.
        for (int i = 0; i < editorModel.getColumnCount(); i++) {
            PanelDataField field = new PanelDataField(context, editorModel.getColumnType(i));
            fields.add(field);
            field.setModelAndKey(rowModel, rowModel.getColumnsKeys().get(i));
        }
    }

    /**
     * row is the layout row to fill; rowDimension is only the number handed to getRowLabel.
     */
    void layoutRow(FormLayout layout, int row, int rowDimension) {

        int columnPosition = 0;
        // With a label column, the fields start at layout column 1, which lines them up with the
        // header row and with the fill columns the table sets.
        if (editorModel.hasLabelColumn()) {
            layout.add(columnPosition++, row, LNLabel.createMessageLabel(editorModel.getRowLabel(rowDimension)),
                    FormAlignment.LABEL_WEST);
        }
        for (int i = 0; i < fields.size(); i++) {
            PanelDataField field = fields.get(i);
            // Text blocks fill their cell from the top; fields of other types keep their size at
            // the top left.
            layout.add(columnPosition++, row, field,
                    editorModel.getColumnType(i).getBaseDataType().equals(TextBlock.TYPE) ? FormAlignment.NORTH_FILL
                            : FormAlignment.NORTHWEST);
        }
    }
}
