package com.calnolio.lisa.license.legacy.activation;

import java.util.Base64;

import com.calnolio.lisa.license.legacy.HardwareInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the text form of an activation code request, which is passed on by hand:
 * the serial, a colon, then the hardware info in Base64 (whitespace is ignored).
 */
public final class ActivationCodeRequestStringParser {

	private ActivationCodeRequestStringParser() {
	}

	/** The request in the text, or null if the text is no request. */
	@Nullable
	public static ActivationCodeRequest parseRequestFromString(@Nullable String text) {
		if (text == null) {
			return null;
		}
		String compact = text.replaceAll("\\s", "");
		int colon = compact.indexOf(':');
		if (colon <= 0 || colon == compact.length() - 1) {
			return null;
		}
		try {
			byte[] hardware = Base64.getDecoder().decode(compact.substring(colon + 1));
			return new ActivationCodeRequest(compact.substring(0, colon), HardwareInfo.createFromByteArray(hardware));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
