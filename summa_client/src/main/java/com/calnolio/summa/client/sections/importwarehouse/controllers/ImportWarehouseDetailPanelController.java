/*
 * Chooses which detail-panel sections to show for the object selected in the import warehouse
 * tree. The choice is made by the delegate class name of the IdentifiableView. Any object whose
 * class name is not in the list falls through to the folder-element controller it extends. Folder
 * editing here always needs the import warehouse EDIT permission.
 */
package com.calnolio.summa.client.sections.importwarehouse.controllers;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.client.etl.fsa.DOMETLProcessDPSection;
import com.calnolio.summa.client.etl.fsa.ProgramETLProcessDPSection;
import com.calnolio.summa.client.program.ETLProgramDPSection;
import com.calnolio.summa.client.sections.importwarehouse.dpsections.DataTransformationDPSection;
import com.calnolio.summa.client.sections.importwarehouse.dpsections.ExecutionConfigurationDPSection;
import com.calnolio.summa.client.sections.importwarehouse.dpsections.ExecutionConfigurationFolderDPSection;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.permission.Permission;

public class ImportWarehouseDetailPanelController extends FolderElementDetailPanelController {

	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object dpObject) {
		IdentifiableView value = (IdentifiableView) dpObject;
		// A null object returns null rather than an empty list, and the superclass is not
		// consulted.
		if (value == null)
			return null;
		// The else-if chain adds at most one section, so a capacity of one is enough.
		List<Class<? extends DPSection>> result = new ArrayList<>(1);
		// An object with no delegate class skips the matching and goes straight to the superclass.
		if (value.getDelegateClass() != null) {
			// For example, an ExecutionConfiguration yields
			// [ExecutionConfigurationDPSection.class], and a PersistentApp yields
			// [ETLProgramDPSection.class].
			if (value.getDelegateClass().equals(
					"com.calnolio.summa.database.model.importwarehouse.DataTransformation"))
				result.add(DataTransformationDPSection.class);
			else if (value.getDelegateClass().equals(
					"com.calnolio.summa.database.etl.fsa.DOMETLProcessNode"))
				result.add(DOMETLProcessDPSection.class);
			else if (value.getDelegateClass().equals(
					"com.calnolio.summa.database.etl.fsa.AppETLProcessNode"))
				result.add(ProgramETLProcessDPSection.class);
			else if (value
					.getDelegateClass()
					.equals("com.calnolio.summa.database.model.importwarehouse.ExecutionConfiguration"))
				result.add(ExecutionConfigurationDPSection.class);
			else if (value
					.getDelegateClass()
					.equals("com.calnolio.summa.database.model.importwarehouse.ExecutionConfigurationFolder"))
				result.add(ExecutionConfigurationFolderDPSection.class);
			else if (value.getDelegateClass().equals(
					"com.calnolio.sarah.database.apps.PersistentApp"))
				result.add(ETLProgramDPSection.class);
		}
		// An empty result, for example a plain folder, means none of the known types matched. The
		// superclass then decides from the same object.
		if (!result.isEmpty())
			return result;

		return super.getCurrentDPSectionClassList(dpObject);
	}

	/**
	 * The object is ignored: every folder in this section is checked against the same EDIT
	 * permission.
	 */
	protected Permission getFolderEditingPermission(Object dpObject) {
		return SummaPermissions.ImportFWHPermissions.EDIT;
	}

}
