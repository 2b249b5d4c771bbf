package com.calnolio.base.io.ram;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import com.calnolio.base.collection.list.IByteList;

import org.jetbrains.annotations.NotNull;

/**
 * Bytes held in memory that can be read (as often as wanted).
 */
public final class RRamTunnel {

	private final IByteList bytes;

	RRamTunnel(@NotNull IByteList bytes) {
		this.bytes = bytes;
	}

	public int size() {
		return bytes.size();
	}

	/** A stream reading the bytes from the start. */
	@NotNull
	public InputStream openInputStream() {
		return new ByteArrayInputStream(bytes.toArray());
	}
}
