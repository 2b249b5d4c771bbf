package com.calnolio.summa.shared;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Period;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ln.base_util.HessianCompression;
import ln.expression.formula.DecimalDigitFormulaContext;
import ln.expression.formula.Formula;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data object that represents a dynamic array of values
 *
 */
public abstract class ValueArray implements Formula {
    /**
     * Represents the type for currency object
     */
    public final static int TYPE_CURRENCY = 1;
    /**
     * Represents the type for unit object
     */
    public final static int TYPE_UNIT = 2;
    /**
     * Represents the type for percentage object
     */
    public final static int TYPE_PERCENTAGE = 3;
    /**
     * Represents the type for checksum object
     */
    public final static int TYPE_CHECKSUM = 4;
    /**
     * Represents the type for difference rate object
     */
    final static int TYPE_DIFF_RATE = 5;
    /**
     * Represents the type for individual object
     */
    final static int TYPE_INDIVIDUAL = 6;
    /**
     * Get type for the value of a range
     */
    public static final byte GET_INC_AND_DEC = 23;
    /**
     * Get type for the value of the last period in a range
     */
    public static final byte GET_END = 25;
    /**
     * Get type for the value of the first period in a range
     */
    public static final byte GET_START = 21;
    /**
     * First additional get type
     */
    static final byte GET_MODE_ONE = 100;
    /**
     * Second additional get type
     */
    static final byte GET_MODE_TWO = 101;
    /**
     * Third additional get type
     */
    static final byte GET_MODE_THREE = 102;
    /**
     * The default get-type to use for transaction types
     */
    protected final Byte defaultTransactionTypeGetType;
    /**
     * Start of the fiscal year, used to compute year-to-date periods.
     */
    transient int ytdStart;

    /**
     * Null until the setter is called. Once it is set to anything other than NONE, it takes over
     * the sign decision in getSignedValue.
     */
    private DebitCreditType contextSensitiveDebitCreditType;

    protected ValueArray() {
        // No default get type, and a fiscal year start of 0.
        this(null, 0);
    }

    protected ValueArray(Byte defaultTransactionTypeGetType, int ytdStart) {
        this.defaultTransactionTypeGetType = defaultTransactionTypeGetType;
        this.ytdStart = ytdStart;
    }

    /**
     * @return true, if the value array includes actual time levels, false otherwise.
     */
    public abstract boolean includesActualTimeLevelValues();

    /**
     * Get value of a specified period
     *
     * @param period the specified period
     * @param getType the get type. See {@link #GET_INC_AND_DEC}, {@link #GET_END},
     *            {@link #GET_START}, {@link #GET_MODE_ONE}, {@link #GET_MODE_TWO},
     *            {@link #GET_MODE_THREE}
     * @return value of the specified period
     */
    public abstract long getValue(Period period, byte getType);

    /**
     * Get values of specified periods
     *
     * @param periods the specified periods
     * @param getType the get type. See {@link #GET_INC_AND_DEC}, {@link #GET_END},
     *            {@link #GET_START}, {@link #GET_MODE_ONE}, {@link #GET_MODE_TWO},
     *            {@link #GET_MODE_THREE}
     * @return a long array of values of the specified periods, array indexes match the array
     *         indexes of periods
     */
    public abstract long[] getValues(Period[] periods, byte getType);

    /**
     * Get value of a specified planning time id
     *
     * @param planningLevelId the planning time id
     * @param getType the get type. See {@link #GET_INC_AND_DEC}, {@link #GET_END},
     *            {@link #GET_START}, {@link #GET_MODE_ONE}, {@link #GET_MODE_TWO},
     *            {@link #GET_MODE_THREE}
     * @return value for the planning time level
     */
    public abstract long getValue(int planningLevelId, byte getType);

    public abstract long getViewValue(@NotNull Period period, byte getType);

    public abstract long[] getViewValues(Period[] periods, byte getType);

    /**
     * @return a flag indicating if this ValueArray has a valid java array of values
     */
    public abstract boolean hasValueArray();

    /**
     * @return the type of elements in this array by returning one of the TYPE_*-constants
     */
    public abstract int getValueType();

    /**
     * @return the number of decimal digits of the elements in this array represent
     */
    public abstract int getDecimalDigits();

    protected abstract double getDoubleValue(long value);

    @Nullable
    private DebitCreditType getContextSensitiveDebitCreditType() {
        return this.contextSensitiveDebitCreditType;
    }

    public void setContextSensitiveDebitCreditType(DebitCreditType debitCreditType) {
        this.contextSensitiveDebitCreditType = debitCreditType;
    }

    /**
     * Returns the raw value or its negation. With no context type (null or NONE), the flag
     * decides, and true negates. With a context type set, only CREDIT negates, whatever the flag
     * says. For example, a raw 500 becomes -500 under CREDIT, and stays 500 with no context type
     * and the flag false.
     */
    final long getSignedValue(Period period, byte getType, boolean isDebitCreditIndifferent) {
        long value = getValue(period, getType);
        DebitCreditType debitCreditType = getContextSensitiveDebitCreditType();
        if (debitCreditType != null && debitCreditType != DebitCreditType.NONE) {
            // a context-sensitive type overrides the flag: only credit negates
            return debitCreditType == DebitCreditType.CREDIT ? -value : value;
        }
        return (isDebitCreditIndifferent ? -value : value);
    }

    /**
     * Fetches the raw long and leaves the conversion to double to the subclass's
     * getDoubleValue(long).
     */
    protected final double getDoubleValue(Period period, byte getType) {
        return getDoubleValue(getValue(period, getType));
    }

    protected final double getDoubleValue(int planningLevelId, byte getType) {
        return getDoubleValue(getValue(planningLevelId, getType));
    }

    final double getDoubleViewValue(Period period, byte getType) {
        return getDoubleValue(getViewValue(period, getType));
    }

    /**
     * Maps a period to its year-to-date period, using the fiscal year start held in ytdStart.
     */
    Period toYtdPeriod(Period period) {
        return LisaTimeUtil.getYTDPeriod(this.ytdStart, period);
    }

    /**
     * ytdStart is transient, so default serialization skips it. It is written after the default
     * fields, and readObject must read it back at that same position.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        HessianCompression.writeInt(out, ytdStart);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // This must come after defaultReadObject to match the write order. Otherwise the int is
        // read from the wrong place in the stream.
        ytdStart = HessianCompression.readNextInt(in);
    }

    /**
     * A formula context for value arrays, which specifies either a period or a period id,
     * the get type and whether view values are requested.
     *
     */
    public static class Context extends DecimalDigitFormulaContext {
        private Period period;
        private int periodId;
        private byte getType;
        private boolean viewValue;

        /**
         * Period-id form. The period stays null, so hasPeriod() is false, and view values are
         * never requested.
         */
        public Context(int periodId, byte getType, int decimalDigits) {
            super(decimalDigits);
            this.periodId = periodId;
            this.getType = getType;
            this.viewValue = false;
        }

        /**
         * Period form. periodId keeps its default of 0 and carries no meaning.
         */
        public Context(Period period, byte getType, boolean viewValue, int decimalDigits) {
            super(decimalDigits);
            this.period = period;
            this.getType = getType;
            this.viewValue = viewValue;
        }

        public int getPeriodID() {
            return periodId;
        }

        public byte getGetType() {
            return getType;
        }

        public Period getPeriod() {
            return period;
        }

        boolean hasPeriod() {
            return period != null;
        }

        public boolean isGetViewValue() {
            return viewValue;
        }

        /**
         * Copies this context with a different get type. It keeps whichever of period or period id
         * the context was built with, along with the view flag and the decimal digits.
         */
        Context withGetType(byte getType) {
            if (hasPeriod()) {
                return new Context(period, getType, viewValue, getDecimalDigits());
            } else {
                return new Context(periodId, getType, getDecimalDigits());
            }
        }

    }
}
