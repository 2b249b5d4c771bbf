package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.LicenseRevision;
import com.calnolio.lisa.license.LicenseType;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of the revision selected in the licence's revision list, as a panel model for the
 * revision's form and tabs. Only a new (not yet saved) revision may be changed; a change marks the
 * licence section as having revision changes.
 */
final class LicenseRevisionModel extends AbstractPanelModel {

	/** The list of licensed standard apps (URIs) of a revision. */
	static final String LICENSED_APPS_KEY = "LICENSED_APPS";
	/** The licence details per licensed app of a revision. */
	static final String APP_LICENSE_DETAILS_MAP_KEY = "APP_LICENSE_DETAILS_MAP";

	/** Keys every revision has; told to the listeners when another revision is selected. */
	private static final List<String> KNOWN_KEYS = Arrays.asList("revision", "validFrom", "createdByUser", "licenseType",
			"emailAddress", "emailLanguage", "licenseOwner", "customerId", "contractType", "softwarePackage",
			"previewFeaturesEnabled", "swUpdatePolicy", LICENSED_APPS_KEY, APP_LICENSE_DETAILS_MAP_KEY);

	@NotNull
	private final DPSectionModel sectionModel;
	@Nullable
	private LicenseRevision revision;

	LicenseRevisionModel(@NotNull DPSectionModel sectionModel) {
		this.sectionModel = sectionModel;
	}

	/** The model of the licence section the revisions belong to. */
	@NotNull
	DPSectionModel getModel() {
		return sectionModel;
	}

	@Nullable
	LicenseRevision getRevision() {
		return revision;
	}

	/** Shows the revision; the listeners of all keys are told. */
	void setRevision(@NotNull LicenseRevision revision) {
		this.revision = revision;
		fireAll();
	}

	/** Shows no revision. */
	void clearRevision() {
		this.revision = null;
		fireAll();
	}

	/** Whether the shown revision may be changed: only a new revision, not one already issued. */
	boolean isEditable() {
		return revision != null && revision.isNewRevision();
	}

	private void fireAll() {
		for (String key : KNOWN_KEYS) {
			firePropertyChange(key);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(@NotNull String key) {
		LicenseRevision shown = revision;
		if (shown == null) {
			return "revision".equals(key) ? (T) Integer.valueOf(0) : null;
		}
		switch (key) {
			case "revision":
				return (T) Integer.valueOf(shown.getRevisionNumber());
			case "validFrom":
				return (T) shown.getValidFrom();
			case "createdByUser":
				return (T) shown.getCreatedBy();
			case "licenseType":
				return (T) shown.getLicenseType();
			case "emailAddress":
				if (shown.hasProperty(key)) {
					return (T) shown.getProperty(key);
				}
				return (T) Text.safeValueOf(shown.getEmailAddress());
			case LICENSED_APPS_KEY:
				if (!shown.hasProperty(key)) {
					shown.setProperty(key, new ArrayList<>());
				}
				return (T) shown.getProperty(key);
			case APP_LICENSE_DETAILS_MAP_KEY:
				if (!shown.hasProperty(key)) {
					shown.setProperty(key, new HashMap<>());
				}
				return (T) shown.getProperty(key);
			default:
				return (T) shown.getProperty(key);
		}
	}

	@Override
	public void set(@NotNull String key, Object value) {
		LicenseRevision shown = revision;
		if (shown == null || !isEditable()) {
			return;
		}
		switch (key) {
			case "revision":
			case "validFrom":
			case "createdByUser":
				// fixed when the revision is created
				return;
			case "licenseType":
				if (value instanceof LicenseType) {
					shown.setLicenseType((LicenseType) value);
				}
				break;
			case "emailAddress":
				shown.setEmailAddress(value == null ? null
						: value instanceof Data ? (((Data<?>) value).isNIL() ? null : value.toString()) : value.toString());
				shown.setProperty(key, value);
				break;
			default:
				shown.setProperty(key, value);
		}
		firePropertyChange(key);
		sectionModel.set("hasRevisionChanges", true);
		sectionModel.firePropertyChange("licenseRevisionList");
	}
}
