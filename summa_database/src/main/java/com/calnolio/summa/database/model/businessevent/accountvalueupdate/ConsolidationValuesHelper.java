package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ln.imdb.persistent.LongArray;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the source values (to be quoted) and the target values (already stored) of the
 * transaction types of one transaction group, per value source, and reads them per offset. Values
 * added twice for the same type and source are summed.
 */
class ConsolidationValuesHelper {

	private final Map<ValueSource, Map<TransactionType, LongArray>> sourceValues = new HashMap<>();
	private final Map<ValueSource, Map<TransactionType, LongArray>> targetValues = new HashMap<>();
	private final Set<TransactionType> typesWithValues = new LinkedHashSet<>();
	private int startOffset = Integer.MAX_VALUE;
	private int endOffset = Integer.MIN_VALUE;

	void addSourceValues(TransactionType type, @Nullable LongArray values, @Nullable ValueSource source) {
		add(sourceValues, type, values, source);
	}

	void addTargetValues(TransactionType type, @Nullable LongArray values, @Nullable ValueSource source) {
		add(targetValues, type, values, source);
	}

	private void add(Map<ValueSource, Map<TransactionType, LongArray>> target, TransactionType type, @Nullable LongArray values,
			@Nullable ValueSource source) {
		if (values == null || !values.containsValues()) {
			return;
		}
		target.computeIfAbsent(source, s -> new LinkedHashMap<>()).computeIfAbsent(type, t -> new LongArray()).sum(values);
		typesWithValues.add(type);
		startOffset = Math.min(startOffset, values.getValueStartIndex());
		endOffset = Math.max(endOffset, values.getLength());
	}

	/** The types with a value that isn't 0 in any source or target array, in the order added. */
	Set<TransactionType> getTransactionTypesWithValues() {
		return typesWithValues;
	}

	/** The first offset holding a value; with no values at all start and end offset are both 0. */
	int getStartOffset() {
		return typesWithValues.isEmpty() ? 0 : startOffset;
	}

	/** The offset after the last one holding a value. */
	int getEndOffset() {
		return typesWithValues.isEmpty() ? 0 : endOffset;
	}

	long getSourceValue(TransactionType type, int offset, @Nullable ValueSource source) {
		return get(sourceValues, type, offset, source);
	}

	long getTargetValue(TransactionType type, int offset, @Nullable ValueSource source) {
		return get(targetValues, type, offset, source);
	}

	private static long get(Map<ValueSource, Map<TransactionType, LongArray>> values, TransactionType type, int offset,
			@Nullable ValueSource source) {
		LongArray array = values.getOrDefault(source, Map.of()).get(type);
		return array == null ? 0 : array.getValue(offset);
	}

	/**
	 * The type whose source value at the offset is largest in amount, which takes a group's rounding
	 * difference; the first type with values where all are 0, null where there is none.
	 */
	@Nullable
	TransactionType getHighestDiffValueTransactionType(int offset, @Nullable ValueSource source) {
		TransactionType highest = null;
		long highestAmount = -1;
		for (TransactionType type : typesWithValues) {
			long amount = Math.abs(getSourceValue(type, offset, source));
			if (amount > highestAmount) {
				highest = type;
				highestAmount = amount;
			}
		}
		return highest;
	}
}
