/*
 * Shows one flat folder under a workspace element whose children are the non-removed tasks the
 * session's user is assigned to, or watches when the flag is set. generateDataModel scans every
 * identifiable once and records the root ID and the IDs of the tasks it shows. modelChanged checks
 * each task event against that record to send inserts, edits and removals. Both methods lock the
 * ID set. modelChanged relies on generateDataModel having run first, because until then rootOID is
 * still zero.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.task.TaskNode;
import com.calnolio.sarah.database.model.task.Taskable;
import com.calnolio.sarah.database.model.workspace.elements.AbstractWorkspaceElement;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.sarah.shared.datamodel.FolderElementDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.task.TaskTreeDataNode;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.user.database.model.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tasks (not removed) assigned to the session's user, or watched by the user; the root node is the
 * workspace element named by the parameter.
 */
public abstract class AbstractUserTasksDMG extends AbstractModelAccessDMG<DefaultFolderDataModel> {

	/**
	 * The generator listens to the task class only; this one array is shared by all instances.
	 */
	private static final NotificationKey[] NOTIFICATION_KEYS = {new ClassNotificationKey(TaskNode.class.getName())};

	private final boolean watches;
	/**
	 * Set by generateDataModel from the parameter and used as the root of every path sent later.
	 */
	private long rootOID;
	/** The object IDs of the tasks the client holds. */
	private final Set<Long> shownTaskOIDs = new HashSet<>();

	/** @param watches whether the tasks watched (not those assigned) are shown */
	protected AbstractUserTasksDMG(boolean watches) {
		this.watches = watches;
	}

	@Override
	protected NotificationKey[] getNotificationKeys() {
		return NOTIFICATION_KEYS;
	}

	@Override
	protected DefaultFolderDataModel generateDataModel() {
		// The parameter must be an ObjectDataModelGeneratorParameter naming a workspace element,
		// or the casts fail.
		rootOID = ((ObjectDataModelGeneratorParameter) dataModelGeneratorParameter).getObjectID();
		AbstractWorkspaceElement element = IdentifiableManager.current().getIdentifiableThrowRuntimeException(rootOID);
		TreeDataNode root = new FolderTreeDataNode(rootOID, element.getNameData(), element.getClass().getName(), false, null);
		synchronized (shownTaskOIDs) {
			// Cleared first so that a regenerated model holds exactly the tasks added below. The
			// lock keeps modelChanged from reading a half-built set.
			shownTaskOIDs.clear();
			for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
				if (identifiable instanceof TaskNode && belongs((TaskNode) identifiable)) {
					// Tasks are appended in the order the manager returns them, and the set
					// records the same tasks the client will hold.
					root.addChild(createTaskNode((TaskNode) identifiable));
					shownTaskOIDs.add(identifiable.getObjectID());
				}
			}
		}
		return new DefaultFolderDataModel(dataModelGeneratorParameter, root);
	}

	private boolean belongs(@NotNull TaskNode task) {
		if (task.isRemoved()) {
			return false;
		}
		// The user is null when the session user's ID no longer resolves to a User, and it is
		// passed to the task's check as it is.
		User user = shownUser();
		return watches ? task.isUserWatching(user) : task.isUserAssigned(user);
	}

	/** The user whose tasks are shown: the session's user. */
	@Nullable
	protected User shownUser() {
		return findUser(getSession().getSessionUser().getObjectID());
	}

	@Nullable
	protected static User findUser(long objectID) {
		Identifiable user = IdentifiableManager.current().getIdentifiableOptional(objectID).orElse(null);
		// Returns null both for a missing object and for one that is not a User.
		return user instanceof User ? (User) user : null;
	}

	/** The task's node, with the node of the element it is about; a task without one (or whose element has no tree node) refers to itself. */
	@NotNull
	private static TreeDataNode createTaskNode(@NotNull TaskNode task) {
		TreeDataNode own = task.createTreeDataNode();
		Taskable taskable = task.getTaskable();
		Object view = taskable == null ? null : taskable.createIdentifiableView();
		TreeDataNode taskableNode = view instanceof TreeDataNode ? (TreeDataNode) view : own;
		// The URI path and symbol come from the task's own node, while the ID, name and class come
		// from the task itself.
		TaskTreeDataNode node = new TaskTreeDataNode(task.getObjectID(), task.getNameData(), task.getClass().getName(), own.getUriPath(),
				taskableNode);
		node.setSymbol(own.getSymbol());
		return node;
	}

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		return new FolderElementDataModelUpdate(dataModelGeneratorParameter);
	}

	@Override
	public void modelChanged(ModelEvent event) {
		List<Long> rootPath = Arrays.asList(rootOID);
		synchronized (shownTaskOIDs) {
			if (event instanceof IdentifiableRemoveEvent) {
				long oid = ((IdentifiableRemoveEvent) event).getRemovedChildOID();
				// Only a task the client holds is removed; removals of other objects, or of tasks
				// never shown, send nothing.
				if (shownTaskOIDs.remove(oid)) {
					addUpdateOperation(FolderElementDataModelUpdate.createRemoveChild(rootOID, oid, rootPath), event.getEventCallback());
				}
			} else if (event instanceof IdentifiableEditEvent && ((IdentifiableEditEvent) event).getIdentifiable() instanceof TaskNode) {
				TaskNode task = (TaskNode) ((IdentifiableEditEvent) event).getIdentifiable();
				boolean shown = shownTaskOIDs.contains(task.getObjectID());
				// An edited task falls into one of four cases. If it still belongs and is shown,
				// it is sent as edited; if it newly belongs, it is added. If it no longer belongs
				// but is shown, it is removed; otherwise nothing is sent.
				if (belongs(task)) {
					if (shown) {
						addUpdateOperation(FolderElementDataModelUpdate.createEditChild(createTaskNode(task),
								Arrays.asList(rootOID, task.getObjectID())), event.getEventCallback());
					} else {
						shownTaskOIDs.add(task.getObjectID());
						// The index is the set size after adding, minus one, so the new task goes
						// after those already held. With 3 tasks shown, the new one is inserted at
						// index 3.
						addUpdateOperation(FolderElementDataModelUpdate.createInsertChild(rootPath, shownTaskOIDs.size() - 1,
								createTaskNode(task)), event.getEventCallback());
					}
				} else if (shown) {
					shownTaskOIDs.remove(task.getObjectID());
					addUpdateOperation(FolderElementDataModelUpdate.createRemoveChild(rootOID, task.getObjectID(), rootPath),
							event.getEventCallback());
				}
			}
		}
	}
}
