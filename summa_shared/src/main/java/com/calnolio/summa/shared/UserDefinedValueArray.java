package com.calnolio.summa.shared;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.OptionalDouble;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import ln.base_util.HessianCompression;
import ln.base_util.MathUtil;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.component.DoubleConstant;

import org.jetbrains.annotations.NotNull;

/**
 * Kind of ValueArray in which you can set all values using the
 * constructor. Only supports period-oriented requests. The first
 * time level is indicated by {@code startMonth}. {@code offset} then
 * indicates the number of months for which no values are stored
 */
public class UserDefinedValueArray extends ValueArray {

	/**
	 * These fields are transient and written by writeObject. viewType and startMonth go through
	 * default serialization.
	 */
	private transient long[] values;
	private transient int offset;
	private transient int decimalDigits;
	private transient int valueType;

	/**
	 * How values of a month range are combined: 100 (sum), 101 (average)
	 * or 102 (value of the last month).
	 */
	private int viewType;
	private Month startMonth;

	/**
	 *
	 * @param offset        # of fields to be skipped
	 * @param values        stored values
	 * @param startMonth    first time level to be represented
	 * @param decimalDigits accuracy of stored values
	 * @param viewType      100 (sum), 101 (average) or 102 (value of the last month)
	 * @param valueType     value type passed to the super class
	 */
	public UserDefinedValueArray(int offset, long[] values, Month startMonth, int decimalDigits, byte viewType,
			int valueType) {
		super(null, valueType);
		// Only the three aggregation codes are accepted. Any other value is rejected before a
		// field is set.
		if (viewType != 100 && viewType != 101
				&& viewType != 102)
			throw new IllegalArgumentException("Unknown getViewType: " + viewType);
		this.viewType = viewType;
		this.startMonth = startMonth;
		this.decimalDigits = decimalDigits;
		this.valueType = 6;
		this.offset = offset;
		this.values = values;
	}

	@Override
	public long getValue(Period period, byte giveType) {
		// Indices count from startMonth and are shifted down by offset. For example, a month
		// distance of 5 with offset 2 reads values[3].
		final int firstMonth = period.getFirstMonth().subtract(startMonth) - offset;
		final int lastMonth = period.getLastMonth().subtract(startMonth) - offset;
		return getValueByType(firstMonth, lastMonth);
	}

	@Override
	public long[] getValues(Period[] periods, byte giveType) {
		final long[] results = new long[periods.length];
		for (int i = 0; i < periods.length; i++) {
			results[i] = getValue(periods[i], giveType);
		}
		return results;
	}

	/**
	 * Returns the value of the passed month
	 */
	@Override
	public long getValue(int periodID, byte giveType) {
		// periodID is used directly, not relative to startMonth; only offset is removed.
		final int index = periodID - offset;
		return getValueByType(index, index);
	}

	@Override
	public long getViewValue(@NotNull Period period, byte giveType) {
		return getSignedValue(period, giveType, false);
	}

	@Override
	public long[] getViewValues(Period[] periods, byte giveType) {
		final long[] results = new long[periods.length];
		for (int i = 0; i < periods.length; i++) {
			results[i] = getViewValue(periods[i], giveType);
		}
		return results;
	}

	@Override
	public int getDecimalDigits() {
		return decimalDigits;
	}

	@Override
	public int getValueType() {
		return valueType;
	}

	@Override
	public boolean hasValueArray() {
		return true;
	}

	/**
	 * Evaluates this ValueArray for the given context.
	 */
	@Override
	public FormulaResult getFormulaValue(FormulaContext context) {
		ValueArray.Context actualContext = (ValueArray.Context) context;
		double result;
		if (actualContext.hasPeriod()) {
			if (actualContext.isGetViewValue()) {
				result = getDoubleViewValue(actualContext.getPeriod(), actualContext.getGetType());
			} else {
				result = getDoubleValue(actualContext.getPeriod(), actualContext.getGetType());
			}
		} else {
			result = getDoubleValue(actualContext.getPeriodID(), actualContext.getGetType());
		}
		return new DoubleConstant(result);
	}

	@Override
	public final String toEditString(FormulaContext context) {
		return "SNH";
	}

	@Override
	public String toDisplayString(final FormulaContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toPersistentString() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int getPrecedence() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean includesActualTimeLevelValues() {
		return true;
	}

	@Override
	protected double getDoubleValue(long value) {
		// Stored values are fixed-point: 12345 with decimalDigits 2 gives 123.45.
		return value / Math.pow(10., decimalDigits);
	}

	private long getValueByType(int first, int last) {
		switch (viewType) {
		case 101: // average
			return averageValue(first, last);
		case 100: // sum
			return sumValue(first, last);
		case 102: // value of the last month
			return getRawValue(last);
		default:
			// The constructor rejects other codes, but readObject restores viewType without this
			// check, so an unknown value surfaces here.
			throw new IllegalStateException("snh: Unknown giveType");
		}
	}

	private long averageValue(final int firstIndex, final int lastIndex) {
		final OptionalDouble average = valueStream(firstIndex, lastIndex).average();
		// If lastIndex < firstIndex the stream is empty. With assertions off, getAsDouble then
		// throws NoSuchElementException.
		assert average.isPresent() : "invalid range: lastIndex < firstIndex!";
		return MathUtil.round(average.getAsDouble());
	}

	private long sumValue(final int firstIndex, final int lastIndex) {
		return valueStream(firstIndex, lastIndex).sum();
	}

	private LongStream valueStream(final int firstIndex, final int lastIndex) {
		// The range includes lastIndex.
		return IntStream.range(firstIndex, lastIndex + 1).mapToLong(this::getRawValue);
	}

	private long getRawValue(int idx) {
		// Out-of-range indices count as 0 and still enter the divisor of an average. For example,
		// values {10, 20} over indices -1..1 sum to 30 and average to 10.
		return idx < 0 || idx >= values.length ? 0 : values[idx];
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		// The write order must match readObject: default fields first, then offset, decimalDigits,
		// valueType, values.
		s.defaultWriteObject();
		HessianCompression.writeInt(s, offset);
		HessianCompression.writeInt(s, decimalDigits);
		HessianCompression.writeInt(s, valueType);
		HessianCompression.writeLongArray(s, values);
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		offset = HessianCompression.readNextInt(in);
		decimalDigits = HessianCompression.readNextInt(in);
		valueType = HessianCompression.readNextInt(in);
		values = HessianCompression.readLongArray(in);
	}
}
