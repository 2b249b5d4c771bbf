package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.map.IMapBuilder;
import com.calnolio.base.collection.set.ISetBuilder;
import com.calnolio.base.scotty.BeamInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the values of a message in the order a {@link ValueWriter} wrote them.
 */
public abstract class ValueReader {

	/**
	 * Reads an element of a collection.
	 */
	@FunctionalInterface
	public interface ElementReader<E> {

		E read(@NotNull ValueReader in) throws Exception;
	}

	protected ValueReader() {
	}

	/**
	 * The next value of the message.
	 * @throws IllegalStateException if the message has no further value
	 */
	@Nullable
	protected abstract Object readValue();

	@Nullable
	public String readString() {
		return (String) readValue();
	}

	public int readInt() {
		return ((Number) readValue()).intValue();
	}

	public boolean readBoolean() {
		return (Boolean) readValue();
	}

	@Nullable
	public <T> T readBeamable(@NotNull Class<T> type) {
		return type.cast(readValue());
	}

	@Nullable
	public <T> T readBeamableParticle(@NotNull BeamInfo<T> beamInfo) {
		return beamInfo.type().cast(readValue());
	}

	/**
	 * A value written as absent (null) or present (followed by the value).
	 */
	@Nullable
	public <T> T readNullable(@NotNull ElementReader<T> elementReader) throws Exception {
		return readBoolean() ? elementReader.read(this) : null;
	}

	/**
	 * A list or set written by {@link ValueWriter#writeBeamable(Iterable, ValueWriter.ElementWriter)}; a set type
	 * gives an immutable set, any other type an immutable list.
	 */
	@NotNull
	public <C> C readBeamable(@NotNull Class<C> collectionType, @NotNull ElementReader<?> elementReader) throws Exception {
		int size = readInt();
		if (com.calnolio.base.collection.set.ISet.class.isAssignableFrom(collectionType)) {
			ISetBuilder<Object> set = ISetBuilder.of();
			for (int i = 0; i < size; i++) {
				set.inject(elementReader.read(this));
			}
			return collectionType.cast(set.build());
		}
		IListBuilder<Object> list = IListBuilder.of();
		for (int i = 0; i < size; i++) {
			list.inject(elementReader.read(this));
		}
		return collectionType.cast(list.build());
	}

	/**
	 * A map written by {@link ValueWriter#writeBeamable(com.calnolio.base.collection.map.RMap,
	 * ValueWriter.ElementWriter, ValueWriter.ElementWriter)}, as an immutable map.
	 */
	@NotNull
	public <M> M readBeamable(@NotNull Class<M> mapType, @NotNull ElementReader<?> keyReader,
			@NotNull ElementReader<?> valueReader) throws Exception {
		int size = readInt();
		IMapBuilder<Object, Object> map = IMapBuilder.of();
		for (int i = 0; i < size; i++) {
			Object key = keyReader.read(this);
			map.inject(key, valueReader.read(this));
		}
		return mapType.cast(map.build());
	}
}
