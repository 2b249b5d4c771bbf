/*
 * Holds the listeners of seasonal assistant models in an array that add and remove replace with
 * the ArrayUtil result; subclasses raise events through firePropertyChange, which passes each
 * event to every listener in array order.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_util.ArrayUtil;

/**
 * property change listener handling for seasonal assistent models
 */
abstract class AbstractSeasonalAssistentModel implements SeasonalAssistentModel {
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners = (PropertyChangeListener[]) ArrayUtil.addToArray(listeners, listener, new PropertyChangeListener[0]);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners = (PropertyChangeListener[]) ArrayUtil.removeFromArray(listeners, listener);
    }

    protected void firePropertyChange(PropertyChangeEvent evt) {
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(evt);
        }
    }

    /**
     * Empty at start, so events fired before any registration reach nobody.
     */
    private PropertyChangeListener[] listeners = new PropertyChangeListener[0];
}
