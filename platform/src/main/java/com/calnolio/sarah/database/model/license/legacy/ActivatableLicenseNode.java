package com.calnolio.sarah.database.model.license.legacy;

import ln.base_data.i18n.UITextBlock;

/**
 * A licence record that is activated on a machine, identified by its hardware.
 */
public interface ActivatableLicenseNode {

	/**
	 * The hardware information the licence was activated with, as stored.
	 */
	byte[] getHardwareInfo();

	/**
	 * Would change the lock state of the licence; refused, as this server changes no licence.
	 */
	default void setLicenseLockState(boolean locked, UITextBlock description) {
		throw LicenseFileRefusal.refuse();
	}

	/**
	 * Would let the licence be activated on other hardware; refused, as this server changes no
	 * licence so that it passes a check.
	 */
	default void resetHardwareID(UITextBlock description) {
		throw LicenseFileRefusal.refuse();
	}
}
