package com.calnolio.base.scotty.underthehood;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.calnolio.base.scotty.BeamInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the reading constructor of a beamable type the field values its writer wrote.
 */
public final class BeamableObjectReader {

	private final BeamableDef<?> def;
	private final List<Object> values;

	BeamableObjectReader(@NotNull BeamableDef<?> def, @NotNull List<?> values) {
		this.def = def;
		this.values = new ArrayList<>(values);
	}

	/**
	 * A reader of the values from the named field on, in the order they were written.
	 *
	 * @throws IOException if the type has no such field
	 */
	@NotNull
	public ValueReader position(@NotNull String fieldName) throws IOException {
		int index = def.indexOf(fieldName);
		if (index < 0) {
			throw new IOException(def.getName() + " has no field " + fieldName);
		}
		return new ValueReader() {
			private int next = index;

			@Nullable
			@Override
			protected Object readValue() {
				if (next >= values.size()) {
					throw new IllegalStateException("no further value of " + def.getName());
				}
				return values.get(next++);
			}
		};
	}

	/**
	 * Checks that the object made is of the type.
	 *
	 * @throws IOException if it isn't
	 */
	public void validate(@NotNull Object object, @NotNull BeamInfo<?> beamInfo) throws IOException {
		if (!beamInfo.type().isInstance(object)) {
			throw new IOException(object.getClass().getName() + " is no " + beamInfo.type().getName());
		}
	}
}
