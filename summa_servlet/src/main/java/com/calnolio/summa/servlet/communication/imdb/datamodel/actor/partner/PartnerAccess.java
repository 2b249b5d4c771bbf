/*
 * Serves the partner API from an actor, building on AbstractActorAccess. Tree state and edits go
 * to a PartnerDataModelHandler created per user. Creating, reordering, renaming, pasting and
 * deleting run through executeWriteAccess, while child listing and partner lookup run through
 * executeReadAccess. Inside most of those calls, castFailures turns the model layer's checked
 * IllegalUserActionException and IdentifiableNotFoundException into an ActorRuntimeException
 * carrying a bad request failure. setRoot seeds the handler's tree, and modelChanged rebuilds it
 * on relevant locale changes or forwards other events.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.partner.Partner;
import com.calnolio.fi_api.partner.PartnerApi;
import com.calnolio.fi_api.partner.PartnerGroupRef;
import com.calnolio.fi_api.partner.PartnerItemRef;
import com.calnolio.fi_api.partner.PartnerRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.AbstractLegalEntityPartnerElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class PartnerAccess extends AbstractActorAccess<NamedRef> implements PartnerApi {

    private final @NotNull
    PartnerDataModelHandler treeManager;

    public PartnerAccess(@NotNull String userOid, @NotNull Actor handlerActor) {
        super(AccessRegistry.Type.PARTNER, userOid, handlerActor);
        // The handler gets runInActor as its means to run work on this actor.
        this.treeManager = new PartnerDataModelHandler(userOid, this::runInActor);
    }

    public void setRoot(WNode<NamedRef> root) {
        this.treeManager.init(root);
    }

    @Override
    public @NotNull Promise<PartnerItemRef> newPartnerItem(String initialName, @Nullable Ref parentRef) {
        // A null parentRef becomes a null parent oid for the handler; the same holds for the group
        // and folder variants below.
        return executeWriteAccess("actor/fi/partnerApi/newPartnerItem", () ->
                castFailures(() -> treeManager.createPartnerItem(initialName, parentRef == null ? null : parentRef.oid)));
    }

    @Override
    public @NotNull Promise<PartnerGroupRef> newPartnerGroup(String initialName, @Nullable Ref parentRef) {
        return executeWriteAccess("actor/fi/partnerApi/newPartnerGroup", () ->
                castFailures(() -> treeManager.createPartnerGroup(initialName, parentRef == null ? null : parentRef.oid)));
    }

    @Override
    public @NotNull Promise<FolderRef> newFolder(String initialName, @Nullable Ref parentRef) {
        return executeWriteAccess("actor/fi/partnerApi/newFolder", () ->
                castFailures(() -> treeManager.createPartnerFolder(initialName, parentRef == null ? null : parentRef.oid)));
    }

    @Override
    public @NotNull ObservePromise<RTree<NamedRef>> partnerTree() {
        return ObservePromise.of(treeManager.tree());
    }

    @Override
    public @NotNull Promise<IList<? extends NamedRef>> getChildrenListToSort(@NotNull NamedRef ref) {
        // Only the oid of the NamedRef is used, and failures become bad request errors through
        // castFailures.
        return executeReadAccess("actor/fi/partnerApi/getChildrenListToSort",
                () -> castFailures(() -> treeManager.getChildrenListToSort(ref.oid())));
    }

    @Override
    public @NotNull Promise<Void> orderChildren(@NotNull NamedRef ref, @NotNull IIntList newOrder) {
        return executeWriteAccess("actor/fi/partnerApi/orderChildren", () ->
                castFailures(() -> {
                    // The lambda returns null to satisfy ThrowingSupplier for the Void result.
                    treeManager.orderChildren(ref.oid(), newOrder);
                    return null;
                }));
    }

    @Override
    public @NotNull Promise<Void> delete(@NotNull Ref ref) {
        // The cast chooses the DatabaseAccess.Executable overload of executeWriteAccess. Unlike
        // the other writes, delete is not wrapped in castFailures, so its exceptions are not
        // turned into bad request failures here.
        return executeWriteAccess("actor/fi/partnerApi/delete", (DatabaseAccess.Executable) () -> treeManager.delete(ref));
    }

    @Override
    public @NotNull Promise<Void> changeName(@NotNull Ref ref, @NotNull String name) {
        // oid of the partner tree root
        if (ref.oid == 4202L) {
            // The root check fails the promise at once, without entering executeWriteAccess.
            return Promise.failed(Failure.badRequest("Cannot rename root element"));
        }
        return executeWriteAccess("actor/fi/partnerApi/changeName", () ->
                castFailures(() -> {
                    treeManager.changeName(ref.oid, name);
                    return null;
                }));
    }

    @Override
    public @NotNull Promise<Void> paste(@NotNull Ref target, @NotNull Ref source, @NotNull PasteType pasteType) {
        return executeWriteAccess("actor/fi/partnerApi/paste", () ->
                castFailures(() -> {
                    treeManager.paste(target.oid, source.oid, pasteType);
                    return null;
                }));
    }

    @Override
    public Promise<IList<PartnerItemRef>> partnerItemRefList() {
        // Returns the handler's promise directly, with no executeReadAccess wrapper.
        return treeManager.allPartnerItemRefs();
    }

    @Override
    public Promise<Partner> lookupPartner(PartnerRef reference) {
        return executeReadAccess("actor/fi/partnerApi/lookupPartner",
                () -> castFailures(() -> {
                    // The cast assumes the oid resolves to a LegalEntityPartnerElement; items and
                    // groups are each converted by their own PartnerConverter method.
                    LegalEntityPartnerElement ref =
                            (LegalEntityPartnerElement) IdentifiableManager.current().getIdentifiable(reference.oid);
                    if (ref instanceof LegalEntityPartnerItem) {
                        return PartnerConverter.convertLegalEntityPartnerItem((LegalEntityPartnerItem) ref);
                    } else if (ref instanceof LegalEntityPartnerGroup) {
                        return PartnerConverter.convertLegalEntityPartnerGroup((LegalEntityPartnerGroup) ref);
                    }

                    // Anything else, such as a folder, ends as a bad request.
                    throw new ActorRuntimeException(
                            Failure.badRequest("snh: no implementation for Folder as Referenceable available"));
                }));
    }

    /**
     * Uses the same split as the organization element access. A locale change is acted on only
     * when it is relevant to this user, and then it resets the partner tree; every other event
     * goes to the handler.
     */
    public void modelChanged(@NotNull ModelEvent event) {
        if (isModelLocaleChangeEvent(event)) {
            if (isRelevantForCurrentUser(event)) {
                treeManager.resetPartnerTree();
            }
        } else {
            treeManager.modelChanged(event);
        }
    }

    @Override
    public @NotNull NamedRef convert(@NotNull Identifiable identifiable) {
        // Conversion is left to the handler rather than done here.
        return treeManager.convert(identifiable);
    }

    @Override
    protected IList<NotificationKey> getNotificationKeys() {
        // Unlike the organization element access, this list is rebuilt on every call, from the
        // partner element keys plus the locale change key.
        return IListBuilder.<NotificationKey>of()
                .injectAll(ObjectIterable.of(AbstractLegalEntityPartnerElement.createNotificationKeys()))
                .inject(MODEL_LOCALE_CHANGE_NOTIFICATION_KEY)
                .build();
    }

    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws IllegalUserActionException, IdentifiableNotFoundException;
    }

    /**
     * Only IllegalUserActionException and IdentifiableNotFoundException are converted, keeping
     * their message as the bad request text; unchecked exceptions pass through unchanged.
     */
    private <T> T castFailures(ThrowingSupplier<T> fnc) {
        try {
            return fnc.get();
        } catch (IllegalUserActionException | IdentifiableNotFoundException e) {
            throw new ActorRuntimeException(Failure.badRequest(e.getMessage()));
        }
    }
}
