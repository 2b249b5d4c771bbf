/*
 * Client notification carrying new usage counts of legal entity partner items, grouped per OID.
 * Each event starts with one OID, one node and its count. Merge then folds older events of the
 * same type into the newer one, and returns false for any other event type.
 */
package com.calnolio.summa.shared.notification;

import com.calnolio.sarah.shared.notification.ClientNotificationEvent;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class LEPUsageChangedClientNotificationEvent extends ClientNotificationEvent {

    @NotNull
    private final Map<Long, Map<LegalEntityPartnerItemTreeDataNode, Integer>> updates = new HashMap<>();

    public LEPUsageChangedClientNotificationEvent(
            long oid,
            @NotNull LegalEntityPartnerItemTreeDataNode node,
            int newUsage
    ) {
        Map<LegalEntityPartnerItemTreeDataNode, Integer> map = new HashMap<>();
        map.put(node, newUsage);
        updates.put(oid, map);
    }

    /**
     * Returns the live map, so changes made by a caller alter the event itself.
     */
    public Map<Long, Map<LegalEntityPartnerItemTreeDataNode, Integer>> getUpdates() {
        return updates;
    }

    @Override
    public boolean merge(ClientNotificationEvent oldEvent) {
        if (!(oldEvent instanceof LEPUsageChangedClientNotificationEvent)) {
            return false;
        }
        // For each OID of oldEvent, the inner map here is looked up or created once. An OID whose
        // map is empty in oldEvent therefore still gets an empty entry here.
        LEPUsageChangedClientNotificationEvent cne = (LEPUsageChangedClientNotificationEvent) oldEvent;
        // Copies the older entries in. For the same OID and node, the value already held here
        // is kept and the one from oldEvent is ignored.
        cne.updates.forEach((oid, map) -> map.forEach(
                updates.computeIfAbsent(oid, k -> new HashMap<>())::putIfAbsent
        ));
        return true;
    }
}
