/*
 * An immutable answer to whether a selection is valid, holding a flag and an optional message. The
 * constructor is private, so callers get instances only from the two shared constants or from
 * createInvalidSummary, which always marks the summary invalid.
 */
package ln.ui_node.control.selection;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Whether a selection is valid, and if not, why.
 */
public final class ValidationSummary {

	public static final ValidationSummary VALID_STATE = new ValidationSummary(true, null);
	public static final ValidationSummary NOTHING_SELECTED_STATE = new ValidationSummary(false, UIText.DE("Es ist nichts ausgewählt."));

	private final boolean valid;
	@Nullable
	private final Data<?> message;

	/**
	 * Within this class only VALID_STATE passes true, so it is the one valid instance and it has
	 * no message.
	 */
	private ValidationSummary(boolean valid, @Nullable Data<?> message) {
		this.valid = valid;
		this.message = message;
	}

	@NotNull
	public static ValidationSummary createInvalidSummary(@NotNull Data<?> message) {
		return new ValidationSummary(false, message);
	}

	public boolean isValid() {
		return valid;
	}

	/** Why the selection is invalid; null for a valid one. */
	@Nullable
	public Data<?> getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// An invalid summary prints its message through the message's own toString.
		return valid ? "valid" : "invalid: " + message;
	}
}
