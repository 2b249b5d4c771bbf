/*
 * Read-only row that pairs a caption with a panel label bound to "firstMonthOfFinancialYear";
 * setVisible shows or hides both together.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class FinancialYearStartMonthRow extends AbstractGeneralPanelRow {
    private final LNLabel label = LNLabel.createCaption((Data) UIText.DE("Beginn des Wirtschaftsjahrs:"));
    private final PanelLabel monthLabel = new PanelLabel();

    @Override
    public void addRow(FormLayout layout, int rowIndex) {
        layout.add(0, rowIndex, label, FormPanel.LABEL_WEST);
        // The value label fills the cell's width.
        layout.add(1, rowIndex, monthLabel, FormPanel.HORIZONTAL_FILL);
    }

    @Override
    protected void init() {
        // The binding happens in init because the model is reachable only after the holder is set.
        this.monthLabel.setModelAndKey(getModel(), "firstMonthOfFinancialYear");
    }

    @Override
    protected void setVisible(boolean visible) {
        this.label.setVisible(visible);
        this.monthLabel.setVisible(visible);
    }
}
