package com.calnolio.summa.client.sections.valuationlevel.controllers;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.client.sections.valuationlevel.dpsections.ValuationLevelDPSection;
import com.calnolio.summa.client.sections.valuationlevel.dpsections.ValuationLevelFolderDPSection;
import com.calnolio.summa.client.sections.valuationlevel.dpsections.ValuationLevelGroupDPSection;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.permission.Permission;

/**
 * {@link ValuationLevelDetailPanelController} extends the general
 * {@link FolderElementDetailPanelController}. In particular, it opens
 * {@link ValuationLevelGroupDPSection}s, {@link ValuationLevelDPSection}s
 * and {@link ValuationLevelFolderDPSection}s.
 */
public class ValuationLevelDetailPanelController extends FolderElementDetailPanelController {

    /**
     * {@inheritDoc}
     * <p>In particular, {@link ValuationLevelFolderDPSection}
     * is chosen to be opened if a folder is clicked in the navigation tree.</p>
     */
    @Override
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object selected) {
    	// This check runs before the folder check, so a node matching both types always gets a
    	// valuation level section.
    	if (selected instanceof ValuationLevelTreeDataNode) {
    		ValuationLevelTreeDataNode node = (ValuationLevelTreeDataNode) selected;
    		// Capacity one, since at most one section class is added.
    		List<Class<? extends DPSection>> dpSectionClasses = new ArrayList<>(1);
    		if (node.isValuationLevelGroup()) {
				dpSectionClasses.add(ValuationLevelGroupDPSection.class);
    		} else if (node.isValuationLevelDelta()) {
				dpSectionClasses.add(ValuationLevelDPSection.class);
			}
    		// A node that is neither group nor delta returns null rather than an empty list and
    		// never reaches the superclass.
    		return !dpSectionClasses.isEmpty() ? dpSectionClasses : null;
    	} else if(selected instanceof FolderTreeDataNode) {
    		// Every other folder always opens exactly the folder section.
    		List<Class<? extends DPSection>> dpSectionClasses = new ArrayList<>(1);
    		dpSectionClasses.add(ValuationLevelFolderDPSection.class);
    		return dpSectionClasses;
    	}
    	// Any other selection, null included, uses the superclass choice.
    	return super.getCurrentDPSectionClassList(selected);
    }

    /**
     * Returns the valuation level modify permission, since valuation levels are edited.
     */
    protected Permission getFolderEditingPermission(Object folder) {
        // The argument is ignored; every folder needs this same permission.
        return SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS;
    }
}
