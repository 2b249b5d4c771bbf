package calnolio.api.dashboard.fidataaccess.engines.externalbooking;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of columns an {@link ExternalBookingBuilder} fills. Columns are told apart by identity,
 * so two columns may share a label.
 */
public final class BookingBuilderColumnUtil
{
	public static final byte ALIGN_CENTER = 1;
	public static final byte ALIGN_RIGHT = 2;
	public static final byte ALIGN_LEFT = 3;


	private BookingBuilderColumnUtil()
	{
	}


	public abstract static class Column
	{
		private final String key;
		private Data label;
		private final byte alignment;


		/** A column whose key is its label as shown. */
		protected Column(@NotNull Data label, byte alignment)
		{
			this(DisplayDataFormatContextManager.toDisplayString(label), label, alignment);
		}


		/** The key tells columns apart where a builder keeps them by key. */
		protected Column(@NotNull String key, @NotNull Data label, byte alignment)
		{
			this.key = key;
			this.label = label;
			this.alignment = alignment;
		}


		@NotNull
		public String getKey()
		{
			return key;
		}


		/** Shows the column under another label; its key stays. */
		public void rename(@NotNull Data newLabel)
		{
			label = newLabel;
		}


		@NotNull
		public Data getLabel()
		{
			return label;
		}


		/** One of ALIGN_CENTER, ALIGN_RIGHT, ALIGN_LEFT. */
		public byte getAlignment()
		{
			return alignment;
		}


		@Override
		public String toString()
		{
			return String.valueOf(label);
		}
	}

	public static class StringColumn extends Column
	{
		public StringColumn(@NotNull Data label, byte alignment)
		{
			super(label, alignment);
		}


		public StringColumn(@NotNull String key, @NotNull Data label, byte alignment)
		{
			super(key, label, alignment);
		}
	}

	/** A column of amounts, right-aligned. */
	public static class NumberValueColumn extends Column
	{
		public NumberValueColumn(@NotNull Data label)
		{
			super(label, ALIGN_RIGHT);
		}


		public NumberValueColumn(@NotNull String key, @NotNull Data label)
		{
			super(key, label, ALIGN_RIGHT);
		}
	}

	/** A column of days, centred. */
	public static class DayColumn extends Column
	{
		public DayColumn(@NotNull Data label)
		{
			super(label, ALIGN_CENTER);
		}
	}
}
