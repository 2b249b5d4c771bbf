/*
 * Dimension object for the GetTypes dimension, limited to three shared instances, one per known
 * byte code. Lookup, deserialization and comparison all work through that byte code, so instances
 * can be compared by identity.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.summa.shared.SummaKeys;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.num.Int8;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class GetTypeDimObject implements DimObject {
    public static final SummaKeys.Constants.Dimension dimension = SummaKeys.Constants.Dimension.GetTypes;

    public static final GetTypeDimObject inc_dec = new GetTypeDimObject((byte) 23);
    public static final GetTypeDimObject end = new GetTypeDimObject((byte) 25);
    public static final GetTypeDimObject start = new GetTypeDimObject((byte) 21);

    /**
     * Only 23, 21 and 25 are accepted, each returning its shared constant; any other byte throws a
     * RuntimeException.
     */
    public static GetTypeDimObject getObject(byte getType) {
        switch (getType) {
            case 23:
                return inc_dec;
            case 21:
                return start;
            case 25:
                return end;
        }
        throw new RuntimeException("Unknown GetType: " + getType);
    }

    private byte getType;

    private GetTypeDimObject(byte getType) {
        this.getType = getType;
    }

    /**
     * Deserialization swaps the new copy for the shared constant with the same code, which keeps
     * identity comparisons working.
     */
    private Object readResolve() {
        return getObject(getType);
    }

    public SummaKeys.Constants.Dimension getDimension() {
        return SummaKeys.Constants.Dimension.GetTypes;
    }

    @NotNull
    public Data toData() {
        return toData(BaseLocaleManager.getDataFormatContext());
    }

    @NotNull
    public Data toData(@NotNull DataFormatContext context) {
        // The context is not used; the result is always the raw byte wrapped as Int8.
        return (Data) Int8.valueOf(getType);
    }

    public int compareTo(Object o) {
        // Subtracting two bytes cannot overflow an int. For example, end compared with start gives
        // 25 - 21 = 4, so end sorts after start. A non-GetTypeDimObject argument throws
        // ClassCastException.
        return getType - ((GetTypeDimObject) o).getType;
    }

    public byte getGetType() {
        return getType;
    }
}
