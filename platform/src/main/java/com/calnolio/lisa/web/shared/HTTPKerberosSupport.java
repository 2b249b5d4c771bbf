package com.calnolio.lisa.web.shared;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The transport capabilities a client offered with its request (the negotiation flags header of
 * analysis clients). The server answers with the same number of flags, each cleared, because it
 * sends plain, uncompressed XML only.
 */
public final class HTTPKerberosSupport {

	public static final String NEGOTIATION_FLAGS_HEADER = "X-Transport-Caps-Negotiation-Flags";

	@Nullable
	private final String offeredFlags;

	private HTTPKerberosSupport(@Nullable String offeredFlags) {
		this.offeredFlags = offeredFlags;
	}

	/**
	 * @param negotiationFlags the value of the client's negotiation flags header, or null
	 */
	@NotNull
	public static HTTPKerberosSupport createByHTTPHeader(@Nullable String negotiationFlags) {
		return new HTTPKerberosSupport(negotiationFlags == null || negotiationFlags.trim().isEmpty() ? null : negotiationFlags.trim());
	}

	@Nullable
	public String getOfferedFlags() {
		return offeredFlags;
	}

	/**
	 * The flags the server answers with, or null if the client offered none.
	 */
	@Nullable
	public String getAcceptedFlags() {
		if (offeredFlags == null) {
			return null;
		}
		String[] flags = offeredFlags.split(",");
		StringBuilder accepted = new StringBuilder();
		for (int i = 0; i < flags.length; i++) {
			accepted.append(i == 0 ? "" : ",").append('0');
		}
		return accepted.toString();
	}

	/**
	 * Adds the server's answer to the response header.
	 */
	public void updateHeader(@NotNull HTTPHeader header) {
		String accepted = getAcceptedFlags();
		if (accepted != null) {
			header.set(NEGOTIATION_FLAGS_HEADER, accepted);
		}
	}
}
