/*
 * Builds the client tree of organisation elements from the facade's root downwards and keeps it in
 * step with model events. createTreeDataModel builds every level recursively through buildNode,
 * marks the root node as a folder root, and hands the same tree, converted node by node, to the
 * session's organisation elements access before wrapping it in the model. modelChanged turns
 * insert, remove, edit and sort events into the base class's path operations, where a path is the
 * list of object IDs from the root down to the parent concerned. For the filtered variant the
 * generator supplies OrganisationElementDataModelFilter and wraps a filtered root in a model of
 * the same type.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.database.notification.SortChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractTreeMADMG;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteringDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.SummaAccessActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter.SummaTreeDataNodeToFiBranchConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.organizationelement.OrganizationElementConverter;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of the organisation elements (consolidation hierarchy), rooted at the facade's root shown as a folder
 * root. Building the model also hands the tree to the session's organisation element access of the actor.
 */
public class OrganisationElementDataModelGeneratorImpl extends AbstractTreeMADMG<OrganisationElementDataModel>
		implements OrganisationElementDataModelGenerator, FilteringDataModelGenerator<OrganisationElementDataModel> {

	@Override
	protected NotificationKey[] getNotificationKeys() {
		// The keys come as a collection and are copied into an array of the required element type.
		return AbstractConsolidatableElement.createNotificationKeys().toArray(new NotificationKey[0]);
	}

	@Override
	protected OrganisationElementDataModel createTreeDataModel() {
		OrganisationElement root = SummaRoot.current().getOrganisationElementFacade().getRoot();
		// The root gets the folder root symbol and row format; modelChanged ignores edits of the
		// parentless root, so these marks are not replaced by a plain view.
		OrganisationElementTreeDataNode rootNode = (OrganisationElementTreeDataNode) root.createIdentifiableView();
		rootNode.setSymbol(Symbol.FOLDER_ROOT_16);
		rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		// Children are added in their sortable order, each with its whole subtree.
		for (OrganisationElement child : root.getChildParentSupport().getSortableChildren()) {
			rootNode.addChild(buildNode(child));
		}
		// Every model built here replaces the root held by the session's access, so the access
		// holds the unfiltered tree as of the last build.
		getOrganizationElementsAccess().setRoot(SummaTreeDataNodeToFiBranchConverter.convertTreeDataNode(rootNode,
				node -> OrganizationElementConverter.convertNode((OrganisationElementTreeDataNode) node)));
		return new OrganisationElementDataModel(dataModelGeneratorParameter, rootNode);
	}

	@Override
	public DataModelFilter getDataModelFilter() {
		return new OrganisationElementDataModelFilter();
	}

	@Override
	public OrganisationElementDataModel createOriginalModel() {
		return generateDataModel();
	}

	@Override
	public TreeDataModel createFilteredModel(DataModelGeneratorParameter parameter, TreeDataNode root) {
		// The root passed in must be an OrganisationElementTreeDataNode, or the cast fails.
		return new OrganisationElementDataModel(parameter, (OrganisationElementTreeDataNode) root);
	}

	/**
	 * Inserted elements arrive with their subtree, edited ones (but the root) as their own node, sorted children in
	 * their new order; other events leave the tree unchanged.
	 */
	@Override
	public void modelChanged(ModelEvent event) {
		if (event instanceof IdentifiableInsertEvent) {
			IdentifiableInsertEvent ev = (IdentifiableInsertEvent) event;
			// Both the child and its parent must be organisation elements; inserts anywhere else
			// leave the tree unchanged.
			if (ev.getInsertedChild() instanceof OrganisationElement && ev.getParent() instanceof OrganisationElement) {
				insertChild(pathIDs((OrganisationElement) ev.getParent()), ev.getInsertedChildIndex(),
						buildNode((OrganisationElement) ev.getInsertedChild()), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableRemoveEvent) {
			IdentifiableRemoveEvent ev = (IdentifiableRemoveEvent) event;
			if (ev.getParent() instanceof OrganisationElement) {
				// A removal is located by the parent's path and the child's index alone, so no
				// node is built.
				removeChild(pathIDs((OrganisationElement) ev.getParent()), ev.getRemovedChildIndex(), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableEditEvent) {
			IdentifiableEditEvent ev = (IdentifiableEditEvent) event;
			Identifiable edited = ev.getIdentifiable();
			// the root is shown as the folder root the model was made with
			if (edited instanceof OrganisationElement && ((OrganisationElement) edited).getChildParentSupport().getParent() != null) {
				OrganisationElement element = (OrganisationElement) edited;
				// The replacement node is the element's own view without child nodes, placed at
				// the event's list index under the parent's path.
				changeChild(pathIDs(element.getChildParentSupport().getParent()), ev.getListIndex(),
						(TreeDataNode) element.createIdentifiableView(), event.getEventCallback());
			}
		} else if (event instanceof SortChildrenEvent) {
			SortChildrenEvent ev = (SortChildrenEvent) event;
			if (ev.getParent() instanceof OrganisationElement) {
				// The event carries the children in their new order.
				sortChildren(pathIDs((OrganisationElement) ev.getParent()), ev.getNewChildren(), event.getEventCallback());
			}
		}
	}

	@NotNull
	private static OrganisationElementTreeDataNode buildNode(@NotNull OrganisationElement element) {
		// The recursion is as deep as the element's subtree.
		OrganisationElementTreeDataNode node = (OrganisationElementTreeDataNode) element.createIdentifiableView();
		for (OrganisationElement child : element.getChildParentSupport().getSortableChildren()) {
			node.addChild(buildNode(child));
		}
		return node;
	}

	/**
	 * The object IDs from the root down to the element, the element included; empty for null.
	 */
	@NotNull
	private static List<Long> pathIDs(@Nullable OrganisationElement element) {
		List<Long> path = new ArrayList<>();
		// Walking up from the element and inserting each ID at the front yields root-first order,
		// e.g. root 1 with child 5 and grandchild 9: 9, then 5 before it, then 1, giving 1, 5, 9.
		for (OrganisationElement e = element; e != null; e = e.getChildParentSupport().getParent()) {
			path.add(0, e.getObjectID());
		}
		return path;
	}

	@NotNull
	private com.calnolio.summa.servlet.communication.imdb.datamodel.actor.organizationelement.OrganizationElementsAccess getOrganizationElementsAccess() {
		// The actor is found by its address and cast; the assert only checks with assertions
		// enabled, otherwise a missing actor fails on the next line.
		SummaAccessActor actor = (SummaAccessActor) StageApplicationComponent.getInstance().getActor(FiBasisActorApi.ADDRESS);
		assert actor != null;
		return actor.organizationElementsApi(getSession().getSessionID());
	}
}
