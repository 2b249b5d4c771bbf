package com.calnolio.lisa.widgets.table;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kind of value a table cell holds; it decides how pasted or typed text becomes a value.
 */
public class LNTableCellType {

	/** Turns a value, e.g. pasted text, into the value the cell holds. */
	public interface ValueConverter {
		@Nullable
		Object convertValue(@Nullable Object value);
	}

	private static final ValueConverter STRING_CONVERTER = value -> value == null ? null : value.toString();

	/** Text is read as a whole number; a decimal is rounded, anything else gives 0. */
	private static final ValueConverter INTEGER_CONVERTER = value -> {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = value == null ? "" : value.toString().trim();
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			try {
				return Math.round(Double.parseDouble(text.replace(',', '.')));
			} catch (NumberFormatException notANumber) {
				return 0L;
			}
		}
	};

	/** Text is read as a decimal number, with ',' or '.' as separator; anything else gives null. */
	private static final ValueConverter DOUBLE_CONVERTER = value -> {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value == null) {
			return null;
		}
		try {
			return Double.parseDouble(value.toString().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	};

	public static final LNTableCellType STRING_CELL_TYPE = new LNTableCellType("string", STRING_CONVERTER, true);
	public static final LNTableCellType INTEGER_CELL_TYPE = new LNTableCellType("integer", INTEGER_CONVERTER, true);
	public static final LNTableCellType DOUBLE_CELL_TYPE = new LNTableCellType("double", DOUBLE_CONVERTER, true);
	/** Cells of this type take part in neither copy nor paste. */
	public static final LNTableCellType NO_COPY_PASTE_SUPPORTED = new LNTableCellType("noCopyPaste", STRING_CONVERTER, false);

	/** Text "true"/"x"/"1" (any case) is read as true, anything else as false. */
	public static final LNTableCellType BOOLEAN_CELL_TYPE = new LNTableCellType("boolean", value -> {
		if (value instanceof Boolean) {
			return value;
		}
		String text = value == null ? "" : value.toString().trim().toLowerCase();
		return text.equals("true") || text.equals("x") || text.equals("1");
	}, true);
	/** Cells holding data values; pasted text stays text. */
	public static final LNTableCellType DATA_TYPE_CELL_TYPE = new LNTableCellType("dataType", STRING_CONVERTER, true);
	public static final LNTableCellType FORMATTED_NUMBER_CELL_TYPE_TWO_DIGITS = new LNTableCellType("formattedNumber2", DOUBLE_CONVERTER, true);
	public static final LNTableCellType FORMATTED_NUMBER_CELL_TYPE_FIVE_DIGITS = new LNTableCellType("formattedNumber5", DOUBLE_CONVERTER, true);

	private static final java.util.concurrent.atomic.AtomicLong UNIQUE_KEYS = new java.util.concurrent.atomic.AtomicLong();

	/** A cell type equal to no other, so values are only copied between cells of this very type. */
	public static LNTableCellType createUnique() {
		return new LNTableCellType("unique" + UNIQUE_KEYS.incrementAndGet(), STRING_CONVERTER, true);
	}

	private final String key;
	private final ValueConverter valueConverter;
	private final boolean copyPasteSupported;

	/** A text cell type under its own key. */
	public LNTableCellType(@NotNull String key) {
		this(key, STRING_CONVERTER, true);
	}

	protected LNTableCellType(@NotNull String key, @NotNull ValueConverter valueConverter, boolean copyPasteSupported) {
		this.key = key;
		this.valueConverter = valueConverter;
		this.copyPasteSupported = copyPasteSupported;
	}

	@NotNull
	public String getKey() {
		return key;
	}

	@NotNull
	public ValueConverter getValueConverter() {
		return valueConverter;
	}

	public boolean isCopyPasteSupported() {
		return copyPasteSupported;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LNTableCellType && key.equals(((LNTableCellType) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}

	@Override
	public String toString() {
		return key;
	}
}
