package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * Serves a filtered copy of the tree of another generator of the same session, which must be a
 * {@link FilteringDataModelGenerator}. It listens to the model events of that generator's keys and
 * sends the changes of the filtered tree, built again through the same filter, to the client.
 */
public abstract class FilteredDelegatingTreeDataModelGeneratorImpl extends AbstractTreeMADMG<TreeDataModel> {

	/** Numbers the events followed at the end of their access. */
	private static final AtomicLong EVENTS = new AtomicLong();

	/** The filtered tree as the client holds it (a copy). */
	private TreeDataNode shown;

	/**
	 * The interface of the generator whose tree is filtered.
	 */
	protected abstract Class<? extends DataModelGenerator> getGeneratorClass();

	@SuppressWarnings("unchecked")
	private FilteringDataModelGenerator<?> getFilteringGenerator() {
		ImdbAccessDataModelGenerator generator = ((LNFCSession) getSession())
				.getDataModelGenerator((Class<? extends ImdbAccessDataModelGenerator>) getGeneratorClass());
		generator.init(getSession());
		return (FilteringDataModelGenerator<?>) generator;
	}

	@Override
	protected NotificationKey[] getNotificationKeys() {
		return ((AbstractModelAccessDMG<?>) getFilteringGenerator()).getNotificationKeys();
	}

	@Override
	protected TreeDataModel createTreeDataModel() {
		FilteringDataModelGenerator<?> filtering = getFilteringGenerator();
		TreeDataNode root = createFilteredRoot(filtering);
		synchronized (this) {
			shown = (TreeDataNode) root.clone();
		}
		return filtering.createFilteredModel(dataModelGeneratorParameter, root);
	}

	private static TreeDataNode createFilteredRoot(FilteringDataModelGenerator<?> filtering) {
		TreeDataNode root = filtering.createOriginalModel().getRoot();
		filterChildren(root, filtering.getDataModelFilter());
		return root;
	}

	/**
	 * Removes the hidden children below the node; returns whether a descendant stays shown.
	 */
	private static boolean filterChildren(TreeDataNode node, DataModelFilter filter) {
		boolean anyShown = false;
		for (TreeDataNode child : new ArrayList<>(node.getChildren())) {
			boolean childShown = filter.showTreeElement(child);
			boolean descendantShown = filterChildren(child, filter);
			if (childShown || (descendantShown && filter.showParentInCaseOfVisibleChild())) {
				anyShown = true;
			} else {
				node.removeChild(child);
			}
		}
		return anyShown;
	}

	/**
	 * Builds the filtered tree again, with the permissions of this generator's session, and sends the client what
	 * differs from the tree it holds; an edited element that stays in place is sent as changed. In a database access
	 * it does so once the access's events are all told: the generators build their trees for the session's actor
	 * accesses too, which apply the same events by their index to the trees built before.
	 */
	@Override
	public void modelChanged(@NotNull ModelEvent event) {
		if (DatabaseAccess.isInProgress()) {
			DatabaseAccess.current().addPostDatabaseAccessRunner(getClass().getName() + EVENTS.incrementAndGet(), () -> followModel(event));
		} else {
			followModel(event);
		}
	}

	private void followModel(ModelEvent event) {
		long edited = event instanceof IdentifiableEditEvent ? ((IdentifiableEditEvent) event).getIdentifiable().getObjectID() : 0;
		SecurityManager previous = SecurityManager.getIfPresent();
		SecurityManager.attachSecurityManager(getSession().getSecurityManager());
		try {
			TreeDataNode root = createFilteredRoot(getFilteringGenerator());
			synchronized (this) {
				if (shown == null || shown.getObjectID() != root.getObjectID()) {
					return;
				}
				if (root.getObjectID() == edited) {
					changeChild(List.of(), -1, strippedCopy(root), event.getEventCallback());
				}
				sendChanges(new ArrayList<>(List.of(root.getObjectID())), shown, root, edited, event);
			}
		} finally {
			SecurityManager.restoreToThread(previous);
		}
	}

	/** Makes the children of the shown node like those of the new one, sending each step. */
	private void sendChanges(List<Long> path, TreeDataNode shownNode, TreeDataNode newNode, long edited, ModelEvent event) {
		Set<Long> newIDs = new HashSet<>();
		for (TreeDataNode child : newNode.getChildren()) {
			newIDs.add(child.getObjectID());
		}
		for (int i = shownNode.getChildCount() - 1; i >= 0; i--) {
			if (!newIDs.contains(shownNode.getChild(i).getObjectID())) {
				shownNode.removeChild(shownNode.getChild(i));
				removeChild(path, i, event.getEventCallback());
			}
		}
		for (int i = 0; i < newNode.getChildCount(); i++) {
			TreeDataNode child = newNode.getChild(i);
			TreeDataNode old = i < shownNode.getChildCount() ? shownNode.getChild(i) : null;
			if (old != null && old.getObjectID() == child.getObjectID()) {
				if (child.getObjectID() == edited) {
					changeChild(path, i, strippedCopy(child), event.getEventCallback());
					old.updateBy(child);
				}
				path.add(child.getObjectID());
				sendChanges(path, old, child, edited, event);
				path.remove(path.size() - 1);
			} else {
				// new here or moved: sent whole at its place
				TreeDataNode moved = shownNode.getChildForObjectID(child.getObjectID());
				if (moved != null) {
					removeChild(path, shownNode.getIndexOfChild(moved), event.getEventCallback());
					shownNode.removeChild(moved);
				}
				shownNode.addChild(i, (TreeDataNode) child.clone());
				insertChild(path, i, (TreeDataNode) child.clone(), event.getEventCallback());
			}
		}
	}

	private static TreeDataNode strippedCopy(TreeDataNode node) {
		TreeDataNode copy = (TreeDataNode) node.clone();
		copy.removeAllChildren();
		return copy;
	}
}
