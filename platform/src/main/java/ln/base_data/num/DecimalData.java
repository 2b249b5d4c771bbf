package ln.base_data.num;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * A decimal number with a fixed number of decimal places.
 */
public interface DecimalData<T extends DecimalData<T>> extends NumericData<T> {

	int getDecimalPlaces();

	@NotNull
	BigDecimal bigDecimalValue();

	@Override
	default double doubleValue() {
		return bigDecimalValue().doubleValue();
	}
}
