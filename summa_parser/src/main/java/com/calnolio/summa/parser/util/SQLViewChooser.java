/*
 * A combo box that shows the given list in its own model and returns the current selection as an
 * SQLView.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBox;

import java.util.List;

public class SQLViewChooser extends LNComboBox {
    private DefaultLNComboBoxModel model = new DefaultLNComboBoxModel();

    public SQLViewChooser() {
        setLNComboBoxModel(model);
    }

    @SuppressWarnings("unchecked")
    public void setValueItemList(List valueItemList) {
        model.setItemList(valueItemList);
    }

    public SQLView getSelectedValueItem() {
        // The cast fails with ClassCastException if the list held anything other than SQLView
        // items.
        return (SQLView) model.getSelectedItem();
    }
}
