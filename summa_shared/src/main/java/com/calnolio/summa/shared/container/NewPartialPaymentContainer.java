/*
 * Mutable holder for one partial payment, a percentage paired with a relative month, exchanged as
 * a DataContainer. The no-argument constructor leaves the percentage at 0.0 and the month null
 * until the setters fill them.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.lisa.time.RelativeMonth;
import com.calnolio.sarah.shared.datamodel.DataContainer;

import ln.base_log.Logger;

public class NewPartialPaymentContainer implements DataContainer
{
	private double percentage;
	private RelativeMonth relativeMonth;

	public NewPartialPaymentContainer()
	{
	}

	public NewPartialPaymentContainer(double percentage, RelativeMonth relativeMonth)
	{
		this.percentage = percentage;
		this.relativeMonth = relativeMonth;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public RelativeMonth getRelativeMonth()
	{
		return relativeMonth;
	}

	public void setRelativeMonth(RelativeMonth relativeMonth)
	{
		this.relativeMonth = relativeMonth;
	}

	/**
	 * The copy is a new container but shares the same RelativeMonth reference.
	 */
	@Override
	public Object clone()
	{
		return new NewPartialPaymentContainer(percentage, relativeMonth);
	}

	public Class getServerClass()
	{
		try
		{
			return Class.forName("");
		}
		catch (ClassNotFoundException e)
		{
			Logger.fatal(e);
			return null;
		}
	}
}
