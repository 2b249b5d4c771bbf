/*
 * Shows a caption and a number field bound through setModelAndKey to one panel model key,
 * accepting values from zero upward. The binding is made in initDPSection, so the field is unbound
 * until then.
 */
package com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

final class ThresholdFieldAspect extends AbstractConfigurableAspect {
    private final PanelFormattedNumberField thresholdField = new PanelFormattedNumberField(0.0, Double.POSITIVE_INFINITY);
    private final LNLabel thresholdCaption = LNLabel.createCaption((Data) UIText.DE("Schwellenwert für die Anzeige:"));
    private final String limitKey;

    static ThresholdFieldAspect create(String limitKey) {
        return new ThresholdFieldAspect(limitKey);
    }

    private ThresholdFieldAspect(String limitKey) {
        this.limitKey = limitKey;
        assert limitKey != null;
    }

    @Override
    protected void initGUI() {
        thresholdField.setMinimumSize(new Dimension(80, 0));
        addGuiComponent(thresholdCaption);
        addGuiComponent(thresholdField);
    }

    @Override
    protected void initDPSection(PanelModel model) {
        // Binds the field to the model, so edits go straight into the model under limitKey.
        thresholdField.setModelAndKey(model, limitKey);
    }
}
