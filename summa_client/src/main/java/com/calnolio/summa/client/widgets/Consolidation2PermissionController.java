package com.calnolio.summa.client.widgets;

import com.calnolio.sarah.client.communication.SarahAccessBridge;

import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * Controller for indicating the current users' permissions for conso2 features.
 */
public class Consolidation2PermissionController {

	private final boolean conso2Enabled;

	public Consolidation2PermissionController() {
		// The license is read once. Later license changes are not reflected by this instance.
		this.conso2Enabled = getAccessBridge().getLicense().isFIConsolidation_2_Enabled();
	}

	/**
	 * Returns `true` if this user has sufficient licensing baggage
	 * required to access the consolidation 2 menu
	 *
	 * @return `true` if user has permission for menu, `false` otherwise
	 */
	public boolean hasConso2Permission() {
		return this.conso2Enabled;
	}

	/**
	 * The name of the root of the areas offered: the accounting areas, with conso2 also the
	 * consolidation areas.
	 */
	@NotNull
	public UIName getRootName() {
		return hasConso2Permission() ? UIName.DE("Alle Buchungskreise und Konsolidierungskreise") : UIName.DE("Alle Buchungskreise");
	}

	private static SarahAccessBridge getAccessBridge() {
		// Runs the lookup with this class's own permissions rather than those of its callers.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
