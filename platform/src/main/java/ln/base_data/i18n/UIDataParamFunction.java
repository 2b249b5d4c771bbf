package ln.base_data.i18n;

import org.jetbrains.annotations.NotNull;

import ln.base_data.Data;

/**
 * Builds a UI data from a parameter, for example a text that embeds the parameter ("outside of
 * '%1'").
 */
@FunctionalInterface
public interface UIDataParamFunction<R extends Data<?>> {

	@NotNull
	R apply(@NotNull Data<?> param);
}
