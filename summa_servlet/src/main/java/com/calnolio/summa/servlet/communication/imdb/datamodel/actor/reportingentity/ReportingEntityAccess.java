package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.reportingentity;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.accounting_unit.ConsolidationReportingEntity;
import com.calnolio.fi_api.accounting_unit.ConsolidationReportingEntityRef;
import com.calnolio.fi_api.accounting_unit.CostCenter;
import com.calnolio.fi_api.accounting_unit.CostCenterGroup;
import com.calnolio.fi_api.accounting_unit.CostCenterGroupRef;
import com.calnolio.fi_api.accounting_unit.CostCenterRef;
import com.calnolio.fi_api.accounting_unit.ReportingEntity;
import com.calnolio.fi_api.accounting_unit.ReportingEntityApi;
import com.calnolio.fi_api.accounting_unit.ReportingEntityRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.accountingarea_module.AccountingAreaElementType;

import org.jetbrains.annotations.NotNull;

/**
 * Access to accounting area data, primarily used for the client side actor API, but also used internally to be
 * notified about relevant changes to all specific accounting area tables (via the registry).
 */
public final class ReportingEntityAccess extends AbstractActorAccess<NamedRef> implements ReportingEntityApi {
    /** The relevant accounting area notification keys, the access remains notified for changes to these */
    public static final IList<NotificationKey> NOTIFICATION_KEYS = buildNotificationKeys();

    /**
     * Holds the tree and performs the lookups; it gets runInActor so it can queue work onto the
     * host actor.
     */
    private final ReportingEntityHandler handler;

    /**
     * Creates a new accounting area access for the specified data model
     *
     * @param dataModelIdentifier the data model identifier the access's data set is for
     * @param hostActor           the host actor, required for convenient queueing of code into the actor
     */
    public ReportingEntityAccess(@NotNull String dataModelIdentifier, @NotNull Actor hostActor) {
        // Registers under the ORGANIZATON_ELEMENTS registry type for the given data model.
        super(AccessRegistry.Type.ORGANIZATON_ELEMENTS, dataModelIdentifier, hostActor);
        this.handler = new ReportingEntityHandler(dataModelIdentifier, this::runInActor);
    }

    /**
     * The handler builds its state from this root; tree and lookups reflect whatever was passed in
     * last.
     */
    public void setRoot(TreeDataNode root) {
        handler.init(root);
    }

    @Override
    @NotNull
    public ObservePromise<RTree<NamedRef>> reportingEntityTree() {
        // Wraps the handler's tree in an ObservePromise for the client side API.
        return ObservePromise.of(handler.tree());
    }

    /**
     * Events for the classes in NOTIFICATION_KEYS are passed straight to the handler.
     */
    public void modelChanged(@NotNull ModelEvent event) {
        handler.modelChanged(event);
    }

    @Override
    public Promise<ReportingEntity> lookupReportingEntity(ReportingEntityRef ref) {
        // Every lookup runs as a read access under its own path name, and runGuarded turns model
        // exceptions into bad-request failures.
        return executeReadAccess("actor/fi/reportingEntityApi/lookupReportingEntity",
                () -> runGuarded(() -> handler.lookupReportingEntity(ref)));
    }

    @Override
    public Promise<CostCenter> lookupCostCenter(CostCenterRef ref) {
        return executeReadAccess("actor/fi/reportingEntityApi/lookupCostCenter",
                () -> runGuarded(() -> handler.lookupCostCenter(ref)));
    }

    @Override
    public Promise<CostCenterGroup> lookupCostCenterGroup(CostCenterGroupRef ref) {
        return executeReadAccess("actor/fi/reportingEntityApi/lookupCostCenterGroup",
                () -> runGuarded(() -> handler.lookupCostCenterGroup(ref)));
    }

    @Override
    public Promise<ConsolidationReportingEntity> lookupConsolidationReportingEntity(
            ConsolidationReportingEntityRef ref
    ) {
        return executeReadAccess("actor/fi/reportingEntityApi/lookupConsolidationReportingEntity",
                () -> runGuarded(() -> handler.lookupConsolidationReportingEntity(ref)));
    }

    @Override
    @NotNull
    public NamedRef convert(@NotNull Identifiable element) {
        // Only AccountingAreaElement instances are accepted; any other Identifiable throws
        // ClassCastException.
        return ReportingEntityConverter.convertToNamedRef((AccountingAreaElement) element);
    }

    @Override
    protected IList<NotificationKey> getNotificationKeys() {
        return NOTIFICATION_KEYS;
    }

    /**
     * Illegal user actions and missing identifiables become an ActorRuntimeException with a
     * badRequest failure carrying the original message. Other runtime exceptions pass through
     * unchanged.
     */
    private <T> T runGuarded(ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (IllegalUserActionException | IdentifiableNotFoundException e) {
            throw new ActorRuntimeException(Failure.badRequest(e.getMessage()));
        }
    }

    /**
     * One ClassNotificationKey per AccountingAreaElementType, in enum order, built once when the
     * class is initialised and shared by all instances.
     */
    private static IList<NotificationKey> buildNotificationKeys() {
        WList<NotificationKey> keys = WList.of();
        for (AccountingAreaElementType type : AccountingAreaElementType.values()) {
            keys.inject(new ClassNotificationKey(type.getClassName()));
        }
        return IList.ofAll(keys);
    }

    /**
     * Like a supplier, but allowed to throw the two checked exceptions runGuarded translates.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        /**
         * Runs this operation.
         *
         * @return the value result of the operation
         * @throws IllegalUserActionException  if an illegal user action has been performed
         * @throws IdentifiableNotFoundException if a requested identifiable could not be found
         */
        T get() throws IllegalUserActionException, IdentifiableNotFoundException;
    }
}
