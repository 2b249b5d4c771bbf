/*
 * Keeps a per-session tree of named references that mirrors transaction categories, groups and
 * types, and serves child listing, sorting, renaming, creation and deletion on it after a
 * permission check. Database model events arrive through modelChanged. Insert and remove changes
 * are prepared on the calling thread and applied to the tree inside tasks handed to actorAccess.
 * resetTransactionTypeTree rebuilds the whole tree after database access and swaps it in the same
 * way. A group that is the only one in its category is handled through that category by events,
 * sorting and child listing. The tree must be filled by init or resetTransactionTypeTree before
 * any findNode-based call.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategoryRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeGroupRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModel;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor._internal.AbstractDataModelHandler;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.TransactionTypeFacade;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.function.Consumer;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

public final class TransactionTypeHandler extends AbstractDataModelHandler {

	/**
	 * Tree shown to the client. modelChanged and resetTransactionTypeTree change it only inside
	 * actorAccess tasks, but init replaces it directly on the caller's thread.
	 */
	private final WTree<NamedRef> nodeTree = WTree.of();
	/**
	 * Taken from the session once at construction and used by both permission checks for the
	 * handler's whole lifetime.
	 */
	private final com.calnolio.permission.SecurityManager securityManager;

	/**
	 * Fails with IllegalStateException when the session ID has no session, so a handler never
	 * exists without a security manager.
	 */
	TransactionTypeHandler(String sessionId, Consumer<Runnable> actorAccess) {
		super(actorAccess);
		Session session = SessionManager.instance().getSession(sessionId);
		if (session == null) {
			throw new IllegalStateException("No session found for ID "+sessionId+"!");
		}
		this.securityManager = session.getSecurityManager();
	}


	/**
	 * Replaces the whole tree with the given node on the calling thread.
	 */
	public void init(WNode<NamedRef> data) {
		nodeTree.reset(data);
	}

	/**
	 * Returns the live tree typed as RTree, so later changes to it show through.
	 */
	public RTree<NamedRef> tree() {
		return nodeTree;
	}

	/**
	 * The tree oid is first mapped to a database oid by resolveOid. A Sortable instance returns
	 * its sortable children. A category with exactly one group returns that group's types,
	 * matching the rule orderChildren uses. Anything else returns an empty list.
	 */
	public @NotNull IList<? extends NamedRef> getChildrenListToSort(long oid) throws IdentifiableNotFoundException {
		checkShowPermission();
		Identifiable instance = IdentifiableManager.current().getIdentifiable(resolveOid(oid));
		
		if (instance instanceof Sortable) {
			return ((Sortable<?>) instance).getSortableChildren().stream()
					.map(TransactionTypeConverter::convertIdentifiableToNamedRef)
					.collect(IList.collector());
		} else {
			// Example: a category whose single group holds types A and B yields [A, B]. A category
			// with two groups falls through to the empty list.
			if (instance instanceof TransactionCategory) {
				if (((TransactionCategory) instance).getTransactionGroups().size() == 1) {
					return ((TransactionCategory) instance)
							.getTransactionGroups()
							.get(0)
							.getTransactionTypes()
							.stream()
							.map(TransactionTypeConverter::convertIdentifiableToNamedRef)
							.collect(IList.collector());
				}
			}
		}
		return IList.of();
	}

	/**
	 * The order list is applied to the parent's current sortable children, and the result is
	 * written back to the database object. The type of the parent's Ref picks whether a group, a
	 * single-group category or the model is sorted.
	 */
	public void orderChildren(NamedRef parent, IIntList order) throws IdentifiableNotFoundException {
		checkModifyPermission();
		if (parent.getRef() instanceof TransactionTypeGroupRef) {
			sortGroup(((TransactionGroup)IdentifiableManager.current().getIdentifiable(parent.oid())), order);
		} else if (parent.getRef() instanceof TransactionTypeCategoryRef) {
			TransactionCategory category = (TransactionCategory) IdentifiableManager.current().getIdentifiable(parent.oid());
			// Sorts the category's only group, so the order indices refer to the same list that
			// getChildrenListToSort returned for this category.
			if (category.getTransactionGroups().size() == 1) {
				// transaction category with one transaction group
				sortGroup(category.getTransactionGroups().get(0), order);
			} else {
				// disallow sorting transaction categories with more than one transaction group
				throw new ActorRuntimeException(Failure.badRequest("Sorting of transaction categories with more than one transaction group not allowed!"));
			}
		} else if (parent.getRef() instanceof FolderRef) {
			// Only the folder with oid 1500 is sorted as the transaction type model. Any other
			// folder ref is ignored without an error.
			if (parent.oid() == 1500L){
				sortModel(((TransactionTypeModel)IdentifiableManager.current().getIdentifiable(parent.oid())), order);
			}
		}
	}

	public void changeName(long oid, String newName) throws IdentifiableNotFoundException {
		checkModifyPermission();
		// The cast requires the object to be a DefaultIdentifiable; any other type throws
		// ClassCastException.
		DefaultIdentifiable obj = ((DefaultIdentifiable) IdentifiableManager.current().getIdentifiable(oid));
		obj.setName(Name.safeValueOf(newName));
	}

	/**
	 * This overload and the next differ only in the parent's ref type. Both create the type
	 * through the facade and return a ref built from the new object's oid.
	 */
	public TransactionTypeRef newTransactionType(TransactionTypeGroupRef parent, String type) throws IdentifiableNotFoundException {
		checkModifyPermission();
		TransactionType newType = TransactionTypeFacade.createTransactionType(parent, type);
		return TransactionTypeRef.of(newType.getObjectID());
	}

	public TransactionTypeRef newTransactionType(TransactionTypeCategoryRef parent, String type) throws IdentifiableNotFoundException {
		checkModifyPermission();
		TransactionType newType = TransactionTypeFacade.createTransactionType(parent, type);
		return TransactionTypeRef.of(newType.getObjectID());
	}

	/**
	 * The position is passed unchanged to the facade, which places the new category.
	 */
	public TransactionTypeCategoryRef newTransactionTypeCategory(String type, int position) {
		checkModifyPermission();
		TransactionCategory newCategory = TransactionTypeFacade.createTransactionCategory(type, position);
		return TransactionTypeCategoryRef.of(newCategory.getObjectID());
	}

	/**
	 * The permission is checked before the lookup. An object that is already gone is skipped, so
	 * deleting the same ref twice succeeds quietly.
	 */
	public void deleteTransactionTypeElement(Ref toDelete) {
		checkModifyPermission();
		try {
			Identifiable instance = IdentifiableManager.current().getIdentifiable(toDelete.oid);
			AbstractActorAccess.deleteIdentifiable(instance);
		} catch (IdentifiableNotFoundException e) {
			// element doesn't exist anymore, ignore
		}
	}

	@Override
	protected NamedRef convertIdentifiable(Identifiable instance) {
		return TransactionTypeConverter.convertIdentifiableToNamedRef(instance);
	}

	@Override
	protected NamedRef convertTreeDataNode(TreeDataNode node) {
		return TransactionTypeConverter.convertTreeDataNodeToNamedRef(node);
	}

	/**
	 * Called for the notification keys listed below. Only insert, remove and edit events change
	 * the tree; any other event type is ignored.
	 */
	public void modelChanged(@NotNull ModelEvent event) {
		if (event instanceof IdentifiableInsertEvent) {
			IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent)event;
			// An insert under a group that is alone in its category is treated as an insert under
			// that group's parent.
			Identifiable parent = effectiveParent(insertEvent.getParent());
			Identifiable inserted = insertEvent.getInsertedChild();
			if (isRelevantInsert(inserted, parent)) {
				NamedRef parentRef = convertIdentifiable(parent);
				// The new child node is fully converted before queuing, so the queued task only
				// attaches ready NamedRef data.
				WNode<NamedRef> newChild = TransactionTypeConverter.convertTreeDataNodeToWNodeUsingConverter(TransactionTypeConverter.convertIdentifiableToTreeDataNode(inserted), this::convertTreeDataNode);
				actorAccess.accept(() -> {
					// The parent is looked up inside the task, so it sees the tree after any
					// earlier queued tasks have run.
					WNode<NamedRef> parentNode = findNode(parentRef.getRef());
					parentNode.asBranch().children().inject(newChild);
				});
			}
		} else if (event instanceof IdentifiableRemoveEvent) {
			IdentifiableRemoveEvent removeEvent = (IdentifiableRemoveEvent)event;
			Identifiable parent = effectiveParent(removeEvent.getParent());
			Class<?> removedClass = removeEvent.getRemovedChildClass();
			// Removals of DefaultTransactionType, QueryTransactionType and TransactionGroup
			// objects are skipped. Every other removed class is taken from the tree.
			if (isRelevantClass(removedClass)) {
				NamedRef parentRef = convertIdentifiable(parent);
				// The removal event carries only the class and oid of the removed child, so its
				// node is looked up in the tree by oid, in the task, after the insertions queued before it.
				long removedOID = removeEvent.getRemovedChildOID();
				actorAccess.accept(() -> {
					WNode<NamedRef> parentNode = findNode(parentRef.getRef());
					parentNode.asBranch().children().extract(findNode(removedOID));
				});
			}
		} else if (event instanceof IdentifiableEditEvent) {
			IdentifiableEditEvent editEvent = (IdentifiableEditEvent) event;
			Identifiable edited = editEvent.getIdentifiable();
			// Edits of a group that is the only one in its category are skipped. All other edits
			// go to applyEditEvent together with the tree.
			if (isRelevantEdit(edited)) {
				applyEditEvent(editEvent, nodeTree);
			}
		}
	}

	/**
	 * Subscribes to changes of TransactionType, TransactionGroup and TransactionCategory objects.
	 */
	@NotNull
	public IList<NotificationKey> getNotificationKeys() {
		return IList.of(new ClassNotificationKey(TransactionType.class.getName()),
				new ClassNotificationKey(TransactionGroup.class.getName()),
				new ClassNotificationKey(TransactionCategory.class.getName())
		);
	}

	/**
	 * The oid is first mapped through toTransactionTypeRef and then compared with each node's ref
	 * oid. The root is checked first and returned as a branch; otherwise the first matching node
	 * in wNodes is returned.
	 */
	@NotNull
	WNode<NamedRef> findNode(long oid) {
		long typeOid = TransactionTypeConverter.toTransactionTypeRef(oid).oid;

		if (nodeTree.root().payload().getRef().oid == typeOid) {
			return nodeTree.root().asBranch();
		} else {
			return nodeTree.wNodes().firstMatch(node -> node.payload().getRef().oid == typeOid);
		}
	}

	@NotNull
	WNode<NamedRef> findNode(Ref oid) {
		return findNode(oid.oid);
	}

	/**
	 * Schedules a runner that works after database access under the name given. It builds a folder
	 * root holding every category of the model, converts it to a tree, and swaps it in through
	 * actorAccess.
	 */
	public void resetTransactionTypeTree() {
		DatabaseAccess.current().addScheduledPostDatabaseAccessRunner("actor/fi/transactionTypeApi/resetTransactionTypeTree",
				new ScheduledSingleMAPostDatabaseAccessRunner("actor/fi/transactionTypeApi/resetTransactionTypeTree", true) {
			public void run() {
				TransactionTypeModel model = SummaRoot.current().getTransactionTypeModel();
				FolderTreeDataNode transactionCategoryRoot = model.createIdentifiableView();
				transactionCategoryRoot.setSymbol(Symbol.FOLDER_ROOT_16);
				transactionCategoryRoot.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
				for (TransactionCategory category : model.getTransactionCategories()) {
					transactionCategoryRoot.addChild(TransactionTypeConverter.convertIdentifiableToTreeDataNode(category));
				}

				// The conversion runs inside the runner, so the actor task only receives the
				// finished tree.
				WNode<NamedRef> nodeData = TransactionTypeConverter.createDefaultFicoTree(transactionCategoryRoot);
				actorAccess.accept(() -> nodeTree.reset(nodeData));
			}
		});
	}

	/**
	 * Copies the group's sortable children into a WList, reorders them by the given indices, and
	 * passes the reordered list back to the group's sort.
	 */
	private void sortGroup(TransactionGroup group, IIntList order) {
		WList allObjects = WList.ofAll(JdkCollectionBridge.asYdkObjectIterable(group.getSortableChildren()));
		RList sorted = allObjects.order(order);
		group.sort(JdkCollectionBridge.asJdkList(sorted));
	}

	/**
	 * Works like sortGroup, applied to the model's categories.
	 */
	private void sortModel(TransactionTypeModel group, IIntList order) {
		WList<TransactionCategory> allObjects = WList.ofAll(JdkCollectionBridge.asYdkObjectIterable(group.getTransactionCategories()));
		RList<TransactionCategory> sorted = allObjects.order(order);
		group.sort(JdkCollectionBridge.asJdkList(sorted));
	}

	/**
	 * Compares exact classes, so only those three classes are skipped. For example, a removed
	 * TransactionCategory returns true.
	 */
	private boolean isRelevantClass(Class<?> removedClass) {
		if (removedClass.equals(DefaultTransactionType.class)) {
			return false;
		} else if (removedClass.equals(QueryTransactionType.class)) {
			return false;
		} else if (removedClass.equals(TransactionGroup.class)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Inserted DefaultTransactionType and QueryTransactionType objects are skipped. Under a group
	 * parent, the insert counts only when that group is not alone in its category.
	 */
	private boolean isRelevantInsert(Identifiable inserted, Identifiable parent) {
		if (inserted instanceof DefaultTransactionType) {
			return false;
		} else if (inserted instanceof QueryTransactionType) {
			return false;
		} else if (isTransactionGroup(parent)) {
			return !isOnlyGroupInCategory((TransactionGroup) parent);
		} else {
			return true;
		}
	}

	private boolean isRelevantEdit(Identifiable edited) {
		if (isTransactionGroup(edited)) {
			return !isOnlyGroupInCategory((TransactionGroup) edited);
		} else {
			return true;
		}
	}

	private boolean isTransactionGroup(Identifiable instance) {
		return instance instanceof TransactionGroup;
	}

	/**
	 * True only when the group's category holds exactly one group.
	 */
	private boolean isOnlyGroupInCategory(TransactionGroup group) {
		return group.getTransactionCategory().getTransactionGroups().size() == 1;
	}

	/**
	 * Example: a category C with the single group G maps G to G's parent. A group in a category
	 * with two groups is returned unchanged.
	 */
	private Identifiable effectiveParent(Identifiable parent) {
		if (isTransactionGroup(parent) && isOnlyGroupInCategory((TransactionGroup) parent)) {
			return ((TransactionGroup)parent).getParent();
		} else {
			return parent;
		}
	}

	/**
	 * Reads the tree node for the oid and converts its type or category ref into a database oid.
	 * The oid of any other ref is returned unchanged.
	 */
	private long resolveOid(long oid) {
		NamedRef ref = findNode(oid).payload();
		Ref nodeRef = ref.getRef();
		if (nodeRef instanceof TransactionTypeRef) {
			return TransactionTypeConverter.toOid((TransactionTypeRef) nodeRef);
		} else if (nodeRef instanceof TransactionTypeCategoryRef) {
			return TransactionTypeConverter.toOid((TransactionTypeCategoryRef) nodeRef);
		} else {
			return oid;
		}
	}

	/**
	 * Throws ActorRuntimeException with NO_PERMISSION when the session lacks
	 * MODIFY_TRANSACTION_TYPES. Every mutating method calls this first.
	 */
	private void checkModifyPermission() {
		if (!securityManager.hasPermission(SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES)) {
			throw new ActorRuntimeException(Failure.ofReason(CustomFailureReason.NO_PERMISSION,
					DisplayDataFormatContextManager.toDisplayString(
							UIText.textDE("Sie haben nicht die Berechtigung Objekte für den Arbeitsbereich '%1' zu bearbeiten!")
									.param("%1", UIName.DE("Bewegungsarten"))
									.build())));
		}
	}

	/**
	 * Throws ActorRuntimeException with NO_PERMISSION when the session lacks
	 * SHOW_TRANSACTION_TYPES. It is used by the read path getChildrenListToSort.
	 */
	private void checkShowPermission() {
		if (!securityManager.hasPermission(SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES)) {
			throw new ActorRuntimeException(Failure.ofReason(CustomFailureReason.NO_PERMISSION,
					DisplayDataFormatContextManager.toDisplayString(
							UIText.textDE("Sie haben nicht die Berechtigung, auf den Arbeitsbereich '%1' zuzugreifen.")
									.param("%1", UIName.DE("Bewegungsarten"))
									.build())));
		}
	}
}
