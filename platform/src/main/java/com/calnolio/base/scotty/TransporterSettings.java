package com.calnolio.base.scotty;

/**
 * How Scotty writes beamed objects: the version of the format and its encoding.
 */
public final class TransporterSettings {

	private TransporterSettings() {
	}

	public enum Version {
		V9
	}

	public enum Encoding {
		BINARY
	}
}
