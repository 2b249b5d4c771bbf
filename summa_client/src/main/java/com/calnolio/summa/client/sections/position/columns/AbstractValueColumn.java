/*
 * Turns each row's value into display text and cell styling for a table column, while subclasses
 * supply the raw value and the sparkline settings. getValue caches one ValueElement per row.
 * invalidateCache moves that cache into a stale map, so a row whose new value is still RECEIVING
 * keeps showing its previous value. getDataItem maps receiving elements, undefined elements and
 * zero-valued type 4 elements to fixed strings. Every other element goes through formatValue,
 * which scales the number to the configured digits and may wrap it with a sparkline. The inner
 * ValueFormatter widens the column for sparklines and colours type 4 cells, reading the same
 * cache.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.util.DiffRateFormattedNumberWrapper;
import com.calnolio.lisa.widgets.util.SparkLineFormattedNumberWrapper;
import com.calnolio.lisa.widgets.util.SparkLineModel;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.AbstractFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.viewconfig.TrafficLightConfiguration;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.Translatable;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractValueColumn extends Column implements ValueColumn {

    /**
     * Upper bound on the combined size of both caches; once it is exceeded, each map is roughly
     * halved.
     */
    private static final long CACHE_LIMIT = 10000;

    /**
     * Current values by row, filled lazily by getValue and emptied by invalidateCache.
     */
    private final Map<MultiDimNode, ValueElement> valueCache = new HashMap<>();
    /**
     * Values from before the last invalidateCache; they are returned only while the fresh value
     * for the row is still RECEIVING.
     */
    private final Map<MultiDimNode, ValueElement> staleCache = new HashMap<>();

    @Override
    public Object getDataItem(MultiDimNode row, FinancialViewConfigContext config) {
        // Goes through the cache, so repeated paint calls for one row reach doGetValue only once
        // per invalidation.
        ValueElement value = getValue(row, config);

        // The checks run in this order, so a receiving element never reaches the undefined or
        // formatting branches.
        if (value.isReceiving()) return RECEIVING;
        if (value.isUndefined()) return UNDEFINED_STRING;
        // A type 4 element with value zero shows OK_STRING; initCellFormat colours the same case
        // green.
        if (value.getValueType() == 4 && value.getValue() == 0L) {
            return OK_STRING;
        }

        return formatValue(value, config);
    }

    @Override
    public final ValueElement getValue(MultiDimNode row, FinancialViewConfigContext config) {
        // A miss happens on first access and after each invalidateCache.
        ValueElement result = valueCache.get(row);
        if (result == null) {
            result = doGetValue(row, config);

            // while a new value is still being received, keep showing the previous one
            ValueElement staleValue = staleCache.get(row);
            // The fresh result is cached unless it is the shared RECEIVING instance (an identity
            // check) and an older value exists. Example: after invalidation, a row whose
            // doGetValue returns RECEIVING shows its stale value and stays uncached, so the next
            // call asks doGetValue again. Once a real value arrives, it is cached and the stale
            // one is dropped. With no stale value, RECEIVING itself is cached.
            if (staleValue == null || result != ValueElement.RECEIVING) {
                valueCache.put(row, result);
                staleCache.remove(row);

                // Example: with 9,999 current entries and 2 stale entries the sum is 10,001, which
                // exceeds the limit. Both maps then lose about half their entries, and the evicted
                // rows are recomputed on their next access.
                if (valueCache.size() + staleCache.size() > CACHE_LIMIT) {
                    evictHalf(valueCache);
                    evictHalf(staleCache);
                }
            } else {
                result = staleValue;
            }
        }

        return result;
    }

    @Override
    public void invalidateCache() {
        // Copies the current entries over any older stale ones for the same rows, then empties the
        // current map, so each row is recomputed on its next getValue call.
        staleCache.putAll(valueCache);
        valueCache.clear();
    }

    protected abstract int getSparkLineWidth();

    protected abstract ValueElement doGetValue(MultiDimNode row, FinancialViewConfigContext config);

    /**
     * Returns the configuration to show the sparkline in this column.
     */
    protected abstract SparklineConfig getSparkLineConfig();

    /**
     * Hands the model the element and this column's sparkline config; the traffic light
     * configuration is not passed on here.
     */
    protected SparkLineModel createSparkLineModel(TrafficLightConfiguration trafficLightConfiguration, ValueElement element) {
        return new MySparkLineModel(element, getSparkLineConfig());
    }

    @Override
    public @Nullable AbstractFinancialViewColumnConfigContext getColumnConfigContext() {
        return null;
    }

    /**
     * Removes every second entry in iteration order, starting with the second, so a map of n
     * entries keeps ceil(n/2). For example, 5 entries keep the 1st, 3rd and 5th.
     */
    private void evictHalf(Map<MultiDimNode, ValueElement> cache) {
        boolean evictNext = false;

        for (Iterator<Map.Entry<MultiDimNode, ValueElement>> iter = cache.entrySet().iterator(); iter.hasNext(); ) {
            iter.next();
            if (evictNext) {
                // Removal must go through the iterator, because removing from the map during the
                // loop would throw ConcurrentModificationException.
                iter.remove();
            }
            evictNext = !evictNext;
        }
    }

    /**
     * Formats the given element with the decimal digits of the view configuration.
     *
     * @return the formatted number.
     */
    private Translatable formatValue(ValueElement element, FinancialViewConfigContext config) {
        // if we have four or more decimal digits we should not show them in the ui.
        DigitAndPeriodViewConfig digitAndPeriodViewConfig = config.getDigitAndPeriodViewConfig();
        // Caps the configured digits at 3; for example, a setting of 5 gives 3.
        int decimalDigits = Math.min(digitAndPeriodViewConfig.getDecimalDigitType().getDecimalDigits(), 3);

        // In the DEFAULT view type a nonzero setting is replaced by the element's own digit count,
        // which is not capped; a setting of zero keeps zero digits.
        if (digitAndPeriodViewConfig.getViewType() == DigitAndPeriodViewConfig.ViewType.DEFAULT && decimalDigits != 0) {
            decimalDigits = element.getDecimalDigits();
        }

        long valueAdjustedDecimals = 0;
        // Unlimited elements keep their raw value without any scaling.
        if (element.isUnlimited()) {
            valueAdjustedDecimals = element.getValue();
        } else {
            // Divides the raw value by 10^(element digits − shown digits + view potence) and
            // rounds via MathUtil.round. Example: raw 1234567 with 4 element digits (123.4567), 2
            // shown digits and potence 0 is divided by 100 to 12345.67, then rounded to a whole
            // count of hundredths. A potence of 3 would divide by 100000 instead.
            valueAdjustedDecimals = MathUtil.round(1.0 * element.getValue() /
                //raw value has decimals * 10 ^ decimals
                // so if we want to display less we divide by 10^(decimals - decimalsToDisplay) (rounden)
                Math.pow(10d, (double) element.getDecimalDigits() -
                    (double) decimalDigits + (double) digitAndPeriodViewConfig.getViewType().getPotence()));
        }
        FormattedNumber value;

        // Types 1, 2, 4 and 5 format the scaled value identically; type 6 also drops trailing
        // decimal zeros.
        if (element.getValueType() == 1) {
            value = new FormattedNumber(valueAdjustedDecimals, decimalDigits, false);
        } else if (element.getValueType() == 2) {
            value = new FormattedNumber(valueAdjustedDecimals, decimalDigits, false);
        } else if (element.getValueType() == 3) {
            // Type 3 ignores the scaling and uses the raw value with the element's own digits and
            // a "%" unit.
            value = new UnitNumber(element.getValue(), element.getDecimalDigits(), false, "%");
        } else if (element.getValueType() == 4) {
            value = new FormattedNumber(valueAdjustedDecimals, decimalDigits, false);
        } else if (element.getValueType() == 5) {
            value = new FormattedNumber(valueAdjustedDecimals, decimalDigits, false);
        } else if (element.getValueType() == 6) {
            //for interest rates and valuetype rates exclude the padding 0's
            value = new FormattedNumber(valueAdjustedDecimals, decimalDigits, false).withoutTrailingDecimalZeros();
        } else {
            // Any other value type fails here, so a new type needs its own branch.
            throw new IllegalArgumentException("Unknown ValueType: " + element.getValueType());
        }

        // The sparkline check comes first, so a type 5 element with a sparkline gets the sparkline
        // wrapper instead of DiffRateFormattedNumberWrapper.
        if (isSparkLineEnabled(element)) {
            return createSparkLineWrapper(value, createSparkLineModel(config.getTrafficLightConfiguration(), element));
        } else if (element.getValueType() == 5) {
            return new DiffRateFormattedNumberWrapper(value);
        }
        return value;
    }

    /**
     * True only when a sparkline config exists and is enabled, and either it is VALUE_PERCENTAGE
     * or the element has at least two distribution values. A one-point distribution therefore
     * falls back to plain formatting.
     */
    protected boolean isSparkLineEnabled(ValueElement element) {
        return getSparkLineConfig() != null &&
            getSparkLineConfig().isSparkineEnabled() &&
            (getSparkLineConfig().getSparklineType() == SparklineConfig.SparklineType.VALUE_PERCENTAGE ||
                element.getDistributionCount() > 1);
    }

    final SparkLineFormattedNumberWrapper createSparkLineWrapper(FormattedNumber value, SparkLineModel sparkLineModel) {
        return new SparkLineFormattedNumberWrapper(value, sparkLineModel);
    }

    /**
     * Adapts a ValueElement to SparkLineModel, flipping the sign of all distribution values when
     * none of them is positive.
     */
    protected static class MySparkLineModel implements SparkLineModel {
        protected final ValueElement valueElement;
        private final SparklineConfig config;
        private final boolean negated;

        MySparkLineModel(ValueElement valueElement, SparklineConfig config) {
            this.valueElement = valueElement;
            this.config = config;
            final int distributionCount = getDistributionCount();
            // Example: the series -3, -1 is negated and read as 3, 1, while -3, 2 is left as is.
            // An empty distribution is never negated.
            boolean isNegated = distributionCount > 0;
            for (int i = 0; i < distributionCount; i++) {
                //values are only negated when no distribution is positive
                if (valueElement.getDistributionValue(i) > 0) {
                    isNegated = false;
                    break;
                }
            }
            this.negated = isNegated;
        }

        @Override
        public final SparkLineType getSparkLineType() {
            // Maps the config's sparkline type to the widget type; an unmapped constant throws.
            switch (config.getSparklineType()) {
                case LINE:
                    return SparkLineType.Distribution_Line;
                case BAR:
                    return SparkLineType.Distribution_Bar;
                case VALUE_PERCENTAGE:
                    return SparkLineType.Percentage_Bar;
                default:
                    throw new IllegalArgumentException("unknown sparklinetype: " + config.getSparklineType());
            }
        }

        @Override
        public final SparkLineAlignment getSparkLineAlignment() {
            // Without a config only the value is shown.
            if (config == null) return SparkLineAlignment.ONLY_VALUE;

            switch (config.getSparklineValueOrder()) {
                case SPARKLINE_BLANK:
                    return SparkLineAlignment.ONLY_SPARKLINE;
                case SPARKLINE_VALUE:
                    return SparkLineAlignment.SPARKLINE_VALUE;
                case VALUE_SPARKLINE:
                    return SparkLineAlignment.VALUE_SPARKLINE;
                default:
                    throw new IllegalArgumentException("unknown sparklinetype: " + config.getSparklineType());
            }
        }

        @Override
        public double getDistributionValueAt(int index) {
            // The negation flag is fixed at construction, so every index of one model flips
            // consistently.
            if (negated) {
                return -1 * valueElement.getDistributionValue(index);
            }
            return valueElement.getDistributionValue(index);
        }

        @Override
        public Color getDistributionColor(int index) {
            return Color.DARK_GRAY;
        }

        @Override
        public double getPercentage() {
            // value elements have no percentage
            return 0;
        }

        @Override
        public Color getPercentageColor() {
            // value elements have no percentage
            return null;
        }

        public final int getDistributionCount() {
            // A null element counts as zero distribution values, which also keeps the constructor
            // from negating.
            return valueElement == null ? 0 : valueElement.getDistributionCount();
        }
    }

    /**
     * Wraps another Formatter and overrides width handling and cell styling to allow for the
     * enclosing column's sparkline. As an inner class it reads that column's sparkline config and
     * value cache.
     */
    public class ValueFormatter extends Column.DelegateFormatter {
        ValueFormatter(Formatter delegate) {
            super(delegate);
        }

        @Override
        public int getColumnWidth(FinancialViewConfigContext config) {
            // With a sparkline beside the value, the width is the sparkline width plus one plus
            // the delegate's width, never less than the sparkline width plus one. Example:
            // sparkline 20 and delegate 10 give 31.
            if (getSparkLineConfig() != null && getSparkLineConfig().isSparkineEnabled()
                && getSparkLineConfig().getSparklineValueOrder() != SparklineConfig.SparklineValueOrder.SPARKLINE_BLANK) {
                return Math.max(getSparkLineWidth() + 1, getSparkLineWidth() + 1 + super.getColumnWidth(config));
            } else if (getSparkLineConfig() != null && getSparkLineConfig().isSparkineEnabled()
                && getSparkLineConfig().getSparklineValueOrder() == SparklineConfig.SparklineValueOrder.SPARKLINE_BLANK) {
                return getSparkLineWidth() + 1;
            }
            // Without a sparkline the column is at least 5 wide.
            return Math.max(5, super.getColumnWidth(config));
        }

        @Override
        public void setColumnWidth(FinancialViewConfigContext config, int width) {
            // Mirrors getColumnWidth: with a sparkline beside the value, the delegate receives the
            // width minus the sparkline width, so 31 with sparkline 20 stores 11.
            if (getSparkLineConfig() != null && getSparkLineConfig().isSparkineEnabled()
                && getSparkLineConfig().getSparklineValueOrder() != SparklineConfig.SparklineValueOrder.SPARKLINE_BLANK) {
                super.setColumnWidth(config, width - getSparkLineWidth());
            } else if (getSparkLineConfig() == null || !getSparkLineConfig().isSparkineEnabled()
                || getSparkLineConfig().getSparklineValueOrder() != SparklineConfig.SparklineValueOrder.SPARKLINE_BLANK) {
                super.setColumnWidth(config, width);
            }
        }

        @Override
        public void initCellFormat(LNCellFormat cellFormat, MultiDimNode row, FinancialViewConfigContext config) {
            // The delegate's styling is applied first, so the type 4 colours below override its
            // foreground.
            super.initCellFormat(cellFormat, row, config);

            // Reads the same cached value as getDataItem, so the text and its colour come from one
            // element.
            ValueElement value = getValue(row, config);
            if (!value.isReceiving() && !value.isUndefined()) {
                // A type 4 value of zero is green, matching OK_STRING; any other type 4 value is
                // red and bold.
                if (value.getValueType() == 4) {
                    if (value.getValue() == 0L) {
                        cellFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_GREEN);
                    } else {
                        cellFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                        cellFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
                    }
                }
            }
        }
    }
}
