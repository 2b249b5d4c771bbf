package com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * A panel aspect which draws a LNCheckBox which is selected when the current {@link com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer}
 * has any values differing from the default.
 * This aspect also registers with its list selection, and thus redraws the widgets if the selection changes.
 *
 */
final class DifferentValuesAspect extends AbstractConfigurableAspect {

    /**
     * Callback-Method for handling a state change of the DifferentValuesAspects CheckBox.
     *
     */
    interface CheckBoxCallback {

        /**
         * Implementations should update their view of the model according to the new state of the CheckBox.
         *
         * @param newState the new selection state of the CheckBox
         */
        void actionPerformed(boolean newState);
    }

    private final LNCheckBox differentValuesBox = new LNCheckBox((Data) UIText.DE("Abweichende Werte festlegen"));

    private final String listKey, indexKey;
    private final CheckBoxCallback callback;
    private PanelModel panelModel;

    /**
     * the propertyChange listener, which updates the widgets of this aspect.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // The listener is registered only for listKey and indexKey, so any other property name
            // is treated as an impossible state.
            if (!Util.equals(e.getPropertyName(), listKey) && !Util.equals(e.getPropertyName(), indexKey)) {
                throw new IllegalStateException("snh");
            }
            final ConsolidationConfigRelationContainer container =
                    selectedContainer();
            // With no relation selected (index -1), the checkbox keeps its previous state.
            if (container == null) {
                return;
            }
            differentValuesBox.setSelected(container.isDifferentValuesSet());
            updateFont();
        }

    };

    /**
     * The model update is left entirely to the callback. This listener only reacts to user actions
     * on the box and then restyles it.
     */
    private final ActionListener checkBoxListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            callback.actionPerformed(differentValuesBox.isSelected());
            updateFont();
        }
    };


    /**
     * Factorymethod for {@link DifferentValuesAspect}.
     *
     * @param listKey  the key to the {@link com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel} field which holds the list of relations,
     *                 from which the current relation is determined.
     * @param indexKey the key to the {@link com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel} field
     *                 which contains the index of the selected relation in the above mentioned list
     * @param callback the {@link com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks.DifferentValuesAspect.CheckBoxCallback} which
     *                 determines, how the viewmodel is to be updated.
     * @return a new instance of {@link DifferentValuesAspect}
     */
    static DifferentValuesAspect create(String listKey, String indexKey, CheckBoxCallback callback) {
        return new DifferentValuesAspect(listKey, indexKey, callback);
    }

    private DifferentValuesAspect(String listKey, String indexKey, CheckBoxCallback callback) {
        this.listKey = listKey;
        this.indexKey = indexKey;
        this.callback = callback;
        assert listKey != null;
        assert indexKey != null;
        assert callback != null;
    }

    @Override
    protected void initGUI() {
        addGuiComponent(differentValuesBox);
    }

    @Override
    protected void initDPSection(PanelModel panelModel) {
        this.panelModel = panelModel;
    }

    @Override
    protected void activate() {
        // Listeners added here are removed in deactivate in the same pairs. An add without its
        // matching remove would keep updating an inactive aspect.
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(listKey, propertyListener);
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(indexKey, propertyListener);
        differentValuesBox.addActionListener(checkBoxListener);

        // This is the initial sync, since no change event reports the state the model already has.
        final ConsolidationConfigRelationContainer container = selectedContainer();
        if (container != null) {
            differentValuesBox.setSelected(container.isDifferentValuesSet());
        }

        updateFont();
    }


    @Override
    protected void deactivate() {
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(listKey, propertyListener);
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(indexKey, propertyListener);
        differentValuesBox.removeActionListener(checkBoxListener);
    }

    private void updateFont() {
        // The font is only changed while the box is visible. A hidden box keeps its old font until
        // the next update made while it is visible.
        if (differentValuesBox.isVisible()) {
            differentValuesBox.setFont(differentValuesBox.isSelected()
                    ? LookAndFeel.FONT_STANDARD_BOLD
                    : LookAndFeel.FONT_STANDARD);
        }
    }

    private ConsolidationConfigRelationContainer selectedContainer() {
        final Integer index = (Integer) panelModel.get(indexKey);
        // -1 is the "no selection" marker that the section model stores when the index is missing
        // or out of range.
        if (index == -1) {
            return null;
        }
        return containerList().get(index);
    }

    private List<ConsolidationConfigRelationContainer> containerList() {
        return (List<ConsolidationConfigRelationContainer>) panelModel.get(listKey);
    }
}
