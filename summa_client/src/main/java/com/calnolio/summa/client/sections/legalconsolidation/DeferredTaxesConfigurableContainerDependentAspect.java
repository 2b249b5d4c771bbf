/*
 * Shows a caption and a percentage field that read and write the tax rate of the list element
 * chosen by the index stored in the panel model. A single listener serves both directions. A value
 * change of the field writes the rate into the selected container and fires the list key, while a
 * change of any of the four model keys calls refresh. refresh recomputes visibility and loads the
 * selected rate into the field, and the refreshing flag keeps that write from being stored back.
 * initDPSection has to set the model before activate registers the listeners; deactivate removes
 * them again.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Tax rate field for deferred taxes that edits the tax rate of the element selected in a list
 * held by the panel model (a {@link ConsolidationConfigCombinationContainer} or a
 * {@link ConsolidationConfigRelationContainer}). The field is visible only if an element is
 * selected, its different values are set, deferred taxes are used and the consolidation is not a
 * profit/loss consolidation.
 */
public final class DeferredTaxesConfigurableContainerDependentAspect extends AbstractConfigurableAspect {
    /**
     * The field's bounds are 0.0 and 1.0. refresh hands the stored rate into it unchanged.
     */
    private final PercentageNumberField taxRateField = new PercentageNumberField(0.0, 1.0);
    private final LNLabel caption = LNLabel.createCaption((Data) UIText.DE("Steuersatz (in Prozent des Gewinns/Verlusts):"));

    private final String listKey;
    private final String indexKey;
    private final String mainTypeKey;
    private final String useDeferredTaxesKey;

    private PanelModel panelModel;
    /**
     * True only while refresh writes into the field, so the resulting value event is ignored.
     */
    private boolean refreshing;

    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (Util.equals("value", e.getPropertyName())) {
                // Events raised by refresh and events without a real change stop here. Without
                // this check, refresh would write the shown rate back into the container and fire
                // the list key again.
                if (refreshing || Util.equals(e.getOldValue(), e.getNewValue())) {
                    return;
                }
                Object container = selectedContainer();
                if (container == null) {
                    return;
                }
                PercentageNumber percentage = taxRateField.getPercentageNumber();
                // An empty field stores null as the rate. The next refresh shows a null rate as
                // 0.0.
                Double value = percentage == null ? null : percentage.doubleValue();
                // When the container already holds this rate, nothing is written and no event is
                // fired.
                if (Util.equals(value, getTaxRate(container))) {
                    return;
                }
                setTaxRate(container, value);
                // The container is changed in place; firing the list key tells the other aspects.
                panelModel.firePropertyChange(listKey);
            } else {
                // Events for the four model keys only refresh the field. They never write a rate.
                refresh();
            }
        }
    };

    public static DeferredTaxesConfigurableContainerDependentAspect create(String listKey, String indexKey,
            String mainTypeKey, String useDeferredTaxesKey) {
        return new DeferredTaxesConfigurableContainerDependentAspect(listKey, indexKey, mainTypeKey, useDeferredTaxesKey);
    }

    private DeferredTaxesConfigurableContainerDependentAspect(String listKey, String indexKey, String mainTypeKey,
            String useDeferredTaxesKey) {
        this.listKey = listKey;
        this.indexKey = indexKey;
        this.mainTypeKey = mainTypeKey;
        this.useDeferredTaxesKey = useDeferredTaxesKey;
        // These checks run only when assertions are enabled. Otherwise a null key is accepted
        // here.
        assert listKey != null;
        assert indexKey != null;
        assert mainTypeKey != null;
        assert useDeferredTaxesKey != null;
    }

    @Override
    protected void initGUI() {
        // The minimum size fixes only the width, at 80 pixels. The height is given as 0.
        taxRateField.setMinimumSize(new Dimension(80, 0));
        addGuiComponent(caption);
        addGuiComponent(taxRateField);
    }

    @Override
    protected void initDPSection(PanelModel model) {
        this.panelModel = model;
    }

    @Override
    protected void activate() {
        // The listener is registered on the same four keys and the field value that deactivate
        // removes. Both lists must be changed together.
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(listKey, propertyListener);
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(indexKey, propertyListener);
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(mainTypeKey, propertyListener);
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(useDeferredTaxesKey, propertyListener);
        taxRateField.addPropertyChangeListener("value", propertyListener);
        // Refreshing right away makes the field match the current selection before any key
        // changes.
        refresh();
    }

    @Override
    protected void deactivate() {
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(listKey, propertyListener);
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(indexKey, propertyListener);
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(mainTypeKey, propertyListener);
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(useDeferredTaxesKey, propertyListener);
        taxRateField.removePropertyChangeListener("value", propertyListener);
    }

    private Object selectedContainer() {
        List<?> list = (List<?>) panelModel.get(listKey);
        Integer index = (Integer) panelModel.get(indexKey);
        // A null list, a null index or an index outside the list means no selection: for example,
        // index -1, or index 0 on an empty list.
        if (list == null || index == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    private static Double getTaxRate(Object container) {
        if (container instanceof ConsolidationConfigCombinationContainer) {
            return ((ConsolidationConfigCombinationContainer) container).getTaxRateValue();
        }
        if (container instanceof ConsolidationConfigRelationContainer) {
            return ((ConsolidationConfigRelationContainer) container).getTaxRateValue();
        }
        // getTaxRate and setTaxRate throw for any other element type, while isDifferentValuesSet
        // returns false for it. Because refresh checks visibility first, such an element only
        // hides the field there.
        throw new IllegalStateException("unsupported container " + container);
    }

    private static void setTaxRate(Object container, Double value) {
        if (container instanceof ConsolidationConfigCombinationContainer) {
            ((ConsolidationConfigCombinationContainer) container).setTaxRateValue(value);
        } else if (container instanceof ConsolidationConfigRelationContainer) {
            ((ConsolidationConfigRelationContainer) container).setTaxRateValue(value);
        } else {
            throw new IllegalStateException("unsupported container " + container);
        }
    }

    private static boolean isDifferentValuesSet(Object container) {
        if (container instanceof ConsolidationConfigCombinationContainer) {
            return ((ConsolidationConfigCombinationContainer) container).isDifferentValuesSet();
        }
        if (container instanceof ConsolidationConfigRelationContainer) {
            return ((ConsolidationConfigRelationContainer) container).isDifferentValuesSet();
        }
        return false;
    }

    private void refresh() {
        Object container = selectedContainer();
        boolean useDeferredTaxes = Boolean.TRUE.equals(panelModel.get(useDeferredTaxesKey));
        // The main type is compared by identity with the enum constant. Any other value, including
        // null, counts as not profit/loss.
        boolean profitLoss = panelModel.get(mainTypeKey) == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION;
        // Every condition must hold. With a selected container and deferred taxes on, a
        // profit/loss main type still hides the field.
        boolean visible = container != null && useDeferredTaxes && !profitLoss && isDifferentValuesSet(container);
        setGuiComponentsVisibility(visible);
        if (visible) {
            Double value = getTaxRate(container);
            refreshing = true;
            try {
                // A missing rate is shown as 0.0. The other two arguments are passed to
                // PercentageNumber as they stand.
                taxRateField.setValue(new PercentageNumber(value == null ? 0.0 : value.doubleValue(), 4, true));
            } finally {
                // The finally block clears the flag even if setValue throws, so later user edits
                // are not ignored.
                refreshing = false;
            }
        }
    }
}
