/*
 * Row with a symbol chooser bound to "symbol" and an inner panel in column 2. The chooser is
 * created in init, so addRow and setVisible work only after setHolder. isUsableComponent and
 * setForceUsable let other code recognize the chooser and set its usability directly.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public final class IconRow extends AbstractGeneralPanelRow {
    private SymbolChooser symbolChooser;
    private final LNLabel label = LNLabel.createCaption((Data) UIText.DE("Symbol:"));
    private final InnerFormPanel innerFormPanel = new InnerFormPanel();

    @Override
    public void addRow(FormLayout layout, int rowIndex) {
        layout.add(0, rowIndex, label, FormLayout.LABEL_WEST);
        layout.add(1, rowIndex, symbolChooser, FormLayout.HORIZONTAL_FILL);
        layout.add(2, rowIndex, innerFormPanel);
    }

    @Override
    protected void init() {
        // Created here because the constructor needs the holder's model.
        this.symbolChooser = new SymbolChooser((byte) 3, getModel(), "symbol");
    }

    @Override
    protected void setVisible(boolean visible) {
        this.label.setVisible(visible);
        this.symbolChooser.setVisible(visible);
        this.innerFormPanel.setVisible(visible);
    }

    public boolean isUsableComponent(Usable component) {
        return Util.equals(component, this.symbolChooser);
    }

    public void setForceUsable(boolean usable) {
        // Sets usability on the chooser alone, outside the panel's shouldSetUsable chain.
        this.symbolChooser.setUsable(usable);
    }
}
