package ln.source.api;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A day as scripts see it; {@link #EMPTY} stands for no day. Months count from 1.
 */
public final class Date implements Serializable, Comparable<Date>
{
	public static final Date EMPTY = new Date(null);

	@Nullable
	private final LocalDate day;


	private Date(@Nullable LocalDate day)
	{
		this.day = day;
	}


	public static Date valueOf(int year, int month, int day)
	{
		return new Date(LocalDate.of(year, month, day));
	}


	/** The day of the given date (in the default time zone); null gives {@link #EMPTY}. */
	public static Date valueOf(@Nullable java.util.Date date)
	{
		if (date == null)
		{
			return EMPTY;
		}
		if (date instanceof java.sql.Date)
		{
			return new Date(((java.sql.Date) date).toLocalDate());
		}
		return new Date(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
	}


	public boolean isEmpty()
	{
		return day == null;
	}


	public int getYear()
	{
		return present().getYear();
	}


	public int getMonth()
	{
		return present().getMonthValue();
	}


	public int getDay()
	{
		return present().getDayOfMonth();
	}


	private LocalDate present()
	{
		if (day == null)
		{
			throw new IllegalStateException("empty date");
		}
		return day;
	}


	/** Empty dates come first. */
	@Override
	public int compareTo(Date o)
	{
		if (day == null || o.day == null)
		{
			return day == null ? (o.day == null ? 0 : -1) : 1;
		}
		return day.compareTo(o.day);
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof Date && Objects.equals(((Date) o).day, day);
	}


	@Override
	public int hashCode()
	{
		return Objects.hashCode(day);
	}


	@Override
	public String toString()
	{
		return day == null ? "" : day.toString();
	}
}
