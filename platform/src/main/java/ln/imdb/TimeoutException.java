package ln.imdb;

import ln.base_data.exception.LNCheckedException;
import ln.base_data.text.TextBlock;

/**
 * The database could not be locked for an access in time.
 */
public class TimeoutException extends LNCheckedException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(TextBlock.safeValueOf(message));
	}
}
