/*
 * Builds a titled panel with one radio button per release key read from the TranslationManager,
 * stacked vertically in a single button group so at most one can be selected. The buttons are kept
 * by key so that getSelectedReleaseKey can walk the keys in the manager's order and return the
 * selected one, or null when nothing is selected. Both methods read the key list from the manager
 * separately.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * Panel with one radio button per release key for selecting a release.
 */
class ReleaseSelectionPanel extends FormPanel {

    // ------------------------------------------------------------------------
    // Instance Fields

    private final Map<String, LNRadioButton> radioButtonsByKey = new HashMap<String, LNRadioButton>();

    // ------------------------------------------------------------------------
    // Constructor

    ReleaseSelectionPanel() {
        super(UIText.DE("Release"), true);

        this.buildRadioButtons();
    }

    String getSelectedReleaseKey() {
        for (String releaseKey : TranslationManager.getInstance().readReleaseKeys()) {
            // The lookup relies on the keys read here matching those the buttons were built from.
            if (this.radioButtonsByKey.get(releaseKey).isSelected()) {
                return releaseKey;
            }
        }

        return null;
    }

    private void buildRadioButtons() {
        // The group makes selection exclusive; no button starts selected, so the panel reports
        // null until the user picks one.
        ButtonGroup group = new ButtonGroup();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createDefault(this);

        for (String releaseKey : TranslationManager.getInstance().readReleaseKeys()) {
            LNRadioButton radioButton = new LNRadioButton(Text.safeValueOf(releaseKey));
            group.add(radioButton);
            layout.addRow(radioButton);
            this.radioButtonsByKey.put(releaseKey, radioButton);
        }
    }
}
