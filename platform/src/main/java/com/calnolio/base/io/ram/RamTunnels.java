package com.calnolio.base.io.ram;

import com.calnolio.base.collection.list.IByteList;

import org.jetbrains.annotations.NotNull;

/**
 * Makes tunnels over bytes in memory.
 */
public final class RamTunnels {

	private RamTunnels() {
	}

	/** A tunnel reading the bytes (which never change). */
	@NotNull
	public static RRamTunnel wrap(@NotNull IByteList bytes) {
		return new RRamTunnel(bytes);
	}
}
