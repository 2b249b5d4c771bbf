/*
 * Builds a tree data model of transaction categories, their groups and their transaction types
 * from the current SummaRoot transaction type model, and keeps it current as edit, insert and
 * remove events arrive. createTreeDataModel builds the whole tree and also hands a converted copy
 * to the session's TransactionTypeAccess. modelChanged sends each event to a helper that works out
 * the path of object IDs from the transaction type model down to the affected parent. That helper
 * then calls the inherited changeChild, insertChild or removeChild with a child index and the
 * event's callback. For a type inside a group the path is [model, category, group].
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractTreeMADMG;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModel;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModelElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.SummaAccessActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class TransactionTypeDataModelGeneratorImpl extends AbstractTreeMADMG<TreeDataModel>
	implements TransactionTypeDataModelGenerator {
	
	/**
	 * Class-name keys for the three element classes, so events about categories, groups and types
	 * can be told apart from other notifications.
	 */
	private static final ClassNotificationKey transactionTypeKey = 
			new ClassNotificationKey(TransactionType.class.getName());
	private static final ClassNotificationKey transactionGroupKey = 
			new ClassNotificationKey(TransactionGroup.class.getName());
	private static final ClassNotificationKey transactionCategoryKey = 
			new ClassNotificationKey(TransactionCategory.class.getName());

	/**
	 * Lists the category, group and type keys whose events this generator handles.
	 */
	protected NotificationKey[] getNotificationKeys() {
		return new NotificationKey[] { transactionCategoryKey, transactionGroupKey, transactionTypeKey };
	}

	protected TreeDataModel createTreeDataModel() {
		FolderTreeDataNode treeRoot = createCategoryTree();
		// The access API is given a tree derived from the same root that the returned model uses,
		// so both are refreshed whenever the tree is rebuilt.
		getTransactionTypeAccess().setRoot(TransactionTypeConverter.createDefaultFicoTree(treeRoot));
		return new TreeDataModel(this.dataModelGeneratorParameter, treeRoot);
	}

	/**
	 * Edits of a TransactionType are handled directly, and every other edit goes through
	 * updateModelElement. Any event that is not an edit, insert or remove throws a
	 * ClassCastException carrying the event's class name.
	 */
	public void modelChanged(@NotNull ModelEvent event) {
		if (event instanceof IdentifiableEditEvent) {
			IdentifiableEditEvent e = (IdentifiableEditEvent) event;
			if (e.getIdentifiable() instanceof TransactionType) {
				updateTransactionType(e);
			}
			else {
				updateModelElement(e);
			}
		}
		else if (event instanceof IdentifiableInsertEvent) {
			insertNode((IdentifiableInsertEvent) event);
		}
		else if (event instanceof IdentifiableRemoveEvent) {
			removeNode((IdentifiableRemoveEvent) event);
		}
		else {
			throw new ClassCastException(event.getClass().getName());
		}
	}

	/**
	 * Creates the rooted tree of category-group-type elements.
	 */
	@NotNull
	private FolderTreeDataNode createCategoryTree() {
		// The root is the model's own view, and each category is converted into a child node and
		// added in the order the model returns them.
		TransactionTypeModel model = SummaRoot.current().getTransactionTypeModel();
		FolderTreeDataNode treeRoot = model.createIdentifiableView();
		treeRoot.setSymbol(Symbol.FOLDER_ROOT_16);
		treeRoot.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		for (TransactionCategory child : model.getTransactionCategories()) {
			TreeDataNode childNode = TransactionTypeConverter.convertIdentifiableToTreeDataNode(child);
			treeRoot.addChild(childNode);
		}
		return treeRoot;
	}

	/**
	 * A type can appear at more than one place in the tree, so the replacement node is built once
	 * and the same instance is written to every place the type occupies.
	 */
	private void updateTransactionType(IdentifiableEditEvent e) {
		TransactionType type = (TransactionType) e.getIdentifiable();
		TreeDataNode newTypeNode = TransactionTypeConverter.convertIdentifiableToTreeDataNode(type);
		// A non-categorized query type is shown directly under every category, so each category's
		// entry at its getIndexOf position is replaced, with the path [model, category].
		if (type instanceof NonCategorizedQueryTransactionType) {
			List<TransactionCategory> categories = SummaRoot.current().getTransactionTypeModel()
					.getTransactionCategories();
			for (TransactionCategory category : categories) {
				changeChild(
						Arrays.asList(SummaRoot.current().getTransactionTypeModel().getObjectID(),
								category.getObjectID()),
						category.getIndexOf((NonCategorizedQueryTransactionType) type), newTypeNode,
						e.getEventCallback());
			}
		}
		else if (!type.isDefaultTransactionType()) {
			// An ordinary type lives only in its own group, so a single replacement is made at its
			// index in that group's type list.
			changeChild(
					Arrays.asList(SummaRoot.current().getTransactionTypeModel().getObjectID(),
							type.getTransactionGroup().getTransactionCategory().getObjectID(),
							type.getTransactionGroup().getObjectID()),
					type.getTransactionGroup().getTransactionTypes().indexOf(type), newTypeNode, e.getEventCallback());
		}
		else { // type.isDefaultTransactionType()
			// A default type appears in the default group of every category, so that group is
			// updated in each category at the type's index there.
			List<TransactionCategory> categories = SummaRoot.current().getTransactionTypeModel()
					.getTransactionCategories();
			for (TransactionCategory category : categories) {
				TransactionGroup group = category.getDefaultTransactionGroup();
				changeChild(
						Arrays.asList(SummaRoot.current().getTransactionTypeModel().getObjectID(),
								group.getTransactionCategory().getObjectID(), group.getObjectID()),
						group.getTransactionTypes().indexOf(type), newTypeNode, e.getEventCallback());
			}
		}
	}

	/**
	 * Categories are top-level children, so their path is just the model ID. Other elements use
	 * the path to their parent. The index comes from the event's list index, not from a lookup.
	 */
	private void updateModelElement(IdentifiableEditEvent e) {
		TransactionTypeModelElement element = (TransactionTypeModelElement) e.getIdentifiable();
		if (element instanceof TransactionType) {
			updateTransactionType(e);
		}
		else {
			TreeDataNode newNode = (TreeDataNode) element.createIdentifiableView();
			List<Long> oidPath =
					element instanceof TransactionCategory ? Collections.singletonList(SummaRoot.current()
							.getTransactionTypeModel().getObjectID()) : getObjectIDPath(element.getParent());
			changeChild(oidPath, e.getListIndex(), newNode, e.getEventCallback());
		}
	}

	private void insertNode(IdentifiableInsertEvent e) {
		TransactionTypeModelElement element = (TransactionTypeModelElement) e.getInsertedChild();
		TreeDataNode node;
		// Elements with a parent supply their own view. Parentless ones are built through the
		// converter instead.
		if (element.getParent() != null) {
			node = (TreeDataNode) element.createIdentifiableView();
		}
		else {
			node = TransactionTypeConverter.convertIdentifiableToTreeDataNode(element);
		}
		insertChild(getObjectIDPath(e.getParent()), e.getInsertedChildIndex(), node, e.getEventCallback());
	}

	private void removeNode(IdentifiableRemoveEvent e) {
		// Only the parent path and the removed index are needed, because the removed element
		// itself is not looked at.
		removeChild(getObjectIDPath(e.getParent()), e.getRemovedChildIndex(), e.getEventCallback());
	}

	/**
	 * Walks up the parent chain and prepends each ID. When a category is reached, the model ID is
	 * also prepended in front of it. Example: group G in category C gives [G], then [C, G], then
	 * [M, C, G]. Any parent that is not a model element, such as the model itself, yields just
	 * [M].
	 */
	private List<Long> getObjectIDPath(Identifiable parent) {
		if (parent instanceof TransactionTypeModelElement) {
			TransactionTypeModelElement element = (TransactionTypeModelElement) parent;
			List<Long> oidPath = new ArrayList<Long>();
			while (element != null) {
				oidPath.add(0, element.getObjectID());
				if (element instanceof TransactionCategory) {
					oidPath.add(0, SummaRoot.current().getTransactionTypeModel().getObjectID());
				}
				element = element.getParent();
			}
			return oidPath;
		}
		else {
			return Collections.singletonList(SummaRoot.current().getTransactionTypeModel().getObjectID());
		}
	}

	/**
	 * Finds the SummaAccessActor registered at FiBasisActorApi.ADDRESS and asks it for the
	 * transaction type API of this generator's session. The assert only checks for null when
	 * assertions are enabled.
	 */
	private TransactionTypeAccess getTransactionTypeAccess() {
		SummaAccessActor actor = (SummaAccessActor) StageApplicationComponent.getInstance().getActor(
				FiBasisActorApi.ADDRESS);
		assert actor != null;
		return (TransactionTypeAccess) actor.transactionTypeApi(getSession().getSessionID());
	}
}
