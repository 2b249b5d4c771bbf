/*
 * Detail section for partner folders, with help ID "GroupElements" and a nested section model.
 * That model maps permissions to access the same way as LegalEntityPartnerDPSectionModel: modify
 * gives write, else show gives read, else no access. Only the root folder, a node with no parent,
 * gets the single name field.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.partner;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementFolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.shared.SummaPermissions;

import org.jetbrains.annotations.Nullable;

public final class LegalEntityPartnerFolderDPSection extends AbstractConsolidatableElementFolderDPSection {
    @Override
    public @Nullable HelpID getHelpID() {
        return HelpID.create("GroupElements");
    }

    /**
     * Names the nested model class below as this section's model.
     */
    public Class getDPSectionModelClass() {
        return LegalEntityPartnerFolderDPSectionModel.class;
    }

    @Override
    protected NameRow.SingleNameFieldController createSingleNameFieldController() {
        // True only for a non-null node without a parent: the top folder gets true, any subfolder
        // or a null node false.
        return node -> node != null && node.getParent() == null;
    }

    /**
     * Extends the base model directly and repeats the partner permission check, so both classes
     * must be kept in line when rights change.
     */
    public static class LegalEntityPartnerFolderDPSectionModel extends ConsolidatableElementDPSectionModel {
        public LegalEntityPartnerFolderDPSectionModel() {
        }

        @Override
        public DPSectionModel.DPSectionMode getDPSectionMode() {
            if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER)) {
                return DPSectionModel.DPSectionMode.WRITE_ACCESS;
            } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER)) {
                return DPSectionModel.DPSectionMode.READ_ACCESS;
            } else {
                return DPSectionModel.DPSectionMode.NO_ACCESS;
            }
        }
    }

}
