/*
 * Picks which detail panel sections to show for a selected node in the BI integration tree by
 * comparing the node's delegate class name with fixed class-name strings. Anything that matches
 * none of them falls back to the folder-element behavior of the superclass. Folder editing is tied
 * to the BI integration modify permission.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

/**
 * Detail panel controller for the BI integration.
 */
public class BIIntegrationDetailPanelController extends FolderElementDetailPanelController {

    @Override
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object detailPanelInput) {
        // The input is cast without a check, so an input that is not a TreeDataNode throws
        // ClassCastException.
        TreeDataNode node = (TreeDataNode) detailPanelInput;

        // Null input yields null, not an empty list.
        if (node == null) {
            return null;
        } else if (node.getDelegateClass()
                .equals("com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase")) {
            // Each match returns an immutable single-element list naming one section class.
            return Collections.singletonList(VirtualDatabaseDPSection.class);
        } else if (node.getDelegateClass()
                .equals("com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube")) {
            return Collections.singletonList(CubeDPSection.class);
        } else if (node.getDelegateClass()
                .equals("com.calnolio.summa.database.model.biintegration.financialdimensions.PeriodDimensionSubset")) {
            return Collections.singletonList(PeriodDimensionSubsetDPSection.class);
        } else if (node.getDelegateClass()
                .equals("com.calnolio.summa.database.model.biintegration.financialdimensions.AccountDimensionSubset")
                || node.getDelegateClass()
                .equals("com.calnolio.summa.database.model.biintegration.financialdimensions.ConsolidatableDimensionSubset")
                || node.getDelegateClass()
                .equals("com.calnolio.summa.database.model.biintegration.financialdimensions.LegalEntityPartnerDimensionSubset")
                || node.getDelegateClass()
                .equals("com.calnolio.summa.server.model.biintegration.financialdimensions.DefaultIdentifiableDimensionSubset")
                || node.getDelegateClass()
                .equals("com.calnolio.summa.database.model.biintegration.financialdimensions.DefaultDimensionSubset")) {
            // All five listed subset class names share the generic DimensionSubsetDPSection.
            return Collections.singletonList(DimensionSubsetDPSection.class);
        } else {
            // Unmatched delegate classes are handled by FolderElementDetailPanelController.
            return super.getCurrentDPSectionClassList(detailPanelInput);
        }
    }

    /**
     * The input is ignored, so every folder here needs MODIFY_BI_INTEGRATION to be edited.
     */
    protected Permission getFolderEditingPermission(Object detailPanelInput) {
        return SarahPermissions.BIIntegrationPermission.MODIFY_BI_INTEGRATION;
    }

}
