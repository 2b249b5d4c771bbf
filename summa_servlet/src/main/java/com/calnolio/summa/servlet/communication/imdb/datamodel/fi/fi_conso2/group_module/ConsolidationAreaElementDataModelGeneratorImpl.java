/*
 * Keeps a tree of consolidation areas, their units and folders in step with the model. The tree is
 * built recursively from element views. Each insert, remove, edit and sort event is then
 * translated into a base-generator operation that addresses the parent by the object IDs on its
 * path from the root. Building the model sets up the session's FiCo access with the group root,
 * but only when that root is a persistent group folder. A separate filter object limits the
 * visible consolidation areas by permission and wraps the filtered root back into a consolidation
 * area data model.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.group_module;

import com.calnolio.fi_api.FiCoActorApi;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.database.notification.SortChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractTreeMADMG;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteringDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.FiCoActor;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of the groups: consolidation areas, their units and folders, rooted at the facade's root shown as a
 * folder root. Building the model also hands the root to the session's FiCo access of the actor; the filtered
 * variant shows only the consolidation areas the user may access.
 */
public class ConsolidationAreaElementDataModelGeneratorImpl extends AbstractTreeMADMG<ConsolidationAreaDataModel>
		implements ConsolidationAreaElementDataModelGenerator, FilteringDataModelGenerator<ConsolidationAreaDataModel> {

	/**
	 * One class key per metadata value, from its delegate class name, decides which element kinds
	 * reach modelChanged.
	 */
	@Override
	protected NotificationKey[] getNotificationKeys() {
		return Arrays.stream(ConsolidationAreaElementMetaData.values()).map(type -> new ClassNotificationKey(type.getDelegateClassName()))
				.toArray(NotificationKey[]::new);
	}

	@Override
	protected ConsolidationAreaDataModel createTreeDataModel() {
		// The root is built apart from buildNode so that its view can take the folder-root symbol
		// and row format.
		ConsolidationAreaElement root = SummaRoot.current().getGroupFacade().getRoot();
		ConsolidatableElementTreeDataNode rootNode = (ConsolidatableElementTreeDataNode) root.createIdentifiableView();
		rootNode.setSymbol(Symbol.FOLDER_ROOT_16);
		rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		// Children follow the sortable order that the indexes of later events refer to.
		for (ConsolidationAreaElement child : root.getChildParentSupport().getSortableChildren()) {
			rootNode.addChild(buildNode(child));
		}
		// The FiCo access is only set up when the root is a persistent group folder. Any other
		// root still yields the model, but leaves the access as it was.
		if (root instanceof PersistentGroupFolder) {
			getFiCoAccess().init((PersistentGroupFolder) root);
		}
		return new ConsolidationAreaDataModel(dataModelGeneratorParameter, rootNode);
	}

	/**
	 * The filter keeps no state, so a fresh instance per call behaves like any other.
	 */
	@Override
	public DataModelFilter getDataModelFilter() {
		return new ConsolidationAreaFilter();
	}

	/**
	 * The unfiltered model is the one the base generator produces through generateDataModel.
	 */
	@Override
	public ConsolidationAreaDataModel createOriginalModel() {
		return generateDataModel();
	}

	/**
	 * The filtered root must be a consolidatable element node; any other node makes the cast fail.
	 */
	@Override
	public TreeDataModel createFilteredModel(DataModelGeneratorParameter parameter, TreeDataNode root) {
		return new ConsolidationAreaDataModel(parameter, (ConsolidatableElementTreeDataNode) root);
	}

	/**
	 * Inserted elements arrive with their subtree, edited ones as their own node, sorted children in their new
	 * order; other events leave the tree unchanged.
	 */
	@Override
	public void modelChanged(ModelEvent event) {
		if (event instanceof IdentifiableInsertEvent) {
			IdentifiableInsertEvent ev = (IdentifiableInsertEvent) event;
			// The inserted child and its parent must both be consolidation area elements. The
			// child arrives with its whole subtree at the reported index under the parent's path.
			if (ev.getInsertedChild() instanceof ConsolidationAreaElement && ev.getParent() instanceof ConsolidationAreaElement) {
				insertChild(pathIDs((ConsolidationAreaElement) ev.getParent()), ev.getInsertedChildIndex(),
						buildNode((ConsolidationAreaElement) ev.getInsertedChild()), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableRemoveEvent) {
			IdentifiableRemoveEvent ev = (IdentifiableRemoveEvent) event;
			// Removal is addressed by the parent's path and the removed index, so only the
			// parent's type is checked.
			if (ev.getParent() instanceof ConsolidationAreaElement) {
				removeChild(pathIDs((ConsolidationAreaElement) ev.getParent()), ev.getRemovedChildIndex(), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableEditEvent) {
			IdentifiableEditEvent ev = (IdentifiableEditEvent) event;
			Identifiable edited = ev.getIdentifiable();
			if (edited instanceof ConsolidationAreaElement) {
				ConsolidationAreaElement element = (ConsolidationAreaElement) edited;
				// The edited element is replaced by its childless view at its list index under the
				// parent's path. For the root, the parent is null and the path is empty.
				changeChild(pathIDs(element.getChildParentSupport().getParent()), ev.getListIndex(),
						(TreeDataNode) element.createIdentifiableView(), event.getEventCallback());
			}
		} else if (event instanceof SortChildrenEvent) {
			SortChildrenEvent ev = (SortChildrenEvent) event;
			// The new child order of the event replaces the old one under the parent's path.
			if (ev.getParent() instanceof ConsolidationAreaElement) {
				sortChildren(pathIDs((ConsolidationAreaElement) ev.getParent()), ev.getNewChildren(), event.getEventCallback());
			}
		}
	}

	/**
	 * Builds the element's view and appends the views of all sortable children recursively, depth
	 * first.
	 */
	@NotNull
	private static TreeDataNode buildNode(@NotNull ConsolidationAreaElement element) {
		TreeDataNode node = (TreeDataNode) element.createIdentifiableView();
		for (ConsolidationAreaElement child : element.getChildParentSupport().getSortableChildren()) {
			node.addChild(buildNode(child));
		}
		return node;
	}

	/**
	 * The object IDs from the root down to the element, the element included; empty for null.
	 */
	@NotNull
	private static List<Long> pathIDs(@Nullable ConsolidationAreaElement element) {
		// Each ancestor's ID is inserted at the front. For a unit 7 in area 5 under root 1, this
		// gives [7], then [5, 7], then [1, 5, 7].
		List<Long> path = new ArrayList<>();
		for (ConsolidationAreaElement e = element; e != null; e = e.getChildParentSupport().getParent()) {
			path.add(0, e.getObjectID());
		}
		return path;
	}

	@NotNull
	private com.calnolio.summa.servlet.communication.imdb.datamodel.actor.FiCoAccess getFiCoAccess() {
		// The actor found at the FiCo address is cast to FiCoActor, and the assert only guards
		// against null when assertions are enabled.
		FiCoActor actor = (FiCoActor) StageApplicationComponent.getInstance().getActor(FiCoActorApi.ADDRESS);
		assert actor != null;
		// The FiCo access is kept per session and is looked up by the session ID.
		return actor.fiCoAccess(getSession().getSessionID());
	}

	/**
	 * Shows folders and the consolidation areas the current user has the access permission for.
	 */
	private static final class ConsolidationAreaFilter implements DataModelFilter {

		@Override
		public boolean showTreeElement(Object element) {
			// Folders are shown to everyone, without reaching the permission check.
			if (element instanceof ConsolidationAreaFolder) {
				return true;
			}
			long oid;
			// Elements and their tree nodes are checked by object ID against the consolidation
			// area access permission. Any other object is shown.
			if (element instanceof ConsolidationAreaElement) {
				oid = ((ConsolidationAreaElement) element).getObjectID();
			} else if (element instanceof ConsolidationAreaTreeDataNode) {
				oid = ((ConsolidationAreaTreeDataNode) element).getObjectID();
			} else {
				return true;
			}
			return SecurityManager.current().hasPermission(SummaPermissions.createConsolidationAreaAccessPermission(oid, false));
		}

		@Override
		public List<? extends Identifiable> getIdentifiableChildren(Identifiable identifiable) {
			// Children come only from consolidation area elements. Every other identifiable has
			// none.
			if (identifiable instanceof ConsolidationAreaElement) {
				return ((ConsolidationAreaElement) identifiable).getChildParentSupport().getSortableChildren();
			}
			return Collections.emptyList();
		}

		@Override
		public boolean showParentInCaseOfVisibleChild() {
			// A parent stays in the filtered tree whenever a child is visible, so permitted areas
			// remain reachable through their folders.
			return true;
		}
	}
}
