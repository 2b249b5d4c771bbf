package com.calnolio.base.scotty.underthehood;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a beamable type is written and read: its super class, its fields in the order they are
 * written, the reading constructor and the writer.
 */
public final class BeamableDef<T> {

	/** Makes the object from the values its writer wrote. */
	@FunctionalInterface
	public interface Reader<T> {
		T read(@NotNull BeamableObjectReader reader) throws IOException;
	}

	/** Writes the object's field values in the order of the fields. */
	@FunctionalInterface
	public interface Writer {
		void write(@NotNull Object beamable, @NotNull ValueWriter writer) throws IOException;
	}

	/** A field: its flags, its name and its type (a class or one of {@link Types}). */
	public static final class Field {
		private final int flags;
		private final String name;
		private final Object type;

		Field(int flags, String name, Object type) {
			this.flags = flags;
			this.name = name;
			this.type = type;
		}

		public int getFlags() {
			return flags;
		}

		@NotNull
		public String getName() {
			return name;
		}

		@NotNull
		public Object getType() {
			return type;
		}
	}

	private final BeamInfo<T> beamInfo;
	private final String name;
	@Nullable
	private BeamId superClass;
	private final List<Field> fields = new ArrayList<>();
	@Nullable
	private Reader<T> reader;
	@Nullable
	private Writer writer;

	BeamableDef(@NotNull BeamInfo<T> beamInfo, @NotNull String name) {
		this.beamInfo = Objects.requireNonNull(beamInfo);
		this.name = Objects.requireNonNull(name);
	}

	@NotNull
	public BeamableDef<T> superClass(@NotNull BeamId superClass) {
		this.superClass = superClass;
		return this;
	}

	@NotNull
	public BeamableDef<T> field(int flags, @NotNull String name, @NotNull Object type) {
		fields.add(new Field(flags, name, type));
		return this;
	}

	@NotNull
	public BeamableDef<T> read(@NotNull Reader<T> reader) {
		this.reader = reader;
		return this;
	}

	@NotNull
	public BeamableDef<T> write(@NotNull Writer writer) {
		this.writer = writer;
		return this;
	}

	@NotNull
	public BeamInfo<T> getBeamInfo() {
		return beamInfo;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@Nullable
	public BeamId getSuperClass() {
		return superClass;
	}

	@NotNull
	public List<Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	/** The index of the field in the written values; -1 for none of that name. */
	public int indexOf(@NotNull String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	/** The object's field values, as its writer writes them. */
	@NotNull
	public List<Object> writeValues(@NotNull T object) throws IOException {
		if (writer == null) {
			throw new IllegalStateException("no writer for " + name);
		}
		List<Object> values = new ArrayList<>();
		writer.write(object, new ValueWriter() {
			@Override
			protected void writeValue(@Nullable Object value) {
				values.add(value);
			}
		});
		return values;
	}

	/** The object made from field values its writer wrote. */
	@NotNull
	public T readValues(@NotNull List<?> values) throws IOException {
		if (reader == null) {
			throw new IllegalStateException("no reader for " + name);
		}
		return reader.read(new BeamableObjectReader(this, values));
	}
}
