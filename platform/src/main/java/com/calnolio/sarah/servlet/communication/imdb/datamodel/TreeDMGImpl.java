package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The nodes of a tree (the parameter names the tree, or a node as root). Nodes tell changes of their
 * children by edit events of their own; the generator keeps the child lists the client holds and sends
 * the differences as removals, sorts and inserts, and a node's own changes as node changes.
 */
public class TreeDMGImpl extends AbstractTreeMADMG<TreeDataModel> implements TreeDMG {

	private final Object lock = new Object();
	private long rootOID;
	/** The object ID of the client's root: the root node's, or that of the stand-in shown for it. */
	private long clientRootOID;
	/** The object IDs of the children of each node the client holds, in the client's order. */
	private final Map<Long, List<Long>> shownChildren = new HashMap<>();
	/** The parent of each node the client holds (not the root). */
	private final Map<Long, Long> shownParents = new HashMap<>();

	@Override
	public TreeDataModel executeReadingDataModel(@NotNull DataModelGeneratorParameter parameter) throws ServerAccessException {
		checkReadable(IdentifiableManager.current()
				.getIdentifiableOptional(((ObjectDataModelGeneratorParameter) parameter).getObjectID()).orElse(null));
		return super.executeReadingDataModel(parameter);
	}

	/** Throws unless the object is a tree or node whose tree the session's user may read. */
	protected void checkReadable(@Nullable Identifiable object) throws ServerAccessException {
		if (!(object instanceof Tree) && !(object instanceof Node)) {
			throw new ServerAccessException(UIText.DE("Das Element ist keine Verzeichnisstruktur."));
		}
		Tree tree = object instanceof Tree ? (Tree) object : ((Node) object).getTree();
		if (tree != null && !tree.hasRQLPermission(false)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung für diese Verzeichnisstruktur."));
		}
	}

	@Override
	protected TreeDataModel createTreeDataModel() {
		long objectID = ((ObjectDataModelGeneratorParameter) dataModelGeneratorParameter).getObjectID();
		Identifiable object = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
		Node root = object instanceof Tree ? ((Tree) object).getRoot() : (Node) object;
		return createTreeDataModel(root, null, objectID);
	}

	/**
	 * The model of the root node and all below it. A stand-in given is the client's root instead and shows the
	 * root's children; without a root node it shows none until {@link #attachRoot} gives one.
	 */
	protected final TreeDataModel createTreeDataModel(@Nullable Node root, @Nullable TreeDataNode standIn, long ownerOID) {
		synchronized (lock) {
			shownChildren.clear();
			shownParents.clear();
			TreeDataNode data = standIn;
			if (root == null) {
				rootOID = standIn.getObjectID();
				shownChildren.put(rootOID, new ArrayList<>());
			} else {
				rootOID = root.getObjectID();
				TreeDataNode rootData = buildTree(root);
				if (standIn == null) {
					data = rootData;
				} else {
					standIn.setChildren(rootData.getChildren());
				}
			}
			clientRootOID = data.getObjectID();
			return new TreeDataModel(dataModelGeneratorParameter, data, ownerOID);
		}
	}

	/** Shows the children of the root node below the stand-in that had no root node yet. */
	protected final void attachRoot(@NotNull Node root, @Nullable EventCallback callback) {
		synchronized (lock) {
			if (rootOID != clientRootOID) {
				return;
			}
			shownChildren.put(root.getObjectID(), shownChildren.remove(rootOID));
			rootOID = root.getObjectID();
			registerNotificationKey(root.getNotificationKey());
			syncChildren(root, callback);
		}
	}

	/** The node with all nodes below it; remembers them as shown and listens to their classes' events. */
	private TreeDataNode buildTree(@NotNull Node node) {
		registerNotificationKey(node.getNotificationKey());
		TreeDataNode data = node.createTreeDataNode();
		List<Long> childOIDs = new ArrayList<>();
		for (Node child : node.getChildren()) {
			data.addChild(buildTree(child));
			childOIDs.add(child.getObjectID());
			shownParents.put(child.getObjectID(), node.getObjectID());
		}
		shownChildren.put(node.getObjectID(), childOIDs);
		return data;
	}

	@Override
	public void modelChanged(@NotNull ModelEvent event) {
		if (!(event instanceof IdentifiableEditEvent) || !(((IdentifiableEditEvent) event).getIdentifiable() instanceof Node)) {
			return;
		}
		Node node = (Node) ((IdentifiableEditEvent) event).getIdentifiable();
		long oid = node.getObjectID();
		EventCallback callback = event.getEventCallback();
		synchronized (lock) {
			if (!shownChildren.containsKey(oid) || !IdentifiableManager.current().getIdentifiableOptional(oid).isPresent()) {
				return;
			}
			if (oid != rootOID) {
				long parentOID = shownParents.get(oid);
				Node parent = node.getParent();
				if (parent == null || parent.getObjectID() != parentOID) {
					// moved or removed: the event of the parent tells
					return;
				}
				changeChild(pathTo(parentOID), shownChildren.get(parentOID).indexOf(oid), node.createTreeDataNode(), callback);
			}
			syncChildren(node, callback);
		}
	}

	/** Brings the client's children of the node in line with the node's children. */
	private void syncChildren(@NotNull Node node, @Nullable EventCallback callback) {
		long oid = node.getObjectID();
		List<Long> path = pathTo(oid);
		List<Long> shown = shownChildren.get(oid);
		List<Node> current = node.getChildren();
		Set<Long> currentOIDs = new HashSet<>();
		for (Node child : current) {
			currentOIDs.add(child.getObjectID());
		}
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (!currentOIDs.contains(shown.get(i))) {
				hide(oid, i, callback);
			}
		}
		List<Long> keptOrder = new ArrayList<>();
		List<TreeDataNode> keptNodes = new ArrayList<>();
		for (Node child : current) {
			if (shown.contains(child.getObjectID())) {
				keptOrder.add(child.getObjectID());
				keptNodes.add(child.createTreeDataNode());
			}
		}
		if (!keptOrder.equals(shown)) {
			sortChildren(path, keptNodes, callback);
			shown.clear();
			shown.addAll(keptOrder);
		}
		for (int j = 0; j < current.size(); j++) {
			Node child = current.get(j);
			long childOID = child.getObjectID();
			if (j < shown.size() && shown.get(j) == childOID) {
				continue;
			}
			Long oldParent = shownParents.get(childOID);
			if (oldParent != null) {
				// moved here from another node whose event has not come yet
				hide(oldParent, shownChildren.get(oldParent).indexOf(childOID), callback);
			}
			TreeDataNode data = buildTree(child);
			shownParents.put(childOID, oid);
			shown.add(j, childOID);
			insertChild(path, j, data, callback);
		}
	}

	/** Removes the child at the index from the client's node, with all it holds. */
	private void hide(long parentOID, int index, @Nullable EventCallback callback) {
		long childOID = shownChildren.get(parentOID).remove(index);
		forget(childOID);
		removeChild(pathTo(parentOID), index, callback);
	}

	private void forget(long oid) {
		shownParents.remove(oid);
		List<Long> children = shownChildren.remove(oid);
		if (children != null) {
			for (long child : children) {
				forget(child);
			}
		}
	}

	/** The object IDs from the root down to the shown node. */
	private List<Long> pathTo(long oid) {
		LinkedList<Long> path = new LinkedList<>();
		for (Long o = oid; o != null; o = shownParents.get(o)) {
			path.addFirst(o == rootOID ? clientRootOID : o);
		}
		return path;
	}
}
