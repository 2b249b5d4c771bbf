package com.calnolio.summa.client.widgets.financialchart;

import java.awt.Color;

import ln.base_util.ArrayUtil;

/**
 * abstract implementation of the interface {@link FinancialChartModelDataSource}.
 * It is a helper class that handle the listeners
 */
public abstract class AbstractFinancialChartModelDataSouce implements FinancialChartModelDataSource
{
    /**
     * The array is replaced on every add or remove and never changed in place, so a fire method's
     * loop keeps the array it started with.
     */
    private Listener[] listeners = new Listener[0];

    /**
     * to add a listener to this data source
     * @param listener the {@link Listener} to be added
     */
    public final void addDataSourceListener(Listener listener)
    {
        listeners = (Listener[]) ArrayUtil.addToArray(listeners, listener, new Listener[0]);
        // Only the first registered listener activates the source.
        if (listeners.length == 1) {
            activate();
        }
    }

    /**
     * remove a listener
     * @param listener the listener to be removed
     */
    public final void removeDataSourceListener(Listener listener)
    {
        listeners = (Listener[]) ArrayUtil.removeFromArray(listeners, listener);
        // Only removing the last listener deactivates the source. A later add then activates it
        // again.
        if (listeners.length == 0) {
            deactivate();
        }
    }

    /**
     * @return the highlight color
     */
    public Color getHighlightColor()
    {
        // The default is no highlight color. Subclasses override this to provide one.
        return null;
    }

    /**
     * for an {@link AbstractFinancialChartModelDataSouce} to initialize
     */
    protected abstract void activate();

    /**
     * for an {@link AbstractFinancialChartModelDataSouce} to clear itself
     */
    protected abstract void deactivate();

    /**
     * to notify the listeners when there's a change in selection
     */
    protected void fireSelectionChanged()
    {
        // Listeners added or removed by a callback take effect from the next notification, not
        // this one.
        Listener[] listeners = this.listeners;
        for (Listener listener : listeners) {
            listener.selectionChanged();
        }
    }

    /**
     * to notify the listeners when there's a change in the model
     */
    protected void fireModelChanged()
    {
        Listener[] listeners = this.listeners;
        for (Listener listener : listeners) {
            listener.modelChanged();
        }
    }

    /**
     * to notify the listeners when the focus changed
     */
    protected void fireFocusChanged()
    {
        for (Listener listener : listeners) {
            listener.focusChanged();
        }
    }

}
