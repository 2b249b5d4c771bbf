/*
 * The calls fall into two groups. Bulk and app calls go through requireLicenseServer, which
 * demands an installed licence that includes a licence server. The per-licence calls go through
 * license, which resolves the ID to an ActivatableLicenseNode or fails. Customer-ID and
 * activation-code calls end in a refusal only after their check passes, so a failed precondition
 * is reported first. Lock and unlock set the node's lock state with a description naming the
 * action and the calling user.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.license.legacy.ActivatableLicenseNode;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.License11Servlet;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;
import com.calnolio.sarah.shared.datamodel.app.AvailableYouniversalAppInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The licence administration of a licence server. Whether this server is one, the licence controller
 * says (the installed licence must include the activation server); the model keeps no licence records
 * with customer IDs, and this server issues no activation code and changes no licence.
 */
public class License11ServletImpl extends AbstractIMDBServlet implements License11Servlet {

	@Override
	public SimpleTableReport executeReadingLicensesWithoutCustomerId() throws ServerAccessException {
		// The server check comes first, so a server without a licence reports that rather than the
		// missing customer IDs.
		requireLicenseServer();
		throw new ServerAccessException(UIText.DE("Das Modell führt keine Lizenzen mit Kundennummern."));
	}

	@Override
	public SimpleTableReport updateBulkCustomerId(Collection<String> customerIds) throws ServerAccessException {
		requireLicenseServer();
		throw new ServerAccessException(UIText.DE("Das Modell führt keine Lizenzen mit Kundennummern."));
	}

	@Override
	public void executeReadingSendActivationCodeEmail(long licenseObjectID, Text emailAddress) throws ServerAccessException {
		// Only the ID and the type are checked here, not the licence server; even a valid licence
		// node gets the refusal.
		license(licenseObjectID);
		throw new ServerAccessException(UIText.DE("Aktivierungscodes werden von diesem Server nicht ausgestellt."));
	}

	@Override
	public void updateUnlockLicense(long licenseObjectID) throws ServerAccessException {
		// Unlocking passes false as the lock state together with a description of the change.
		license(licenseObjectID).setLicenseLockState(false, lockDescription("entsperrt"));
	}

	@Override
	public void updateLockLicense(long licenseObjectID) throws ServerAccessException {
		license(licenseObjectID).setLicenseLockState(true, lockDescription("gesperrt"));
	}

	/** Standard apps and apps of the app platform go into the model's one list of licensable apps, in place of the former ones. */
	@Override
	public void updateLicensableApps(List<AvailableAppInfo> standardApps, List<AvailableYouniversalAppInfo> youniversalApps)
			throws ServerAccessException {
		requireLicenseServer();
		// The apps are copied into a new list so that adding the platform apps leaves the caller's
		// list unchanged; standard apps come first.
		List<AvailableAppInfo> apps = new ArrayList<>(standardApps);
		apps.addAll(youniversalApps);
		ModelRoot.current().getLicensableAppManager().addLicensableApps(apps,
				ModelRoot.current().getLicensableAppManager().getLicensableApps());
	}

	private static void requireLicenseServer() throws ServerAccessException {
		// Availability is checked before getInstance().getLicense(), so the licence is read only
		// when one is installed.
		if (!LicenseController.isLicenseAvailable()) {
			throw new ServerAccessException(UIText.DE("Auf diesem Server ist keine Lizenz installiert; er verwaltet keine Lizenzen."));
		}
		License license = LicenseController.getInstance().getLicense();
		if (!license.isLicenseServer()) {
			throw new ServerAccessException(UIText.DE("Die installierte Lizenz umfasst keinen Lizenzserver; dieser Server verwaltet keine Lizenzen."));
		}
	}

	@NotNull
	private UITextBlock lockDescription(@NotNull String action) {
		// For the action "gesperrt" and the user "admin" the description reads "Lizenz gesperrt
		// von admin"; the user is the caller of this servlet.
		return UITextBlock.textDE("Lizenz %1 von %2").param("%1", Text.safeValueOf(action)).param("%2", Text.safeValueOf(getUserName())).build();
	}

	@NotNull
	private static ActivatableLicenseNode license(long licenseObjectID) throws ServerAccessException {
		Identifiable identifiable;
		try {
			identifiable = IdentifiableManager.current().getIdentifiable(licenseObjectID);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
		// A found object of another kind gets its own message, distinct from the not-found error
		// above.
		if (!(identifiable instanceof ActivatableLicenseNode)) {
			throw new ServerAccessException(UIText.DE("Das Element ist keine Lizenz."));
		}
		return (ActivatableLicenseNode) identifiable;
	}
}
