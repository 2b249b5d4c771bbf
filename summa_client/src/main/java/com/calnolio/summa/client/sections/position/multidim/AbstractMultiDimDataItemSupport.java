/*
 * Gives data item supports listener bookkeeping and a data-changed broadcast, plus defaults that
 * report every write as unchanged and reject async empty-row checks; subclasses supply activation
 * and data access.
 */
package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.summa.shared.IsEmptyRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation of {@link MultiDimDataItemSupport} with basic convenience functionality.
 */
public abstract class AbstractMultiDimDataItemSupport implements MultiDimDataItemSupport {
    
    /**
     * Listeners run in registration order, a listener added twice runs twice, and removeListener
     * drops one occurrence.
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
    
    /**
     * False reports that nothing changed; subclasses that accept edits override this.
     */
    @Override
    public boolean setDataItem(MultiDimNode node, int column, Object data) {
        return false;
    }

    @Override
    public Object isEmptyRowAsync(MultiDimNode node, IsEmptyRequest.ResultCallback<Boolean> callback) {
        // Subclasses that answer empty-row queries override this, since the default always throws.
        throw new UnsupportedOperationException("snh - not implemented yet: isEmptyRowAsync");
    }
    
    protected void fireDataChanged() {
        for (Listener listener : listeners) {
            listener.dataChanged();
        }
    }
}
