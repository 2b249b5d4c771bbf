/*
 * Collects organisation elements whose place in the structure changed during one database access,
 * and turns them into client notifications when that access ends. `getInstance` registers one
 * scheduler per current `DatabaseAccess` under a fixed key, so every call within that access
 * shares one pending set. `scheduleFireEvent` fills that set. `run` is called as a post-access
 * runner: it drops deleted elements first, then drops elements whose ancestor is also pending. It
 * then schedules a remove/insert pair for each remaining element, plus one account-value clear-all
 * event.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.clientnotification;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.shared.notification.AccountValueClientNotificationEvent;

import java.util.LinkedHashSet;
import java.util.Set;

import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("java:S6863")
public final class OrganisationElementStructureNotifyClientScheduler implements PostDatabaseAccessRunner {

    /**
     * Insertion order decides the order in which events are scheduled; registering the same
     * element twice keeps one entry.
     */
    private final Set<OrganisationElement> pendingElements = new LinkedHashSet<>();

    public static synchronized OrganisationElementStructureNotifyClientScheduler getInstance() {
        var ala = (OrganisationElementStructureNotifyClientScheduler) DatabaseAccess
                .current()
                .getPostDatabaseAccessRunner("OrganisationElementStructureNotifyClientScheduler");

        // A null result means no scheduler exists yet for this access; registering the new one
        // makes later calls in the same access return it.
        if (ala == null) {
            ala = new OrganisationElementStructureNotifyClientScheduler();
            DatabaseAccess.current().addPostDatabaseAccessRunner("OrganisationElementStructureNotifyClientScheduler", ala);
        }
        return ala;
    }

    private OrganisationElementStructureNotifyClientScheduler() {
    }


    @Override
    public void run() {
        // Deleted elements go first, so a deleted ancestor no longer counts as pending and does
        // not suppress its surviving descendants.
        removeDeletedElements();
        removeDescendantsOfPending();

        pendingElements.forEach(this::scheduleStructureEvents);
        // The clear-all event is scheduled once and only when something is left to report, tagged
        // with the current transaction's revision ID.
        if (!pendingElements.isEmpty()) {
            NotificationHandler.current().schedule(AccountValueClientNotificationEvent.clearAllEvent(
                    Transaction.current().getRevision().getRevisionID()
            ));
        }
    }

    // Only elements that are or lie below a direct element or a financial area reference are scheduled.
    public void scheduleFireEvent(@Nullable OrganisationElement oe) {
        // Nothing is collected before the model is initialised; a null element yields null from
        // `findDirectElement` and is ignored.
        if (ModelRoot.isModelInitialized() && findDirectElement(oe) != null) {
            pendingElements.add(oe);
        }
    }

    private void removeDescendantsOfPending() {
        pendingElements.removeIf(this::hasPendingAncestor);
    }

    /**
     * Walks the parent chain up to the root. For example, with A and C pending and C under B under
     * A, C is dropped because A is found two levels up.
     */
    private boolean hasPendingAncestor(OrganisationElement oe) {
        var parent = oe.getChildParentSupport().getParent();
        if (parent == null) {
            return false;
        }
        if (pendingElements.contains(parent)) {
            return true;
        }
        return hasPendingAncestor(parent);
    }

    private void removeDeletedElements() {
        pendingElements.removeIf(oe -> IdentifiableManager.current().isDeleted(oe.getObjectID()));
    }

    @Nullable
    private OrganisationElement findDirectElement(@Nullable OrganisationElement oe) {
        if (oe == null) {
            return null;
        }

        if (RetrogradeServerUtil.isDirectElement(oe)) {
            return oe;
        }

        if (oe instanceof FinancialAreaReference) {
            return oe;
        }

        // Recurses upward until an element matches or the chain ends with a null parent.
        return findDirectElement(oe.getChildParentSupport().getParent());
    }

    private void scheduleStructureEvents(OrganisationElement oe) {
        var notificationKey = oe.getNotificationKey();
        // The cast is needed for `getChildIndex`, so this requires the element's child-parent
        // support to be a `DefaultChildParentSupport`.
        var childParentSupport = (DefaultChildParentSupport<?>) oe.getChildParentSupport();
        var parent = childParentSupport.getParent();

        // Elements created in this access only get an insert; existing ones get a remove followed
        // by an insert, both using the current parent and child index.
        if (!DatabaseAccess.current().isNewCreated(oe)) {
            var deleteEvent = new IdentifiableRemoveEvent(notificationKey, parent, oe, childParentSupport.getChildIndex());
            NotificationHandler.current().schedule(deleteEvent);
        }

        var insertEvent = new IdentifiableInsertEvent(notificationKey, parent, oe, childParentSupport.getChildIndex());
        NotificationHandler.current().schedule(insertEvent);
    }

}
