/*
 * Supplies the user actions for the workspace type. The result is a single upload whitelist
 * configuration action when the current user holds the matching permission, and an empty set
 * otherwise.
 */
package com.calnolio.summa.client.sections.sectionconfiguration;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionFactory;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.client.sections.sectionconfiguration.actions.UploadWhitelistConfigurationAction;

import java.util.Set;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * User action factory for the workspace type.
 */
public class WorkspaceUserActionFactory implements UserActionFactory {

	/**
	 * Default constructor.
	 */
	public WorkspaceUserActionFactory() {}

	/**
	 * Creates a new workspace user action factory.
	 *
	 * @return The workspace user action factory.
	 */
	public static WorkspaceUserActionFactory create() {
		return new WorkspaceUserActionFactory();
	}

	@NotNull
	@Override
	public Set<UserAction> createUserActions(@NotNull final UIContext uiContext) {
		// Stays null without the permission, and the fallback below replaces it with an empty set
		// so the @NotNull contract holds.
		Set<UserAction> result = null;

		if(com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureUploadWhitelist)) {
			result = Set.of(new UploadWhitelistConfigurationAction(uiContext, UIText.DE("Zulässige Dateiformate")));
		}

		if(result == null) {
			// Set.of yields immutable sets, so callers cannot add to either result.
			result = Set.of();
		}
		return result;
	}

}
