/*
 * Keeps node support listeners and broadcasts structure and data changes to them in registration
 * order; tree access and drill-down handling are left to subclasses.
 */
package com.calnolio.summa.client.sections.position.multidim;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation of {@link MultiDimNodeSupport} with basic convenience functionality.
 */
public abstract class AbstractMultiDimNodeSupport implements MultiDimNodeSupport {
    
    /**
     * Duplicates are kept, so a listener added twice is notified twice; removeListener drops one
     * occurrence.
     */
    private final List<Listener> listeners = new ArrayList<>();
    
    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    
    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
    
    protected void fireStructureChanged() {
        for (Listener listener : listeners) {
            listener.structureChanged();
        }
    }
    
    protected void fireDataChanged() {
        for (Listener listener : listeners) {
            listener.dataChanged();
        }
    }
}
