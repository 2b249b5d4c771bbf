/*
 * Describes one value column of a financial view. For each of seven dimensions, a DimensionConfig
 * says whether the selection comes from FIRST_GRID or SECOND_GRID, from one fixed identifiable
 * object, or from a month interval with a periodicity. The column also holds a diffMonths count
 * and a yearToDate flag. DimensionConfig has only final fields and is compared by value. The
 * column caches the set of grid types its dimensions use: getGridTypes fills that set lazily, and
 * every dimension setter and fillByColumnConfig empty it. State moves in and out through getCopy,
 * fillByColumnConfig and the getValueMap/fillByValueMap pair, whose keys must match.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig.DimensionGridType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.interval.MonthInterval;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValueFinancialViewColumnConfig extends AbstractFinancialViewColumnConfig {

	/**
	 * Builds the starting column: no headline, diffMonths 0, yearToDate off and the default
	 * sparkline. Five dimensions take the given grid type. Transaction currency and legal entity
	 * partner go through the IdentifiableView constructor, so they are fixed to NO_GRID with the
	 * given node as their selection.
	 */
	public static AbstractFinancialViewColumnConfig getDefaultContainer(FinancialViewConfig.DimensionGridType defaultDimensionGridType,
                                                                        LegalEntityPartnerItemTreeDataNode defaultLegalEntityPartner,
                                                                        TransactionCurrencyTreeDataNode defaultTransactionCurrency) {
		return new ValueFinancialViewColumnConfig(
                null,
                0,
                new DimensionConfig(defaultDimensionGridType),
                new DimensionConfig(defaultDimensionGridType),
                new DimensionConfig(defaultDimensionGridType),
                new DimensionConfig(defaultDimensionGridType),
                new DimensionConfig(defaultDimensionGridType),
                new DimensionConfig(defaultTransactionCurrency),
                new DimensionConfig(defaultLegalEntityPartner),
                false,
                SparklineConfig.getDefault()
                );
	}


	/**
	 * Container for a dimensionGridType, dimensionMonthInterval and dimensionPeriodicity or dimensionIdentifiableView.
	 * All dimensionIdentifiableView related stuff will be ignored, if dimensionGridType != NO_GRID.
	 */
	public static class DimensionConfig implements Serializable {

		/**
		 * grid in which the dimension can be selected
		 */
		private final DimensionGridType dimensionGridType;

		/**
		 * dimension can be selected by a search field
		 */
		private final IdentifiableView dimensionIdentifiableView;

		/**
		 * dimension can be selected by a month range
		 */
		@NotNull
		private final MonthInterval dimensionMonthInterval;

		/**
		 * periodicity for given dimensionMonthInterval
		 */
		private final Periodicity periodicity;

		/**
		 * A grid-selected dimension has no view, a NIL interval and no periodicity, so toString
		 * falls through to the grid-type switch.
		 */
		public DimensionConfig(DimensionGridType dimensionGridType) {
			this.dimensionGridType = dimensionGridType;
			this.dimensionIdentifiableView = null;
			this.dimensionMonthInterval = MonthInterval.NIL;
			this.periodicity = null;
		}

		/**
		 * A dimension fixed to one object. The grid type is forced to NO_GRID, so toString returns
		 * the view's own text.
		 */
		public DimensionConfig(IdentifiableView dimensionIdentifiableView) {
			dimensionGridType = DimensionGridType.NO_GRID;
			this.dimensionIdentifiableView = dimensionIdentifiableView;
			this.dimensionMonthInterval = MonthInterval.NIL;
			this.periodicity = null;
		}

		/**
		 * A month-range dimension. With a non-NIL interval and a periodicity, toString takes the
		 * month-range branch.
		 */
		public DimensionConfig(@NotNull MonthInterval dimensionMonthInterval,
							   @NotNull Periodicity periodicity) {
			dimensionGridType = DimensionGridType.NO_GRID;
			dimensionIdentifiableView = null;
			this.dimensionMonthInterval = dimensionMonthInterval;
			this.periodicity = periodicity;
		}

		/**
		 * The interval stays NIL, so only the grid type and the view decide what toString returns.
		 */
		public DimensionConfig(DimensionGridType dimensionGridType,
                               IdentifiableView dimensionIdentifiableView) {
			this.dimensionGridType = dimensionGridType;
			this.dimensionIdentifiableView = dimensionIdentifiableView;
			this.dimensionMonthInterval = MonthInterval.NIL;
			this.periodicity = null;
		}
        
		/**
		 * Full constructor, used by copy. The interval must not be null, because toString, equals
		 * and hashCode call methods on it without checking.
		 */
		public DimensionConfig(DimensionGridType dimensionGridType,
							   @Nullable IdentifiableView dimensionIdentifiableView,
							   @NotNull MonthInterval dimensionMonthInterval,
							   @Nullable Periodicity periodicity) {
			this.dimensionGridType = dimensionGridType;
			this.dimensionIdentifiableView = dimensionIdentifiableView;
			this.dimensionMonthInterval = dimensionMonthInterval;
			this.periodicity = periodicity;
		}

		/**
		 * Returns a new DimensionConfig that shares the same view, interval and periodicity
		 * objects. The fields are final, so neither instance can reassign them.
		 */
		private DimensionConfig copy() {
			return new DimensionConfig(dimensionGridType,
					dimensionIdentifiableView,
					dimensionMonthInterval,
					periodicity);
		}

		public DimensionGridType getDimensionGridType() {
			return dimensionGridType;
		}

		@Nullable
		public IdentifiableView getDimensionIdentifiableView() {
			return dimensionIdentifiableView;
		}

		@NotNull
		public MonthInterval getDimensionMonthInterval() {
			return dimensionMonthInterval;
		}

		@Nullable
		public Periodicity getPeriodicity() {
			return periodicity;
		}

		/**
		 * Get dimension column title according to given identifiable view or month interval
		 *
		 * @return a column title according to dimension context
		 */
		@Override
		public String toString() {
			// The month-range branch applies whenever the interval is set and a periodicity
			// exists. The interval is converted to a MonthRange, reshaped by the periodicity, and
			// its short name becomes the title. With a NIL interval or a null periodicity, the
			// grid type decides instead.
			if (!dimensionMonthInterval.isNIL() && periodicity != null) {
				MonthRange monthRange = LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(dimensionMonthInterval);
				monthRange = periodicity.convertPeriod(monthRange);
				return monthRange.getShortName();
			} else {
				// NO_GRID yields the view's text, or null if there is no view. FIRST_GRID and
				// SECOND_GRID yield fixed localized labels, and any other constant throws. A null
				// grid type makes the switch itself throw NullPointerException.
				switch (dimensionGridType) {
					case NO_GRID:
						if (dimensionIdentifiableView != null) {
							return dimensionIdentifiableView.toString();
						}
						return null;
					case FIRST_GRID:
						return DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("1. Zeile der Dimensionsleiste"));
					case SECOND_GRID:
						return DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("2. Zeile der Dimensionsleiste"));
					default:
						throw new IllegalArgumentException("snh: unknown dimensionGridType " + dimensionGridType);
				}
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Uses getClass rather than instanceof, so a subclass instance never equals a plain
			// DimensionConfig. All four fields take part, matching hashCode.
			if (o == null || getClass() != o.getClass()) return false;

			DimensionConfig that = (DimensionConfig) o;

			if (dimensionGridType != that.dimensionGridType) return false;

			// Null-safe comparison: two null views are equal, while one null view is not.
			if (dimensionIdentifiableView != null ? !dimensionIdentifiableView.equals(that.dimensionIdentifiableView) : that.dimensionIdentifiableView != null) {
				return false;
			}

			if (!dimensionMonthInterval.equals(that.dimensionMonthInterval)) return false;

			return periodicity != null ? periodicity.equals(that.periodicity) : that.periodicity == null;

		}

		@Override
		public int hashCode() {
			// Combines the same four fields as equals with the multiplier 31. A null grid type,
			// view or periodicity contributes 0; the interval is assumed non-null.
			int result = dimensionGridType != null ? dimensionGridType.hashCode() : 0;
			result = 31 * result + (dimensionIdentifiableView != null ? dimensionIdentifiableView.hashCode() : 0);
			result = 31 * result + dimensionMonthInterval.hashCode();
			result = 31 * result + (periodicity != null ? periodicity.hashCode() : 0);
			return result;
		}
	}//end class DimensionConfig


	private DimensionConfig periodDimensionConfig;
	private int diffMonths;
	private DimensionConfig valuationLevelDimensionConfig;
	private DimensionConfig timeLevelDimensionConfig;
	private DimensionConfig consolidatableDimensionConfig;
	private DimensionConfig displayCurrencyDimensionConfig;
	private DimensionConfig transactionCurrencyDimensionConfig;
	private DimensionConfig legalEntityPartnerDimensionConfig;
	private boolean yearToDate;

	/**
	 * Cache of the grid types used by the seven dimensions. An empty set means not yet computed.
	 * This works because a fill adds seven entries and so never leaves the set empty.
	 */
	private final Set<DimensionGridType> gridTypeSet = new HashSet<>();
	/**
	 * Read-only live view handed out by getGridTypes. A set obtained before a setter call shows up
	 * empty until getGridTypes runs again.
	 */
	private final Set<DimensionGridType> gridTypeSetView = Collections.unmodifiableSet(gridTypeSet);
	

	/**
	 * Only getDefaultContainer and getCopy can call this constructor. It does not take the
	 * manual-headline-enabled flag, so that flag must be set afterwards.
	 */
	private ValueFinancialViewColumnConfig(String manualHeadline,
                                           int diffMonths,
                                           DimensionConfig periodDimensionConfig,
                                           DimensionConfig valuationLevelDimensionConfig,
                                           DimensionConfig timeLevelDimensionConfig,
                                           DimensionConfig consolidatableDimensionConfig,
                                           DimensionConfig displayCurrencyDimensionConfig,
                                           DimensionConfig transactionCurrencyDimensionConfig,
                                           DimensionConfig legalEntityPartnerDimensionConfig,
                                           boolean yearToDate,
                                           SparklineConfig sparklineConfig) {
        super(manualHeadline, sparklineConfig);
        this.periodDimensionConfig = periodDimensionConfig;
        this.diffMonths = diffMonths;
        this.valuationLevelDimensionConfig = valuationLevelDimensionConfig;
        this.timeLevelDimensionConfig = timeLevelDimensionConfig;
        this.consolidatableDimensionConfig = consolidatableDimensionConfig;
        this.displayCurrencyDimensionConfig = displayCurrencyDimensionConfig;
        this.transactionCurrencyDimensionConfig = transactionCurrencyDimensionConfig;
        this.legalEntityPartnerDimensionConfig = legalEntityPartnerDimensionConfig;
        this.yearToDate = yearToDate;
    }

	@NotNull
	@Override
	public UIText getTypeName() {
		return UIText.DE("Wert");
	}

	@Override
	public byte getType() {
		return 4;
	}

	@Override
	public AbstractFinancialViewColumnConfig getCopy() {
		// Every dimension and the sparkline config are copied, so the new column shares none of
		// them with this one. The copy's grid type cache starts empty and is rebuilt on its first
		// getGridTypes call.
		AbstractFinancialViewColumnConfig copy = new ValueFinancialViewColumnConfig(getManualHeadline(), 
				diffMonths,
				periodDimensionConfig.copy(), 
				valuationLevelDimensionConfig.copy(), 
				timeLevelDimensionConfig.copy(), 
				consolidatableDimensionConfig.copy(), 
				displayCurrencyDimensionConfig.copy(), 
				transactionCurrencyDimensionConfig.copy(), 
				legalEntityPartnerDimensionConfig.copy(), 
				yearToDate,
                getSparklineConfig().copy());
		// The constructor does not take this flag, so it is carried over here explicitly.
		copy.setManualHeadlineEnabled(isManualHeadlineEnabled());
		return copy;
	}

	@Override
	public void fillByColumnConfig(AbstractFinancialViewColumnConfig trgAbstractColumn, final Map<AbstractFinancialViewColumnConfig, AbstractFinancialViewColumnConfig> configCopyMap) {
		super.fillByColumnConfig(trgAbstractColumn, configCopyMap);
		// The cast throws ClassCastException if trgAbstractColumn is another column type.
		// trgColumn is the source: its values are written into this column. The fields are
		// assigned directly rather than through the setters, so the grid type cache has to be
		// emptied by hand at the end.
		ValueFinancialViewColumnConfig trgColumn = (ValueFinancialViewColumnConfig) trgAbstractColumn;
		this.periodDimensionConfig =  trgColumn.getPeriodDimensionConfig();
		this.diffMonths = trgColumn.getDiffMonths();
		this.valuationLevelDimensionConfig = trgColumn.getValuationLevelDimensionConfig().copy();
		this.timeLevelDimensionConfig = trgColumn.getTimeLevelDimensionConfig().copy();
		this.consolidatableDimensionConfig = trgColumn.getConsolidatableDimensionConfig().copy();
		this.displayCurrencyDimensionConfig = trgColumn.getDisplayCurrencyDimensionConfig().copy();
		this.transactionCurrencyDimensionConfig = trgColumn.getTransactionCurrencyDimensionConfig().copy();
		this.legalEntityPartnerDimensionConfig = trgColumn.getLegalEntityPartnerDimensionConfig().copy();
		this.yearToDate = trgColumn.isYearToDate();

		// clear grid types
		this.clearGridTypes();
	}

	@Override
	public Map<String, Object> getValueMap() {
		Map<String, Object> valueMap = super.getValueMap();
        // Stores the live DimensionConfig objects under the keys that fillByValueMap reads.
        // diffMonths and yearToDate are autoboxed.
        valueMap.put("periodDimensionConfig", periodDimensionConfig);
        valueMap.put("diffMonths", diffMonths);
        valueMap.put("timeLevelDimensionConfig", timeLevelDimensionConfig);
        // This key is spelled with a lowercase l, exactly as in fillByValueMap. Changing one
        // spelling without the other makes the value silently skip restore.
        valueMap.put("valuationlevelDimensionConfig", valuationLevelDimensionConfig);
        valueMap.put("consolidatableDimensionConfig", consolidatableDimensionConfig);
		valueMap.put("displayCurrencyDimensionConfig", displayCurrencyDimensionConfig);
		valueMap.put("transactionCurrencyDimensionConfig", transactionCurrencyDimensionConfig);
		valueMap.put("legalEntityPartnerDimensionConfig", legalEntityPartnerDimensionConfig);
		valueMap.put("yearToDate", yearToDate);
        return valueMap;
	}

	@Override
	public void fillByValueMap(Map map) {
		super.fillByValueMap(map);
        // Each key is optional, and a missing key leaves its field as it is. Values go through the
        // setters, so an equal value changes nothing, while a different one also empties the grid
        // type cache.
        if (map.containsKey("periodDimensionConfig")) {
            setPeriodDimensionGridType((DimensionConfig) map.get("periodDimensionConfig"));
        }
        if (map.containsKey("diffMonths")) {
            // The value must be an Integer. A null throws NullPointerException on unboxing, and
            // another type throws ClassCastException. The same holds for the Boolean stored under
            // yearToDate.
            setDiffMonths((Integer) map.get("diffMonths"));
        }

        if (map.containsKey("valuationlevelDimensionConfig")) {
            setValuationLevelDimensionConfig((DimensionConfig) map.get("valuationlevelDimensionConfig"));
        }
        if (map.containsKey("timeLevelDimensionConfig")) {
            setTimeLevelDimensionConfig((DimensionConfig) map.get("timeLevelDimensionConfig"));
        }
        if (map.containsKey("consolidatableDimensionConfig")) {
            setConsolidatableDimensionConfig((DimensionConfig) map.get("consolidatableDimensionConfig"));
        }
        if (map.containsKey("displayCurrencyDimensionConfig")) {
            setDisplayCurrencyDimensionConfig((DimensionConfig) map.get("displayCurrencyDimensionConfig"));
        }
		if (map.containsKey("transactionCurrencyDimensionConfig")) {
			setTransactionCurrencyDimensionConfig((DimensionConfig) map.get("transactionCurrencyDimensionConfig"));
		}
		if (map.containsKey("legalEntityPartnerDimensionConfig")) {
			setLegalEntityPartnerDimensionConfig((DimensionConfig) map.get("legalEntityPartnerDimensionConfig"));
		}
		if (map.containsKey("yearToDate")) {
			setYearToDate((Boolean) map.get("yearToDate"));
		}
    }

	public DimensionConfig getPeriodDimensionConfig() {
		return periodDimensionConfig;
	}

	public int getDiffMonths() {
		return diffMonths;
	}

	public DimensionConfig getValuationLevelDimensionConfig() {
		return valuationLevelDimensionConfig;
	}

	public DimensionConfig getTimeLevelDimensionConfig() {
		return timeLevelDimensionConfig;
	}

	public DimensionConfig getConsolidatableDimensionConfig() {
		return consolidatableDimensionConfig;
	}

	public DimensionConfig getDisplayCurrencyDimensionConfig() {
		return displayCurrencyDimensionConfig;
	}

	public DimensionConfig getTransactionCurrencyDimensionConfig() {
		return transactionCurrencyDimensionConfig;
	}

	public DimensionConfig getLegalEntityPartnerDimensionConfig() {
		return legalEntityPartnerDimensionConfig;
	}

	public boolean isYearToDate() {
		return yearToDate;
	}

	/**
	 * @return true, if value unequal to old value
	 */
	public boolean setPeriodDimensionGridType(DimensionConfig periodDimensionConfig) {
		// If Util.equals reports the new config equal to the current one, the method returns false
		// and leaves the cache alone. Otherwise it replaces the field and empties the grid type
		// cache, because this dimension's grid type feeds getGridTypes. The other dimension
		// setters follow the same pattern.
		if (Util.equals(this.periodDimensionConfig, periodDimensionConfig)) {
            return false;
        }
        this.periodDimensionConfig = periodDimensionConfig;
		// clear grid types
		this.clearGridTypes();
		return true;
	}

	public boolean setDiffMonths(int diffMonths) {
		// diffMonths plays no part in the grid type set, so unlike the dimension setters this one
		// leaves the cache alone.
		if (this.diffMonths == diffMonths) {
            return false;
        }
        this.diffMonths = diffMonths;
		return true;
	}

	/**
	 * @return true, if value unequal to old value
	 */
	public boolean setValuationLevelDimensionConfig(DimensionConfig valuationLevelDimensionConfig) {
		if (Util.equals(this.valuationLevelDimensionConfig, valuationLevelDimensionConfig)) {
            return false;
        }
        this.valuationLevelDimensionConfig = valuationLevelDimensionConfig;
		// clear grid types
		this.clearGridTypes();
		return true;
	}


	/**
	 * @return true, if value unequal to old value
	 */
	public boolean setTimeLevelDimensionConfig(DimensionConfig timeLevelDimensionConfig) {
		if (Util.equals(this.timeLevelDimensionConfig, timeLevelDimensionConfig)) {
            return false;
        }
        this.timeLevelDimensionConfig = timeLevelDimensionConfig;
		// clear grid types
		this.clearGridTypes();
		return true;
	}

	/**
	 * @return true, if value unequal to old value
	 */
	public boolean setConsolidatableDimensionConfig(DimensionConfig consolidatableDimensionConfig) {
		if (Util.equals(this.consolidatableDimensionConfig, consolidatableDimensionConfig)) {
            return false;
        }
        this.consolidatableDimensionConfig = consolidatableDimensionConfig;
		// clear grid types
		this.clearGridTypes();
		return true;
	}

	/**
	 * @return true, if value unequal to old value
	 */
	public boolean setDisplayCurrencyDimensionConfig(DimensionConfig displayCurrencyDimensionConfig) {
		if (Util.equals(this.displayCurrencyDimensionConfig, displayCurrencyDimensionConfig)) {
            return false;
        }
        this.displayCurrencyDimensionConfig = displayCurrencyDimensionConfig;
		// clear grid types
		this.clearGridTypes();
		return true;
	}

	/**
	 * @return true, if value unequal to old value
	 */
	public boolean setTransactionCurrencyDimensionConfig(DimensionConfig transactionCurrencyDimensionConfig) {
		if (Util.equals(this.transactionCurrencyDimensionConfig, transactionCurrencyDimensionConfig)) {
			return false;
		}
		this.transactionCurrencyDimensionConfig = transactionCurrencyDimensionConfig;
		// clear grid types
		this.clearGridTypes();
		return true;
	}

	/**
	 * @return true, if value unequal to old value
	 */
	public boolean setLegalEntityPartnerDimensionConfig(DimensionConfig legalEntityPartnerDimensionConfig) {
		if (Util.equals(this.legalEntityPartnerDimensionConfig, legalEntityPartnerDimensionConfig)) {
			return false;
		}
		this.legalEntityPartnerDimensionConfig = legalEntityPartnerDimensionConfig;
		// clear grid types
		this.clearGridTypes();
		return true;
	}


	/**
	 * @return true, if value unequal to old value
	 */
	public boolean setYearToDate(boolean yearToDate) {
		// fillGridTypes does not read yearToDate, but a change still empties the cache, just as
		// the dimension setters do.
		if (this.yearToDate == yearToDate) {
            return false;
        }
        this.yearToDate = yearToDate;
		// clear grid types
		this.clearGridTypes();
		return true;
	}

	/**
	 * @return all DimensionGridTypes that are present in one of the dimensions
	 */
	@NotNull
	public Set<DimensionGridType> getGridTypes() {
		// Lazy fill: the first call after construction, or after any clearing, walks all seven
		// dimensions. Example: period on FIRST_GRID with every other dimension on NO_GRID gives
		// {FIRST_GRID, NO_GRID}.
		if (gridTypeSet.isEmpty()) {
			fillGridTypes();
		}
		return gridTypeSetView;
	}
	
	@Override
	public boolean isReferableByOtherColumn() {
		return true;
	}

    @Override
    public boolean isAllowedWebReportColumn() {
        return true;
    }

	/**
	 * Clears gridTypeSet
	 */
	private void clearGridTypes() {
        // Only resets the cache. The next getGridTypes call rebuilds it from the current
        // dimensions.
        this.gridTypeSet.clear();
    }

	/**
	 * Fills gridTypeSet
	 */
	private void fillGridTypes() {
		// Duplicates collapse in the set. A null dimension config throws NullPointerException
		// here, so all seven must be set before getGridTypes is called.
		this.gridTypeSet.add(periodDimensionConfig.getDimensionGridType());
		this.gridTypeSet.add(valuationLevelDimensionConfig.getDimensionGridType());
		this.gridTypeSet.add(timeLevelDimensionConfig.getDimensionGridType());
		this.gridTypeSet.add(consolidatableDimensionConfig.getDimensionGridType());
		this.gridTypeSet.add(displayCurrencyDimensionConfig.getDimensionGridType());
		this.gridTypeSet.add(transactionCurrencyDimensionConfig.getDimensionGridType());
		this.gridTypeSet.add(legalEntityPartnerDimensionConfig.getDimensionGridType());
	}

}
