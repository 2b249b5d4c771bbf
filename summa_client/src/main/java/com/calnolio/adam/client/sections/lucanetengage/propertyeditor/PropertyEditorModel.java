/*
 * Supplies the columns, headers, row labels, per-row models and empty items that
 * PropertyEditorTable and PropertyEditorRow need to edit a list of T stored under one model key.
 */
package com.calnolio.adam.client.sections.lucanetengage.propertyeditor;

import com.calnolio.lisa.panelwidgets.PanelModel;

import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UserDefinedDataType;

public interface PropertyEditorModel<T> {

    boolean hasLabelColumn();

    Data getRowLabel(int index);

    int getColumnCount();

    UserDefinedDataType getColumnType(int columnIndex);

    /**
     * onramp is true for onramp talks; a NIL result makes the table show an empty caption.
     */
    UIText getColumnLabel(boolean onramp, int columnIndex);

    PropertyEditorRowModel createRowModel(PanelModel model, String key, int rowIndex, Consumer<Boolean> changeNotifier);

    T createEmptyContainer();
}
