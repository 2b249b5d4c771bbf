/*
 * Serves the organization element API from an actor, building on AbstractActorAccess. Tree state
 * and lookups go to an OrganizationElementDataModelHandler created per user. setRoot seeds that
 * handler's tree, and organizationElementTree exposes it as an observable promise. Lookups run
 * inside executeReadAccess. Model events arrive through modelChanged: locale changes relevant to
 * this user rebuild the tree, and every other event goes to the handler.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.organizationelement;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.organization.OrganizationElementsApi;
import com.calnolio.fi_api.organizationelement.OrganizationElement;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;

import org.jetbrains.annotations.NotNull;

public final class OrganizationElementsAccess extends AbstractActorAccess<NamedRef> implements OrganizationElementsApi {

    /**
     * Built once and shared by all instances. It holds the consolidatable element notification
     * keys plus the locale change key that modelChanged checks for.
     */
    public static final @NotNull IList<NotificationKey> NOTIFICATION_KEYS =
            IListBuilder.<NotificationKey>of()
                    .injectAll(AbstractConsolidatableElement.createNotificationKeys().stream().collect(IList.collector()))
                    .inject(MODEL_LOCALE_CHANGE_NOTIFICATION_KEY)
                    .build();

    private final @NotNull
    OrganizationElementDataModelHandler treeManager;

    public OrganizationElementsAccess(@NotNull String userOid, @NotNull Actor handlerActor) {
        super(AccessRegistry.Type.ORGANIZATON_ELEMENTS, userOid, handlerActor);
        // The handler receives this access's runInActor method as its way to run work on the
        // actor.
        this.treeManager = new OrganizationElementDataModelHandler(userOid, this::runInActor);
    }

    @Override
    public @NotNull ObservePromise<RTree<NamedRef>> organizationElementTree() {
        // Wraps the handler's current tree without going through executeReadAccess.
        return ObservePromise.of(treeManager.tree());
    }

    @Override
    public @NotNull Promise<OrganizationElement> lookupOrganizationElement(OrganizationElementRef ref) {
        return executeReadAccess("actor/fi/organizationElementApi/lookupOrganizationElement",
                () -> treeManager.lookupOrganizationElement(ref));
    }

    public void setRoot(WNode<NamedRef> root) {
        this.treeManager.init(root);
    }

    public void modelChanged(@NotNull ModelEvent event) {
        // A locale change for another user is ignored and is not passed on to the handler either.
        if (isModelLocaleChangeEvent(event)) {
            if (isRelevantForCurrentUser(event)) {
                treeManager.resetOrganizationElementsTree();
            }
        } else {
            treeManager.modelChanged(event);
        }
    }

    @Override
    public @NotNull NamedRef convert(@NotNull Identifiable identifiable) {
        // The cast assumes every identifiable given here is an OrganisationElement; any other type
        // throws ClassCastException.
        return OrganizationElementConverter.convertNode((OrganisationElement) identifiable);
    }

    @Override
    protected IList<NotificationKey> getNotificationKeys() {
        return NOTIFICATION_KEYS;
    }
}
