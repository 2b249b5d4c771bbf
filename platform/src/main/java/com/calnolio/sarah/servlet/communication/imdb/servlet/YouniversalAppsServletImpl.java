/*
 * Creates a workspace bound to an installed app below a workspace folder.
 * createYouniversalAppWorkspace checks in a fixed order the ConfigureWorkspaceManager permission,
 * that the app is installed, that the licence covers it, that it integrates as a workspace and
 * that the name is not blank, and each failure throws ServerAccessException. installedApp finds
 * the descriptor by asking each AppDescriptorService found through ServiceLoader.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.app_descriptor.AppDescriptorService;
import com.calnolio.app_descriptor.AppIntegrationType;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseTools;
import com.calnolio.sarah.database.apps.YouniversalAppWorkspace;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.YouniversalAppsServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.ServiceLoader;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Workspaces that open an installed app. Only an app the server's licence covers gets one; without
 * a licence every app is refused.
 */
public class YouniversalAppsServletImpl extends AbstractIMDBServlet implements YouniversalAppsServlet {

	@Override
	public void createYouniversalAppWorkspace(long parentObjectID, String appID, String name) throws ServerAccessException {
		// The permission is checked first, so an unauthorized caller gets this error whatever app
		// ID it sends.
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, Arbeitsbereiche anzulegen."));
		}
		AppDescriptor descriptor = installedApp(appID);
		if (!LicenseTools.isLicensed(LicenseController.getInstance().getLicense(), descriptor)) {
			throw new ServerAccessException(UIText.DE("Die App ist nicht lizenziert."));
		}
		if (descriptor.getAppIntegrationType() != AppIntegrationType.WORKSPACE) {
			throw new ServerAccessException(UIText.DE("Die App wird nicht als Arbeitsbereich eingebunden."));
		}
		// A null, empty or whitespace-only name is refused; any other name is trimmed before use.
		if (name == null || name.isBlank()) {
			throw new ServerAccessException(UIText.DE("Der Arbeitsbereich braucht einen Namen."));
		}
		// The parent is resolved only after every other check has passed.
		AbstractWorkspaceFolder parent = ServletObjects.find(parentObjectID, AbstractWorkspaceFolder.class);
		try {
			// Errors raised when the workspace is placed below its parent are passed on wrapped as
			// ServerAccessException.
			new YouniversalAppWorkspace(NameAndAttributes.valueOf(Name.valueOf(name.trim())), appID).setParent(parent);
		} catch (IllegalUserActionException e) {
			throw new ServerAccessException(e);
		}
	}

	/** The descriptor of the installed app with the ID. */
	@NotNull
	private static AppDescriptor installedApp(String appID) throws ServerAccessException {
		// Providers are loaded afresh on each call and the first descriptor whose ID equals appID
		// is returned; a null appID matches none and ends as not installed.
		for (AppDescriptorService service : ServiceLoader.load(AppDescriptorService.class)) {
			AppDescriptor descriptor = service.providedAppDescriptor();
			if (descriptor.getAppId().value.equals(appID)) {
				return descriptor;
			}
		}
		throw new ServerAccessException(UIText.DE("Die App ist nicht installiert."));
	}
}
