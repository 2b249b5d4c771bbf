package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.summa.shared.container.comment.CommentContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract implementation of {@link MultiDimColumnSupport} with basic convenience functionality.
 */
public abstract class AbstractMultiDimColumnSupport implements MultiDimColumnSupport {
    
    /**
     * Listeners are notified in registration order. Adding a listener twice means it is notified
     * twice, and removeListener drops only one occurrence. A listener added or removed while
     * listeners are notified (a chart hidden as its row goes) takes effect from the next notification.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(Listener listener) {            
        listeners.add(listener);
    }
    
    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
    
    @Override
    public Collection<CommentContainer> getComments(MultiDimNode node, int column) {
        // By default no cell has comments. Subclasses override this to attach comments to cells.
        return Collections.emptyList();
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

    /**
     * Despite the method name, this notifies listeners through cellDataChanged.
     */
    protected void fireTreeDataChanged() {
        for (Listener listener: listeners) {
            listener.cellDataChanged();
        }
    }

    protected void fireColumnWidthChanged() {
        for (Listener listener: listeners) {
            listener.columnWidthChanged();
        }
    }
}
