/*
 * Shows and edits the limit value of the combination selected in the panel model, using a caption
 * and a number field. A single listener handles both directions: changes to the model's list or
 * index keys refresh the field from the selected container, while user edits in the field are
 * written to that container as a long, and a change of the list key is then fired. The refreshing
 * flag keeps refreshLimit's own field updates from being written back. Both components are shown
 * only when the selected container has different values set. initDPSection must run before
 * activate, because activate registers on the model and reads from it at once.
 */
package com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

final class CombinationLimitAspect extends AbstractConfigurableAspect {
    /**
     * Accepts values from zero upward with no upper bound.
     */
    private final FormattedNumberField limitField = new FormattedNumberField(0.0, Double.POSITIVE_INFINITY);
    private final LNLabel limitCaption = LNLabel.createCaption((Data) UIText.DE("Schwellenwert für die Anzeige:"));
    private final String combinationListKey;
    private final String selectedIndexKey;
    private PanelModel model;
    /**
     * True only while refreshLimit is writing into the field.
     */
    private boolean refreshing;
    private final PropertyChangeListener modelListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (Util.equals(evt.getPropertyName(), "value")) {
                // Ignores values set by refreshLimit, so displaying a combination never writes to
                // it, and events where the value did not change.
                if (refreshing || Util.equals(evt.getOldValue(), evt.getNewValue()))
                    return;
                FormattedNumber fn = limitField.getFormattedNumber();
                ConsolidationConfigCombinationContainer combinationContainer = selectedContainer();
                assert combinationContainer != null: "snh: combinationContainer is null";
                // The number's fractional part is lost in longValue. Firing the list key then
                // brings this listener back through refreshLimit, which finds the field already
                // equal and leaves it alone.
                combinationContainer.setLimitValue(fn.longValue());
                model.firePropertyChange(combinationListKey);
            } else if (Util.equals(evt.getPropertyName(), combinationListKey) || Util.equals(evt.getPropertyName(), selectedIndexKey)) {
                refreshLimit();
            } else {
                // The listener is registered only for "value" and the two model keys, so any other
                // property name here is unexpected.
                throw new IllegalStateException("snh");
            }
        }
    };

    static CombinationLimitAspect create(String combinationListKey, String selectedIndexKey) {
        return new CombinationLimitAspect(combinationListKey, selectedIndexKey);
    }

    private CombinationLimitAspect(String combinationListKey, String selectedIndexKey) {
        this.combinationListKey = combinationListKey;
        this.selectedIndexKey = selectedIndexKey;
        assert combinationListKey != null;
        assert selectedIndexKey != null;
    }

    @Override
    protected void initGUI() {
        limitField.setMinimumSize(new Dimension(80, 0));
        addGuiComponent(limitCaption);
        addGuiComponent(limitField);
    }

    @Override
    protected void initDPSection(PanelModel m) {
        this.model = m;
    }

    @Override
    protected void activate() {
        model.getPropertyChangeFacade().addPropertyChangeListener(combinationListKey, modelListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(selectedIndexKey, modelListener);
        limitField.addPropertyChangeListener("value", modelListener);
        // Brings the field into line with the current selection as soon as the aspect becomes
        // active.
        refreshLimit();
    }

    @Override
    protected void deactivate() {
        model.getPropertyChangeFacade().removePropertyChangeListener(combinationListKey, modelListener);
        model.getPropertyChangeFacade().removePropertyChangeListener(selectedIndexKey, modelListener);
        limitField.removePropertyChangeListener("value", modelListener);
    }

    private ConsolidationConfigCombinationContainer selectedContainer() {
        Integer index = (Integer) model.get(selectedIndexKey);
        // -1 yields no container; any other index is used directly as a position in the list.
        return index == -1 ? null : getCombinationList().get(index);
    }

    private List<ConsolidationConfigCombinationContainer> getCombinationList() {
        return (List<ConsolidationConfigCombinationContainer>) model.get(combinationListKey);
    }

    private void refreshLimit() {
        ConsolidationConfigCombinationContainer combinationContainer = selectedContainer();
        // With no selection, the field keeps its previous value and visibility.
        if (combinationContainer == null) return;
        
        Long limitValue = combinationContainer.getLimitValue();
        boolean isDifference = combinationContainer.isDifferentValuesSet();
        setGuiComponentsVisibility(isDifference);
        if (isDifference) {
            // A container with no limit is displayed as 0.
            if (limitValue == null) limitValue = 0L;
            // Skips the update when the field already shows the value, so no needless "value"
            // event is raised.
            if (limitField.getFormattedNumber().longValue() != limitValue) {
                // The number of decimal digits comes from the model's "transactionCurrency" node.
                int decimalDigits = ((TransactionCurrencyTreeDataNode) model.get("transactionCurrency")).getDecimalDigits();
                refreshing = true;
                try {
                    limitField.setValue(new FormattedNumber(limitValue.longValue(), decimalDigits, true));
                } finally {
                    // Reset in finally so a failing setValue cannot leave user edits ignored.
                    refreshing = false;
                }
            }
        }
    }
}
