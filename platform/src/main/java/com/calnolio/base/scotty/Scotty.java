package com.calnolio.base.scotty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Beams objects: writes them with their state as bytes and materializes them from the bytes.
 */
public final class Scotty {

	private Scotty() {
	}

	/**
	 * The object as bytes.
	 *
	 * @throws IllegalArgumentException if the object can't be beamed
	 */
	@NotNull
	public static byte[] beam(@NotNull TransporterSettings.Version version, @NotNull TransporterSettings.Encoding encoding,
			@NotNull Object object) {
		if (!(object instanceof Serializable)) {
			throw new IllegalArgumentException("not beamable: " + object.getClass().getName());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("can't beam " + object.getClass().getName(), e);
		}
		return bytes.toByteArray();
	}

	/** A materializer of the graph beamed into the tunnel's bytes (without a reference handler). */
	@NotNull
	public static SafeMaterializer<?> newMaterializer(@NotNull com.calnolio.base.io.ram.RRamTunnel tunnel) {
		return new SafeMaterializer<>(tunnel, MaterializerSettings.of());
	}

	/**
	 * The object the bytes were beamed from.
	 *
	 * @throws IOException if the bytes can't be read or hold no object of the type
	 */
	@NotNull
	public static <T> T materialize(@NotNull byte[] bytes, @NotNull Class<T> type) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			Object object = in.readObject();
			if (!type.isInstance(object)) {
				throw new IOException("beamed object is no " + type.getName());
			}
			return type.cast(object);
		} catch (ClassNotFoundException e) {
			throw new IOException("can't materialize a " + type.getName(), e);
		}
	}
}
