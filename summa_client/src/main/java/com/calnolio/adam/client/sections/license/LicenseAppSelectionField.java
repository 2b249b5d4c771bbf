/*
 * Offers the licensable apps from the LicensableAppDataModelGenerator data model as a combo box,
 * leaving out those whose URI the supplier reports as excluded. Items are URIs and are shown by
 * name through a display-value extractor backed by displayNames. The list is rebuilt on activate
 * and, while the field is active, whenever the data model notifies its listener. The listener is
 * registered only between activate and deactivate.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.LicensableAppDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ln.base_data.uri.URI;

/**
 * Selection field offering the licensable applications that are not excluded.
 */
public class LicenseAppSelectionField extends ListSelectionField {

    private final MapDataModel<URI, AvailableAppInfo> appInfoDataModel;
    private final DataModelListener appInfoListener;
    private final DefaultLNComboBoxModel appComboBoxModel;

    /**
     * display names of the applications, filled when the app list is refreshed.
     */
    private Map<URI, String> displayNames;
    /**
     * Queried again on every refresh, so the exclusions follow the caller's current state.
     */
    private final Supplier<List<URI>> excludedAppsSupplier;

    LicenseAppSelectionField(Supplier<List<URI>> excludedAppsSupplier) {
        appInfoDataModel = DataModelAccess.get(LicensableAppDataModelGenerator.class);
        appInfoListener = (event -> refreshAppList());
        displayNames = new HashMap<>();
        appComboBoxModel = new DefaultLNComboBoxModel();
        this.excludedAppsSupplier = excludedAppsSupplier;

        setModel(appComboBoxModel);
        // Shows URIs by their app name and passes any other value through unchanged; the assert
        // expects every URI item to have been named during a refresh.
        addDisplayValueExtractor(o -> {
            if (o instanceof URI) {
                assert displayNames.containsKey(o);
                return displayNames.get(o);
            }
            return o;
        });
    }

    @Override
    public void activate() {
        // The list is filled before the listener is added, so the field is populated even if no
        // data-model event follows.
        refreshAppList();
        DataModelAccess.addDataModelListener(appInfoDataModel, appInfoListener);
        super.activate();
    }

    @Override
    public void deactivate() {
        DataModelAccess.removeDataModelListener(appInfoDataModel, appInfoListener);
        super.deactivate();
    }

    private void refreshAppList() {
        List<URI> excludedApps = excludedAppsSupplier.get();
        List<URI> availableApps = new ArrayList<>();
        // Apps are sorted by name, and names are recorded for excluded apps too, so the display
        // lookup covers every URI in the data model.
        appInfoDataModel.values().stream()
                .sorted(Comparator.comparing(AvailableAppInfo::getName))
                .forEach(appInfo -> {
                    URI appUri = appInfo.getURI();
                    this.displayNames.put(appUri, appInfo.getName());
                    if (!excludedApps.contains(appUri)) {
                        availableApps.add(appUri);
                    }
                });
        // Replaces the whole item list with the filtered, name-sorted URIs.
        this.appComboBoxModel.setItemList(availableApps);
    }
}
