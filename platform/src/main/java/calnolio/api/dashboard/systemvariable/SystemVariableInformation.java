package calnolio.api.dashboard.systemvariable;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of the system variables of one run.
 */
public interface SystemVariableInformation {

	/** The value of the variable, or null if this run does not set it. */
	@Nullable
	Data getSystemVariableValue(@NotNull SystemVariableType type);
}
