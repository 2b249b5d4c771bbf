/*
 * Section model for a license's detail panel that shows two UTC_MS timestamps as local date-times
 * and converts them back when saving. loadData runs the base load, then stores a display label
 * derived from the license state. extractKeys keeps the two timestamp keys out of the key set, and
 * setPropertiesFirst stores them converted instead. doCommitChanges converts the timestamps back,
 * drops the derived label, checks the latest revision's email address and only then sends the
 * changes to PanelDataServlet.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.license.LicenseRevision;
import com.calnolio.lisa.license.LicenseState;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.InvalidDataException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.EMailAddress;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC_MS;

import org.jetbrains.annotations.NotNull;

public class License11DPSectionModel extends DefaultDPSectionModel {

	/**
	 * Key of a display-only value derived from licenseState, removed from the changes before they
	 * are sent.
	 */
	static final String licenseStateLabelKey = "licenseStateLabel";

	/**
	 * Loads data for license 1.1
	 */
	@Override
	public void loadData() throws LoadDataException {
		super.loadData();
		LicenseState licenseState = (LicenseState) get("licenseState");
		set(licenseStateLabelKey, licenseState.getDisplayText());
	}

	/**
	 * Removes UTC_MS values (automaticLockTime and activationDeadline), since
	 * they are replaced by their LocalDateTime representation.
	 */
	@Override
	@NotNull
	protected Collection<String> extractKeys(@NotNull Map<String, Object> data) {
		// Copying into a new set lets the two timestamp keys be removed without altering the
		// collection returned by the base method.
		Set<String> keys = new HashSet<>(super.extractKeys(data));
		keys.remove("automaticLockTime");
		keys.remove("activationDeadline");
		return keys;
	}

	/**
	 * Sets the properties that require additional transformation in order to
	 * display on Client.
	 */
	@Override
	protected void setPropertiesFirst(Map<String, Object> data) {
		super.setPropertiesFirst(data);
		set("automaticLockTime", ((UTC_MS) data.get("automaticLockTime")).toLocalDateTime());
		set("activationDeadline", ((UTC_MS) data.get("activationDeadline")).toLocalDateTime());
		set("hasRevisionChanges", false);
	}

	@Override
	protected boolean doCommitChanges() {
		try {
			// The model's values are copied, so the timestamps can be converted back to UTC_MS and
			// the label dropped while the panel keeps its DateTime values.
			Map<String, Object> changes = new HashMap<>(getMap());
			changes.put("automaticLockTime", ((DateTime) get("automaticLockTime")).toUtcMS());
			changes.put("activationDeadline", ((DateTime) get("activationDeadline")).toUtcMS());
			changes.remove(licenseStateLabelKey);

			// Check the email address of the latest revision and return if
			// invalid
			List<?> revisions = (List<?>) getValue("licenseRevisionList");
			// Only the last entry in the revision list is checked.
			LicenseRevision currentRevision = (LicenseRevision) revisions.get(revisions.size() - 1);
			try {
				EMailAddress.tryValueOf(currentRevision.getEmailAddress());
			} catch (InvalidDataException e) {
				LNOptionPane.showErrorMessage(context.getDetailPanel(), UIText.DE("Fehler"),
						UIText
								.textDE("'%1' ist keine g\u00fcltige E-Mail-Adresse. Bitte "
										+ "\u00fcberpr\u00fcfen Sie Ihre Eingabe!")
								.param("%1", currentRevision.getEmailAddress()).build());
				// Returning false reports the commit as failed, and nothing is sent to the server.
				return false;
			}

			PanelDataServlet servlet = ServletAccess.get(PanelDataServlet.class, getLock(), true);
			servlet.updateByPanelData(node.getObjectID(), changes);
			return true;

		} catch (ServerAccessException e) {
			// Server errors are shown to the user, and the commit is reported as failed.
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
	}

}
