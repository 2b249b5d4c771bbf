/*
 * Tab with two radio buttons that both edit the section model's Boolean
 * "continueExecutionOnError", one standing for TRUE and the other for FALSE. Bindings and the
 * property listener are set up once in initDPSection, so activate and deactivate have nothing to
 * do.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import ln.base_data.i18n.UIText;

/**
 * Configuration tab which lets the user decide if the execution should continue on an error or abort.
 *
 */
public final class ExecutionConfigurationDPSectionTab extends DPSectionTab {
    /**
     * Constructor.
     */
    public ExecutionConfigurationDPSectionTab() {
        super(UIText.DE("Verhalten bei Fehlern"));
    }

    /**
     * Initialize this tab with the model of the given detail panel section.
     *
     * @param ownerSec the detail panel section
     */
    @Override
    protected void initDPSection(DPSection ownerSec) {
        DPSectionModel model = ownerSec.getDPSectionModel();
        // Redraws the tab when the value changes from any source, keeping the buttons in step with
        // the model.
        model.getPropertyChangeFacade().addPropertyChangeListener("continueExecutionOnError", event -> updateTab());
        // Each button's model is tied to the same key with its own value, Boolean.TRUE here and
        // Boolean.FALSE below.
        continueRadioButton.setModel(new PanelRadioButtonModel(model, "continueExecutionOnError", Boolean.TRUE));
        abortRadioButton.setModel(new PanelRadioButtonModel(model, "continueExecutionOnError", Boolean.FALSE));
        // Grouping lets only one of the two buttons be selected at a time.
        LNSwingUtilities.groupRadioButtons(new LNRadioButton[]{continueRadioButton, abortRadioButton});
    }

    @Override
    protected void activate() {
    }

    @Override
    protected void deactivate() {
    }

    @Override
    protected void initUI() {
        // The caption goes in column 0 and both buttons are stacked in column 1, which takes any
        // spare width.
        add(0, 0, LNLabel.createCaption(UIText.DE("Verhalten im Fehlerfall:")));
        add(1, 0, continueRadioButton);
        add(1, 1, abortRadioButton);
        addColToFillIfSpaceAvailable(1);
    }

    private final LNRadioButton continueRadioButton = new LNRadioButton(UIText.DE("Ausführung fortsetzen"));

    private final LNRadioButton abortRadioButton = new LNRadioButton(UIText.DE("Ausführung abbrechen"));

}
