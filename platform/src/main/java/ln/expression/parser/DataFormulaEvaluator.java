package ln.expression.parser;

import java.math.BigDecimal;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.num.DecimalData;
import ln.base_data.num.NumericData;
import ln.base_data.other.Bool;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns data values into the values the formula evaluator works with.
 */
public final class DataFormulaEvaluator {

	private DataFormulaEvaluator() {
	}

	/** NIL gives null, numbers BigDecimal, Bool Boolean, anything else its text in the context. */
	@Nullable
	public static Object convertDataToJavaObject(@Nullable Data data, @NotNull DataFormatContext context) {
		if (data == null || data.isNIL()) {
			return null;
		}
		if (data instanceof DecimalData) {
			return ((DecimalData<?>) data).bigDecimalValue();
		}
		if (data instanceof NumericData) {
			return new BigDecimal(Double.toString(((NumericData<?>) data).doubleValue()));
		}
		if (data instanceof Bool) {
			return ((Bool) data).booleanValue();
		}
		return data.format(context).toString();
	}
}
