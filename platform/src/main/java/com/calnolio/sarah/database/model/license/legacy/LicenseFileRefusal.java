package com.calnolio.sarah.database.model.license.legacy;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import ln.base_data.i18n.UIText;

/**
 * The answer of this server to every request to issue or widen a licence: it issues no licence
 * files and changes no licence so that it passes a check.
 */
final class LicenseFileRefusal {

	private LicenseFileRefusal() {
	}

	static IllegalUserActionException refuse() {
		return new IllegalUserActionException(UIText.DE("Lizenzen können auf diesem Server nicht ausgestellt oder geändert werden."));
	}
}
