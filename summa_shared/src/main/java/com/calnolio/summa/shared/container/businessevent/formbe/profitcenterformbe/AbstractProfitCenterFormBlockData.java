package com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.CollectionUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ln.base_util.Util;

/**
 * Provides reusable data structures and methods for use in implementations of
 * {@link ProfitCenterFormBlockData}.
 * 
 */
public abstract class AbstractProfitCenterFormBlockData implements ProfitCenterFormBlockData {
	/****************************************************** DATA */

	/** The block's title. */
	private String title;

	/*********************************************** PUB: basic methods */

	public String getTitle() {
		return title;
	}

	/**
	 * Sets the block's title.
	 * 
	 * @param title the title to use
	 * 
	 * @return <code>true</code> if the title was changed by this operation
	 */
	public boolean setTitle(String title) {
		// Returns false without assigning when the titles compare equal, so callers can use the
		// result as a change flag.
		if (Util.equals(this.title, title)) {
			return false;
		}

		this.title = title;
		return true;
	}

	@Override
	public String getDescription() {
		// Every block returns no description unless a subclass overrides this.
		return null;
	}

	/*********************************************** PUB: Data containers */

	/**
	 * Container for a tooltip value for every profit center in a profit center
	 * form.
	 *
	 */
	public static class TooltipData implements Serializable {
		/**
		 * Covers the different tooltips
		 */
		private Map<Long, String> tooltips = new HashMap<Long, String>();

		/**
		 * A null tooltip removes the entry and reports a change only if one existed. Otherwise put
		 * returns the previous tooltip, so this reports a change when there was none or it
		 * differed.
		 */
		public boolean setTooltip(long profitCenter, String tooltip) {
			if (tooltip == null) {
				return tooltips.remove(profitCenter) != null;
			} else {
				return !tooltip.equals(tooltips.put(profitCenter, tooltip));
			}
		}

		public String getTooltip(long profitCenter) {
			return tooltips.get(profitCenter);
		}

		public Map<Long, String> getProfitCenterToTooltipMap() {
			// Returns the backing map itself, not a copy or view. Writes through it skip
			// setTooltip's change reporting.
			return tooltips;
		}

		public boolean isEmpty() {
			return tooltips.isEmpty();
		}
	}

	/**
	 * Container for a long value for every profit center in a profit center
	 * form, with tooltip.
	 * 
	 * @see DefaultLongRowData
	 */
	public static class LongRowData extends TooltipData {
		/** Covers the different values */
		private Map<Long, Long> values = new HashMap<Long, Long>();

		/**
		 * Decides if all values should be stored in {@link #values}. If this is
		 * <code>false</code>, only values != 0 are stored.
		 */
		private boolean storeAll;

		/**
		 * A new, empty container.
		 */
		public LongRowData(boolean storeAll) {
			this.storeAll = storeAll;
		}

		public boolean isStoreAll() {
			return storeAll;
		}

		/**
		 * Existing entries are not touched. Zeros stored while storeAll was true stay after
		 * switching it to false.
		 */
		public void setStoreAll(boolean storeAll) {
			this.storeAll = storeAll;
		}

		/**
		 * Values are fixed-point. For example, 12345 with 2 decimals gives 123.45. A missing entry
		 * gives 0.0.
		 */
		public double getDoubleValue(long profitCenter, int decimals){
			return 1.0 * getValue(profitCenter) / Math.pow(10.0, decimals);
		}

		public boolean setDoubleValue(long profitCenter, double value, int decimals) {
			// Scales and rounds to the nearest long. For example, 123.456 with 2 decimals stores
			// 12346.
			return setValue(profitCenter, Math.round(value * Math.pow(10.0, decimals)));
		}

		public boolean containsValue(long profitCenter) {
			return values.containsKey(profitCenter);
		}

		/**
		 * A missing entry reads as 0. Use containsValue to tell it apart from an explicitly stored
		 * 0.
		 */
		public long getValue(long profitCenter) {
			Long value = values.get(profitCenter);
			if (value == null) {
				return 0;
			} else {
				return value;
			}
		}

		/**
		 * Removes the value of the given profit center and returns whether
		 * {@link #values} was changed by this operation.
		 */
		public boolean removeValue(long profitCenter) {
			// Reports a change whenever an entry existed, including a stored 0.
			if (!values.containsKey(profitCenter))
				return false;
			values.remove(profitCenter);
			return true;
		}

		/**
		 * When storeAll is false, zero is represented only by a missing entry. oldValue is unboxed
		 * for the comparison, so values are compared numerically.
		 */
		public boolean setValue(long profitCenter, long value) {
			Long oldValue = values.get(profitCenter);
			if (oldValue == null) {
				// a missing value counts as 0, so setting 0 is only a
				// modification if all values are stored
				if (!storeAll && value == 0)
					return false;
			} else if (oldValue == value)
				return false;
			// For example, with storeAll false, setting 0 over an existing 5 removes the entry and
			// returns true.
			if (value == 0 && !storeAll)
				values.remove(profitCenter);
			else
				values.put(profitCenter, value);
			return true;
		}

		/**
		 * @return An unmodifiable view of this row's map of profit centers to
		 *         values
		 */
		public Map<Long, Long> getProfitCenterToValueMap() {
			return CollectionUtil.unmodifiableMap(values);
		}
		
		public void clearValues() {
			values.clear();
		}
		
		/**
		 * Checks whether the data is really empty or just has not been
		 * initialized.
		 * 
		 * @return <code>true</code>, if no tooltips and no values are set.
		 */
		@Override
		public boolean isEmpty() {
			// A row with a stored 0 but no tooltip is not empty when storeAll is true.
			return super.isEmpty() && values.isEmpty();
		}
	}

	/**
	 * A row for monetary values, with default members.
	 * 
	 */
	public static class DefaultLongRowData extends LongRowData {
		/** Contains the row's parameter data. */
		private ParameterData parameterData;

		/**
		 * Creates a row which only stores values != 0.
		 * 
		 * @see #DefaultLongRowData(boolean)
		 */
		public DefaultLongRowData() {
			this(false);
		}

		/**
		 * Creates a new, empty data object for a row.
		 * 
		 * @param storeValueEvenIfZero - <code>true</code>, if the row should
		 *        store all its values (even if they are 0); <code>false</code>,
		 *        if only values != 0 should be stored explicitly
		 * 
		 * @see #isStoreAll()
		 */
		public DefaultLongRowData(boolean storeValueEvenIfZero) {
			super(storeValueEvenIfZero);
			// Each row owns its own ParameterData, so the delegating accessors below never see
			// null.
			parameterData = new ParameterData();
		}

		/*********************************************** PUB: basic methods */

		public String getLabel() {
			return parameterData.getLabel();
		}

		public boolean setLabel(String label) {
			return parameterData.setLabel(label);
		}

		public IdentifiableView getValueHolder() {
			return parameterData.getValueHolder();
		}

		public boolean setValueHolder(IdentifiableView valueHolder) {
			return parameterData.setValueHolder(valueHolder);
		}

		public IdentifiableView getTransactionType() {
			return parameterData.getTransactionType();
		}

		public boolean setTransactionType(IdentifiableView transactionType) {
			return parameterData.setTransactionType(transactionType);
		}

		public boolean setLegalEntityPartner(IdentifiableView legalEntityPartner) {
			return parameterData.setLegalEntityPartner(legalEntityPartner);
		}

		public IdentifiableView getLegalEntityPartner() {
			return parameterData.getLegalEntityPartner();
		}

		/*********************************************** PUB: Extra getters */

		/**
		 * @return The row's parameter data.
		 */
		public ParameterData getParameterData() {
			return parameterData;
		}

		/**
		 * Checks whether the data is really empty or just has not been
		 * initialized.
		 * 
		 * @return <code>true</code>, if no tooltips, values or parameters are
		 *         set.
		 */
		@Override
		public boolean isEmpty() {
			// Parameters count too, so a row holding only a label or value holder is kept.
			return super.isEmpty() && parameterData.isEmpty();
		}
	}
}
