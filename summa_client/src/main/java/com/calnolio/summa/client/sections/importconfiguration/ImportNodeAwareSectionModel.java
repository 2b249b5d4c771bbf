/*
 * Base for section models that report whether import nodes are pending and notify registered
 * listeners when an import node, given by its unique long ID, is removed; subclasses call
 * fireImportNodeRemoved.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;

import java.util.HashSet;
import java.util.Set;

abstract class ImportNodeAwareSectionModel extends AbstractLockDPSectionModel {
    interface ImportNodeRemovedListener {
        void importNodeRemoved(long uniqueNodeId);
    }

    /**
     * A HashSet, so registering the same listener twice notifies it once, in no fixed order.
     */
    private final Set<ImportNodeRemovedListener> listeners = new HashSet<>();

    abstract boolean hasPendingImportNodes();

    public final void addImportNodeRemovedListener(ImportNodeRemovedListener listener) {
        listeners.add(listener);
    }

    public final void removeImportNodeRemovedListener(ImportNodeRemovedListener listener) {
        listeners.remove(listener);
    }

    protected final void fireImportNodeRemoved(long uniqueNodeId) {
        for (ImportNodeRemovedListener listener : listeners) {
            listener.importNodeRemoved(uniqueNodeId);
        }
    }
}
