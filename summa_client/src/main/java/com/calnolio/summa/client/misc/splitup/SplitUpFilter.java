/*
 * Wraps a dimension object viewer in a panel and turns its property changes into calls on
 * registered FilterListeners. A period change reaches listeners only when the new month range
 * differs from the key dimension holder's period, so setKeyDimensionHolder must be called before
 * the first period change. Changes of the other listened dimensions go to every listener together
 * with their key.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.summa.client.misc.DimObjectsViewer;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.DimensionsContainer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;

/**
 * Toggleable filter panel around a DimObjectsViewer that notifies its listeners
 * about period and dimension changes.
 */
final class SplitUpFilter {

    /**
     * The keys the viewer is listened on for; the listener rejects any key outside this list. The
     * list is static and shared by all instances.
     */
    private static List<String> panelModelKeys = new ArrayList<String>(7) {{
        add(SummaKeys.Constants.Dimension.Periods.getPanelModelkey());
        add(SummaKeys.Constants.Dimension.ValuationLevels.getPanelModelkey());
        add(SummaKeys.Constants.Dimension.Consolidatables.getPanelModelkey());
        add(SummaKeys.Constants.Dimension.ValueHolders.getPanelModelkey());
        add(SummaKeys.Constants.Dimension.DisplayCurrencies.getPanelModelkey());
        add(SummaKeys.Constants.Dimension.TransactionCurrencies.getPanelModelkey());
        add(SummaKeys.Constants.Dimension.TimeLevels.getPanelModelkey());
        add(SummaKeys.Constants.Dimension.LegalEntityPartner.getPanelModelkey());
        add(SummaKeys.Constants.Dimension.TransactionTypes.getPanelModelkey());
    }};

    private final DimObjectsViewer dimObjectsViewer;
    private final FormPanel filterPanel = new FormPanel(UIText.DE("Filter"), true);
    private final List<FilterListener> listeners = new ArrayList<>();

    /**
     * Only read when a period change arrives; until it is set, such a change fails with a
     * NullPointerException.
     */
    private ClientSplitUpKeyDimensionHolder keyDimensionHolder;

    SplitUpFilter(DimObjectsViewer dimObjectsViewer) {
        this.dimObjectsViewer = dimObjectsViewer;
        registerPropertyListeners();
    }

    void setKeyDimensionHolder(ClientSplitUpKeyDimensionHolder keyDimensionHolder) {
        this.keyDimensionHolder = keyDimensionHolder;
    }

    void addListener(FilterListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Sets up toggling and places the viewer in cell 0,0 of a fillable column; this setup runs
     * again on each call.
     */
    Component getComponent() {
        filterPanel.enableToggling("filterPanel");
        filterPanel.add(0, 0, dimObjectsViewer, FormAlignment.HORIZONTAL_FILL);
        filterPanel.addColToFillIfSpaceAvailable(0);
        return filterPanel;
    }

    DimensionsContainer getConfiguredDimensions() {
        return dimObjectsViewer.getConfiguredDimensions();
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when registerPropertyListeners uses it.
     */
    private final PropertyChangeListener dimensionListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            String key = evt.getPropertyName();
            if (panelModelKeys.contains(key)) {
                if (key.equals(SummaKeys.Constants.Dimension.Periods.getPanelModelkey())) {
                    notifyPeriodIfChanged();
                } else {
                    for (FilterListener listener : listeners)
                        listener.dimensionChanged(key);
                }
            } else {
                // Only keys from the list are registered, so any other key arriving here fails
                // with IllegalArgumentException.
                throw new IllegalArgumentException("snh: " + key);
            }
        }

        private void notifyPeriodIfChanged() {
            // Compared with equals, so an event that leaves the month range equal to the holder's
            // period notifies no listener.
            if (!keyDimensionHolder.getPeriod().equals(dimObjectsViewer.getConfiguredDimensions().getMonthRange()))
                for (FilterListener listener : listeners)
                    listener.periodChanged(dimObjectsViewer.getConfiguredDimensions().getMonthRange());
        }
    };

    /**
     * Registers the same listener object once for each key in the list.
     */
    private void registerPropertyListeners() {
        for (String key : panelModelKeys)
            dimObjectsViewer.addPropertyListener(key, dimensionListener);
    }

    /**
     * Callback for filter changes; dimensionChanged receives the panel model key of the dimension
     * that changed.
     */
    interface FilterListener {
        void periodChanged(MonthRange newPeriod);
        void dimensionChanged(String dimensionKey);
    }
}
