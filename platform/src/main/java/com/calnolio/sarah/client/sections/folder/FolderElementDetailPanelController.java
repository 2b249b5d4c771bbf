package com.calnolio.sarah.client.sections.folder;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.permission.SecurityManager;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

/**
 * The detail panel controller of a tree of folders and elements: folders get the folder panel,
 * which is read only for users without the permission to edit folders. Subclasses name the
 * panels of the elements.
 */
public abstract class FolderElementDetailPanelController extends AbstractDetailPanelController {

	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object element) {
		if (element instanceof FolderTreeDataNode) {
			return Collections.singletonList(FolderDPSection.class);
		}
		return Collections.emptyList();
	}

	/** The permission needed to edit the folder; null if every user who sees it may edit it. */
	@Nullable
	protected Permission getFolderEditingPermission(Object folder) {
		return null;
	}

	@Override
	public void configureDPSectionModel(DPSectionModel dpSectionModel, boolean selectionChanged) {
		if (dpSectionModel instanceof FolderDPSectionModel) {
			Permission permission = getFolderEditingPermission(dpSectionModel.getContext().getCurrentExplorerNode());
			boolean editable = permission == null || SecurityManager.current().hasPermission(permission);
			((FolderDPSectionModel) dpSectionModel).setDPSectionMode(editable ? null : DPSectionModel.DPSectionMode.READ_ACCESS);
		}
	}
}
