package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The detail panel controller of tree sections: the sections shown for a node are the ones the
 * server names for its object.
 */
public class TreeSectionDetailPanelController extends AbstractDetailPanelController {

	private final long treeOID;

	/**
	 * @param treeOID the ID of the (multidimensional) tree shown, -1 if there is none
	 */
	public TreeSectionDetailPanelController(long treeOID) {
		this.treeOID = treeOID;
	}

	public long getTreeOID() {
		return treeOID;
	}

	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object) {
		if (!(object instanceof IdentifiableView)) {
			return Collections.emptyList();
		}
		DPSectionJavaClassNameInfo info = getDpsectionJavaClassNames((IdentifiableView) object);
		return info == null ? Collections.emptyList() : loadClasses(info.getClassNames());
	}

	@SuppressWarnings("unchecked")
	@NotNull
	private static List<Class<? extends DPSection>> loadClasses(@NotNull String[] classNames) {
		List<Class<? extends DPSection>> classes = new ArrayList<>(classNames.length);
		for (String className : classNames) {
			try {
				Class<?> cls = Class.forName(className);
				if (DPSection.class.isAssignableFrom(cls)) {
					classes.add((Class<? extends DPSection>) cls);
				} else {
					Logger.warning(Text.safeValueOf("no detail panel section: " + className));
				}
			} catch (ClassNotFoundException e) {
				Logger.warning(Text.safeValueOf("section class not found: " + className));
			}
		}
		return classes;
	}

	/** The section classes the server names for the object of the view; null on failure. */
	@Nullable
	public static DPSectionJavaClassNameInfo getDpsectionJavaClassNames(@NotNull IdentifiableView view) {
		try {
			return ServletAccess.get(TreeServlet.class).readDPSectionJavaClassNames(view.getObjectID());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(null, e);
			return null;
		}
	}

	/** What the server knows about the tree node of the view's object; null on failure. */
	@Nullable
	public static NodeInfoContainer getNodeInfoContainer(@NotNull IdentifiableView view) {
		try {
			return ServletAccess.get(TreeServlet.class).readNodeInfoContainer(view.getObjectID());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(null, e);
			return null;
		}
	}
}
