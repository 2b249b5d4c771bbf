/*
 * Base for period form blocks and home of the row types they use. TooltipData keeps a tooltip text
 * per period. LongRowData adds month-keyed values stored as scaled longs, and it reads and writes
 * whole periods by either spreading a total across the months or copying one value into each.
 * DoubleRowData keeps plain doubles per month. The Default variants wrap a ParameterData, so a row
 * also carries its label and references, and their checkFor clears the profit center on request.
 */
package com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_util.Util;

public abstract class AbstractPeriodFormBlockData implements PeriodFormBlockData {

	/**
	 * Picks the help id by node type. An accounting area gives the accounting id, a consolidation
	 * area gives the consolidation id, and any other node, null included, gives null.
	 */
	static HelpID chooseHelpID(HelpID consolidationHelpID, HelpID accountingHelpID,
			FinancialAreaTreeDataNode accountingAreaTreeDataNode) {
		if (accountingAreaTreeDataNode instanceof AccountingAreaTreeDataNode) {
			return accountingHelpID;
		}
		if (accountingAreaTreeDataNode instanceof ConsolidationAreaTreeDataNode) {
			return consolidationHelpID;
		}
		return null;
	}

	private String title;

	public String getTitle() {
		return title;
	}

	public boolean setTitle(String title) {
		if (Util.equals(this.title, title))
			return false;
		this.title = title;
		return true;
	}

	@Override
	public String getDescription() {
		return null;
	}

	public static class TooltipData implements Serializable {
		private Map<Period, String> tooltips = new HashMap<>();

		/**
		 * Returns whether the map changed. A null text removes the entry and reports true only if
		 * one existed. Otherwise put returns the previous text, and if that text is equal there
		 * was no change.
		 */
		public boolean setTooltip(Period period, String tooltip) {
			if (tooltip == null) {
				return tooltips.remove(period) != null;
			} else {
				return !tooltip.equals(tooltips.put(period, tooltip));
			}
		}

		public String getTooltip(Period period) {
			return tooltips.get(period);
		}

		public Map<Period, String> getPeriodToTooltipMap() {
			return tooltips;
		}

		public boolean isEmpty() {
			return tooltips.isEmpty();
		}
	}

	/**
	 * Row for form block data based on longs
	 */
	public static class LongRowData extends TooltipData {

		/**
		 * Values are fixed-point: each long holds the amount times ten to the power of the
		 * decimal-digit count. A missing month reads as 0. Without storeAll a 0 is never stored,
		 * so the map holds only non-zero months.
		 */
		private Map<Month, Long> monthToValue;
		/**
		 * storeAll causes the 0-value months not to be removed from the map
		 */
		private boolean storeAll;

		public boolean isStoreAll() {
			return storeAll;
		}

		public void setStoreAll(boolean storeAll) {
			this.storeAll = storeAll;
		}

		public LongRowData(boolean storeAll) {
			monthToValue = new HashMap<>();
			this.storeAll = storeAll;
		}

		/**
		 * Divides the long by 10^decimalDigits, so with 2 digits a stored 12345 reads as 123.45.
		 */
		public double getDoubleValue(Period period, int decimalDigits, boolean spreadOverMonths) {
			return 1d * getValue(period, spreadOverMonths) / Math.pow(10d, decimalDigits);
		}

		/**
		 * Scales by 10^decimalDigits and rounds to the nearest long, so 12.34 with 2 digits is
		 * stored as 1234.
		 */
		public boolean setDoubleValue(Period period, double doubleValue, int decimalDigits, boolean spreadOverMonths) {
			return setValue(period, Math.round(doubleValue * Math.pow(10d, decimalDigits)), spreadOverMonths);
		}

		/**
		 * With spreading, the period's value is the sum of its months. Without it only the last
		 * month counts, which matches setValue writing the same value into every month.
		 */
		public long getValue(Period period, boolean spreadOverMonths) {
			if (spreadOverMonths) {
				long result = 0;
				for (Month m : period.toMonthRange()) {
					result += getValue(m);
				}
				return result;
			}

			return getValue(period.getLastMonth());
		}

		public boolean setValue(Period period, long value, boolean spreadOverMonths) {
			boolean result = false;

			// A zero target is never spread. The else branch writes 0 into every month, which
			// clears them all unless storeAll is set.
			boolean shouldSpreadOverMonths = value != 0 && spreadOverMonths;

			Month[] months = period.toMonthRange().toArray();
			if (shouldSpreadOverMonths) {
				double total = (double) getValue(period, true);
				// With no existing values the target is split evenly. For example, 100 over three
				// months gives 33, 33 and 34, because the last month takes whatever rounding left
				// over.
				if (total == 0) {
					long partialResult = value;
					long singlePart = Math.round((double) partialResult / months.length);
					for (int i = 0; i < months.length; i++) {
						partialResult -= singlePart;
						if (i == months.length - 1)
							singlePart += partialResult;
						// setValue is called before ||, so every month is written even after an
						// earlier month has reported a change.
						result = setValue(months[i], singlePart) || result;
					}
				} else {
					// Otherwise each month keeps its share of the current total. Months of 10, 20
					// and 30 set to 120 become 20, 40 and 60, and the last month again absorbs any
					// rounding difference so the months sum to the value.
					long partialResult = value;
					for (int i = 0; i < months.length; i++) {
						long singlePart = Math.round(value * (double) getValue(months[i]) / total);
						partialResult -= singlePart;
						if (i == months.length - 1)
							singlePart += partialResult;
						result = setValue(months[i], singlePart) || result;
					}
				}
			} else {
				// Without spreading every month receives the full value, so a three-month period
				// set to 50 stores 50 in each month.
				for (Month m : months)
					result = setValue(m, value) || result;
			}

			return result;
		}

		public boolean containsValue(Month month) {
			return monthToValue.containsKey(month);
		}

		public double getDoubleValue(Month month, int decimalDigits) {
			return 1d * getValue(month) / Math.pow(10d, decimalDigits);
		}

		public boolean setDoubleValue(Month month, double doubleValue, int decimalDigits) {
			return setValue(month, Math.round(doubleValue * Math.pow(10d, decimalDigits)));
		}

		public long getValue(Month month) {
			Long longValue = monthToValue.get(month);
			if (longValue == null)
				return 0;

			return longValue.longValue();
		}

		/**
		 * Returns true only when the stored state changes. A new 0 on an unset month is skipped
		 * unless storeAll is set, and writing 0 without storeAll removes the entry instead of
		 * storing it.
		 */
		public boolean setValue(Month month, long value) {
			Long oldValue = monthToValue.get(month);
			if (oldValue == null) {
				if (!storeAll && value == 0)
					return false;
			} else {
				if (oldValue.longValue() == value)
					return false;
			}

			if (value == 0 && !storeAll)
				monthToValue.remove(month);
			else
				monthToValue.put(month, Long.valueOf(value));
			return true;
		}

		public Map<Month, Long> getMonthToValueMap() {
			return CollectionUtil.unmodifiableMap(monthToValue);
		}

		/**
		 * Drops every month outside the new time-level range, then empties the map when
		 * clearAllValues is set, keeping the tooltips. Only DefaultLongRowData acts on the
		 * profit-center flag. Returns true if anything was removed or a clear was requested.
		 */
		public boolean checkFor(MonthRange newTimeLevelRange, boolean removeUnspecifiedProfitCenters, boolean clearAllValues) {
			boolean result = false;
			// Months are removed through the iterator so the key set can shrink while it is being
			// walked.
			for (Iterator<Month> monthIterator = monthToValue.keySet().iterator(); monthIterator.hasNext();) {
				Month month = monthIterator.next();
				if (!newTimeLevelRange.contains(month)) {
					monthIterator.remove();
					result = true;
				}
			}

			if (clearAllValues) {
				clearValues();
				result = true;
			}

			return result;
		}

		@Override
		public boolean isEmpty() {
			return super.isEmpty() && monthToValue.isEmpty();
		}

		public void clearValues() {
			monthToValue.clear();
		}
	}

	public static class DefaultLongRowData extends LongRowData {
		private ParameterData parameterData;

		public DefaultLongRowData() {
			this(false);
		}

		public DefaultLongRowData(boolean storeAll) {
			super(storeAll);
			parameterData = new ParameterData();
		}

		/**
		 * Consolidatable tree elements go into the profit-center slot. Any other view, null
		 * included, becomes the value holder.
		 */
		public boolean setIdentifiableView(IdentifiableView view) {
			if (view instanceof ConsolidatableElementTreeDataNode) {
				return setProfitCenter(view);
			} else {
				return setValueHolder(view);
			}
		}

		public IdentifiableView getIdentifiableView(boolean isProfitCenterView) {
			if (isProfitCenterView) {
				return getProfitCenter();
			} else {
				return getValueHolder();
			}
		}

		public String getLabel() {
			return parameterData.getLabel();
		}

		public boolean setLabel(String text) {
			return parameterData.setLabel(text);
		}

		public IdentifiableView getValueHolder() {
			return parameterData.getValueHolder();
		}

		public boolean setValueHolder(IdentifiableView valueHolder) {
			return parameterData.setValueHolder(valueHolder);
		}

		public IdentifiableView getProfitCenter() {
			return parameterData.getProfitCenter();
		}

		public boolean setProfitCenter(IdentifiableView profitCenter) {
			return parameterData.setProfitCenter(profitCenter);
		}

		public IdentifiableView getTransactionType() {
			return parameterData.getTransactionType();
		}

		public boolean setTransactionType(IdentifiableView transactionType) {
			return parameterData.setTransactionType(transactionType);
		}

		public IdentifiableView getLegalEntityPartner() {
			return parameterData.getLegalEntityPartner();
		}

		public boolean setLegalEntityPartner(IdentifiableView legalEntityPartner) {
			return parameterData.setLegalEntityPartner(legalEntityPartner);
		}

		/**
		 * After the value clean-up, removeUnspecifiedProfitCenters clears the profit center. This
		 * counts as a change only if a profit center was set.
		 */
		public boolean checkFor(MonthRange newTimeLevelRange, boolean removeUnspecifiedProfitCenters, boolean clearAllValues) {
			boolean result = super.checkFor(newTimeLevelRange, removeUnspecifiedProfitCenters, clearAllValues);
			if (removeUnspecifiedProfitCenters) {
				result = setProfitCenter(null) || result;
			}
			return result;
		}

		public ParameterData getParameterData() {
			return parameterData;
		}

		public boolean isEmpty() {
			return super.isEmpty() && parameterData.isEmpty();
		}

	}

	/**
	 * Row for form block data based on doubles
	 */

	public static class DoubleRowData extends TooltipData {

		private Map<Month, Double> monthToValue;

		public DoubleRowData() {
			monthToValue = new HashMap<>();
		}

		public double getValue(Month month) {
			Double longValue = monthToValue.get(month);
			if (longValue == null)
				return 0;

			return longValue.doubleValue();
		}

		/**
		 * There is no storeAll here: a 0 is never stored, and setting one removes the month.
		 * Because the old value comes from getValue, writing 0 to a missing month reports no
		 * change.
		 */
		public boolean setValue(Month month, double value) {
			double oldValue = getValue(month);
			if (oldValue == value)
				return false;

			if (value == 0)
				monthToValue.remove(month);
			else
				monthToValue.put(month, Double.valueOf(value));

			return true;
		}

		public Map<Month, Double> getMonthToValueMap() {
			return CollectionUtil.unmodifiableMap(monthToValue);
		}

		/**
		 * Same clean-up as in LongRowData: months outside the new range are dropped and everything
		 * is cleared on request. DefaultDoubleRowData handles the profit-center flag.
		 */
		public boolean checkFor(MonthRange newTimeLevelRange, boolean removeUnspecifiedProfitCenters, boolean clearAllValues) {
			boolean result = false;
			for (Iterator<Month> monthIterator = monthToValue.keySet().iterator(); monthIterator.hasNext();) {
				Month month = monthIterator.next();
				if (!newTimeLevelRange.contains(month)) {
					monthIterator.remove();
					result = true;
				}
			}

			if (clearAllValues) {
				monthToValue.clear();
				result = true;
			}

			return result;
		}

		@Override
		public boolean isEmpty() {
			return super.isEmpty() && monthToValue.isEmpty();
		}

	}

	public static class DefaultDoubleRowData extends DoubleRowData {

		private ParameterData parameterData;

		public DefaultDoubleRowData() {
			super();
			parameterData = new ParameterData();
		}

		public String getLabel() {
			return parameterData.getLabel();
		}

		public boolean setLabel(String text) {
			return parameterData.setLabel(text);
		}

		public IdentifiableView getValueHolder() {
			return parameterData.getValueHolder();
		}

		public boolean setIdentifiableView(IdentifiableView view) {
			if (view instanceof ConsolidatableElementTreeDataNode) {
				return setProfitCenter(view);
			} else {
				return setValueHolder(view);
			}
		}

		public boolean setValueHolder(IdentifiableView valueHolder) {
			return parameterData.setValueHolder(valueHolder);
		}

		public IdentifiableView getProfitCenter() {
			return parameterData.getProfitCenter();
		}

		public boolean setProfitCenter(IdentifiableView profitCenter) {
			return parameterData.setProfitCenter(profitCenter);
		}

		public IdentifiableView getTransactionType() {
			return parameterData.getTransactionType();
		}

		public boolean setTransactionType(IdentifiableView transactionType) {
			return parameterData.setTransactionType(transactionType);
		}

		public IdentifiableView getLegalEntityPartner() {
			return parameterData.getLegalEntityPartner();
		}

		public boolean setLegalEntityPartner(IdentifiableView legalEntityPartner) {
			return parameterData.setLegalEntityPartner(legalEntityPartner);
		}

		public ParameterData getParameterData() {
			return parameterData;
		}

		/**
		 * Clears the profit center on request after the value clean-up, and the setter's result
		 * counts as a change.
		 */
		public boolean checkFor(MonthRange newTimeLevelRange, boolean removeUnspecifiedProfitCenters, boolean clearAllValues) {
			boolean result = super.checkFor(newTimeLevelRange, removeUnspecifiedProfitCenters, clearAllValues);
			if (removeUnspecifiedProfitCenters) {
				result = setProfitCenter(null) || result;
			}
			return result;
		}

		@Override
		public boolean isEmpty() {
			return super.isEmpty() && parameterData.isEmpty();
		}

	}

}
