package com.calnolio.sarah.client.apps;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import org.jetbrains.annotations.Nullable;

/**
 * Facts about the nodes of the apps tree.
 */
public final class AppsUtils {

	/**
	 * The user object key marking the folder of other programs (programs that are no apps, e.g.
	 * imported ones); the server sets it to {@link Boolean#TRUE} on that folder.
	 */
	public static final String OTHER_PROGRAMS_FOLDER_KEY = "otherProgramsFolder";

	private AppsUtils() {
	}

	/** Whether the node lies (at any depth) inside the folder of other programs. */
	public static boolean isBelowOtherProgramsFolder(@Nullable TreeDataNode node) {
		for (TreeDataNode parent = node == null ? null : node.getParent(); parent != null; parent = parent.getParent()) {
			if (isOtherProgramsFolder(parent)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the node is the folder of other programs. */
	public static boolean isOtherProgramsFolder(@Nullable TreeDataNode node) {
		if (node == null) {
			return false;
		}
		if (Boolean.TRUE.equals(node.getUserObject(OTHER_PROGRAMS_FOLDER_KEY))) {
			return true;
		}
		String delegateClass = node.getDelegateClass();
		return delegateClass != null && delegateClass.endsWith("OtherProgramsFolder");
	}
}
