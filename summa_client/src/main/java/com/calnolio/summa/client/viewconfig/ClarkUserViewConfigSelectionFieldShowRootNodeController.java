package com.calnolio.summa.client.viewconfig;

import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField.RootNodeVisibilityProperties;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField.ShowRootButtonController;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Implementation of {@code ShowRootButtonController} for account selection field button in quick view.
 * 
 */
public final class ClarkUserViewConfigSelectionFieldShowRootNodeController implements ShowRootButtonController {
    private final ClarkUserViewConfig userViewConfig;
    private final PropertyChangeSupport propertyChangeSupport;
    /** The key for root node visibility properties in user view config. */
    private static final String showRootKey = "accountShowRoot";

    /**
     * Writes the stored or default properties back under showRootKey, so every later get in this
     * class can assume a non-null value.
     */
    public ClarkUserViewConfigSelectionFieldShowRootNodeController() {
        userViewConfig = (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
        propertyChangeSupport = new PropertyChangeSupport(this);
        // if no root node visibility properties are stored, add all spiegels and book-levels with their default
        // settings.
        RootNodeVisibilityProperties rootVisibilityProperties =
            userViewConfig.getRootNodeVisibilityProperties(showRootKey);
        if (rootVisibilityProperties == null) {
            rootVisibilityProperties = buildDefaultRootVisibilityProperties();
        }
        userViewConfig.setRootNodeVisibilityProperties(showRootKey, rootVisibilityProperties);
    }

    @Override
    public void activate() {
        // fire property events for the current property settings, as we are not aware of any changes that occured when
        // controller was inactive.
        RootNodeVisibilityProperties rootVisibilityProperties =
            userViewConfig.getRootNodeVisibilityProperties(showRootKey);
        // Fires one event per stored entry, all under the same name and with old value null.
        // PropertyChangeSupport always fires when the old value is null, so listeners resync even
        // if nothing changed while inactive. Listeners learn only the value, not which ID it
        // belongs to.
        for (Entry<String, Object> entry : rootVisibilityProperties.getPropertiesMapToStore().entrySet()) {
            propertyChangeSupport.firePropertyChange("popupShowRootButton", null, entry.getValue());
        }
        // register the property change listener
        userViewConfig.getPropertyChangeFacade().addPropertyChangeListener(showRootKey, rootVisibilityListener);
    }

    @Override
    public void deactivate() {
        // Must use the same key and listener instance as the registration in activate, or stored
        // changes keep firing events.
        userViewConfig.getPropertyChangeFacade().removePropertyChangeListener(showRootKey, rootVisibilityListener);
    }

    @Override
    public boolean isRootVisible(String modelOrSpiegelID) {
        RootNodeVisibilityProperties rootVisibilityProperties =
            userViewConfig.getRootNodeVisibilityProperties(showRootKey);
        return rootVisibilityProperties.isVisible(modelOrSpiegelID);
    }

    @Override
    public void setRootVisible(String modelOrSpiegelID, boolean visible) {
        // Skips storing a copy and firing an event when the visibility already matches.
        if (isRootVisible(modelOrSpiegelID) == visible) {
            return;
        }
        // We create a copy of old properties here to make sure the property change event is fired.
        // Changing values directly in the properties would modify the stored object and property event would not fire
        // correctly.
        RootNodeVisibilityProperties rootVisibilityProperties =
            new RootNodeVisibilityProperties(userViewConfig.getRootNodeVisibilityProperties(showRootKey));
        rootVisibilityProperties.setVisible(modelOrSpiegelID, visible);
        userViewConfig.setRootNodeVisibilityProperties(showRootKey, rootVisibilityProperties);
        // Old and new values always differ here, so the event is never suppressed as unchanged.
        propertyChangeSupport.firePropertyChange("popupShowRootButton", !visible, visible);
    }

    @Override
    public boolean isRootNodeVisibilityEditable(String nodeID) {
        // Throws NumberFormatException for an ID that is not a decimal long; an unknown OID gives
        // false.
        long oid = Long.parseLong(nodeID);
        FinancialPositionModelTreeDataNode node = StatisticsUtil.getFinancialPositionModelNode(oid);
        return node != null && node.getConfigContainer().isRootVisible();
    }

    @Override
    public boolean isButtonVisible() {
        return true;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Builds default properties for showing roots.<br>
     * Each book- and spiegel-level retrieves default from it's underlying {@code FinancialPositionModel}.
     * 
     * @return {@link RootNodeVisibilityProperties}
     */
    private RootNodeVisibilityProperties buildDefaultRootVisibilityProperties() {
        RootNodeVisibilityProperties rootVisibilityProperties = new RootNodeVisibilityProperties();

        // Every OID returned here must resolve to a node, since a null node throws. IDs are stored
        // as decimal strings, the same form isRootNodeVisibilityEditable parses.
        for (long spiegelOrModelID : StatisticsUtil.getAllStatisticBooksAndSpiegelOIDs()) {
            FinancialPositionModelTreeDataNode node = StatisticsUtil.getFinancialPositionModelNode(spiegelOrModelID);
            boolean rootVisible = node.getConfigContainer().isRootVisible();
            rootVisibilityProperties.setVisible(Long.toString(spiegelOrModelID), rootVisible);
        }
        return rootVisibilityProperties;
    }

    /** The property change listener for root node visibility properties. */
    private final PropertyChangeListener rootVisibilityListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Both old and new values must be non-null maps from ID to Boolean.
            Map<String, Boolean> oldPropertyMap = (Map<String, Boolean>) evt.getOldValue();
            Map<String, Boolean> newPropertyMap = (Map<String, Boolean>) evt.getNewValue();

            // Copies into a new set so removeAll leaves the event's map untouched. What remains
            // are the keys that were added or whose value changed; removed keys fire nothing.
            // Example: old {1=true, 2=false} and new {1=true, 2=true, 3=false} fire for 2=true and
            // 3=false.
            Set<Entry<String, Boolean>> entries = new HashSet<Entry<String, Boolean>>(newPropertyMap.entrySet());
            entries.removeAll(oldPropertyMap.entrySet());
            for (Entry<String, Boolean> entry : entries) {
                propertyChangeSupport.firePropertyChange("popupShowRootButton", null, entry.getValue());
            }
        }
    };
}
