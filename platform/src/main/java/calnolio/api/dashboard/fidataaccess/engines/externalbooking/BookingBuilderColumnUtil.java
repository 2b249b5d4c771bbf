package calnolio.api.dashboard.fidataaccess.engines.externalbooking;

import ln.base_data.Data;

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
		private final Data label;
		private final byte alignment;


		protected Column(@NotNull Data label, byte alignment)
		{
			this.label = label;
			this.alignment = alignment;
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
	}

	/** A column of amounts, right-aligned. */
	public static class NumberValueColumn extends Column
	{
		public NumberValueColumn(@NotNull Data label)
		{
			super(label, ALIGN_RIGHT);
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
