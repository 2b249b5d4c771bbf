/*
 * Keeps a percentage field in step with the profit additions value of the relation selected in the
 * panel model. The panel model's list and index keys name the relation list and the selected
 * position, and changes to either make refresh redraw the field. A user edit in the field is
 * written into the selected container, and the list key is then fired so other listeners see the
 * change. Listeners are added in activate and removed in deactivate, so the field only follows the
 * model while the aspect is active.
 */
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
 * Draws a PercentageNumberField which manipulates the profit additions value of the current
 * {@link ConsolidationConfigRelationContainer}. The field is only visible if
 * {@link ConsolidationConfigRelationContainer#isDifferentValuesSet()} returns true.
 *
 */
final class ProfitAdditionsAspect extends AbstractConfigurableAspect {

    private final PercentageNumberField percentageField = new PercentageNumberField(Double.NEGATIVE_INFINITY, 1.0);
    private final LNLabel caption = LNLabel.createCaption((Data) UIText.DE("Enthaltener Gewinn- bzw. Verlustanteil:"));
    private final String listKey, indexKey;

    private PanelModel panelModel;

    /**
     * Shared by the field's "value" property and both panel model keys, so the event's property
     * name decides whether this is a user edit or a selection or list change.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (Util.equals("value", e.getPropertyName())) {
                // An event whose old and new values are equal changes nothing, so it is not
                // written back to the container.
                if (Util.equals(e.getOldValue(), e.getNewValue())) {
                    return;
                }
                final PercentageNumber percentage = percentageField.getPercentageNumber();
                final ConsolidationConfigRelationContainer container =
                        selectedContainer();
                final double v = percentage.doubleValue();
                // A relation must be selected while the field is edited; refresh only shows the
                // field when a container exists.
                assert container != null : "snh: container is null";
                container.setProfitAdditionsValue(v);
                // The relation is changed inside the list in place, so the list key is fired to
                // announce the change to everything listening on it.
                panelModel.firePropertyChange(listKey);
            } else if (Util.equals(e.getPropertyName(), listKey)
                    || Util.equals(e.getPropertyName(), indexKey)) {
                refresh();
            } else {
                // Only "value", the list key and the index key are registered in activate, so any
                // other property name is unexpected.
                throw new IllegalStateException("snh");
            }
        }
    };

    /**
     * Factory method for {@link com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks.ProfitAdditionsAspect}.
     *
     * @param listKey  the key to the {@link com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel} field which holds the list of relations,
     *                 from which the current relation is determined.
     * @param indexKey the key to the {@link com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel} field
     *                 which contains the index of the selected relation in the above mentioned list
     * @return a new instance of {@link com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks.ProfitAdditionsAspect}
     */
    static ProfitAdditionsAspect create(String listKey, String indexKey) {
        return new ProfitAdditionsAspect(listKey, indexKey);
    }

    private ProfitAdditionsAspect(String listKey, String indexKey) {
        this.listKey = listKey;
        this.indexKey = indexKey;
        assert listKey != null;
        assert indexKey != null;
    }

    @Override
    protected void initGUI() {
        percentageField.setMinimumSize(new Dimension(80, 0));
        addGuiComponent(caption);
        addGuiComponent(percentageField);
    }

    @Override
    protected void initDPSection(PanelModel panelModel) {
        this.panelModel = panelModel;
    }

    @Override
    protected void activate() {
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(listKey, propertyListener);
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(indexKey, propertyListener);
        percentageField.addPropertyChangeListener("value", propertyListener);
        // Refreshing after registering shows the current selection at once instead of waiting for
        // the first change event.
        refresh();
    }

    @Override
    protected void deactivate() {
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(listKey, propertyListener);
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(indexKey, propertyListener);
        // Removes exactly the three registrations made in activate.
        percentageField.removePropertyChangeListener("value", propertyListener);
    }

    private ConsolidationConfigRelationContainer selectedContainer() {
        final Integer index = (Integer) panelModel.get(indexKey);
        // An index of -1 means no relation is selected; any other index is used directly, so the
        // model must keep it inside the list, as its loadData does.
        if (index == -1) {
            return null;
        }
        return containerList().get(index);
    }

    private List<ConsolidationConfigRelationContainer> containerList() {
        return (List<ConsolidationConfigRelationContainer>) panelModel.get(listKey);
    }

    private void refresh() {
        final ConsolidationConfigRelationContainer container = selectedContainer();
        // With no selection the visibility and value shown are left as they were.
        if (container == null) {
            return;
        }

        final Double value;
        final boolean visible;
        value = container.getProfitAdditionsValue();
        visible = container.isDifferentValuesSet();
        setGuiComponentsVisibility(visible);
        if (visible) {
            // Only read when the relation has different values set, so getProfitAdditionsValue
            // must be non-null in that case or doubleValue throws.
            percentageField.setValue(new PercentageNumber(value.doubleValue(), 4, true));
        }
    }


}
