/*
 * Serves the clients' requests about trees: it creates plain trees below a workspace folder and
 * reads what the client shows for tree nodes. Every lookup goes through find, which turns an
 * unknown object ID into a ServerAccessException. Access to a node is checked in readableNode
 * against the permission of the node's tree. A multidimensional tree is handled apart from its
 * nodes and supplies the tree information that the nodes of its inner trees carry.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.client.misc.SectionGenerators;
import com.calnolio.sarah.database.model.tree.DefaultTree;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The trees of the model's workspaces: creates plain trees in a workspace folder and tells the client
 * about tree nodes.
 */
public class TreeServletImpl extends AbstractIMDBServlet implements TreeServlet {

	/** A new plain tree (root folder of the same name) below the workspace folder; needs the workspace configuration permission. */
	@Override
	public void createTree(long parentObjectID, Name name) throws ServerAccessException {
		// The permission is checked before the name and the parent, so a user without it learns
		// nothing about the parent.
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, Verzeichnisstrukturen anzulegen."));
		}
		// A null name and a NIL name are both refused.
		if (name == null || name.isNIL()) {
			throw new ServerAccessException(UIText.DE("Die Verzeichnisstruktur braucht einen Namen."));
		}
		Identifiable parent = find(parentObjectID);
		if (!(parent instanceof Folder)) {
			throw new ServerAccessException(UIText.DE("Das Element nimmt keine Verzeichnisstruktur auf."));
		}
		try {
			// The tree gets a newly created object ID, the given name and the tree section
			// generator's class name, and it is placed in the folder only through setParent below.
			DefaultTree tree = new DefaultTree(IdentifiableManager.current().createObjectID(), (NameData) NameAndAttributes.valueOf(name),
					SectionGenerators.TreeSectionGenerator.class.getName());
			tree.setParent((Folder) parent);
		} catch (IllegalUserActionException e) {
			// A refusal from the model is passed on wrapped, keeping its cause.
			throw new ServerAccessException(e);
		}
	}

	@Nullable
	@Override
	public DPSectionJavaClassNameInfo readDPSectionJavaClassNames(long objectID) throws ServerAccessException {
		// an object outside the trees (such as the period model) names no detail sections
		if (!(find(objectID) instanceof Node)) {
			// This check runs before readableNode, so an object that is not a node returns null
			// without any permission check instead of an error.
			return null;
		}
		DPSectionJavaClassNameInfo info = readableNode(objectID).getDPSectionJavaClassNameInfo();
		// A missing info and an info naming no classes are both answered with null.
		return info == null || info.getClassNames().length == 0 ? null : info;
	}

	@Override
	public NodeInfoContainer readNodeInfoContainer(long objectID) throws ServerAccessException {
		Identifiable identifiable = find(objectID);
		// the root the sections of a multidimensional tree show for the tree itself
		if (identifiable instanceof MultidimensionalTree) {
			MultidimensionalTree multidimensionalTree = (MultidimensionalTree) identifiable;
			// The multidimensional tree is checked against its own permission, because it is not a
			// node and so cannot go through readableNode.
			if (!com.calnolio.permission.SecurityManager.current().hasPermission(multidimensionalTree.getPermission(false))) {
				throw new ServerAccessException((Data) UIText.DE("Keine Berechtigung für diese Verzeichnisstruktur."));
			}
			NodeInfoContainer.TreeInfo treeInfo = treeInfo(multidimensionalTree);
			// The tree's addable node IDs are given both in its tree info and in the container
			// itself.
			return new NodeInfoContainer(treeInfo).setAddableNodeIDs(treeInfo.getAddableNodeIDs());
		}
		Node node = readableNode(objectID);
		Tree tree = node.getTree();
		// Only nodes of an inner tree get the tree info of the multidimensional tree around it;
		// nodes of other trees get null.
		NodeInfoContainer.TreeInfo treeInfo = tree instanceof InnerMultidimensionalTree
				? treeInfo(((InnerMultidimensionalTree) tree).getParentMultiDimensionalTree()) : null;
		return node.createNodeInfoContainer(treeInfo);
	}

	/** The multidimensional tree, its kind and the kinds of node its configuration lets it hold. */
	@NotNull
	private static NodeInfoContainer.TreeInfo treeInfo(@NotNull MultidimensionalTree tree) {
		return new NodeInfoContainer.TreeInfo(tree.getObjectID(), tree.getMultidimensionaltreeConfiguration().getTreeType(),
				tree.getMultidimensionaltreeConfiguration().getAddableChildrenConfig().getAddableNodeIDs());
	}

	/** The node, if the session's user may read its tree. */
	@NotNull
	private static Node readableNode(long objectID) throws ServerAccessException {
		Identifiable identifiable = find(objectID);
		if (!(identifiable instanceof Node)) {
			throw new ServerAccessException(UIText.DE("Das Element ist kein Knoten einer Verzeichnisstruktur."));
		}
		Node node = (Node) identifiable;
		Tree tree = node.getTree();
		// A node that belongs to no tree passes without a permission check.
		if (tree != null && !tree.hasRQLPermission(false)) {
			throw new ServerAccessException((Data) UIText.DE("Keine Berechtigung für diese Verzeichnisstruktur."));
		}
		return node;
	}

	@NotNull
	private static Identifiable find(long objectID) throws ServerAccessException {
		try {
			// An unknown ID becomes a ServerAccessException that keeps the cause; a found object
			// is returned without any access check.
			return IdentifiableManager.current().getIdentifiable(objectID);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}
}
