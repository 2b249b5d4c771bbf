/*
 * Tells the detail panel which section to show for each element in the consolidation-area tree. A
 * fixed table links the fully qualified name of each persistent model class to the detail panel
 * section class for it, and that table goes to the base controller when the controller is built.
 * Editing needs one permission, whatever the element is.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDetailPanelController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.ConsolidationAreaDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.ConsolidationAreaFolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.ConsolidationDimensionDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.ConsolidationDimensionElementDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.ConsolidationDimensionElementFolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.ConsolidationDimensionFolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.ConsolidationUnitDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.ConsolidationUnitGroupDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.ConsolidationUnitSubTotalDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.GroupDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.GroupFolderDPSection;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

final class ConsolidationAreaElementDetailPanelController extends AbstractConsolidatableElementDetailPanelController {

  /**
   * Static and shared by every instance: it is filled once by the static block below, and each
   * constructor call passes this same map object to the superclass. A HashMap has no order, so
   * nothing may depend on the order of entries.
   */
  private static final Map<String, Class<? extends DPSection>> detailPanelSectionClasses = new HashMap<String, Class<? extends DPSection>>();

  static {
    // Keys are plain strings, not class literals, so renaming or moving a persistent class still
    // compiles but leaves its entry unmatched. There are eleven entries, each naming a different
    // class.
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder", GroupFolderDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup", GroupDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder", ConsolidationDimensionFolderDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimension", ConsolidationDimensionDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElementFolder", ConsolidationDimensionElementFolderDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement", ConsolidationDimensionElementDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder", ConsolidationAreaFolderDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea", ConsolidationAreaDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit", ConsolidationUnitDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitGroup", ConsolidationUnitGroupDPSection.class);
    detailPanelSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitSubTotal", ConsolidationUnitSubTotalDPSection.class);
  }

  /**
   * Takes no arguments because the mapping is fixed. The section generator creates one instance
   * per generated section.
   */
  public ConsolidationAreaElementDetailPanelController() {
    super(detailPanelSectionClasses);
  }

  /**
   * Ignores its argument, so every object, and also null, needs the same permission. The returned
   * value is never null, even though the annotation allows it.
   */
  @Nullable
  @Override
  protected Permission getEditingPermission(@Nullable Object object) {
    return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
  }
}
