package com.calnolio.base.scotty;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.function.Supplier;

import com.calnolio.base.io.ram.RRamTunnel;

import org.jetbrains.annotations.NotNull;

/**
 * Materializes an object graph beamed by {@link Scotty#beam}; each beamable object made is told to
 * the reference handler of the settings, numbered in the order it was made.
 */
public final class SafeMaterializer<T> {

	private final RRamTunnel tunnel;
	private final MaterializerSettings settings;

	SafeMaterializer(@NotNull RRamTunnel tunnel, @NotNull MaterializerSettings settings) {
		this.tunnel = tunnel;
		this.settings = settings;
	}

	@NotNull
	public SafeMaterializer<T> settings(@NotNull MaterializerSettings settings) {
		return new SafeMaterializer<>(tunnel, settings);
	}

	/**
	 * The object graph whose root is of the type.
	 *
	 * @throws IOException if the bytes can't be read, hold no object of the type or the handler refuses an object
	 */
	@NotNull
	public <R> R materializeObjectGraph(@NotNull Class<R> type) throws IOException {
		Supplier<? extends AbstractMaterializerReferenceHandler> supplier = settings.getReferenceHandlerSupplier();
		AbstractMaterializerReferenceHandler handler = supplier == null ? null : supplier.get();
		try (InputStream bytes = tunnel.openInputStream(); HandlingInputStream in = new HandlingInputStream(bytes, handler)) {
			Object root = in.readObject();
			if (in.failure != null) {
				throw in.failure;
			}
			if (!type.isInstance(root)) {
				throw new IOException("beamed object is no " + type.getName());
			}
			return type.cast(root);
		} catch (ClassNotFoundException e) {
			throw new IOException("can't materialize a " + type.getName(), e);
		}
	}

	/** Hands each beamable object read to the handler. */
	private static final class HandlingInputStream extends ObjectInputStream {

		private final AbstractMaterializerReferenceHandler handler;
		private int referenceNum;
		private IOException failure;

		HandlingInputStream(InputStream in, AbstractMaterializerReferenceHandler handler) throws IOException {
			super(in);
			this.handler = handler;
			enableResolveObject(handler != null);
		}

		@Override
		protected Object resolveObject(Object object) {
			if (object instanceof Beamable && failure == null) {
				try {
					handler.injectBeamable((Beamable) object, referenceNum++);
				} catch (IOException e) {
					failure = e;
				}
			}
			return object;
		}
	}
}
