package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.ArrayList;

/**
 * The workspace tree for the given license level. On construction every node below the root
 * that {@link #isNodeUserAccessGranted} refuses is taken out together with its subtree.
 */
public class WorkspaceLicenseFilteredDataModel extends FilteredFolderElementDataModel {

	private static final long serialVersionUID = 1L;

	private int licenseLevel;

	public WorkspaceLicenseFilteredDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, TreeDataNode root, int licenseLevel) {
		super(dataModelGeneratorParameter, root);
		this.licenseLevel = licenseLevel;
		removeRefusedNodes(root);
	}

	public int getLicenseLevel() {
		return licenseLevel;
	}

	public void setLicenseLevel(int licenseLevel) {
		this.licenseLevel = licenseLevel;
	}

	/**
	 * Whether the current user may see the node; every node by default.
	 */
	protected boolean isNodeUserAccessGranted(TreeDataNode treeDataNode) {
		return true;
	}

	private void removeRefusedNodes(TreeDataNode parent) {
		for (TreeDataNode child : new ArrayList<>(parent.getChildren())) {
			if (isNodeUserAccessGranted(child)) {
				removeRefusedNodes(child);
			} else {
				parent.removeChild(child);
			}
		}
	}
}
