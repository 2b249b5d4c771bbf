package com.calnolio.lisa.license.legacy.activation;

import com.calnolio.lisa.license.legacy.HardwareInfo;

import org.jetbrains.annotations.NotNull;

/**
 * A request for an activation code: the licence's serial and the hardware it is to run on.
 */
public final class ActivationCodeRequest {

	private final String serial;
	private final HardwareInfo hardwareInfo;

	public ActivationCodeRequest(@NotNull String serial, @NotNull HardwareInfo hardwareInfo) {
		this.serial = serial;
		this.hardwareInfo = hardwareInfo;
	}

	@NotNull
	public String getSerial() {
		return serial;
	}

	@NotNull
	public HardwareInfo getHardwareInfo() {
		return hardwareInfo;
	}

	@Override
	public String toString() {
		return "ActivationCodeRequest[" + serial + "]";
	}
}
