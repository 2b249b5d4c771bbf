/*
 * Supplies the credit calculation with its inputs by reading a PanelModel's values under fixed
 * property keys and converting them to the types CreditBECalculationData asks for. The model is
 * only set in addListeners, so that method must run before any getter is called. addListeners also
 * attaches one listener to each key a getter reads, so any input edit triggers a new calculation;
 * a new getter needs a matching registration there. Month lookups pick the first element in list
 * order that ends at or after the month, and the daily-value getters collect the elements dated
 * inside the month.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationData;
import com.calnolio.summa.shared.container.businessevent.credit.DateAmountPercentElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestRateAndPaymentElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RunningRateDataContainer;

import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;

final class PanelModelCalculationData implements CreditBECalculationData
{
	/**
	 * Null until addListeners runs; every getter dereferences it.
	 */
	private PanelModel model;

	
	
	/**
	 * Getters cast and unbox the model value, so a missing boolean, byte or number throws
	 * NullPointerException, and a value of another type throws ClassCastException.
	 */
	public byte getAmortizationType()
	{
		return (Byte)model.get("amortizationType");
	}
	public long getCreditAmount()
	{
		return ((FormattedNumber)model.get("creditAmount")).longValue();
	}
	public long getRemainderDebtAmount()
	{
		return ((FormattedNumber)model.get("remainderDebtAmount")).longValue();
	}
	public boolean isRemainderAmortizationEnabled()
	{
		return (Boolean)model.get("remainderAmortizationEnabled");
	}
	
	
	public Date getStartDay()
	{
		return (Date)model.get("startDay");
	}
	/**
	 * Unlike the byte and boolean getters, this returns the boxed Integer, so a missing month
	 * count comes back as null instead of failing here.
	 */
	public Integer getMonthCount()
	{
		return (Integer)model.get("monthCount");
	}
	public byte getInterestCalculationMethod()
	{
		return (Byte)model.get("interestCalculationMethod");
	}
	
	public boolean addInterestsToRemainingDebt()
	{
		return (Boolean)model.get("rrAddInterestToRemainingDebt");
	}
	public byte getValueCalculationBase()
	{
		return (Byte)model.get("rrValueCalcBase");
	}
	/**
	 * Returns the first element whose end month minus the queried month is zero or more. With end
	 * months March, June and December, an April query skips March (difference -1) and returns June
	 * (difference 2). Each element thus covers the months up to its end month that no earlier
	 * element covers.
	 */
	@SuppressWarnings("unchecked")
	public RateElementContainer getRateElementContainer(Month month)
	{
		List<RateElementContainer> elementContainers = (List<RateElementContainer>)model.get("rrRateElements");
		for (int i = 0; i < elementContainers.size(); ++i)
		{
			RateElementContainer element = elementContainers.get(i);
			if (element.getEndMonth().subtract(month) >= 0)
			{
				return element;
			}
		}
		// Reached when the list is empty or every element ends before the month, for example for a
		// month after the last element's end.
		throw new IllegalArgumentException("No Container found for: " + month);
	}
	/**
	 * Derives a container's start from its neighbour. The first starts in the month of the
	 * credit's start day, and any later one starts in the month after its predecessor's end month,
	 * so a predecessor ending in June gives July.
	 */
	@SuppressWarnings("unchecked")
	public Month getStartMonthOfRateElementContainer(RateElementContainer rateContainer)
	{
		List<RateElementContainer> elementContainers = (List<RateElementContainer>)model.get("rrRateElements");
		// indexOf compares with equals, and a container not in the list is rejected with an
		// exception.
		int index = elementContainers.indexOf(rateContainer);
		if (index == -1)
		{
			throw new IllegalArgumentException("snh: RateElementContainer not found in list");
		}
		else if (index == 0)
		{
			return LisaTimeUtil.dateToLisaDay(getStartDay()).toMonth();
		}
		else
		{
			return elementContainers.get(index - 1).getEndMonth().createMonth(1);
		}
	}
	/**
	 * Applies the same first-match rule to the interest elements and returns the stored percentage
	 * as a double, without dividing by 100.
	 */
	@SuppressWarnings("unchecked")
	public double getInterestRate(Month month)
	{
		List<InterestElementContainer> elementContainers = (List<InterestElementContainer>)
			model.get("rrInterestElements");
		for (int i = 0; i < elementContainers.size(); ++i)
		{
			InterestElementContainer element = elementContainers.get(i);
			if (element.getEndMonth().subtract(month) >= 0)
			{
				return element.getInterestInPercent().doubleValue();
			}
		}
		throw new IllegalArgumentException("No Container found for: " + month);
	}
	public boolean isInterestsDistributeExpenses()
	{
		return (Boolean)model.get("rrShowInterestCostsInEveryMonth");
	}
	
	
	
	public boolean isCommitmentInterestEnabled()
	{
		return (Boolean)model.get("commitmentInterestEnabled");
	}
	public boolean isFeesEnabled()
	{
		return (Boolean)model.get("feesEnabled");
	}
	public boolean isUnscheduledRepaymentEnabled()
	{
		return (Boolean)model.get("unscheduledRepaymentEnabled");
	}
	public boolean isSubsequentBorrowingEnabled()
	{
		return (Boolean)model.get("subsequentBorrowingEnabled");
	}

	
	
	/**
	 * The range runs from the stored commitment interest start day to the stored end day.
	 */
	public DateInterval getCommitmentInterestRange()
	{
		return DateInterval.valueOf((Date)model.get("ciStartDay"), (Date)model.get("ciEndDay"));
	}
	/**
	 * The same first-match rule over the commitment interest elements, with the same exception
	 * when no element ends at or after the month.
	 */
	@SuppressWarnings("unchecked")
	public InterestRateAndPaymentElementContainer getCommitmentInterestElementContainer(Month month)
	{
		List<InterestRateAndPaymentElementContainer> elementContainers = (List<InterestRateAndPaymentElementContainer>)
			model.get("ciInterestPaymentElements");
		for (int i = 0; i < elementContainers.size(); ++i)
		{
			InterestRateAndPaymentElementContainer element = elementContainers.get(i);
			if (element.getEndMonth().subtract(month) >= 0)
			{
				return element;
			}
		}
		throw new IllegalArgumentException("No Container found for: " + month);
	}
	public long getCommitmentInterestBaseValue()
	{
		return ((FormattedNumber)model.get("ciValueCalcBaseAmount")).longValue();
	}
	public boolean isCommitmentInterestsDistributeExpenses()
	{
		return (Boolean)model.get("ciShowInterestCostsInEveryMonth");
	}
	
	
	/**
	 * Collects only elements whose day falls inside the month, keyed by that day. A month with
	 * none yields an empty DailyValues, never null.
	 */
	@SuppressWarnings("unchecked")
	public DailyValues getUnscheduledRepayments(Month month)
	{
		DailyValues values = new DailyValues();
		List<DateAmountPercentElementContainer> elements = (List<DateAmountPercentElementContainer>)
			model.get("urUnscheduledAmortizationElements");
		
		for (int i = 0; i < elements.size(); ++i)
		{
			DateAmountPercentElementContainer element = elements.get(i);
			Date date = element.getDay();
			if (month.contains(LisaTimeUtil.dateToLisaDay(date)))
			{
				values.addValue(date, element.getAmount().longValue());
			}
		}
		return values;
	}
	/**
	 * The same filtering as getUnscheduledRepayments, over the subsequent borrowing elements.
	 */
	@SuppressWarnings("unchecked")
	public DailyValues getSubsequentBorrowings(Month month)
	{
		DailyValues values = new DailyValues();
		List<DateAmountPercentElementContainer> elements = (List<DateAmountPercentElementContainer>)
			model.get("ssSubsequentBorrowingElements");
		
		for (int i = 0; i < elements.size(); ++i)
		{
			DateAmountPercentElementContainer element = elements.get(i);
			Date date = element.getDay();
			if (month.contains(LisaTimeUtil.dateToLisaDay(date)))
			{
				values.addValue(date, element.getAmount().longValue());
			}
		}
		return values;
	}
	/**
	 * The same filtering again, over the fee elements.
	 */
	@SuppressWarnings("unchecked")
	public DailyValues getFees(Month month)
	{
		DailyValues values = new DailyValues();
		List<DateAmountPercentElementContainer> elements = (List<DateAmountPercentElementContainer>)
			model.get("fFeeElements");
		
		for (int i = 0; i < elements.size(); ++i)
		{
			DateAmountPercentElementContainer element = elements.get(i);
			Date date = element.getDay();
			if (month.contains(LisaTimeUtil.dateToLisaDay(date)))
			{
				values.addValue(date, element.getAmount().longValue());
			}
		}
		return values;
	}
	public boolean isFeesDistributeExpenses()
	{
		return (Boolean)model.get("fExpenseVisualisation");
	}
	/**
	 * The repayment day is derived from the month and the integer stored under
	 * rrAmortizationValidation, using RunningRateDataContainer.
	 */
	public Date getDayOfRepayment(Month m)
	{
		return RunningRateDataContainer.getDayOfRepayment(m, ((Integer)model.get("rrAmortizationValidation")));
	}
	public boolean addFeesToRemainingDebt()
	{
		return (Boolean)model.get("fAddFeesToRemainder");
	}
	
	
	
	/**
	 * The model is assigned before any listener is registered, so a listener that recalculates at
	 * once finds the getters usable. The same listener is attached to 27 keys, and each edited key
	 * fires its own change event.
	 */
	void addListeners(PanelModel model, PropertyChangeListener calcValuesChangeListener)
	{
		this.model = model;
		
		// General
		model.getPropertyChangeFacade().addPropertyChangeListener("amortizationType", calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("creditAmount", calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("remainderDebtAmount", calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("remainderAmortizationEnabled",
			calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("startDay", calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("monthCount", calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("interestCalculationMethod", calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("commitmentInterestEnabled", calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("feesEnabled", calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("unscheduledRepaymentEnabled", calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("subsequentBorrowingEnabled", calcValuesChangeListener);
		
		// Running Rate
		model.getPropertyChangeFacade().addPropertyChangeListener("rrAddInterestToRemainingDebt",
			calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("rrShowInterestCostsInEveryMonth",
			calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("rrValueCalcBase",
			calcValuesChangeListener);
		// The element list keys must be watched as well as the scalar ones, because the month
		// lookups above read these lists on each call.
		model.getPropertyChangeFacade().addPropertyChangeListener("rrRateElements",
			calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("rrInterestElements",
			calcValuesChangeListener);
		// rrAmortizationValidation is read only by getDayOfRepayment, so watching it is what lets
		// a change move the repayment days.
		model.getPropertyChangeFacade().addPropertyChangeListener("rrAmortizationValidation",
			calcValuesChangeListener);
		
		// Commitment Interest
		model.getPropertyChangeFacade().addPropertyChangeListener("ciStartDay",
			calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("ciEndDay",
			calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("ciShowInterestCostsInEveryMonth",
			calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("ciValueCalcBaseAmount",
			calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("ciInterestPaymentElements",
			calcValuesChangeListener);
		
		// Unscheduled Repayments
		model.getPropertyChangeFacade().addPropertyChangeListener("urUnscheduledAmortizationElements",
			calcValuesChangeListener);
		
		// Subsequent Borrowings
		model.getPropertyChangeFacade().addPropertyChangeListener("ssSubsequentBorrowingElements",
			calcValuesChangeListener);
		
		// Fees
		model.getPropertyChangeFacade().addPropertyChangeListener("fAddFeesToRemainder",
			calcValuesChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("fExpenseVisualisation",
			calcValuesChangeListener);
		// fFeeElements feeds getFees, while the two keys above feed addFeesToRemainingDebt and
		// isFeesDistributeExpenses.
		model.getPropertyChangeFacade().addPropertyChangeListener("fFeeElements",
			calcValuesChangeListener);
	}
}
