/*
 * Exposes an app's license details to panel widgets as key/value pairs: the installation count,
 * one flag per feature of the app and one limit per limitable object. loadDetails swaps in new app
 * info and details and fires a change for every key so bound widgets refresh. set writes an edited
 * value into the details and fires a change for that key. Every fired change also marks the
 * section model as having revision changes and refreshes its license revision list. set and get
 * read appInfo, so loadDetails has to run before them.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.AppLicenseDetails;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.sarah.shared.datamodel.app.AvailableYouniversalAppInfo;

import java.util.List;

import ln.base_data.num.Int32;

import org.jetbrains.annotations.Nullable;

/**
 * A panel model for the license details of an app
 *
 */
public final class AppLicenseDetailPanelModel extends AbstractPanelModel {
	static final String NUMBER_OF_INSTALLATIONS_KEY = "numberOfInstallations";

	private final DPSectionModel sectionModel;
	private AvailableYouniversalAppInfo appInfo;
	private AppLicenseDetails details = new AppLicenseDetails();
	private boolean updating;

	/**
	 * Creates a new model
	 * @param sectionModel the section model to announce modifications with
	 * {@link #firePropertyChange(String)}
	 */
	public AppLicenseDetailPanelModel(DPSectionModel sectionModel) {
		this.sectionModel = sectionModel;
	}

	@Override
	public void set(String key, @Nullable Object value) {
		// While loadDetails fires its changes, bound widgets may write back what they just read;
		// for example, AmountField selects a mode, and its selection listener calls set. Those
		// writes are dropped so they cannot alter the freshly loaded details.
		if (updating) {
			return;
		}
		boolean changed = false;
		if (NUMBER_OF_INSTALLATIONS_KEY.equals(key)) {
			// A null count is stored as Integer.MAX_VALUE, the value AmountField shows as
			// unlimited. A null feature becomes false, and a null object limit becomes 0.
			details.numberOfInstallations(value == null ? Integer.MAX_VALUE : ((Int32) value).intValue());
			changed = true;
		} else if (appInfo.features().contains(key)) {
			details.changeFeature(key, value != null && (Boolean) value);
			changed = true;
		} else if (appInfo.limitableObjects().contains(key)) {
			details.setCurrentLimit(key, value == null ? 0 : ((Int32) value).intValue());
			changed = true;
		}
		// A key that matches none of the three groups changes nothing and fires no event.
		if (changed) {
			firePropertyChange(key);
		}
	}

	@Override
	public Object get(String key) {
		if (NUMBER_OF_INSTALLATIONS_KEY.equals(key)) {
			return Int32.valueOf(details.getNumberOfInstallations());
		} else if (appInfo.features().contains(key)) {
			return details.isFeatureEnabled(key);
		} else if (appInfo.limitableObjects().contains(key)) {
			return Int32.valueOf(details.getCurrentLimit(key));
		}
		// Unknown keys are rejected here, unlike in set, which ignores them.
		throw new IllegalArgumentException(key);
	}

	@Override
	public void firePropertyChange(String key) {
		super.firePropertyChange(key);
		sectionModel.set("hasRevisionChanges", true);
		sectionModel.firePropertyChange("licenseRevisionList");
	}

	void loadDetails(AvailableYouniversalAppInfo appInfo, AppLicenseDetails details) {
		updating = true;
		try {
			this.appInfo = appInfo;
			this.details = details;
			firePropertyChange(NUMBER_OF_INSTALLATIONS_KEY);
			for (String feature : (List<String>) (List) this.appInfo.features()) {
				firePropertyChange(feature);
			}
			for (String objectName : (List<String>) (List) this.appInfo.limitableObjects()) {
				firePropertyChange(objectName);
			}
		} finally {
			updating = false;
		}
	}
}
