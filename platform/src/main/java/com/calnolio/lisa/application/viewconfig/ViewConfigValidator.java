package com.calnolio.lisa.application.viewconfig;

/**
 * Checks the values set under a key of a view config and turns them into their stored form.
 */
public interface ViewConfigValidator {

	/**
	 * @return the value to set (may be corrected); null rejects it
	 */
	Object validate(String propertyName, Object propertyValue);

	/** The value in the form it is stored in. */
	Object transformToPersistent(String propertyName, Object propertyValue);
}
