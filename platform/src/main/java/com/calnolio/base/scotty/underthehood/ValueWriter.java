package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.collection.map.RMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the values of a message one after the other; a {@link ValueReader} reads them back in the same order.
 * Collections are written as their size followed by their elements, each written by the given element writer.
 */
public abstract class ValueWriter {

	/**
	 * Writes an element of a collection.
	 */
	@FunctionalInterface
	public interface ElementWriter<E> {

		void write(@NotNull ValueWriter out, E element) throws Exception;
	}

	protected ValueWriter() {
	}

	/**
	 * Appends one value (null, a string, a number, a boolean or a beamable object) to the message.
	 */
	protected abstract void writeValue(@Nullable Object value);

	public ValueWriter writeString(@Nullable String value) {
		writeValue(value);
		return this;
	}

	public ValueWriter writeInt(int value) {
		writeValue(value);
		return this;
	}

	public ValueWriter writeBoolean(boolean value) {
		writeValue(value);
		return this;
	}

	/** Writes a value the reader reads with readBeamableParticle (with its beam info); gives this writer. */
	public ValueWriter writeBeamableParticle(@Nullable Object particle) {
		writeValue(particle);
		return this;
	}

	/** Writes the value and gives this writer, for the next value. */
	public ValueWriter writeBeamable(@Nullable Object beamable) {
		writeValue(beamable);
		return this;
	}

	public <E> void writeBeamable(@NotNull Iterable<? extends E> values, @NotNull ElementWriter<? super E> elementWriter)
			throws Exception {
		int size = 0;
		for (E ignored : values) {
			size++;
		}
		writeInt(size);
		for (E value : values) {
			elementWriter.write(this, value);
		}
	}

	public <K, V> void writeBeamable(@NotNull RMap<K, V> map, @NotNull ElementWriter<? super K> keyWriter,
			@NotNull ElementWriter<? super V> valueWriter) throws Exception {
		writeInt(map.size());
		for (RMap.Entry<K, V> entry : map) {
			keyWriter.write(this, entry.key());
			valueWriter.write(this, entry.value());
		}
	}
}
