/*
 * Wraps an optional Period as a value of the periods dimension. It renders the period as text data
 * by its short name and orders instances by period.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.SummaKeys;

import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PeriodDimObject implements DimObject
{
    @Nullable
    private Period period;

    public PeriodDimObject(@Nullable Period period) {
        this.period = period;
    }

    @Nullable
    public Period getPeriod() {
        return period;
    }

    @Override
    public SummaKeys.Constants.Dimension getDimension() {
        return SummaKeys.Constants.Dimension.Periods;
    }

    @NotNull
    public Data toData() {
        // A missing period gives Text.NIL rather than null, which keeps the @NotNull contract.
        if (period == null) return Text.NIL;
        else return Text.safeValueOf(period.getShortName());
    }

    @NotNull
    public Data toData(@NotNull DataFormatContext context) {
        if (period == null) return Text.NIL;
        UILocale locale = UILocale.getUILocale(context.getLanguage());
        // If the context's language has no UI locale, the German locale's format context is used
        // in place of the given one.
        return Text.safeValueOf(period.getShortName(locale == null ? UILocale.German.getDataFormatContext() : context));
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
    }

    @Override
    public int compareTo(@NotNull Object o) {
        Period period2 = o instanceof PeriodDimObject ? ((PeriodDimObject) o).getPeriod() : null;
        // A null period sorts after every present one, and two null periods compare equal. An
        // argument that is not a PeriodDimObject counts as a null period, so comparing a present
        // period with it returns -1.
        if (period == null) return period2 == null ? 0 : 1;
        else if (period2 == null) return -1;
        else return period.compareTo(period2);
    }
}
