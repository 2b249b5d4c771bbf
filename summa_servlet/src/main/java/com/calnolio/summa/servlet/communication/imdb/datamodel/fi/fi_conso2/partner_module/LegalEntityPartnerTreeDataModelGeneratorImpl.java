/*
 * Keeps a tree of legal entity partners in step with the model. The tree holds folders, groups and
 * items, built recursively from element views below the partner facade's root. Insert, remove and
 * edit events are turned into path-addressed operations of the base generator; sort events are not
 * handled here. Building the model also converts the tree into a branch of named refs and sets it
 * directly on the session's partner access. The same conversion is offered through public static
 * methods, so other code can build and convert the tree without a generator.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.partner_module;

import com.calnolio.base.collection.tree.WNode;
import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.partner.PartnerGroupRef;
import com.calnolio.fi_api.partner.PartnerItemRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractTreeMADMG;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.AbstractLegalEntityPartnerElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.SummaAccessActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter.SummaTreeDataNodeToFiBranchConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner.PartnerAccess;
import com.calnolio.summa.shared._internal.DocumentSugar;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.partner.LegalEntityPartnerDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerGroupTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of the legal entity partners (folders, groups and items) below the facade's root. Building the model
 * also hands the tree to the session's partner access of the actor.
 */
public class LegalEntityPartnerTreeDataModelGeneratorImpl extends AbstractTreeMADMG<LegalEntityPartnerDataModel>
		implements LegalEntityPartnerTreeDataModelGenerator {

	@Override
	protected NotificationKey[] getNotificationKeys() {
		// The notification keys come from the abstract partner element, so this generator hears
		// whichever element kinds that element declares.
		return AbstractLegalEntityPartnerElement.createNotificationKeys();
	}

	@Override
	protected LegalEntityPartnerDataModel createTreeDataModel() {
		// Unlike the other trees, the root keeps its own view's symbol and row format.
		TreeDataNode root = createModelRoot();
		// The partner access receives a converted branch, not the tree node, so it shares no node
		// objects with this model.
		getPartnerAccess().setRoot(convertModelRoot(root));
		return new LegalEntityPartnerDataModel(dataModelGeneratorParameter, root);
	}

	/**
	 * The node of the partner root with the nodes of all partner elements below it.
	 */
	@NotNull
	public static TreeDataNode createModelRoot() {
		// The facade's root is cast to a partner element; any other root type makes the cast fail.
		return buildNode((LegalEntityPartnerElement) SummaRoot.current().getLegalEntityPartnerFacade().getRoot());
	}

	@NotNull
	public static WNode<NamedRef> convertModelRoot(@NotNull TreeDataNode root) {
		// Each node of the tree is mapped through convertNode, producing a branch with the same
		// shape.
		return SummaTreeDataNodeToFiBranchConverter.convertTreeDataNode(root, LegalEntityPartnerTreeDataModelGeneratorImpl::convertNode);
	}

	/**
	 * Items map to partner item refs, groups to partner group refs, anything else (folders, the root) to folder
	 * refs.
	 */
	@NotNull
	public static NamedRef convertNode(@NotNull TreeDataNode treeDataNode) {
		// The name comes from the node's name data rendered for display, and the icon from the
		// node's symbol.
		long objectID = treeDataNode.getObjectID();
		String name = DisplayDataFormatContextManager.toDisplayString(treeDataNode.getNameData());
		Image icon = DocumentSugar.createIconSource(treeDataNode.getSymbol());
		int rowFormatID = treeDataNode.getRowFormatID();
		// Items are checked before groups, so a node that were both would become an item ref.
		if (treeDataNode instanceof LegalEntityPartnerItemTreeDataNode) {
			return NamedRef.of(PartnerItemRef.of(objectID), name, icon, rowFormatID);
		}
		if (treeDataNode instanceof LegalEntityPartnerGroupTreeDataNode) {
			return NamedRef.of(PartnerGroupRef.of(objectID), name, icon, rowFormatID);
		}
		return NamedRef.of(FolderRef.of(objectID), name, icon, rowFormatID);
	}

	/**
	 * Inserted elements arrive with their subtree, edited ones as their own node; other events leave the tree
	 * unchanged.
	 */
	@Override
	public void modelChanged(ModelEvent event) {
		if (event instanceof IdentifiableInsertEvent) {
			IdentifiableInsertEvent ev = (IdentifiableInsertEvent) event;
			// Both inserted child and parent must be partner elements. The child's node is built
			// with its full subtree before being inserted at the reported index.
			if (ev.getInsertedChild() instanceof LegalEntityPartnerElement && ev.getParent() instanceof LegalEntityPartnerElement) {
				insertChild(pathIDs((LegalEntityPartnerElement) ev.getParent()), ev.getInsertedChildIndex(),
						buildNode((LegalEntityPartnerElement) ev.getInsertedChild()), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableRemoveEvent) {
			IdentifiableRemoveEvent ev = (IdentifiableRemoveEvent) event;
			// Removal needs only the parent's path and the removed index.
			if (ev.getParent() instanceof LegalEntityPartnerElement) {
				removeChild(pathIDs((LegalEntityPartnerElement) ev.getParent()), ev.getRemovedChildIndex(), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableEditEvent) {
			IdentifiableEditEvent ev = (IdentifiableEditEvent) event;
			Identifiable edited = ev.getIdentifiable();
			if (edited instanceof LegalEntityPartnerElement) {
				LegalEntityPartnerElement element = (LegalEntityPartnerElement) edited;
				// The edited element's childless view replaces the node at its list index under
				// the parent's path. A parentless element gives an empty path.
				changeChild(pathIDs(element.getParent()), ev.getListIndex(), (TreeDataNode) element.createIdentifiableView(),
						event.getEventCallback());
			}
		}
	}

	@NotNull
	private static TreeDataNode buildNode(@NotNull LegalEntityPartnerElement element) {
		// Unlike the other trees, children come from getChildren, in the order that method returns
		// them.
		TreeDataNode node = (TreeDataNode) element.createIdentifiableView();
		for (LegalEntityPartnerElement child : element.getChildren()) {
			node.addChild(buildNode(child));
		}
		return node;
	}

	/**
	 * The object IDs from the root down to the element, the element included; empty for null.
	 */
	@NotNull
	private static List<Long> pathIDs(@Nullable LegalEntityPartnerElement element) {
		List<Long> path = new ArrayList<>();
		// Each ancestor's ID is put at the front. For an item 12 in group 8 under root 3, the
		// result is [3, 8, 12].
		for (LegalEntityPartnerElement e = element; e != null; e = e.getParent()) {
			path.add(0, e.getObjectID());
		}
		return path;
	}

	@NotNull
	private PartnerAccess getPartnerAccess() {
		// The partner access lives in the access actor at the basis address. The assert only
		// catches a missing actor when assertions are enabled.
		SummaAccessActor actor = (SummaAccessActor) StageApplicationComponent.getInstance().getActor(FiBasisActorApi.ADDRESS);
		assert actor != null;
		// Each session has its own partner access, and the result is cast to the partner access
		// type.
		return (PartnerAccess) actor.partnerApi(getSession().getSessionID());
	}
}
