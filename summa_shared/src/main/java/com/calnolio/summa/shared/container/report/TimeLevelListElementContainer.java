package com.calnolio.summa.shared.container.report;

import com.calnolio.lisa.time.MonthRange;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A time level in the list of an export configuration, with the months exported from it.
 */
public class TimeLevelListElementContainer implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long objectID;
	@NotNull
	private MonthRange monthRange;

	public TimeLevelListElementContainer(long objectID, @NotNull MonthRange monthRange)
	{
		this.objectID = objectID;
		this.monthRange = monthRange;
	}

	/** The object id of the time level. */
	public long getObjectID()
	{
		return objectID;
	}

	@NotNull
	public MonthRange getMonthRange()
	{
		return monthRange;
	}

	public void setMonthRange(@NotNull MonthRange monthRange)
	{
		this.monthRange = monthRange;
	}
}
