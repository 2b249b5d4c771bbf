package com.calnolio.summa.shared.notification;

import com.calnolio.sarah.shared.notification.ClientNotificationEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This notification is different in that an event without any OIDs is a clear all event.
 * The revision of merged events is the maximum of both revisions.
 *
 */
public class AccountValueClientNotificationEvent extends ClientNotificationEvent {

    /**
     * Both sets empty means clear all, so passing an empty set to a create method also makes a
     * clear-all event.
     */
    private Set<Long> consolidatableOIDs = new HashSet<>();
    private Set<Long> legalEntityPartnerOIDs = new HashSet<>();
    private int revisionID;

    /**
     * event that clears all known sets
     *
     * @param revisionID the revision number
     * @return an event that clears out all internal sets of its receivers
     */
    public static AccountValueClientNotificationEvent clearAllEvent(int revisionID) {
        return new AccountValueClientNotificationEvent(Collections.emptySet(), Collections.emptySet(), revisionID);
    }

    public static AccountValueClientNotificationEvent createClearConsolidatablesEvent(@NotNull Set<Long> set, int revisionID) {
        return new AccountValueClientNotificationEvent(set, Collections.emptySet(), revisionID);
    }

    public static AccountValueClientNotificationEvent createClearLegalEntityPartnerEvent(@NotNull Set<Long> set, int revisionID) {
        return new AccountValueClientNotificationEvent(Collections.emptySet(), set, revisionID);
    }

    private AccountValueClientNotificationEvent(Set<Long> consolidatableOIDs, Set<Long> legalEntityPartnerOIDs, int revisionID) {
        // Copies the given sets, so later changes to the caller's sets do not reach this event.
        this.consolidatableOIDs.addAll(consolidatableOIDs);
        this.legalEntityPartnerOIDs.addAll(legalEntityPartnerOIDs);
        this.revisionID = revisionID;
    }

    public int getRevisionID() {
        return revisionID;
    }

    public boolean isClearAll() {
        return this.consolidatableOIDs.isEmpty() && this.legalEntityPartnerOIDs.isEmpty();
    }

    public Set<Long> getConsolidatableOIDs() {
        // This is a read-only view of the live set, so a later merge can still change what it
        // shows.
        return Collections.unmodifiableSet(this.consolidatableOIDs);
    }

    public Set<Long> getLegalEntityPartnerOIDs() {
        return Collections.unmodifiableSet(this.legalEntityPartnerOIDs);
    }

    @Override
    public boolean merge(ClientNotificationEvent oldEvent) {
        if (oldEvent instanceof AccountValueClientNotificationEvent) {
            final AccountValueClientNotificationEvent avcne =
                    (AccountValueClientNotificationEvent) oldEvent;
            // we set the revision to the max of both events.
            this.revisionID = Math.max(this.revisionID, avcne.revisionID);
            // if we already were a "clear all" event, the old values don't matter. Nothing else changes as well.
            if (!this.isClearAll()) {
                // An older clear-all absorbs this event, since clearing everything covers the
                // listed OIDs.
                if (avcne.isClearAll()) {
                    this.consolidatableOIDs.clear();
                    this.legalEntityPartnerOIDs.clear();
                } else {
                    // Otherwise both sets become unions of the two events.
                    this.consolidatableOIDs.addAll(avcne.consolidatableOIDs);
                    this.legalEntityPartnerOIDs.addAll(avcne.legalEntityPartnerOIDs);
                }
            }
            return true;
        }
        return false;
    }

}
