/*
 * Keeps the per-model tab visibility of the account selection field in the shared user view config
 * under one fixed key, and relays changes to the controller's own listeners as
 * "popupTabVisibility" events. The constructor makes sure a properties object is stored under the
 * key. activate replays the stored state and subscribes to the config. deactivate unsubscribes.
 * setModelVisible never edits the stored object in place; it stores a changed copy.
 */
package com.calnolio.summa.client.viewconfig;

import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField.PopupTabVisibilityController;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField.TabPopupProperties;
import com.calnolio.summa.client.ClarkUserViewConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of PopupTabVisibilityController to be used for the account tab visibility in financial
 * selection field.
 * 
 */
public final class ClarkUserViewConfigSelectionFieldTabVisibilityController implements PopupTabVisibilityController {
    private static final String tabVisibilityKey = "accountSelectionFieldTabVisibility";
    private final ClarkUserViewConfig userViewConfig;
    private final PropertyChangeSupport propertyChangeSupport;

    /**
     * The view config comes from the UIController singleton and is cast, so it must be a
     * ClarkUserViewConfig. An empty TabPopupProperties is stored when none exists yet, so the key
     * is populated before activate or isModelVisible read it.
     */
    public ClarkUserViewConfigSelectionFieldTabVisibilityController() {
        userViewConfig = (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
        propertyChangeSupport = new PropertyChangeSupport(this);

        TabPopupProperties tabPopupProperties = userViewConfig.getTabProperties(tabVisibilityKey);
        userViewConfig.setTabProperties(tabVisibilityKey, tabPopupProperties == null ? new TabPopupProperties()
            : tabPopupProperties);
    }

    @Override
    public void activate() {
        // fire property events for the current property settings, as we are not aware of any changes that occured when
        // controller was inactive.
        TabPopupProperties tabPopupProperties = userViewConfig.getTabProperties(tabVisibilityKey);
        // The old value is null, so PropertyChangeSupport fires one event for every stored entry,
        // even if listeners already saw that value.
        for (Entry<String, Object> entry : tabPopupProperties.getPropertiesMapToStore().entrySet()) {
            propertyChangeSupport.firePropertyChange("popupTabVisibility", null, entry.getValue());
        }
        // register the property change listener
        userViewConfig.getPropertyChangeFacade().addPropertyChangeListener(tabVisibilityKey, tabVisibilityListener);
    }

    @Override
    public boolean isShowAtLeastOneTab() {
        // Returning false lets every tab of this field be hidden at once.
        return false;
    }

    @Override
    public void deactivate() {
        userViewConfig.getPropertyChangeFacade().removePropertyChangeListener(tabVisibilityKey, tabVisibilityListener);
    }

    @Override
    public boolean isModelVisible(String modelID) {
        TabPopupProperties tabPopupProperties = userViewConfig.getTabProperties(tabVisibilityKey);
        return tabPopupProperties.isVisible(modelID);
    }

    @Override
    public void setModelVisible(String modelID, boolean visible) {
        // isModelVisibilityEditable always returns true here, so this guard never stops the call.
        if (!isModelVisibilityEditable(modelID)) {
            return;
        }
        if (isModelVisible(modelID) == visible) {
            return;
        }
        // We create a copy of old properties here to make sure the property change event is fired.
        // Changing values directly in the properties would modify the stored object and property event would not fire
        // correctly.
        TabPopupProperties tabPopupProperties =
            new TabPopupProperties(userViewConfig.getTabProperties(tabVisibilityKey));
        tabPopupProperties.setVisible(modelID, visible);
        userViewConfig.setTabProperties(tabVisibilityKey, tabPopupProperties);
        // The old and new values always differ at this point, so the event is always fired.
        propertyChangeSupport.firePropertyChange("popupTabVisibility", !visible, visible);
    }

    @Override
    public boolean isModelVisibilityEditable(String modelID) {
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

    /** The property change listener for tab properties. */
    private final PropertyChangeListener tabVisibilityListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The casts assume that the config publishes old and new snapshots as maps from model
            // id to visibility.
            Map<String, Boolean> oldPropertyMap = (Map<String, Boolean>) evt.getOldValue();
            Map<String, Boolean> newPropertyMap = (Map<String, Boolean>) evt.getNewValue();

            Set<Entry<String, Boolean>> entries = new HashSet<Entry<String, Boolean>>(newPropertyMap.entrySet());
            // Entries compare by both key and value, so only added or changed entries are left.
            // For example, old {a=true, b=false} and new {a=true, b=true} leave only b=true, which
            // fires one event. Keys that were removed fire nothing.
            entries.removeAll(oldPropertyMap.entrySet());
            for (Entry<String, Boolean> entry : entries) {
                propertyChangeSupport.firePropertyChange("popupTabVisibility", null, entry.getValue());
            }
        }
    };

    @Override
    public @NotNull
    UIText getNoDetailsText() {
        // Returns a fixed German text for the case where there are no details to show.
        return UIText.DE("Um Kontenhierarchien anzuzeigen, müssen diese im Karteikasten aktiviert werden.");
    }
}
