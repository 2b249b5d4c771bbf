package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser.DimensionPredicate;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueAnalyzerAggregationLevel;
import com.calnolio.summa.shared.ValueSourceOrDimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

/**
 * This util class is used for database analysis.
 * It helps to count the amount of {@link PersistentValue} entries in the value database of a specified {@link DimensionPredicate} filter.
 */
public class AnalyserUtil {

	/**
	 * Counts the {@link PersistentValue} entries per given {@link com.calnolio.summa.database.accountvalue.database.ValueSource} or {@link com.calnolio.summa.shared.SummaKeys.Constants.Dimension}
	 * of all database entries which matches a {@link DimensionPredicate}.
	 * The count of {@link ValueSource} is accumulated.
	 * @param dimensionIds a map with a {@link com.calnolio.summa.shared.SummaKeys.Constants.Dimension} and its database provided entity id. (Used for filtering)
	 * @param aggregationLevels a map of {@link ValueAnalyzerAggregationLevel}s per {@link SummaKeys.Constants.Dimension}
	 * @param groupBy the target key, which must be a {@link SummaKeys.Constants.Dimension} or a {@link ValueSourceOrDimension.ValueSource}
	 * @return the value count per key and count of {@link ValueSource} accumulated
	 */
	public static Map<String, Long> getEnhancedPersistentValueCount(Map<SummaKeys.Constants.Dimension, Long> dimensionIds,
																	Map<SummaKeys.Constants.Dimension, ValueAnalyzerAggregationLevel> aggregationLevels,
																	ValueSourceOrDimension groupBy) {

		// The filter holds both maps. Entries that pass it are counted below.
		DimensionPredicate dimensionPredicate = new DimensionPredicate(dimensionIds, aggregationLevels);

		Iterator<PersistentValue> iterator = ValueDatabaseFacade.getIteratorOverAllDatabaseValues();

		// The stream is sequential (false) on purpose. The forEach steps below update a plain
		// HashMap and a shared counter without synchronization.
		Stream<PersistentValue> persistentValueStream =
				StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);

		Stream<PersistentValue> filteredStream = persistentValueStream.filter(dimensionPredicate);

		return aggregateValueCounts(filteredStream, groupBy);
	}

	/**
	 * aggregates the values in a stream per {@link SummaKeys.Constants.Dimension} or {@link ValueSource}
	 * @param filteredStream the filtered stream
	 * @param groupBy the type of the aggregation
	 * @return the map with the target key (or null) and its aggregated count
	 */
	@NotNull
	private static Map<String, Long> aggregateValueCounts(Stream<PersistentValue> filteredStream, ValueSourceOrDimension groupBy) {

		// The null key is reserved for the total number of matching values, which HashMap permits.
		// It is set after both branches.
		final Map<String, Long> valueSourcesPerDimensionAggregation = new HashMap<>();

		// A one-element array, because the lambdas can only capture effectively final locals but
		// must increment the total.
		final long[] counter = {0};

		// In this branch one value can raise several source counts. Example: three matching values
		// with two sources each give null=3, while the source entries sum to 6.
		if(groupBy instanceof ValueSourceOrDimension.ValueSource) {
			final ValueSource[] valueSources = ValueSource.values();

			filteredStream.forEach(item -> {
				counter[0]++;
				Arrays.stream(valueSources)
						.filter(item::containsValueSource)
						.forEach(valueSource -> {
							Long oldValue = valueSourcesPerDimensionAggregation.get(valueSource.name());
							if(oldValue == null) {
								oldValue = 0L;
							}
							Long r = oldValue + 1;
							valueSourcesPerDimensionAggregation.put(valueSource.name(), r);
						});

			});

		} else {
			// Each value is counted exactly once, under its dimension key. Any groupBy that is not
			// a Dimension fails the cast with ClassCastException.
			filteredStream.forEach(item -> {
				counter[0]++;
				String key = getDimensionKey(item, (SummaKeys.Constants.Dimension) groupBy);

				Long oldValue = valueSourcesPerDimensionAggregation.get(key);
				if(oldValue == null) {
					oldValue = 0L;
				}
				Long r = oldValue + 1;
				valueSourcesPerDimensionAggregation.put(key, r);
			});
		}

		// store the filtered values (null = count)
		valueSourcesPerDimensionAggregation.put(null, counter[0]);

		// For an empty stream the map holds only null -> 0.
		return valueSourcesPerDimensionAggregation;
	}


	/**
	 * Counts the {@link com.calnolio.summa.database.accountvalue.database.ValueSource}s of all {@link PersistentValue}s in the entire database.
	 * @return the count of {@link com.calnolio.summa.database.accountvalue.database.ValueSource}s of all {@link PersistentValue}s in the entire database.
	 */
	public static long getEnhancedPersistentValueCount() {
		// Sums source amounts, not values, so one value carrying three sources adds 3. This scans
		// the whole database.
		long result = 0;

		for (Iterator<PersistentValue> persistentValueIterator = ValueDatabaseFacade.getIteratorOverAllDatabaseValues(); persistentValueIterator.hasNext(); ) {
			result = result + persistentValueIterator.next().getValueSourceAmount();
		}

		return result;
	}

	/**
	 * Counts all position saldo switch values in the database.
	 * @return the count of switch values
	 */
	public static long getPositionSaldoSwitchValuesCount() {
		return ValueDatabaseFacade.getPositionSaldoSwitchValuesCount();
	}


	private static String getDimensionKey(PersistentValue value, SummaKeys.Constants.Dimension dimension) {
		try {
			switch (dimension) {
				case TimeLevels:
					return value.getTimeLevel().toString();
				case Consolidatables:
					return value.getFinancialValueHolder().toString();
				case ValuationLevels:
					return value.getValuationLevel().toString();
				case ValueHolders:
					return value.getValueHolder().toString();
				case LegalEntityPartner:
					return value.getLegalEntityPartner().toString();
				case DisplayCurrencies:
					// A missing display currency is grouped under the text "null". That key is
					// distinct from the null key used for the total.
					return value.getDisplayCurrency() != null ? value.getDisplayCurrency().toString() : "null";
				case TransactionTypes:
					return value.getTransactionType().toString();
				case TransactionCurrencies:
					return value.getTransactionCurrency().toString();
				default:
					// Dimensions not listed above cannot be grouped and are rejected here.
					throw new IllegalArgumentException();
			}
		} catch (IllegalArgumentException e) {
			throw asIllegalArgument(e);
		}
	}

	private static IllegalArgumentException asIllegalArgument(IllegalArgumentException e) {
		return e;
	}

}
