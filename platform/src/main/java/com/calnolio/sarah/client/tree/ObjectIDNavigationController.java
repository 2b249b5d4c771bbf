package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationController;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Navigates inside an explorer section to the node of an object ID: selects the first node of the
 * tree standing for the object. The node shown is offered as navigation point.
 */
public class ObjectIDNavigationController extends NavigationController {

	public ObjectIDNavigationController(@NotNull DefaultExplorerDetailSection section) {
		super(section);
	}

	@NotNull
	@Override
	public DefaultExplorerDetailSection getSection() {
		return (DefaultExplorerDetailSection) super.getSection();
	}

	/** The navigation point of a view shown in the section. */
	@NotNull
	protected InternalNavigationPoint createInternalNavigationPoint(@NotNull IdentifiableView view) {
		return new ObjectIDNavigationPoint(getSection().getKey(), view.getNameData(), view.getObjectID());
	}

	/** Whether the view can be navigated to; objects of the client only (negative IDs) can't. */
	protected boolean isNavigationControllerEnabled(@NotNull IdentifiableView view) {
		return view.getObjectID() > 0;
	}

	@Override
	public void navigateTo(@NotNull NavigationPoint point, @NotNull NavigationObserver observer) {
		if (point instanceof InternalNavigationPoint) {
			navigateTo((InternalNavigationPoint) point, observer);
		} else {
			super.navigateTo(point, observer);
		}
	}

	public void navigateTo(@NotNull InternalNavigationPoint point, @NotNull NavigationObserver observer) {
		if (!(point instanceof ObjectIDNavigationPoint)) {
			super.navigateTo(point, observer);
			return;
		}
		Explorer explorer = getSection().getExplorer();
		Object root = explorer.getModelRoot();
		long objectID = ((ObjectIDNavigationPoint) point).getObjectID();
		TreeDataNode treeNode = root instanceof TreeDataNode ? ((TreeDataNode) root).searchFirstRepresentant(objectID) : null;
		TreePath path = treeNode != null ? explorer.getTreePath(treeNode) : root == null ? null : find(explorer.getViewModel(), root, objectID);
		if (path == null) {
			observer.navigationExceptionOccurred(NavigationException.invalidNotFound(point.toString()));
			return;
		}
		if (!isNavigationControllerEnabled((IdentifiableView) path.getLastPathComponent())) {
			observer.navigationExceptionOccurred(NavigationException.denied(point));
			return;
		}
		if (path.getParentPath() != null) {
			explorer.getTreeTable().expand(path.getParentPath());
		}
		explorer.setCurrentExplorerNode(path, 0);
		super.navigateTo(point, observer);
	}

	/**
	 * The path to the first view of the object in the explorer's model, breadth first (e.g. Kontenhierarchien, whose folders
	 * aren't tree data nodes and whose accounts don't know their folder).
	 */
	@Nullable
	private static TreePath find(@NotNull ExplorerViewModel model, @NotNull Object root, long objectID) {
		java.util.ArrayDeque<TreePath> paths = new java.util.ArrayDeque<>(java.util.List.of(new TreePath(root)));
		while (!paths.isEmpty()) {
			TreePath path = paths.poll();
			Object node = path.getLastPathComponent();
			if (node instanceof IdentifiableView && ((IdentifiableView) node).getObjectID() == objectID) {
				return path;
			}
			for (int i = 0; i < model.getChildCount(node); i++) {
				paths.add(path.pathByAddingChild(model.getChild(node, i)));
			}
		}
		return null;
	}

	/** The point of the node the explorer shows; null if it shows none that can be navigated to. */
	@Nullable
	@Override
	public NavigationPoint getCurrentNavigationPoint() {
		Object node = getSection().getExplorer().getCurrentExplorerNode();
		if (node instanceof IdentifiableView && isNavigationControllerEnabled((IdentifiableView) node)) {
			return createInternalNavigationPoint((IdentifiableView) node);
		}
		return null;
	}
}
