package com.calnolio.lisa.license.legacy;

import ln.base_data.i18n.UIText;

/**
 * The licence does not allow what was asked for. Unchecked: callers pass it on without declaring it.
 */
public class LicenseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static final UIText ERROR_TITLE = UIText.DE("Lizenz");

	public static final UIText ERROR_MESSAGE = UIText.DE("Ihre Lizenz erlaubt diese Aktion nicht.");

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
