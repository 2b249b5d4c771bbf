package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.client.sections.rfc.RFCNodeDPSection;
import com.calnolio.adam.shared.feature.SpecCategory;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;

import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Node detail panel section for specs.
 *
 * <p>This is the same as rfc node detail panel with only category, normative reference type facets and self
 * reference error message differing.</p>
 */
public class SpecNodeDPSection extends RFCNodeDPSection {

    @Override
    protected ListSelectionField createCategoryField(DPSectionModel model) {
        // Reuses the "rfcCategory" model key but offers the SpecCategory values instead.
        final PanelComboBoxModel categoryBoxModel = new PanelComboBoxModel(model, "rfcCategory");
        categoryBoxModel.setItemList(SpecCategory.values());
        return new ListSelectionField(categoryBoxModel);
    }

    @Override
    protected @NotNull List<Data> getNormativeReferenceTypeFacets() {
        // Both RFC and Spec types, each with its revision variant, are offered as reference type
        // facets.
        return Arrays.asList(UIText.DE("RFC"), UIText.DE("RFC-Revision"), UIText.DE("Spec"), UIText.DE("Spec-Revision"));
    }

    @Override
    protected @NotNull Data getSelfReferenceErrorMessage() {
        return UIText.DE("Eine Spec kann keine Referenz auf sich selbst haben.");
    }
}
