package com.calnolio.lisa.widgets.table;

import com.calnolio.lisa.widgets.util.SparkLine;
import com.calnolio.lisa.widgets.util.SparkLineFormattedNumberWrapper;
import com.calnolio.lisa.widgets.util.SparkLineModel;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.other.Symbol;

/**
 * Shows {@link SparkLineFormattedNumberWrapper} values as number and spark line, placed as the wrapper's model says;
 * every other value as the default formatter does.
 */
public class SparkLineCellContentFormatter implements LNCellContentFormatter {

	private final boolean hideValues;
	private final boolean hideSparkLines;
	private final DefaultLNCellContentFormatter delegate = DefaultLNCellContentFormatter.INSTANCE;

	/**
	 * @param hideValues     whether numbers with a spark line are never shown (only their spark line)
	 * @param hideSparkLines whether spark lines are never drawn (only the number)
	 */
	public SparkLineCellContentFormatter(boolean hideValues, boolean hideSparkLines) {
		this.hideValues = hideValues;
		this.hideSparkLines = hideSparkLines;
	}

	@Override
	public int getGap(Object value, byte position, UIScaleContext context) {
		return delegate.getGap(value, position, context);
	}

	@Override
	public String toString(Object value) {
		if (value instanceof SparkLineFormattedNumberWrapper) {
			SparkLineFormattedNumberWrapper wrapper = (SparkLineFormattedNumberWrapper) value;
			boolean sparkLineOnly = wrapper.getSparkLineModel().getSparkLineAlignment() == SparkLineModel.SparkLineAlignment.ONLY_SPARKLINE;
			if ((hideValues || sparkLineOnly) && !hideSparkLines) {
				return "";
			}
			return delegate.toString(wrapper.getFormattedNumber());
		}
		return delegate.toString(value);
	}

	@Override
	public Symbol getSymbol(Object value) {
		return value instanceof SparkLineFormattedNumberWrapper ? Symbol.NIL : delegate.getSymbol(value);
	}

	@Override
	public LNCellImage getImage(Object value) {
		if (value instanceof SparkLineFormattedNumberWrapper) {
			SparkLineModel model = ((SparkLineFormattedNumberWrapper) value).getSparkLineModel();
			if (hideSparkLines || model.getSparkLineAlignment() == SparkLineModel.SparkLineAlignment.ONLY_VALUE) {
				return null;
			}
			return new LNCellImage(new SparkLine(model));
		}
		return delegate.getImage(value);
	}

	/** Whether the image of the value stands after its text. */
	public boolean isImageAfterText(Object value) {
		return value instanceof SparkLineFormattedNumberWrapper
				&& ((SparkLineFormattedNumberWrapper) value).getSparkLineModel().getSparkLineAlignment()
						== SparkLineModel.SparkLineAlignment.VALUE_SPARKLINE;
	}
}
