/*
 * Keeps a per-session tree of partner named refs in step with database model events, and offers
 * create, rename, paste, reorder, delete and child-listing operations on partner elements. Each of
 * these operations first checks the session's partner permissions. init or resetPartnerTree seed
 * the tree. Remove and edit events go to base-class helpers, while inserts build the new subtree
 * here and hand only the tree mutation to actorAccess. The operations change database objects
 * through IdentifiableManager.current() and never modify partnerTree themselves.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.partner.PartnerGroupRef;
import com.calnolio.fi_api.partner.PartnerItemRef;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.LegalEntityPartnerModuleFactory;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor._internal.AbstractDataModelHandler;
import com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.partner_module.LegalEntityPartnerTreeDataModelGeneratorImpl;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.function.Consumer;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
final class PartnerDataModelHandler extends AbstractDataModelHandler {

  /**
   * Shared state: tree() and allPartnerItemRefs read it, init and the reset job replace its
   * content, and model events mutate it.
   */
  private final WTree<NamedRef> partnerTree = WTree.of();
  /**
   * Captured once at construction, so every permission check for the handler's lifetime uses this
   * session's security manager.
   */
  private final com.calnolio.permission.SecurityManager securityManager;

  PartnerDataModelHandler(String sessionId, Consumer<Runnable> sessionAccess) {
    super(sessionAccess);
    // An unknown session ID makes construction fail, so no handler exists without a security
    // manager.
    final var managedSession = SessionManager.instance().getSession(sessionId);
    if (managedSession == null) {
      throw new IllegalStateException(
          "No session found for ID " + sessionId + "!");
    }
    securityManager = managedSession.getSecurityManager();
  }

  public void init(WNode<NamedRef> rootNode) {
    partnerTree.reset(rootNode);
  }

  /**
   * Event types other than insert, remove and edit are ignored.
   */
  public void modelChanged(ModelEvent modelEvent) {
    if (modelEvent instanceof IdentifiableInsertEvent) {
      handleInsertEvent((IdentifiableInsertEvent) modelEvent);
    } else if (modelEvent instanceof IdentifiableRemoveEvent) {
      applyRemoveEvent((IdentifiableRemoveEvent) modelEvent, partnerTree);
    } else if (modelEvent instanceof IdentifiableEditEvent) {
      applyEditEvent((IdentifiableEditEvent) modelEvent, partnerTree);
    }
  }

  @Override
  protected NamedRef convertTreeDataNode(TreeDataNode tdn) {
    return LegalEntityPartnerTreeDataModelGeneratorImpl.convertNode(tdn);
  }

  /**
   * This casts directly, so a non-partner identifiable gives ClassCastException, unlike convert,
   * which throws IllegalArgumentException.
   */
  @Override
  protected NamedRef convertIdentifiable(Identifiable identifiable) {
    return PartnerConverter.convertToNamedRef((LegalEntityPartnerElement) identifiable);
  }

  public RTree<NamedRef> tree() {
    return partnerTree;
  }

  /**
   * Walks every node and keeps only item refs. Groups, folders and any other ref kinds are
   * dropped.
   */
  public Promise<IList<PartnerItemRef>> allPartnerItemRefs() {
    final var partnerItemRefList =
        partnerTree.nodes()
            .map(node -> node.payload().getRef())
            .filter(identifiableRef -> identifiableRef instanceof PartnerItemRef)
            .map(ref -> (PartnerItemRef) ref)
            .collect(IList.collector());
    return Promise.of(partnerItemRefList)
        .comment(PartnerDataModelHandler.class, "allPartnerItemRefs");
  }

  private void handleInsertEvent(IdentifiableInsertEvent insertEvent) {
    // The parent and the subtree are converted on the calling thread while the database objects
    // are at hand. The subtree descends only into partner elements that have children; everything
    // else becomes a leaf. Only the tree change itself is deferred through actorAccess.
    final var parent = convertIdentifiable(insertEvent.getParent());
    final var insertedChild =
        createBranchWithChildHierarchy(
            insertEvent.getInsertedChild(),
            ident ->
                ident instanceof LegalEntityPartnerElement
                    && !((LegalEntityPartnerElement) ident).getChildren().isEmpty(),
            ident -> ((LegalEntityPartnerElement) ident).getChildren());
    var insertedChildIndex = insertEvent.getInsertedChildIndex();
    this.actorAccess.accept(
        () -> {
          // If the parent is not in the tree when the deferred action runs, the insert is dropped
          // without error. The child index comes unchanged from the event.
          if (this.partnerTree.contains(parent)) {
            this.partnerTree
                .node(parent)
                .asBranch()
                .children()
                .injectAt(insertedChildIndex, insertedChild);
          }
        });
  }

  @NotNull
  public PartnerItemRef createPartnerItem(String name, @Nullable Long parent)
      throws IdentifiableNotFoundException {
    // The permission check runs before any lookup. A null parent is passed to the factory as null;
    // a parent that is not a partner element fails the cast. The name is parsed with
    // Name.safeValueOf and cast to NameData.
    checkModifyPermission();
    final LegalEntityPartnerElement parentId =
        parent == null
            ? null
            : (LegalEntityPartnerElement)
                IdentifiableManager.current().getIdentifiable(parent);
    final var partnerItem =
        LegalEntityPartnerModuleFactory.createLegalEntityPartnerItem(
            (NameData) Name.safeValueOf(name), true, parentId);
    return PartnerConverter.convertToRef(partnerItem);
  }

  /**
   * Same flow as createPartnerItem. convertToRef yields a PartnerGroupRef only if the factory
   * returns a LegalEntityPartnerGroup.
   */
  @NotNull
  public PartnerGroupRef createPartnerGroup(String name, @Nullable Long parent)
      throws IdentifiableNotFoundException {
    checkModifyPermission();
    final LegalEntityPartnerElement parentId =
        parent == null
            ? null
            : (LegalEntityPartnerElement)
                IdentifiableManager.current().getIdentifiable(parent);
    final var partnerGroup =
        LegalEntityPartnerModuleFactory.createLegalEntityPartnerGroup(
            (NameData) Name.safeValueOf(name), true, parentId);
    return PartnerConverter.convertToRef(partnerGroup);
  }

  /**
   * Same flow again. The result is a FolderRef only when the created element is neither an item
   * nor a group.
   */
  @NotNull
  public FolderRef createPartnerFolder(String name, @Nullable Long parent)
      throws IdentifiableNotFoundException {
    checkModifyPermission();
    final LegalEntityPartnerElement parentId =
        parent == null
            ? null
            : (LegalEntityPartnerElement)
                IdentifiableManager.current().getIdentifiable(parent);
    final var partnerFolder =
        LegalEntityPartnerModuleFactory.createLegalEntityPartnerFolder(
            (NameData) Name.safeValueOf(name), true, parentId);
    return PartnerConverter.convertToRef(partnerFolder);
  }

  /**
   * Needs only show permission, not modify. Sortable children are converted in their current
   * order.
   */
  @NotNull
  public IList<? extends NamedRef> getChildrenListToSort(long oid)
      throws IdentifiableNotFoundException {

    checkShowPermission();

    return ((LegalEntityPartnerElement) IdentifiableManager.current().getIdentifiable(oid))
        .getSortableChildren().stream()
        .map(this::convert)
        .collect(IList.collector());
  }

  @NotNull
  public NamedRef convert(@NotNull Identifiable identifiable) {
    if (identifiable instanceof LegalEntityPartnerElement) {
      return PartnerConverter.convertToNamedRef((LegalEntityPartnerElement) identifiable);
    }

    throw new IllegalArgumentException(
        "can't convert identifiable from class type " + identifiable.getClass().getName());
  }

  /**
   * The object must be a DefaultIdentifiable; the name is set with forceName.
   */
  public void changeName(long oid, String newName) throws IdentifiableNotFoundException {
    checkModifyPermission();
    final var databaseObject = IdentifiableManager.current().getIdentifiable(oid);
    final var nameable = (DefaultIdentifiable) databaseObject;
    nameable.forceName((NameData) Name.safeValueOf(newName));
  }

  /**
   * Both IDs are looked up before any copy is made, so a missing ID fails first. With COPY, the
   * new copy is attached to the target; with any other PasteType, the original element is moved.
   */
  public void paste(long target, long rootNode, @NotNull PasteType cutCopyType)
      throws IdentifiableNotFoundException {
    checkModifyPermission();
    final var parent =
        (LegalEntityPartnerElement)
            IdentifiableManager.current().getIdentifiable(target);
    LegalEntityPartnerElement child =
        (LegalEntityPartnerElement)
            IdentifiableManager.current().getIdentifiable(rootNode);
    if (cutCopyType == PasteType.COPY) {
      child = child.createCopy();
    }

    child.setParent(parent);
  }

  /**
   * Applies orderVector to the parent's current sortable children through WList.order, then writes
   * the resulting order back with sort.
   */
  public void orderChildren(long parent, IIntList orderVector)
      throws IdentifiableNotFoundException {
    checkModifyPermission();
    final var parentEntity =
        (LegalEntityPartnerElement) IdentifiableManager.current().getIdentifiable(parent);
    WList<LegalEntityPartnerElement> jcsList =
        WList.ofAll(JdkCollectionBridge.asYdkObjectIterable(parentEntity.getSortableChildren()));
    jcsList.order(orderVector);
    parentEntity.sort(jcsList.collect(Collectors.toList()));
  }

  /**
   * The rebuild does not run now: it is scheduled after the current database access, and the tree
   * is then replaced on the actor side. The same string serves as the job's name and its
   * registration name.
   */
  public void resetPartnerTree() {
    ScheduledSingleMAPostDatabaseAccessRunner resetJob =
        new ScheduledSingleMAPostDatabaseAccessRunner("Reset partner tree", true) {
          @Override
          public void run() {
            var identifiableRoot = LegalEntityPartnerTreeDataModelGeneratorImpl.createModelRoot();
            var newPartnerTree =
                LegalEntityPartnerTreeDataModelGeneratorImpl.convertModelRoot(identifiableRoot);
            actorAccess.accept(() -> partnerTree.reset(newPartnerTree));
          }
        };
    DatabaseAccess.current().addScheduledPostDatabaseAccessRunner("Reset partner tree", resetJob);
  }

  /**
   * Permission is checked first, so a caller without it gets an exception even if the target is
   * gone. A missing target makes the call a no-op.
   */
  public void delete(Ref target) {
    checkModifyPermission();
    try {
      AbstractActorAccess.deleteIdentifiable(IdentifiableManager.current().getIdentifiable(target.oid));
    } catch (IdentifiableNotFoundException e) {
      // Ignore
    }
  }

  /**
   * Fails with a NO_PERMISSION failure whose localized message has "Partner" substituted for %1.
   * Every mutating method calls this before any database access.
   */
  private void checkModifyPermission() {
    if (!securityManager.hasPermission(
        SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER)) {
      throw new ActorRuntimeException(
          Failure.ofReason(
              CustomFailureReason.NO_PERMISSION,
              DisplayDataFormatContextManager.toDisplayString(
                  (Data) UIText.textDE("Sie haben nicht die Berechtigung Objekte für den Arbeitsbereich '%1' zu bearbeiten!")
                      .param("%1", (Data) UIName.DE("Partner"))
                      .build())));
    }
  }

  /**
   * Same failure shape as checkModifyPermission, but for show access. Only getChildrenListToSort
   * calls it.
   */
  private void checkShowPermission() {
    if (!securityManager.hasPermission(SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER)) {
      throw new ActorRuntimeException(
          Failure.ofReason(
              CustomFailureReason.NO_PERMISSION,
              DisplayDataFormatContextManager.toDisplayString(
                  (Data) UIText.textDE("Sie haben nicht die Berechtigung, auf den Arbeitsbereich '%1' zuzugreifen.")
                      .param("%1", (Data) UIName.DE("Partner"))
                      .build())));
    }
  }
}
