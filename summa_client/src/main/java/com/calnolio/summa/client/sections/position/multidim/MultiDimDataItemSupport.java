package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.summa.shared.IsEmptyRequest;

/**
 * Defines support for a multi-dimensional data item system.
 */
public interface MultiDimDataItemSupport {
    
    void addListener(MultiDimDataItemSupport.Listener listener);
    void removeListener(MultiDimDataItemSupport.Listener listener);
    
    /** Call this method before this data item support is accessed. */
    void activate();
    /** Call this method after this data item support has been accessed. */
    void deactivate();
    
    /**
     * Value shown in the cell at the given node and column.
     */
    Object getDataItem(MultiDimNode node, int column);
    
    /**
     * The result is delivered through the callback. AbstractMultiDimDataItemSupport throws
     * UnsupportedOperationException here unless a subclass overrides it.
     */
    Object isEmptyRowAsync(MultiDimNode node, IsEmptyRequest.ResultCallback<Boolean> callback);

    /** @return {@code true} if the data was changed */
    boolean setDataItem(MultiDimNode node, int column, Object data);
    
    interface Listener {
        
        void dataChanged();
    }
}
