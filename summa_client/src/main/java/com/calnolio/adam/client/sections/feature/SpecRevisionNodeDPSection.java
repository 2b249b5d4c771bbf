package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.client.sections.rfc.RFCRevisionTranslationNodeDPSection;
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
 * Node detail panel section for spec revisions.
 *
 * <p>This is the rfc revision translation node detail panel, not used as translation, with category, normative
 * reference type facets and self reference error message different.</p>
 */
public class SpecRevisionNodeDPSection extends RFCRevisionTranslationNodeDPSection {

    @Override
    public void initDPSection() {
        // Base initialisation runs first, and only then is translation mode switched off. This
        // section uses the translation section's setup without acting as a translation.
        super.initDPSection();
        super.setIsTranslation(false);
    }

    @Override
    protected ListSelectionField createCategoryField(DPSectionModel model) {
        // Reuses the "rfcCategory" model key but offers the SpecCategory values instead.
        final PanelComboBoxModel categoryBoxModel = new PanelComboBoxModel(model, "rfcCategory");
        categoryBoxModel.setItemList(SpecCategory.values());
        return new ListSelectionField(categoryBoxModel);
    }

    @Override
    protected @NotNull List<Data> getNormativeReferenceTypeFacets() {
        // Offers the same four facets as SpecNodeDPSection, so specs and spec revisions list the
        // same reference types.
        return Arrays.asList(UIText.DE("RFC"), UIText.DE("RFC-Revision"), UIText.DE("Spec"), UIText.DE("Spec-Revision"));
    }

    @Override
    protected @NotNull Data getSelfReferenceErrorMessage() {
        return UIText.DE("Eine Spec kann keine Referenz auf sich selbst haben.");
    }
}
