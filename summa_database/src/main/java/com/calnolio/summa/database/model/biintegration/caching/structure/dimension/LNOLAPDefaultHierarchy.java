/*
 * Keeps the elements of a default dimension's hierarchy indexed by object ID, alongside the
 * storage inherited from LNOLAPHierarchy, so that model events can be routed to the element they
 * concern. addElement and removeElement call the superclass first and then update the index, which
 * keeps both views in step. getNotificationKeysForDimension picks the notification keys from the
 * owning dimension's type. doUpdate forwards edit and attribute-change events to the matching
 * element, or drops every element when a tracked one is removed.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributeValueChangeEvent;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.OLAPCacheController;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPElement;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hierarchy specifically for default dimensions.
 */
public class LNOLAPDefaultHierarchy extends LNOLAPHierarchy {
    
    /**
     * Maps an element's object ID to the element and holds at most one element per ID, so adding a
     * second element with the same ID replaces the first one here.
     */
    @NotNull
    private final Map<Long, LNOLAPElement> elementsByObjectID = new HashMap<Long, LNOLAPElement>();

    LNOLAPDefaultHierarchy(LNOLAPDimension dimension) {
        super(dimension);
    }

    @Override
    public void addElement(LNOLAPElement element) throws LNOLAPException {
        // The superclass runs first, so if it throws LNOLAPException the index is left untouched.
        super.addElement(element);
        elementsByObjectID.put(element.getObjectID(), element);
    }

    @Override
    public void removeElement(LNOLAPElement element) {
        super.removeElement(element);
        elementsByObjectID.remove(element.getObjectID());
    }

    @NotNull
    @Override
    protected Set<NotificationKey> getNotificationKeysForDimension() {
        // Only the five default dimension types have keys. DATALEVEL is the only one that listens
        // on two keys, actual and planning time level, and its set is mutable, while the other
        // cases return immutable singletons.
        switch (getDimension().getDimensionType()) {
            case DISPLAYCURRENCY:
                return Collections.singleton(OLAPCacheController.DISPLAY_CURRENCY_NOTIFICATION_KEY);
            case DATALEVEL:
                return new HashSet<NotificationKey>() {{
                    add(OLAPCacheController.ACTUAL_TIME_LEVEL_NOTIFICATION_KEY);
                    add(OLAPCacheController.PLANNING_TIME_LEVEL_NOTIFICATION_KEY);
                }};
            case ADJUSTMENTLEVEL:
                return Collections.singleton(OLAPCacheController.VALUATION_LEVEL_DELTA_NOTIFICATION_KEY);
            case TRANSACTIONTYPE:
                return Collections.singleton(OLAPCacheController.TRANSACTION_TYPE_NOTIFICATION_KEY);
            case YEARTODATE:
                return Collections.singleton(OLAPCacheController.YEAR_TO_DATE_NOTIFICATION_KEY);
            default:
                // Types such as ACCOUNT or PERIOD end here, because createDimension builds those
                // with other dimension classes.
                throw new IllegalStateException("default dimension of unknown type");
        }
    }

    @Override
    protected boolean doUpdate(@NotNull ModelEvent event) {
        // This stays false unless an element reports a change or the hierarchy is emptied, so
        // events for object IDs not in the index return false.
        boolean updated = false;
        // The branches are tried in order, and an event that matches one is not tested against the
        // later ones.
        if (event instanceof IdentifiableEditEvent) {
            Identifiable identifiable = ((IdentifiableEditEvent) event).getIdentifiable();
            if (elementsByObjectID.containsKey(identifiable.getObjectID())) {
                updated = elementsByObjectID.get(identifiable.getObjectID()).modelChanged(event);
            }
        } else if ((Object) event instanceof AttributeValueChangeEvent) {
            Attributable attributable = ((AttributeValueChangeEvent) (Object) event).getAttributable();
            if (elementsByObjectID.containsKey(attributable.getObjectID())) {
                updated = elementsByObjectID.get(attributable.getObjectID()).modelChanged(event);
            }
        } else if (event instanceof IdentifiableRemoveEvent) {
            long removedChildOID = ((IdentifiableRemoveEvent) event).getRemovedChildOID();
            // Removing one tracked element empties the whole hierarchy and the index. For example,
            // with elements 5 and 7 indexed, a removal event for 7 also drops 5.
            if (elementsByObjectID.containsKey(removedChildOID)) {
                clear();
                elementsByObjectID.clear();
                updated = true;
            }
        }
        return updated;
    }

}
