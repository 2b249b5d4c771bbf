/*
 * Row with a row-format chooser bound to "rowFormatID" and an inner panel in column 2. The chooser
 * is created in init, so addRow and setVisible work only after setHolder. isUsableComponent and
 * setForceUsable let other code recognize the chooser and set its usability directly.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public final class FormatRow extends AbstractGeneralPanelRow {
    private final LNLabel label = LNLabel.createCaption((Data) UIText.DE("Formatierung:"));
    private RowFormatChooser formatChooser;
    private final InnerFormPanel innerFormPanel = new InnerFormPanel();

    @Override
    public void addRow(FormLayout layout, int rowIndex) {
        layout.add(0, rowIndex, label, FormLayout.LABEL_WEST);
        layout.add(1, rowIndex, formatChooser, FormLayout.HORIZONTAL_FILL);
        // Column 2 is the column GeneralPanel lets fill spare width.
        layout.add(2, rowIndex, innerFormPanel);
    }

    @Override
    protected void init() {
        // Created here rather than at field declaration because it needs the holder's model.
        this.formatChooser = new RowFormatChooser(getModel(), "rowFormatID");
    }

    @Override
    protected void setVisible(boolean visible) {
        this.label.setVisible(visible);
        this.formatChooser.setVisible(visible);
        this.innerFormPanel.setVisible(visible);
    }

    public boolean isUsableComponent(Usable component) {
        return Util.equals(component, this.formatChooser);
    }

    public void setForceUsable(boolean usable) {
        // Sets usability on the chooser alone, without going through the panel's shouldSetUsable
        // chain.
        this.formatChooser.setUsable(usable);
    }
}
