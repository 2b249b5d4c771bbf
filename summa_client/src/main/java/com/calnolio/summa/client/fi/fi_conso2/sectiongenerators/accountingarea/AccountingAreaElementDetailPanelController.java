/*
 * Supplies the detail panel controller for the accounting area explorer. A static map from
 * persisted element class names to the detail panel section class for each is handed to the
 * superclass. AccountingAreaReportDPSection serves as the overview section, and every element
 * shares one editing permission. The static block fills the map when the class is initialized, so
 * the map holds its six entries before any instance is constructed.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.AccountingAreaDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.AccountingAreaReportDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.BusinessUnitDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.BusinessUnitGroupDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.BusinessUnitSubTotalDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.ConsolidationAccountingAreaDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDetailPanelController;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AccountingAreaElementDetailPanelController extends AbstractConsolidatableElementDetailPanelController {

    /**
     * Shared by all instances; keys are fully qualified class names compared as plain strings.
     */
    private static final Map<String, Class<? extends DPSection>> dpSectionClassesByType = new HashMap<>();

        public AccountingAreaElementDetailPanelController() {
            super(dpSectionClassesByType);
        }

    @Override
    @NotNull
    protected Class<? extends DPSection> getOverviewClass() {
        // The cast goes through the raw Class type into the wildcard return type; generic casts
        // like this are not checked at run time.
        return (Class<? extends DPSection>) (Class) AccountingAreaReportDPSection.class;
    }

    @Nullable
    @Override
    protected Permission getEditingPermission(@Nullable Object userData) {
        // userData is ignored: every element, folders included, needs MODIFY_GROUPS_AND_BENS to be
        // edited.
        return SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS;
    }

    static {
        // Folders reuse the generic FolderDPSection, while the other five types each get their own
        // accounting area section.
        dpSectionClassesByType.put("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder", FolderDPSection.class);
        dpSectionClassesByType.put("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea", AccountingAreaDPSection.class);
        dpSectionClassesByType.put("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea", ConsolidationAccountingAreaDPSection.class);
        dpSectionClassesByType.put("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit", BusinessUnitDPSection.class);
        dpSectionClassesByType.put("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup", BusinessUnitGroupDPSection.class);
        dpSectionClassesByType.put("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitSubTotal", BusinessUnitSubTotalDPSection.class);
    }

}
