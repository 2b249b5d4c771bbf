package ln.base_data;

import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;

/**
 * An object that shows itself as a data value.
 */
public interface Translatable {

	@NotNull
	Data toData();

	@NotNull
	Data toData(@NotNull DataFormatContext context);
}
