/*
 * Root-node data section for help topics that adds a display-type dropdown and an
 * internationalisation checkbox to the common help-topic fields. They are bound to the model keys
 * "helpShowType" and "isI18NEnabled".
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.HelpShowType;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Data Panel of the Help Topic root node
 */
public final class HelpTopicRootNodeDPSection extends HelpTopicNodeDPSection {

    private final PanelComboBoxModel showTypeModel = new PanelComboBoxModel();
    private final PanelCheckBox i18nCheckBox = new PanelCheckBox(UIText.DE("Der Hilfebereich kann internationalisiert werden."));
    private ListSelectionField showTypeField;

    @Override
    public void initDPSection() {
        // The item list and the field are set up before the bindings and before the superclass
        // initialisation runs.
        showTypeModel.setItemList(HelpShowType.getCategories());
        showTypeField = new ListSelectionField(showTypeModel);

        showTypeModel.setModelAndKey(model, "helpShowType");
        i18nCheckBox.setModelAndKey(model, "isI18NEnabled");

        super.initDPSection();
    }

    @Override
    public void activate() {
        super.activate();
        // The combo model is activated after the superclass and deactivated after it too.
        showTypeModel.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        showTypeModel.deactivate();
    }

    @Override
    protected void addAdditionalRow(FormLayout formLayout, int row, int column) {
        // The checkbox goes in at column 0 of the same row, and the type label and dropdown at
        // column and column + 1.
        formLayout.add(0, row, column, 1, i18nCheckBox);
        formLayout.add(column, row, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        formLayout.add(column + 1, row, showTypeField, FormPanel.HORIZONTAL_FILL);
    }
}
