package com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * A panelAspect which handles changes to the {@link ConsolidationConfigRelationContainer#getRegroupBalanceValue()}-field of the current
 * {@link ConsolidationConfigRelationContainer}. Its widgets are only shown if the relation has differing values and the
 * <code>@useRegroupBalance</code> flag is set.
 *
 */
final class RegroupBalanceAspect extends AbstractConfigurableAspect {

    private final LNLabel caption = LNLabel.createCaption((Data) UIText.DE("Umzugliedernder Betrag in der Bilanz:"));
    /**
     * The range is 0.0 to 1.0, so negative values are rejected, unlike in the profit additions
     * field.
     */
    private final PercentageNumberField percentageField = new PercentageNumberField(0.0, 1.0);
    private final LNLabel suffixLabel = new LNLabel((Data) UIText.DE("der aktivierten Vorräte"));
    private final String listKey, indexKey, flagKey;
    private PanelModel panelModel;
    private boolean refreshing;

    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Any event other than the field's "value" refreshes the aspect. This covers list,
            // index and flag changes, and no property name is rejected.
            if (Util.equals(e.getPropertyName(), "value")) {
                // Ignores values set by refresh, so displaying a relation never writes to it, and
                // events without a real change.
                if (refreshing || Util.equals(e.getOldValue(), e.getNewValue())) {
                    return;
                }
                final PercentageNumber percentage = percentageField.getPercentageNumber();
                final ConsolidationConfigRelationContainer container =
                        selectedContainer();
                final double v = percentage.doubleValue();
                // Assumes a relation is selected whenever the field's value changes.
                assert container != null : "snh: relationContainer is null";
                container.setRegroupBalanceValue(v);
                // The container is changed in place. Firing listKey makes every aspect, this one
                // included, refresh from the list.
                panelModel.firePropertyChange(listKey);
            } else {
                refresh();
            }
        }
    };

    /**
     * Factory method for {@link com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks.RegroupBalanceAspect}.
     *
     * @param listKey  the key to the {@link com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel} field which holds the list of relations,
     *                 from which the current relation is determined.
     * @param indexKey the key to the {@link com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel} field
     *                 which contains the index of the selected relation in the above mentioned list
     * @param flagKey  the key to the {@link com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel} field which decides whether this aspect is to be drawn.
     *                 This key should either be an alias for the <code>@useRegroupBalance</code> field,
     *                 or the <code>@useRegroupBalance</code> field itself.
     * @return a new instance of {@link RegroupBalanceAspect}
     */
    static RegroupBalanceAspect create(String listKey, String indexKey, String flagKey) {
        return new RegroupBalanceAspect(listKey, indexKey, flagKey);
    }

    private RegroupBalanceAspect(String listKey, String indexKey, String flagKey) {
        this.listKey = listKey;
        this.indexKey = indexKey;
        this.flagKey = flagKey;
        assert listKey != null;
        assert indexKey != null;
        assert flagKey != null;
    }

    @Override
    protected String[] getAdditionalPanelModelKeys() {
        // Declares flagKey as an extra model key this aspect depends on, besides the list and
        // index keys.
        return new String[]{flagKey};
    }

    @Override
    protected void initGUI() {
        percentageField.setMinimumSize(new Dimension(80, 0));
        addGuiComponent(caption);
        addGuiComponent(percentageField);
        addGuiComponent(suffixLabel);
    }

    @Override
    protected void initDPSection(PanelModel panelModel) {
        this.panelModel = panelModel;
    }

    @Override
    protected void activate() {
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(listKey, propertyListener);
        // Listening to flagKey makes the widgets appear or hide as soon as the option is toggled.
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(flagKey, propertyListener);
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(indexKey, propertyListener);
        percentageField.addPropertyChangeListener("value", propertyListener);
        refresh();
    }


    @Override
    protected void deactivate() {
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(listKey, propertyListener);
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(flagKey, propertyListener);
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(indexKey, propertyListener);
        percentageField.removePropertyChangeListener("value", propertyListener);
    }

    private boolean readFlag() {
        // The flag is unboxed, so the model must hold a Boolean under flagKey.
        return (Boolean) panelModel.get(flagKey);
    }

    private ConsolidationConfigRelationContainer selectedContainer() {
        final Integer index = (Integer) panelModel.get(indexKey);
        if (index == -1) {
            return null;
        }
        return containerList().get(index);
    }

    private void refresh() {
        final ConsolidationConfigRelationContainer container = selectedContainer();
        if (container == null) {
            return;
        }

        final Double value;
        final boolean visible;
        value = container.getRegroupBalanceValue();
        // The widgets are hidden unless both the relation's different-values state and the option
        // flag are set.
        visible = container.isDifferentValuesSet() && readFlag();
        setGuiComponentsVisibility(visible);
        if (visible) {
            // A null value is displayed as 0. The field is only updated while visible, so a hidden
            // field keeps its last value.
            refreshing = true;
            try {
                percentageField.setValue(new PercentageNumber(value == null ? 0d : value, 4, true));
            } finally {
                refreshing = false;
            }
        }
    }

    private List<ConsolidationConfigRelationContainer> containerList() {
        return (List<ConsolidationConfigRelationContainer>) panelModel.get(listKey);
    }


}
