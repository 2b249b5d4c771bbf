/*
 * Detail panel tab with two radio buttons, labelled to execute or not execute subsequent scripts,
 * that edit the section model's ignoreErrors property.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class ErrorHandlingDPSectionTab extends DPSectionTab {

    private final LNRadioButton executeRadio = new LNRadioButton(UIText.DE("Ausf\u00fchren"));
    private final LNRadioButton doNotExecuteRadio = new LNRadioButton(UIText.DE("Nicht ausf\u00fchren"));

    public ErrorHandlingDPSectionTab() {
        super(UIText.DE("Verhalten bei Fehlern"));
    }

    @Override
    protected void initDPSection(final DPSection parent) {
        final DPSectionModel sectionModel = parent.getDPSectionModel();
        // Each radio gets its own model on the same property, true for the execute radio and false
        // for the other, so selecting one writes that value to ignoreErrors.
        executeRadio.setModel(new PanelRadioButtonModel(sectionModel, "ignoreErrors", true));
        doNotExecuteRadio.setModel(new PanelRadioButtonModel(sectionModel, "ignoreErrors", false));
        // The button group keeps the two radios mutually exclusive, so ignoreErrors is set by
        // exactly one selected button.
        final ButtonGroup executionGroup = new ButtonGroup();
        executionGroup.add(executeRadio);
        executionGroup.add(doNotExecuteRadio);
    }

    /**
     * Does nothing
     */
    @Override
    protected void activate() {
    }

    /**
     * Does nothing
     */
    @Override
    protected void deactivate() {
    }

    /**
     * Initialize UI components.
     */
    @Override
    protected void initUI() {
        // The caption sits in cell 0,0 and the radios in cells 1,0 and 1,1, with a minor vertical
        // gap added before the second radio.
        final FormLayout layout = getContentPanelLayout();
        layout.add(0, 0, LNLabel.createCaption(UIText.DE("Nachfolgende Skripte:")), FormLayout.LABEL_WEST);
        layout.add(1, 0, executeRadio);
        layout.add(1, 1, doNotExecuteRadio);
        layout.setVerticalGapBefore(doNotExecuteRadio, FormGap.MINOR_GAP);
    }
}
