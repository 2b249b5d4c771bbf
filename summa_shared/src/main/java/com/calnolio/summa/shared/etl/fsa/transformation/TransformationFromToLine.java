package com.calnolio.summa.shared.etl.fsa.transformation;

import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.io.Serializable;

import ln.base_util.StringUtil;

/**
 * PersistentClass for the transformation from to lines
 */
public abstract class TransformationFromToLine implements Serializable {
    
    /**
     * "0" parses as a long, so the default range is valid for both data types.
     */
    private final static String DEFAULT_VALUE = "0";
    
    /**
     * The setters keep from <= to under the comparison of the current data type.
     */
    protected String from;              // the begin of the range
    protected String to;                // the end of the range


    /**
     * Creates a transformation filter line object with default value 0
     */
    protected TransformationFromToLine() {
        this.from = DEFAULT_VALUE;
        this.to = DEFAULT_VALUE;
    }

    /**
     * Creates a transformation filter line object
     * 
     * @param fromValue start and end of the range
     */
    protected TransformationFromToLine(String fromValue) {
        this.from = fromValue;
        this.to = fromValue;
    }

    
    // *********************************************************************
    // ************************   geter/seter   ****************************
    // *********************************************************************

    /** Get the from attribute in the correct format of the dimension
     * 
     * @return Object of string or NaturalFormattedNumber dependent of the datatype
     */
    public Object getFrom() {
        if (getDataType() == DataType.ALPHANUMERIC) {
            return this.from;
        } else {
            // Throws NumberFormatException if from does not hold a long.
            return new NaturalFormattedNumber(Long.parseLong(this.from), true);
        }
    }
    
    /** Get the to attribute in the correct format of the dimension
     * 
     * @return null if to equals from, otherwise a string or NaturalFormattedNumber dependent of the datatype
     */
    public Object getTo() {
        // A single-value range shows no upper bound.
        if (compareValues(this.from, this.to) == 0) {
            return null;
        } else if (getDataType() == DataType.ALPHANUMERIC) {
            return this.to;
        } else {
            return new NaturalFormattedNumber(Long.parseLong(this.to), true);
        }
    }
    
    /** 
     * 
     * @return the real value, no transformation of the result
     */
    public String getInternalFrom () {
        return this.from;
    }

    /**
     * 
     * @return the real value, no transformation of the result
     */
    public String getInternalTo () {
        return this.to;
    }

    /**
     * null means "0". A single-value range moves as a whole. Otherwise lowering from keeps to, and
     * raising it past to drags to along: with 10..20, setFrom("5") gives 5..20 and setFrom("25")
     * gives 25..25.
     */
    public final void setFrom(String fromValue) {
        if(fromValue == null) {
            fromValue = DEFAULT_VALUE;
        }
        int check = compareValues(this.from, fromValue);
        if(check == 0){
            // no change
        } else if(this.from.equals(this.to)){
            // setFrom like setTo
            this.to = fromValue;
            this.from = fromValue;
        } else if(check > 0) {
            this.from = fromValue;
        } else if(check < 0) {
            // setFrom like setTo
            int checkToTo = compareValues(fromValue, this.to);
            if(checkToTo > 0) {
                this.to = fromValue;
            }
            this.from = fromValue;
        }
    }

    public final void setTo(String toValue) {
        // Empty or null input collapses the range to from. Raising to widens the range; lowering
        // it below from collapses both bounds to the new value: with 10..20, setTo("15") gives
        // 10..15 and setTo("5") gives 5..5.
        if(StringUtil.isEmpty(toValue)) {  // erlaube leere Eingaben für bequemes löschen der Eingabezeilen
            this.to = this.from;
        } else {
            int check = compareValues(toValue, this.to);
            if(check == 0) {
                // no change
            } else if(check > 0){
                // normal apply
                this.to = toValue;
            } else if(check < 0){
                // setTo like setFrom
                int checkFromTo = compareValues(this.from, toValue);
                if(checkFromTo == 0) {
                    this.to = this.from;
                } else if(checkFromTo > 0) {
                    this.from = toValue;
                    this.to = this.from;
                } else {
                    this.to = toValue;
                }
            }    
        }    
    }
    
    /**
     * change the datatype
     * 
     * when switching from alphanumeric to numeric, the values are converted to numbers
     * 
     * @param dataType new datatype
     */
    public final void setDataType(DataType dataType) {
        // convert the range bounds to numbers when switching from alphanumeric to numeric
        if (dataType == DataType.NUMERIC && getDataType() == DataType.ALPHANUMERIC) {
            // The type is switched first so compareValues inside setTo parses numbers. to is reset
            // to from so setTo starts from a single-value range. If the old upper bound converts
            // below from, both bounds end up at that value.
            doSetDataType(dataType);
            String oldTo = this.to;
            Number n = (Number) LNTableCellType.INTEGER_CELL_TYPE.getValueConverter().convertValue(this.from);
            this.from = Long.toString(n.longValue());
            this.to = this.from;
            n = (Number) LNTableCellType.INTEGER_CELL_TYPE.getValueConverter().convertValue(oldTo);
            setTo(Long.toString(n.longValue()));
        } else {
            doSetDataType(dataType);
        }
    }

    /**
     * @return the DataType of the filter
     */
    public abstract DataType getDataType();
    
    /**
     * set the Datatype of the filter
     * @param dataType DataType of the filter
     */
    public abstract void doSetDataType(DataType dataType);
    
    
    /**
     * @param testValue value to check
     * @return true, if testValue lies within the range.
     */
    public boolean appliesTo(String testValue) {
        // Bounds are inclusive. For NUMERIC, any bound or test value that is not a long, null
        // included, gives false instead of an exception.
        switch (getDataType()) {
            case NUMERIC :
                try {
                    long start = Long.parseLong(this.from);
                    long end = Long.parseLong(this.to);
                    long test = Long.parseLong(testValue);
                    return start <= test && end >= test;
                } catch (NumberFormatException e) {
                    return false;
                }
            case ALPHANUMERIC :
                // Lexicographic, case-sensitive comparison via String.compareTo.
                if (testValue == null) {
                    return false;
                }
                if (this.from.compareTo(testValue) > 0) {
                    return false;
                }
                if (this.to.compareTo(testValue) < 0) {
                    return false;
                }
                return true;
            default : 
                throw new IllegalArgumentException("snh: invalid enum value!");
        }
    }

    /**
     * Resets the bounds to 0..0; the data type stays.
     */
    protected void reset() {
        this.from = DEFAULT_VALUE;
        this.to = DEFAULT_VALUE;
    }
    
    /**
     * For NUMERIC, values must parse as long, or the setters throw NumberFormatException. Callers
     * only look at the sign of the result.
     */
    private int compareValues(String valueA, String valueB) {
        switch (getDataType()) {
            case NUMERIC : {
                long a = Long.parseLong(valueA);
                long b = Long.parseLong(valueB);
                return a == b ? 0 : a < b ? -1 : 1;
            }
            case ALPHANUMERIC :
                return valueA.compareTo(valueB);
            default :
                throw new IllegalArgumentException("snh: unknown enum value!");
        }
    }
}
