/*
 * Chooses which detail panel sections to show for a node in the workspace manager tree. The
 * constructor fills a map from delegate class names to one-element section lists. The lookup first
 * tries the node's delegate class, then the section class of workspace element nodes, then plain
 * folder nodes, and otherwise returns an empty list. Folder editing always requires the workspace
 * manager configuration permission.
 */
package com.calnolio.summa.client.sections.sectionconfiguration.controllers;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.AdminSectionClass;
import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderDPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.sarah.client.sections.folder.LocalizableFolderDPSection;
import com.calnolio.sarah.client.tree.TaskProjectDPSection;
import com.calnolio.sarah.client.tree.TasksOfUsersModelDPSection;
import com.calnolio.sarah.client.tree.treemanager.DirectoryStructureWorkspaceDPSection;
import com.calnolio.sarah.client.tree.treemanager.TreeDPSection;
import com.calnolio.sarah.client.workspace.SarahWorkspaceManagerDPSection;
import com.calnolio.sarah.client.workspace.YouniversalAppWorkspaceManagerDPSection;
import com.calnolio.sarah.shared.app.YouniversalAppSectionClass;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.ledger.GeneralLedgerDPSection;
import com.calnolio.summa.client.sections.ledger.SubLedgerDPSection;
import com.calnolio.summa.client.sections.statistic.statisticsmanager.StatisticsModelDPSection;
import com.calnolio.summa.shared.ledger.LedgerType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.permission.Permission;
import ln.base_util.Util;

/**
 * This implementation of {@link FolderElementDetailPanelController} provides
 * generalDetailPanels for application workspace folders and/or other elements
 * of the workspace manager by analyzing their delegate-class.
 */
public class WorkspaceManagerDetailPanelController extends FolderElementDetailPanelController {

	/** Map with class names to match panels. */
	private final Map<String, List<Class<? extends DPSection>>> sectionsByClassName = new HashMap<>();

	/**
	 * Constructs a new {@link WorkspaceManagerDetailPanelController}.
	 */
	public WorkspaceManagerDetailPanelController() {
		super();

		// Keys must equal getDelegateClass exactly. A repeated key would overwrite the earlier
		// entry.
		this.sectionsByClassName.put(LedgerType.GENERAL_LEDGER.getServerClassName(), Collections.singletonList(GeneralLedgerDPSection.class));
		this.sectionsByClassName.put(LedgerType.SUB_LEDGER.getServerClassName(), Collections.singletonList(SubLedgerDPSection.class));

		this.sectionsByClassName.put("com.calnolio.sarah.database.model.tree.Tree", Collections.singletonList(DirectoryStructureWorkspaceDPSection.class));
		this.sectionsByClassName.put("com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree", Collections.singletonList(TreeDPSection.class));

		this.sectionsByClassName.put("com.calnolio.sarah.database.model.task.TaskProjectModel", Collections.singletonList(TaskProjectDPSection.class));

		this.sectionsByClassName.put("com.calnolio.sarah.database.model.task.TasksOfUsersModel", Collections.singletonList(TasksOfUsersModelDPSection.class));

		this.sectionsByClassName.put("com.calnolio.summa.database.model.statistic.StatisticModel", Collections.singletonList(StatisticsModelDPSection.class));

		// The key is the AdminSectionClass name, which is compared against the node's delegate
		// class like every other key.
		this.sectionsByClassName.put(AdminSectionClass.class.getName(), Collections.singletonList(SarahWorkspaceManagerDPSection.class));

		// workspace-folders
		this.sectionsByClassName.put("com.calnolio.sarah.database.model.workspace.WorkspaceFolderRoot", Collections.singletonList(FolderDPSection.class));

		// Both app workspace types share the section used for the admin section class.
		this.sectionsByClassName.put("com.calnolio.summa.database.apps.AppWorkspace", Collections.singletonList(SarahWorkspaceManagerDPSection.class));
		this.sectionsByClassName.put("com.calnolio.summa.database.apps.ScriptAppWorkspace", Collections.singletonList(SarahWorkspaceManagerDPSection.class));
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(final Object dpContext) {
		// Null means there is no node, so no detail panel is shown.
		if(dpContext == null) {
			// No detail panel for non-existent nodes
			return Collections.emptyList();
		}

		// Any non-null context must be a TreeDataNode, otherwise a ClassCastException is thrown.
		final TreeDataNode node = (TreeDataNode) dpContext;

		// A map hit wins over the node type checks, so a workspace element or folder node whose
		// delegate class is mapped gets the mapped list. The returned lists are unmodifiable
		// singletons.
		if(this.sectionsByClassName.containsKey(node.getDelegateClass())) {
			return this.sectionsByClassName.get(node.getDelegateClass());
		} else if(node instanceof WorkspaceElementTreeDataNode && ((WorkspaceElementTreeDataNode) node).getSectionClass() != null) {

			// Compares exact class names, so a subclass of ModelLocaleAdminSectionClass does not
			// match. A section class that matches neither name falls through to the empty list,
			// not to the folder branch.
			if(Util.equals(((WorkspaceElementTreeDataNode) node).getSectionClass().getClass().getName(), ModelLocaleAdminSectionClass.class.getName())) {
				return Collections.singletonList(SarahWorkspaceManagerDPSection.class);
			} else if(Util.equals(((WorkspaceElementTreeDataNode) node).getSectionClass().getClass().getName(), YouniversalAppSectionClass.class.getName())) {
				return Collections.singletonList(YouniversalAppWorkspaceManagerDPSection.class);
			}
		} else if(node instanceof FolderTreeDataNode) {

			// Reached only when the node is not a workspace element with a non-null section class.
			return Collections.singletonList(LocalizableFolderDPSection.class);
		}

		return Collections.emptyList();
	}

	@Override
	protected Permission getFolderEditingPermission(final Object folderElement) {
		// The element is ignored, so every folder needs the same permission.
		return SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager;
	}

}
