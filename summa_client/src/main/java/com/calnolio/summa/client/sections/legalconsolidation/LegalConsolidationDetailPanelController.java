package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderDPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.client.sections.legalconsolidation.accountconsolidation.AccountConsolidationConfigDPSection;
import com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.dpsections.ConsolidationCircleDPSection;
import com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfigDPSection;
import com.calnolio.summa.client.sections.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationConfigDPSection;
import com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationConfigDPSection;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.permission.Permission;

/**
 * Controller that defines the structure of the detail panel of the tree view.
 *
 */
public class LegalConsolidationDetailPanelController extends FolderElementDetailPanelController {

    @Override
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object selectedNode) {
        TreeDataNode node = (TreeDataNode) selectedNode;
        // With no node or no delegate class, the method returns null instead of an empty list.
        if (node == null) {
            return null;
        }

        if (node.getDelegateClass() == null) {
            return null;
        }

        // The capacity is 1 because each branch adds exactly one section class.
        List<Class<? extends DPSection>> sectionClasses = new ArrayList<>(1);
        //the root folder uses the common folder dp-section
        if (node.getObjectID() == 3400) {
            sectionClasses.add(FolderDPSection.class);
        }
        //Consolidation circles shall have their own DPSection class
        else if (node.getDelegateClass().equals("com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle")) {
            sectionClasses.add(ConsolidationCircleDPSection.class);
        }
        //folders use the common folder dp-section
        else if (node.getDelegateClass().equals("com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationFolder")) {
            sectionClasses.add(FolderDPSection.class);
        }
        //folders use the common FolderDPSection (also for config folders)
        else if (node.getDelegateClass().equals("com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder")) {
            sectionClasses.add(FolderDPSection.class);
        }
        //PartnerAccountConsolidationConfig use their own section class
        else if (node.getDelegateClass().equals("com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationConfig")) {
            sectionClasses.add(PartnerAccountConsolidationConfigDPSection.class);
        }
        //The AccountConsolidationConfig shall have their own DPSection class
        else if (node.getDelegateClass().equals("com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationConfig")) {
            sectionClasses.add(AccountConsolidationConfigDPSection.class);
        }
        //The InterCompanyConsolidationConfig shall have their own DPSection class
        else if (node.getDelegateClass().equals("com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationConfig")) {
            sectionClasses.add(InterCompanyConsolidationConfigDPSection.class);
        }
        //The ICProfitEliminationInStocksConfig shall have their own DPSection class
        else if (node.getDelegateClass().equals("com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfig")) {
            sectionClasses.add(ICProfitEliminationInStocksConfigDPSection.class);
        }

        // An unmatched delegate class results in an empty list, not null.
        return sectionClasses;
    }

    /**
     * Returns the permission required for editing folders.
     *
     * @return {@link SummaPermissions.ConsolidationHierarchyPermissions#CREATE_AND_MODIFY}
     */
    protected Permission getFolderEditingPermission(Object selectedNode) {
        // The selected node is ignored, so every folder requires the same permission.
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
}
