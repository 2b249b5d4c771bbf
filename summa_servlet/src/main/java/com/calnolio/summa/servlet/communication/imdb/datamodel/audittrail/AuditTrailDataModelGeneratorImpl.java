package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.notification.AuditTrailNotificationKey;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractDelegatingDataModelGenerator;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.sarah.shared.datamodel.FolderElementDataModelUpdate;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * DataModelGenerator implementation for {@link AuditTrailDataModelGenerator}.
 *
 * @see AuditTrailDataModelGenerator
 */
public class AuditTrailDataModelGeneratorImpl extends AbstractDelegatingDataModelGenerator<AbstractFolderElementDMG<DefaultFolderDataModel>>
        implements AuditTrailDataModelGenerator {

	/**
	 * Folder data model generator for {@link AuditTrailDataModelGenerator}.
	 */
    private static final class AuditTrailFolderGenerator extends AbstractFolderElementDMG<DefaultFolderDataModel> {

		private final ObjectDataModelGeneratorParameter parameter;
		private final AuditTrailManager auditTrailManager;
		private final VisibilityIndex visibilityIndex = new VisibilityIndex();
		/**
		 * The session user is read once when the generator is created; every later visibility
		 * check, including those for updates, is made for that user.
		 */
		private final SessionUser sessionUser = SessionManager.currentSession().getSessionUser();

		/**
		 * Creates a new {@link AuditTrailFolderGenerator}.
		 */
		private AuditTrailFolderGenerator(ObjectDataModelGeneratorParameter parameter) {
			this.parameter = parameter;
			this.auditTrailManager = SummaRoot.current().getAuditTrailManager();
		}

        @Override
        protected DefaultFolderDataModel generateDataModel() {
            // The parameter's object ID must refer to a TimeLevel; any other identifiable fails
            // the cast with a ClassCastException.
            // a level deleted since the client asked is refused as such (no server fault); the client turns to the actual level
            final TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableOptional(parameter.getObjectID())
                    .orElseThrow(() -> new ServerAccessException(Text.safeValueOf("Die Datenebene wurde gelöscht.")));
			FolderTreeDataNode node = (FolderTreeDataNode) buildTree(SummaRoot.current().getAuditTrailManager().getAuditTrailRootFolder(timeLevel));
			node.setNameData(UIName.nameDE("Audit Trails (%1)")
					.param("%1", timeLevel.getNameData())
					.build());
			// The index is built over the full tree, hidden nodes included, and must run before
			// pruning. Pruning detaches hidden nodes, and later updates need positions among all
			// server-side siblings.
			visibilityIndex.buildIndex(Collections.singletonList(node), t -> auditTrailManager.showAuditTrailOrFolder(t.getObjectID(),
					t instanceof FolderTreeDataNode, sessionUser));
			return new DefaultFolderDataModel(parameter, pruneHiddenNodes(node));
        }

		@Override
		protected void addUpdateOperation(AbstractDataModelUpdate.UpdateOperation abstractUpdate, @Nullable EventCallback callback) {
			FolderElementDataModelUpdate.Operation update = (FolderElementDataModelUpdate.Operation) abstractUpdate;
			List<AbstractDataModelUpdate.UpdateOperation> operations = new ArrayList<>();
			// Caches are reset before any visibility check so that showAuditTrailOrFolder sees the
			// state after this change.
			auditTrailManager.resetCaches();

			switch (update.actionType) {
				case 11: // insert child
					operations.addAll(buildOperations(new InsertNodeOperation(t -> auditTrailManager.showAuditTrailOrFolder(t.getObjectID(),
							t instanceof FolderTreeDataNode, sessionUser), update.pathToParent, update.index, update.delegateNode),
							update.pathToParent, update.delegateNode, -1));
					break;
				case 12: // remove child
					operations.addAll(buildOperations(new RemoveNodeOperation(update.parentObjectID, update.removedChildOID,
							update.pathToParent), update.pathToParent, null, update.removedChildOID));
					break;
				// For an edit, pathToParent ends with the edited node itself. The second-to-last
				// entry is its parent, and the path without the last entry leads to that parent,
				// so it needs at least two entries.
				case 13: // edit child
					operations.addAll(buildOperations(new UpdateNodeOperation(t -> auditTrailManager.showAuditTrailOrFolder(t.getObjectID(),
							t instanceof FolderTreeDataNode, sessionUser), update.delegateNode, update.pathToParent.get(update.pathToParent.size() - 2)),
							update.pathToParent.subList(0, update.pathToParent.size() - 1), update.delegateNode, -1));
					break;
				case 15: // sort children
					// The last path entry is the node whose children are sorted. The index is
					// re-sorted first, so the filter below and the sent list follow the new order
					// and hold only visible children.
					Long nodeOid = update.pathToParent.get(update.pathToParent.size() - 1);
					List<TreeDataNode> children = update.delegateNode.getChildren();
					visibilityIndex.sortChildren(children, nodeOid);
					update.delegateNode.setChildren(visibilityIndex.getVisibleChildren(nodeOid, children));
					operations.add(FolderElementDataModelUpdate.createSortChildren(update.pathToParent, update.delegateNode.getChildren()));
					break;
				default:
					throw new IllegalArgumentException("shn: invalid action-type: " + update.actionType);
			}

			// Operations are forwarded in the order built, so ancestor inserts reach the client
			// before the node placed under them.
			operations.forEach(v -> super.addUpdateOperation(v, callback));
		}

		/**
		 * Notifications are keyed by the time level's object ID from the parameter.
		 */
		protected NotificationKey[] getNotificationKeys() {
			return new AuditTrailNotificationKey[]{ new AuditTrailNotificationKey(parameter.getObjectID()) };
		}

		/**
		 * Breadth-first walk in which the root, having no parent, is always kept. A hidden node is
		 * detached from its parent and its children are not queued, so its whole subtree goes with
		 * it.
		 */
		private TreeDataNode pruneHiddenNodes(TreeDataNode root) {
			Queue<TreeDataNode> queue = new ArrayDeque<>();
			queue.add(root);
			while (!queue.isEmpty()) {
				TreeDataNode node = queue.poll();
				TreeDataNode parent = node.getParent();
				if (parent == null) { // root node
					queue.addAll(node.getChildren());
					continue;
				}
				if (!auditTrailManager.showAuditTrailOrFolder(node.getObjectID(), node instanceof FolderTreeDataNode, sessionUser)) {
					parent.removeChild(node);
				} else {
					queue.addAll(node.getChildren());
				}

			}
			return root;
		}

		/**
		 * Determines which change the visibility of the node in the tree has caused. See {@link HideNodeResult}.
		 * 
		 * @param res	The {@link HideNodeResult}.
		 * @return		1 if the node has appeared.
		 * 				-1 if the node has disappeared.
		 * 				0 if the visibility of the node has not changed.
		 */
		private int resolveVisibilityChange(HideNodeResult res) {
			// hidden holds the visibility before the operation and visible the one after.
			// true/false gives -1, false/true gives 1, and equal values give 0.
			if (res.hidden) {
				return res.visible ? 0 : -1;
			} 
			return res.visible ? 1 : 0;
		}

		/**
		 * Converts the result of an operation which might have changed the visibility of a single tree-node
		 * into the model-updates that need to be sent to the client for it to display the change. If the node's
		 * visibility has changed, the update inserts/removes the node, and, if needed, all required ancestors are
		 * inserted/removed as well. Otherwise a visible edited node is sent as an edit, and for other operations
		 * the visibility of the ancestors on the path is compared and updated.
		 * 
		 * @param hideNodeResult	The {@link HideNodeCalculation}.
		 * @param path				The path from the root to the server-version node object.
		 * @param node				The node on the server.
		 * @param nodeOid			The oid of the server-version node.
		 * @return					The list of {@link AbstractDataModelUpdate.UpdateOperation}. 
		 */
		private List<AbstractDataModelUpdate.UpdateOperation> buildOperations(HideNodeCalculation hideNodeResult,
				List<Long> path, @Nullable TreeDataNode node, long nodeOid) {
			// The result is computed against the index as it is before the change. Sibling indices
			// are shifted from res.position first, and apply at the end runs the index change
			// unless addInsertChildOperation already ran it.
			HideNodeResult res = hideNodeResult.calculateHideNodeResult(visibilityIndex);
			int changeInd = resolveVisibilityChange(res);
			List<AbstractDataModelUpdate.UpdateOperation> operations = new ArrayList<>();

			if (changeInd != 0) {
				final Long parentId = path.get(path.size() - 1);
				visibilityIndex.shiftVisibleIndices(parentId, res.position, changeInd);
				if (changeInd > 0) {
					addInsertChildOperation(path, node, res, operations, parentId);
				} else {
					addRemoveChildOperation(path, node, nodeOid, operations, parentId);
				}
			} else if (hideNodeResult.isUpdateOperation() && res.visible) {
				addEditChildOperation(path, node, operations);
			} else {
				// The node's own visibility is unchanged, but ancestors on the path may have
				// become visible or hidden.
				addInsertOrRemoveOperations(path, operations);
			}
			res.apply(visibilityIndex);

			return operations;
		}

		/**
		 * Loops on a node's path to determine whether visibility changes have been made to its ancestors,
		 * and constructs the list of insert or remove operations as needed, updating the index when necessary.
		 *
		 * @param path				The path from the root to the target node.
		 * @param operations		The list of operations to add the operations to.
		 */
		private void addInsertOrRemoveOperations(List<Long> path, List<AbstractDataModelUpdate.UpdateOperation> operations) {
			// Ancestor pairs are walked from the root down, so an ancestor is inserted before its
			// descendants. Each ancestor is checked as a folder.
			for (int i = 0; i < path.size() - 1; i++) {
				long parentOid = path.get(i);
				long oid = path.get(i + 1);
				boolean visible = auditTrailManager.showAuditTrailOrFolder(oid, true, sessionUser);
				boolean wasVisible = visibilityIndex.isVisible(parentOid, oid);
				if (visible == wasVisible) {
					continue;
				}
				operations.add(visible ? FolderElementDataModelUpdate.createInsertChild(path.subList(0, i + 1),
						visibilityIndex.getVisibleIndex(parentOid, oid), (TreeDataNode) auditTrailManager.getAuditTrailOrFolder(oid).createIdentifiableView()) :
						FolderElementDataModelUpdate.createRemoveChild(parentOid, oid, path.subList(0, i + 1)));
				// Recording the change right away keeps the visible indices of later siblings
				// current for the next step.
				visibilityIndex.setVisible(parentOid, oid, visible);
			}
		}

		/**
		 * Adds an edit operation for the node.
		 *
		 * @param path				The path from the root to the target node.
		 * @param node				The edited node.
		 * @param operations		The list of operations to add the operations to.
		 */
		private void addEditChildOperation(List<Long> path, @Nullable TreeDataNode node,
										   List<AbstractDataModelUpdate.UpdateOperation> operations) {
			// A copy is extended because path may be a subList view of the update's path, which
			// must stay unchanged.
			final List<Long> tempPath = new ArrayList<>(path);
			assert node != null;
			tempPath.add(node.getObjectID());
			operations.add(FolderElementDataModelUpdate.createEditChild(node, tempPath));
		}

		/**
		 * Adds the remove operation for the node. If the node was visible, ancestors on the path that are
		 * no longer shown are removed as well.
		 *
		 * @param path				The path from the root to the target node.
		 * @param node				The removed node, if available.
		 * @param nodeOid			The oid of the removed node, used if no node is given.
		 * @param operations		The list of operations to add the operations to.
		 * @param parentOid			The oid of the parent of the node.
		 */
		private void addRemoveChildOperation(List<Long> path, @Nullable TreeDataNode node, long nodeOid,
											 List<AbstractDataModelUpdate.UpdateOperation> operations, Long parentOid) {
			assert node == null ? nodeOid > 0 : node.getObjectID() > 0;
			// Ancestors are checked only when the removed node was visible; the node's own remove
			// operation is always added.
			if (visibilityIndex.isVisible(parentOid, node == null ? nodeOid : node.getObjectID())) {
				for (int i = 0; i < path.size() - 1; i++) {
					long oid = path.get(i);
					long nextOid = path.get(i + 1);
					if (!auditTrailManager.showAuditTrailOrFolder(nextOid, true, sessionUser) &&
							visibilityIndex.isVisible(path.get(i), path.get(i + 1))) {
						operations.add(FolderElementDataModelUpdate.createRemoveChild(oid, nextOid, path.subList(0, i + 1)));
						visibilityIndex.setVisible(oid, nextOid, false);
					}
				}
			}
			operations.add(FolderElementDataModelUpdate.createRemoveChild(parentOid, node == null ? nodeOid : node.getObjectID(), path));
		}

		/**
		 * Whenever an insert-operation occurs, there may be parents that are also inserted as well, in which
		 * case, all parents from a node should be inserted to the client model that are necessary for the new
		 * node to be shown.
		 *
		 * @param path				The path from the root to the target node.
		 * @param node				The inserted node.
		 * @param hideNodeResult	The {@link HideNodeResult}.
		 * @param operations		The list of operations to add the operations to.
		 * @param parentObjectId	The oid of the parent of the node.
		 */
		private void addInsertChildOperation(List<Long> path, @Nullable TreeDataNode node, HideNodeResult hideNodeResult,
											 List<AbstractDataModelUpdate.UpdateOperation> operations, Long parentObjectId) {
			assert node != null;
			// The node is put into the index first so that its visible index can be read at the
			// end, after ancestors made visible have shifted their siblings.
			hideNodeResult.apply(visibilityIndex);
			for (int i = 0; i < path.size() - 1; i++) {
				long ancestorOid = path.get(i);
				long ancestorChildOid = path.get(i + 1);
				if (!visibilityIndex.isVisible(ancestorOid, ancestorChildOid)) {
					operations.add(FolderElementDataModelUpdate.createInsertChild(path.subList(0, i + 1),
							visibilityIndex.getVisibleIndex(ancestorOid, ancestorChildOid),
							(TreeDataNode) auditTrailManager.getAuditTrailOrFolder(ancestorChildOid).createIdentifiableView()));
					visibilityIndex.setVisible(ancestorOid, ancestorChildOid, true);
				}
			}
			operations.add(FolderElementDataModelUpdate.createInsertChild(path, visibilityIndex
					.getVisibleIndex(parentObjectId, node.getObjectID()), node));
		}

    }

    @Override
    protected AuditTrailFolderGenerator createDataModelGenerator(
            DataModelGeneratorParameter param) {
        // The parameter must be an ObjectDataModelGeneratorParameter; any other type fails the
        // cast.
        ObjectDataModelGeneratorParameter objParam = (ObjectDataModelGeneratorParameter) param;
        return new AuditTrailFolderGenerator(objParam);
    }
}
