/*
 * Keeps a tree of accounting areas and their folders in step with the model. Whole subtrees are
 * built recursively from views of the elements. Afterwards each insert, remove, edit and sort
 * event is turned into an operation of the base generator. That operation addresses the parent by
 * the object IDs on its path from the root. The generator listens on one class key per metadata
 * value, so only those element kinds reach modelChanged. Filtering is done through a separate
 * filter object, and the base generator's filtered root is wrapped back into an accounting area
 * data model.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.accountingarea_module;

import com.calnolio.fi_api.FiBasisActorApi;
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
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFolder;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.SummaAccessActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.reportingentity.ReportingEntityAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of the accounting areas and their folders, rooted at the facade's root folder shown as a folder root.
 * Building the model also hands a copy of the tree to the session's reporting entity access in the actor; the filtered
 * variant shows only the accounting areas the user may access.
 */
public class AccountingAreaElementDataModelGeneratorImpl extends AbstractTreeMADMG<AccountingAreaDataModel>
		implements AccountingAreaElementDataModelGenerator, FilteringDataModelGenerator<AccountingAreaDataModel> {

	/**
	 * Each metadata value contributes the class key of its delegate class name, so the array has
	 * exactly one key per metadata value.
	 */
	@Override
	protected NotificationKey[] getNotificationKeys() {
		return Arrays.stream(AccountingAreaElementMetaData.values()).map(type -> new ClassNotificationKey(type.getDelegateClassName()))
				.toArray(NotificationKey[]::new);
	}

	/**
	 * The root gets the folder-root symbol and row format instead of those of its own view, which
	 * is why it is not built through buildNode.
	 */
	@Override
	protected AccountingAreaDataModel createTreeDataModel() {
		AccountingAreaFolder root = SummaRoot.current().getAccountingAreaFacade().getRoot();
		ConsolidatableElementTreeDataNode rootNode = (ConsolidatableElementTreeDataNode) root.createIdentifiableView();
		rootNode.setSymbol(Symbol.FOLDER_ROOT_16);
		rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		// Children are added in their sortable order, matching the indexes that later insert,
		// remove and sort events refer to.
		for (AccountingAreaElement child : root.getChildParentSupport().getSortableChildren()) {
			rootNode.addChild(buildNode(child));
		}
		// the access's tree takes a copy in its actor, after the changes of the model handed to it before
		ReportingEntityAccess access = getReportingEntityAccess();
		// The clone is taken here on the calling thread, so the lambda hands the actor the tree as
		// built above and not the node this model keeps and later changes.
		TreeDataNode copy = (TreeDataNode) rootNode.clone();
		access.runInActor(() -> access.setRoot(copy));
		return new AccountingAreaDataModel(dataModelGeneratorParameter, rootNode);
	}

	/**
	 * A new filter is created for each call. The filter holds no state, so instances are
	 * interchangeable.
	 */
	@Override
	public DataModelFilter getDataModelFilter() {
		return new AccountingAreaFilter();
	}

	/**
	 * The unfiltered model comes from the base generator's generateDataModel.
	 */
	@Override
	public AccountingAreaDataModel createOriginalModel() {
		return generateDataModel();
	}

	/**
	 * The root must be a consolidatable element node, or the cast throws ClassCastException.
	 */
	@Override
	public TreeDataModel createFilteredModel(DataModelGeneratorParameter parameter, TreeDataNode root) {
		return new AccountingAreaDataModel(parameter, (ConsolidatableElementTreeDataNode) root);
	}

	/**
	 * Inserted elements arrive with their subtree, edited ones as their own node, sorted children in their new
	 * order; other events leave the tree unchanged.
	 */
	@Override
	public void modelChanged(ModelEvent event) {
		// Both the inserted child and its parent must be accounting area elements. The new node
		// carries the inserted element's whole subtree, placed at the reported index under the
		// parent's path.
		if (event instanceof IdentifiableInsertEvent) {
			IdentifiableInsertEvent ev = (IdentifiableInsertEvent) event;
			if (ev.getInsertedChild() instanceof AccountingAreaElement && ev.getParent() instanceof AccountingAreaElement) {
				insertChild(pathIDs((AccountingAreaElement) ev.getParent()), ev.getInsertedChildIndex(),
						buildNode((AccountingAreaElement) ev.getInsertedChild()), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableRemoveEvent) {
			IdentifiableRemoveEvent ev = (IdentifiableRemoveEvent) event;
			// Only the parent is checked, since the removed child is addressed by its index under
			// the parent's path.
			if (ev.getParent() instanceof AccountingAreaElement) {
				removeChild(pathIDs((AccountingAreaElement) ev.getParent()), ev.getRemovedChildIndex(), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableEditEvent) {
			IdentifiableEditEvent ev = (IdentifiableEditEvent) event;
			Identifiable edited = ev.getIdentifiable();
			if (edited instanceof AccountingAreaElement) {
				AccountingAreaElement element = (AccountingAreaElement) edited;
				// An edited element is located through its parent's path and its list index.
				// Editing the root gives a null parent and so an empty path. The replacement is
				// the element's own view without children.
				changeChild(pathIDs(element.getChildParentSupport().getParent()), ev.getListIndex(),
						(TreeDataNode) element.createIdentifiableView(), event.getEventCallback());
			}
		} else if (event instanceof SortChildrenEvent) {
			SortChildrenEvent ev = (SortChildrenEvent) event;
			// The parent's children are reordered to the event's new order under the parent's
			// path.
			if (ev.getParent() instanceof AccountingAreaElement) {
				sortChildren(pathIDs((AccountingAreaElement) ev.getParent()), ev.getNewChildren(), event.getEventCallback());
			}
		}
	}

	/**
	 * Recurses over sortable children depth first, so the node carries the element's full subtree
	 * in sortable order.
	 */
	@NotNull
	private static TreeDataNode buildNode(@NotNull AccountingAreaElement element) {
		TreeDataNode node = (TreeDataNode) element.createIdentifiableView();
		for (AccountingAreaElement child : element.getChildParentSupport().getSortableChildren()) {
			node.addChild(buildNode(child));
		}
		return node;
	}

	/**
	 * The object IDs from the root down to the element, the element included; empty for null.
	 */
	@NotNull
	private static List<Long> pathIDs(@Nullable AccountingAreaElement element) {
		// Walks up through the parents and inserts each ID at the front. For an element 30 under
		// folder 20 under root 10, the list grows from [30] to [20, 30] to [10, 20, 30].
		List<Long> path = new ArrayList<>();
		for (AccountingAreaElement e = element; e != null; e = e.getChildParentSupport().getParent()) {
			path.add(0, e.getObjectID());
		}
		return path;
	}

	@NotNull
	private ReportingEntityAccess getReportingEntityAccess() {
		// The actor is looked up by the basis actor address and cast to the access actor. The
		// assert only checks it when assertions are enabled.
		SummaAccessActor actor = (SummaAccessActor) StageApplicationComponent.getInstance().getActor(FiBasisActorApi.ADDRESS);
		assert actor != null;
		// Each session has its own reporting entity access, selected by the session ID.
		return (ReportingEntityAccess) actor.reportingEntityApi(getSession().getSessionID());
	}

	/**
	 * Shows folders and the accounting areas the current user has the access permission for.
	 */
	private static final class AccountingAreaFilter implements DataModelFilter {

		@Override
		public boolean showTreeElement(Object element) {
			// Folders are answered before any permission check, so they are shown to every user.
			if (element instanceof AccountingAreaFolder) {
				return true;
			}
			long oid;
			// Model elements and their tree nodes are checked by object ID against the accounting
			// area access permission. Anything else is shown.
			if (element instanceof AccountingAreaElement) {
				oid = ((AccountingAreaElement) element).getObjectID();
			} else if (element instanceof AccountingAreaTreeDataNode) {
				oid = ((AccountingAreaTreeDataNode) element).getObjectID();
			} else {
				return true;
			}
			return SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(oid, false));
		}

		@Override
		public List<? extends Identifiable> getIdentifiableChildren(Identifiable identifiable) {
			// Only accounting area elements have children here; every other identifiable is
			// treated as a leaf.
			if (identifiable instanceof AccountingAreaElement) {
				return ((AccountingAreaElement) identifiable).getChildParentSupport().getSortableChildren();
			}
			return Collections.emptyList();
		}

		@Override
		public boolean showParentInCaseOfVisibleChild() {
			// A parent of a visible child is shown even without its own permission, so permitted
			// areas stay reachable in the filtered tree.
			return true;
		}
	}
}
