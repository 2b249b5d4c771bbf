package ln.base_data.constraints;

import java.io.Serializable;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A rule a value must keep, beyond its type.
 */
public interface DataConstraint<T extends Data> extends Serializable {

	/**
	 * True if the value keeps the rule; NIL always does.
	 */
	boolean isValid(@NotNull T value);
}
