/*
 * Tells the detail panel which section class to show for each kind of legal entity partner object,
 * and which permission allows editing. A static map, filled once when the class loads, links the
 * persistent class names of partner folders, groups and items to their detail sections. That map
 * is handed to the base constructor.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.partner;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDetailPanelController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerFolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerGroupDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerItemDPSection;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class LegalEntityPartnerDetailPanelController extends AbstractConsolidatableElementDetailPanelController {

    /**
     * Keys are fully qualified class names held as strings, which the compiler does not check, so
     * a renamed persistent class would no longer match its key.
     */
    private static final Map<String, Class<? extends DPSection>> dpSectionClasses = new HashMap<>();

    static {
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerFolder",
                LegalEntityPartnerFolderDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerGroup",
                LegalEntityPartnerGroupDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerItem",
                LegalEntityPartnerItemDPSection.class);
    }

    public LegalEntityPartnerDetailPanelController() {
        // Every instance passes the same shared static map.
        super(dpSectionClasses);
    }

    @Override
    protected @Nullable Permission getEditingPermission(@Nullable Object currentObject) {
        // The current object is ignored: folders, groups and items all need the same modify right.
        return SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER;
    }
}
