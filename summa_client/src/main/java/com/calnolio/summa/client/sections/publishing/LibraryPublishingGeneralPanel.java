/*
 * Lays out the general panel of a library publishing node as a label and value grid, using the
 * type label, name field, closed check box, state label and configuration hyperlinks that initGUI
 * takes from the parent class. Captions go in column 0 and values start in column 1, with the
 * wider values spanning three columns.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class LibraryPublishingGeneralPanel extends PublishingGeneralPanel {
    @Override
    protected void initGUI() {
        InnerFormPanel hyperlinkPanel = new InnerFormPanel();
        // The four hyperlinks sit side by side in one embedded row panel, which then takes a
        // single grid cell spanning columns 1 to 3.
        HorizontalFormFlowLayout hyperlinkPanelLayout = HorizontalFormFlowLayout.createEmbeddedDefault(hyperlinkPanel);
        hyperlinkPanelLayout.addColumn(editHyperlink);
        hyperlinkPanelLayout.addColumn(importHyperlink);
        hyperlinkPanelLayout.addColumn(exportHyperlink);
        hyperlinkPanelLayout.addColumn(informationHyperlink);

        add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
        add(1, 0, 3, 1, typeLabel, FormAlignment.HORIZONTAL_FILL);
        add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        add(1, 1, 3, 1, nameField, FormAlignment.HORIZONTAL_FILL);
        add(0, 2, closedCheckBoxLabel, FormAlignment.LABEL_WEST);
        add(1, 2, closedCheckBox);
        add(0, 3, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.LABEL_WEST);
        add(1, 3, stateLabel);
        add(0, 4, LNLabel.createCaption(UIText.DE("Konfiguration:")), FormAlignment.LABEL_WEST);
        add(1, 4, 3, 1, hyperlinkPanel, FormAlignment.HORIZONTAL_FILL);

        // The name field's column takes up any spare width.
        addColToFillIfSpaceAvailable(nameField);

        enableToggling("LibraryPublishingGeneralPanel");
    }
}
