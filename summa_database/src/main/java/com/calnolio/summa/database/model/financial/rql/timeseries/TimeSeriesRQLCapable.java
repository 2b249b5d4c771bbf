package com.calnolio.summa.database.model.financial.rql.timeseries;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.PeriodAggregationType;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.PeriodView;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.TimeSeries;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.CalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.TimeSeriesCalculationDelegate;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.position.RQLCalculatedPosition;
import com.calnolio.summa.database.model.financial.rql.timeseries._message._TimeSeriesRQLCapable;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.UserDefinedValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.calculatedposition.CalendarDaysCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.MonthsInYearCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.WorkingDaysCalculationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.InvalidDataException;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Decimal5;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_util.Castable;

import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** RQL-methods to read, update and delete a {@link CalculatedPosition} that represents a time series.
 * 
 * @see TimeSeriesRQLCapable#read(_TimeSeriesRQLCapable.Read)
 * @see TimeSeriesRQLCapable#update(_TimeSeriesRQLCapable.Update)
 * @see TimeSeriesRQLCapable#deleteResource()
 * @see CalculatedPosition */
public interface TimeSeriesRQLCapable extends Castable<CalculatedPosition>, DomainIdentifiable, RQLCalculatedPosition {

	/**
	 * Without a TimeSeriesCalculationDelegate, the values stay empty and timeSeriesType and
	 * periodView stay null. User-defined series report their stored monthly values unchanged.
	 * Every other type reads one computed value per month of the total time level range and scales
	 * it.
	 */
	@Read
	default void read(@NotNull final _TimeSeriesRQLCapable.Read data) throws ResourceException {
		try {
			final CalculatedPosition timeSeries = getCastedInstance();
			final CalculationDelegate calcdel = timeSeries.getCalculationDelegate();
			// The total time level range is read once and drives both the reported bounds and the
			// number of computed values.
			final MonthRange totalTimeLevelMonthRange = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange();
			long[] values = new long[0];
			List<Decimal5> numberCollectionOfDecimal5BasedValues = new ArrayList<>();
			PeriodView periodView = null;
			TimeSeries timeSeriesType = null;
			PostingPeriod periodFrom;
			PostingPeriod periodTo;
			try {
				// The reported bounds always span the whole total time level range, not the
				// series' own relevant periods. An invalid month becomes IllegalStateException.
				periodFrom = PostingPeriod.tryValueOf(totalTimeLevelMonthRange.getFirstMonth().getYear(), totalTimeLevelMonthRange.getFirstMonth().getMonthOfYear());
				periodTo = PostingPeriod.tryValueOf(totalTimeLevelMonthRange.getLastMonth().getYear(), totalTimeLevelMonthRange.getLastMonth().getMonthOfYear());
			} catch (final InvalidDataException ex) {
				throw new IllegalStateException(ex);
			}
			if (calcdel instanceof TimeSeriesCalculationDelegate) {
				final TimeSeriesCalculationDelegateContainer container = ((TimeSeriesCalculationDelegateContainer) calcdel.createContainer());
				final TimeSeriesCalculationType timeSeriesCalculationType = container.getTimeSeriesCalculationType();
				if (timeSeriesCalculationType instanceof UserDefinedCalculationType) {
					final UserDefinedCalculationType userDefCal = (UserDefinedCalculationType) timeSeriesCalculationType;
					values = userDefCal.getMonthlyValues();
					timeSeriesType = TimeSeries.MONTHLY_VALUES;
					periodView = toPeriodView(userDefCal.getPeriodAggregationType());
				} else {
					values = new long[totalTimeLevelMonthRange.getPeriodCount()];
					final AccountValueKey totalAccountValueKey = AccountValueKey.create(new AccountValueKey.ParameterHolder());
					final ValueArray calcPosValueArray = timeSeries.getValue(totalAccountValueKey, null);
					// the calculated values are scaled to the default number of decimals
					for (int i = 0; i < values.length; i++) {
						// Computed values are scaled to carry DECIMALS_DEFAULT decimals, the
						// precision that update stores user-defined values with. For example,
						// with 2 decimals a computed 21 becomes 2100.
						values[i] = scaleToDecimal(calcPosValueArray.getValue(i, (byte) 23));
					}
					// A calculation type matching none of these branches leaves timeSeriesType
					// null.
					if (timeSeriesCalculationType instanceof CalendarDaysCalculationType) {
						timeSeriesType = TimeSeries.CALENDAR_DAYS_PER_MONTH;
					} else if (timeSeriesCalculationType instanceof MonthsInYearCalculationType) {
						timeSeriesType = TimeSeries.NUMBER_OF_MONTHS;
					} else if (timeSeriesCalculationType instanceof WorkingDaysCalculationType) {
						timeSeriesType = toTimeSeries(timeSeriesCalculationType.hashCode());
					}
				}
			}
			Arrays.stream(values).mapToObj(Decimal5::valueOf).forEach(numberCollectionOfDecimal5BasedValues::add);
			// Only children that are RQLHierarchyElements are reported. The iterator runs over a
			// list collected here rather than over getChildren itself.
			final Iterator<RQLHierarchyElement> childrenIterator = timeSeries.getChildren().stream().filter(position -> position instanceof RQLHierarchyElement)
					.map(position -> ((RQLHierarchyElement) position)).collect(Collectors.toList()).iterator();
			data.setName(RQLUtil.getName(timeSeries));
			data.setAnyName(AnyName.valueOf((NameData) RQLUtil.getName(timeSeries)));
			data.setNameAndAttributes(SkinUtil.createNameAndAttributes(timeSeries));
			data.setParent((RQLHierarchyElement) timeSeries.getParent());
			data.setLevel(ValueHolderRQLUtil.calculateLevelForPosition(timeSeries));
			data.setIcon(timeSeries.getSymbol());
			data.setAccountHierarchy(timeSeries.getPositionModel());
			data.setRowFormat(RowFormat.valueOf(timeSeries.getRowFormatID()));
			data.setTimeSeriesType(timeSeriesType);
			data.setPeriodFrom(periodFrom);
			data.setPeriodTo(periodTo);
			data.setPeriodView(periodView);
			data.setValuesIterator(numberCollectionOfDecimal5BasedValues.iterator());
			data.setChildrenIterator(childrenIterator);
			data.fillRowData();
		} catch (final Throwable thrown) {
			// Any failure, checked or not, propagates unchanged through sneakyThrow.
			throw sneakyThrow(thrown);
		}
	}

	/** Multiplies the given value by 10 to the power of {@link UserDefinedCalculationType#DECIMALS_DEFAULT}.
	 * 
	 * @param value value to be scaled <br>
	 * <br>
	 * @return scaled value */
	private long scaleToDecimal(final long value) {
		// For example, with DECIMALS_DEFAULT of 2, a value of 7 becomes 700.
		return (long) (value * Math.pow(10, UserDefinedCalculationType.DECIMALS_DEFAULT));
	}

	/** Converts a {@link PeriodAggregationType} to the corresponding {@link PeriodView}.
	 * 
	 * @param periodAggregationType method of aggregation to be converted (See {@link PeriodAggregationType} for an introduction) <br>
	 * <br>
	 * @return a representation of the converted {@link PeriodAggregationType} object */
	@NotNull
	private PeriodView toPeriodView(@Nullable final PeriodAggregationType periodAggregationType) {
		// A null type, or any constant besides AVERAGE, SUM and LAST_VALUE, ends in
		// IllegalStateException. SUM maps to AGGREGATION.
		try {
			try {
				if (periodAggregationType != null) {
					switch (periodAggregationType) {
					case AVERAGE:
						return PeriodView.AVERAGE;
					case SUM:
						return PeriodView.AGGREGATION;
					case LAST_VALUE:
						return PeriodView.LAST_VALUE;
					default:
					}
				}
			} catch (final IllegalStateException e) {
				throw passThroughException(e);
			}
			throw new IllegalStateException("snh: TimeSeriesRQLCapable.readPeriodViewFromPeriodAggregationType(): Unknown type of PeriodAggregationType!");
		} catch (final Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Delete
	default void deleteResource() {
		delete();
	}

	/** Updates the time series with the given update-parameters.
	 *
	 * @param data See {@link _TimeSeriesRQLCapable.Update}
	 * @throws ResourceException => in case of an incorrect implementation or invalid parameters */
	@Update
	default void update(@NotNull final _TimeSeriesRQLCapable.Update data) throws ResourceException {
		// Fields absent from the request keep their current values, and periodView falls back to
		// LAST_VALUE. A request without the time series type keeps the current calculation.
		final CalculatedPosition timeSeries = getCastedInstance();
		final MonthRange totalTimeLevelMonthRange = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange();
		final NameAndAttributes nameAttributesRessouce = data.getNameAndAttributes(SkinUtil.createNameAndAttributes(timeSeries));
		final Position parent = (Position) data.getParent((RQLHierarchyElement) timeSeries.getParent());
		final TimeSeries timeSeriesType = data.getTimeSeriesType(null);
		final Symbol symbol = data.getIcon(timeSeries.getSymbol());
		final PeriodView periodView = data.getPeriodView(PeriodView.LAST_VALUE);
		PostingPeriod periodFrom;
		PostingPeriod periodTo;
		RowFormat rowFormat;
		try {
			periodFrom = PostingPeriod.tryValueOf(totalTimeLevelMonthRange.getFirstMonth().getYear(), totalTimeLevelMonthRange.getFirstMonth().getMonthOfYear());
			periodTo = PostingPeriod.tryValueOf(totalTimeLevelMonthRange.getLastMonth().getYear(), totalTimeLevelMonthRange.getLastMonth().getMonthOfYear());
			// An unknown stored row format ID fails here as IllegalStateException, before any
			// change is written to the time series.
			rowFormat = data.getRowFormat(RowFormat.tryValueOf(timeSeries.getRowFormatID()));
		} catch (final InvalidDataException ex) {
			throw new IllegalStateException(ex);
		}
		RQLUtil.updateNameAndAttributes(timeSeries, nameAttributesRessouce);
		RQLParameterUpdateHelper.updateSymbol(symbol, () -> timeSeries.setSymbol(symbol));
		timeSeries.setParent(parent, true);
		timeSeries.setRowFormatID(rowFormat.getRowFormatID());
		if (timeSeriesType == null) {
			return;
		}
		TimeSeriesCalculationType timeSeriesCalculationType;
		switch (timeSeriesType) {
		case MONTHLY_VALUES:
			// Must run before setCalculationDelegate below, because the old values come from the
			// delegate still in place and form the base of the merge.
			long[] values = readMonthlyValues(timeSeries);
			timeSeriesCalculationType = createUserDefinedCalculationType(data, periodFrom, periodTo, periodView, values);
			break;
		case CALENDAR_DAYS_PER_MONTH:
			timeSeriesCalculationType = new CalendarDaysCalculationType();
			break;
		case NUMBER_OF_MONTHS:
			timeSeriesCalculationType = new MonthsInYearCalculationType();
			break;
		// Every type other than the three above is treated as a working-days series.
		default:
			timeSeriesCalculationType = new WorkingDaysCalculationType(TimeSeriesUtil.getWorkingDaysCode(timeSeriesType));
			break;
		}
		// The whole delegate is replaced, so nothing of the previous calculation type survives
		// except the monthly values merged above.
		final TimeSeriesCalculationDelegateContainer container = new TimeSeriesCalculationDelegateContainer(timeSeriesCalculationType);
		timeSeries.setCalculationDelegate(container);
	}

	/** Reads the monthly values of the calculated position given as a parameter over the total time level {@link MonthRange} of {@link SummaRoot}.
	 * 
	 * @param timeSeries object whose values are to be handled <br>
	 * <br>
	 * @return long-array of the monthly values */
	@NotNull
	private long[] readMonthlyValues(@NotNull final CalculatedPosition timeSeries) {
		try {
			final MonthRange totalTimeLevelMonthRangeMonthRangeFromSummaRoot = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange();
			// One value per month of the total time level range. Computed values are scaled to
			// DECIMALS_DEFAULT decimals as in read; stored monthly values already carry them.
			long[] values = new long[totalTimeLevelMonthRangeMonthRangeFromSummaRoot.getPeriodCount()];
			final AccountValueKey totalAccountValueKey = AccountValueKey.create(new AccountValueKey.ParameterHolder());
			final ValueArray calcPosValueArray = timeSeries.getValue(totalAccountValueKey, null);
			final boolean storedValues = calcPosValueArray instanceof UserDefinedValueArray;
			try {
				for (int i = 0; i < values.length; i++) {
					final long value = calcPosValueArray.getValue(i, (byte) 23);
					values[i] = storedValues ? value : scaleToDecimal(value);
				}
			} catch (final IllegalStateException e) {
				throw passThroughException(e);
			}
			return values;
		} catch (final Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Reads the parameters for the new {@link UserDefinedCalculationType} from the given update-data and merges the new monthly values with the old ones (see
	 * {@link #mergeMonthlyValues(long[], long[])} for a description).
	 * 
	 * @param data RQL-data for a {@link TimeSeriesCalculationType}
	 * @param periodFromOldValue default for the first month-period
	 * @param periodToOldValue default for the last month-period
	 * @param periodViewOldValue default for how the calculated monthly values are aggregated
	 * @param monthlyValuesOldValues old monthly values
	 * @throws ResourceException <br>
	 * <br>
	 * @return {@link UserDefinedCalculationType} created with the parameters given */
	@NotNull
	private UserDefinedCalculationType createUserDefinedCalculationType(@NotNull final _TimeSeriesRQLCapable.Update data, @NotNull final PostingPeriod periodFromOldValue,
			@NotNull final PostingPeriod periodToOldValue, @Nullable final PeriodView periodViewOldValue, @NotNull final long[] monthlyValuesOldValues) throws ResourceException {
		// Each period and the period view fall back to the given old value when the request omits
		// it. The merged new array must be no longer than the old one, or mergeMonthlyValues
		// throws IllegalArgumentException.
		final PostingPeriod periodFrom = data.getPeriodFrom(periodFromOldValue);
		final PostingPeriod periodTo = data.getPeriodTo(periodToOldValue);
		final PeriodView periodView = data.getPeriodView(periodViewOldValue);
		final Iterator<Decimal5> monthlyValuesIteratorNewValues = data.getValuesIteratorOrNull();
		Month startMonth = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange().getFirstMonth();
		int firstRelevantPeriod = TimeSeriesUtil.monthsSinceFirstMonth(TimeSeriesUtil.toMonth(periodFrom));
		long[] monthlyValuesNewValues = TimeSeriesUtil.readPaddedLongValues(monthlyValuesIteratorNewValues, firstRelevantPeriod);
		int relevantPeriodCount = TimeSeriesUtil.monthCountBetween(periodFrom, periodTo);
		final PeriodAggregationType periodAggregationType = TimeSeriesUtil.toAggregationType(periodView);
		return new UserDefinedCalculationType(startMonth, mergeMonthlyValues(monthlyValuesOldValues, monthlyValuesNewValues), firstRelevantPeriod,
				relevantPeriodCount, UserDefinedCalculationType.DECIMALS_DEFAULT, periodAggregationType);
	}

	/** Merges the new monthly values given per parameter with the old ones given; an old value is overwritten only if the new value at the same position inside the
	 * array is non-zero.
	 * 
	 * @param monthlyValuesOldValues monthly values to be overwritten by non-zero new values
	 * @param monthlyValuesNewValues array with new values to overwrite old ones
	 * @return the array of old values, updated with the non-zero new values */
	@NotNull
	private long[] mergeMonthlyValues(@NotNull final long[] monthlyValuesOldValues, @NotNull final long[] monthlyValuesNewValues) {
		try {
			try {
				// Mutates and returns the old array. A zero never overwrites, so old {5, 6, 7}
				// merged with new {0, 9} gives {5, 9, 7}. A new array longer than the old one
				// throws IllegalArgumentException, which the inner catch does not intercept.
				if (monthlyValuesOldValues.length < monthlyValuesNewValues.length) {
					throw new IllegalArgumentException(
							"TimeSeriesRQLCapable.getUpdatedMonthlyValues(): the array that holds the old monthly values needs to ba at least as long as the array that holds the new values. Both arrays need to represent the same span of months; the array with new values omits 0s at the end!");
				}
				for (int i = 0; i < monthlyValuesNewValues.length; i++) {
					if (monthlyValuesNewValues[i] != 0) {
						monthlyValuesOldValues[i] = monthlyValuesNewValues[i];
					}
				}
			} catch (final IllegalStateException e) {
				throw passThroughException(e);
			}
			return monthlyValuesOldValues;
		} catch (final Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Maps a working-days code to the corresponding {@link TimeSeries}.
	 * 
	 * @param timeSeriesCode code to be converted
	 * @return {@link TimeSeries} */
	@NotNull
	private TimeSeries toTimeSeries(final int timeSeriesCode) {
		// Any code not listed ends in IllegalArgumentException, and the inner catch only rethrows
		// unchanged.
		try {
			try {
				switch (timeSeriesCode) {
				case 104:
					return TimeSeries.WORKING_DAYS_PER_STATE_BAVARIA;
				case 103:
					return TimeSeries.WORKING_DAYS_PER_STATE_BADEN_WUERTTEMBERG;
				case 101:
					return TimeSeries.WORKING_DAYS_PER_STATE_BERLIN;
				case 102:
					return TimeSeries.WORKING_DAYS_PER_STATE_BRANDENBURG;
				case 105:
					return TimeSeries.WORKING_DAYS_PER_STATE_BREMEN;
				case 107:
					return TimeSeries.WORKING_DAYS_PER_STATE_HAMBURG;
				case 106:
					return TimeSeries.WORKING_DAYS_PER_STATE_HESSE;
				case 110:
					return TimeSeries.WORKING_DAYS_PER_STATE_LOWER_SAXONY;
				case 108:
					return TimeSeries.WORKING_DAYS_PER_STATE_MECKLENBURG_WESTERN_POMERANIA;
				case 109:
					return TimeSeries.WORKING_DAYS_PER_STATE_NORTH_RHINE_WESTPHALIA;
				case 111:
					return TimeSeries.WORKING_DAYS_PER_STATE_RHINELAND_PALATINATE;
				case 114:
					return TimeSeries.WORKING_DAYS_PER_STATE_SAARLAND;
				case 112:
					return TimeSeries.WORKING_DAYS_PER_STATE_SAXONY_ANHALT;
				case 113:
					return TimeSeries.WORKING_DAYS_PER_STATE_SCHLESWIG_HOLSTEIN;
				case 115:
					return TimeSeries.WORKING_DAYS_PER_STATE_SAXONY;
				case 116:
					return TimeSeries.WORKING_DAYS_PER_STATE_THURINGIA;
				case 200:
					return TimeSeries.WORKING_DAYS_PER_COUNTRY_AUSTRIA;
				case 300:
					return TimeSeries.WORKING_DAYS_PER_COUNTRY_SWITZERLAND;
				case 400:
					return TimeSeries.WORKING_DAYS_PER_COUNTRY_NETHERLANDS;
				case 500:
					return TimeSeries.WORKING_DAYS_PER_COUNTRY_ENGLAND;
				case 100:
					return TimeSeries.WORKING_DAYS_PER_UNION_STANDARD;
				default:
				}
			} catch (final IllegalStateException e) {
				throw passThroughException(e);
			}
			throw new IllegalArgumentException("TimeSeriesRQLCapable.getTimeSeriesTypeFromInt(): Unknown type of TimeSeries-code: " + timeSeriesCode + "!");
		} catch (final Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Returns its argument so a catch block can write throw passThroughException(e) and rethrow
	 * the same exception.
	 */
	private static Exception passThroughException(final Exception e) {
		return e;
	}

	/** Rethrows the given throwable without requiring it to be declared. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// Never returns. Because T is inferred as an unchecked type at the call site, checked
		// exceptions escape without being declared. The RuntimeException return type lets callers
		// write throw sneakyThrow(x) so the compiler sees the branch end.
		throw (T) thrown;
	}
}
