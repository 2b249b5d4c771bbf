/*
 * A combo box of the time levels supplied by DimensionAccess, with the first level selected at
 * start. In planning-only mode the actual time level is removed before the list reaches the model.
 * The model reports each change through a property-change listener, which calls every registered
 * SelectionListener with the level that is now selected.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBox;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_util.ArrayUtil;

public class TimeLevelChooser extends LNComboBox {

    /**
     * Only ONLY_PLANNING_TIME_LEVELS_CHOOSABLE changes behaviour; this value and any other byte
     * keep every level.
     */
    public static final byte ALL_TIME_LEVELS_CHOOSABLE = 0x01;
    public static final byte ONLY_PLANNING_TIME_LEVELS_CHOOSABLE = 0x02;

    private DefaultLNComboBoxModel model = new DefaultLNComboBoxModel();


    private SelectionListener[] selectionListeners = new SelectionListener[0];

    public interface SelectionListener {
        public void selectedTimeLevelChanged(IdentifiableView newTimeLevel);
    }


    public TimeLevelChooser(byte allowedTimeLevelSelection) {
        setLNComboBoxModel(model);

        List timeLevels = DimensionAccess.getInstance().getTimeLevelList(false);
        if (allowedTimeLevelSelection == ONLY_PLANNING_TIME_LEVELS_CHOOSABLE) {
            // The level is taken out of the fetched list, and only after that is the list copied
            // into the model.
            timeLevels.remove(DimensionAccess.getInstance().getActualTimeLevel());
        }
        model.setItemList(new ArrayList(timeLevels));
        // With no levels, nothing is selected.
        if (timeLevels.size() > 0) {
            model.setSelectedItem(timeLevels.get(0));
        }

        // propertyListener is an instance field initializer, so it already exists here; it is
        // added after the initial selection, and at that point no SelectionListener is registered
        // yet.
        model.getPropertyChangeFacade().addPropertyChangeListener(propertyListener);
    }

    public void setSelectedTimeLevel(IdentifiableView timeLevel) {
        model.setSelectedItem(timeLevel);
    }

    public IdentifiableView getSelectedTimeLevel() {
        return (IdentifiableView) model.getSelectedItem();
    }


    public void addSelectionListener(SelectionListener l) {
        // Each call replaces the array with a new one that also holds the new listener.
        selectionListeners = (SelectionListener[]) ArrayUtil.addToArray(selectionListeners, l, new SelectionListener[0]);
    }


    private void notifySelectionListeners() {
        for (int i = 0; i < selectionListeners.length; ++i) {
            // Each listener receives the model's current selection, read again for every call, and
            // not the value carried by the event.
            selectionListeners[i].selectedTimeLevelChanged(getSelectedTimeLevel());
        }
    }


    private PropertyChangeListener propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            notifySelectionListeners();
        }
    };
}
