package ln.imdb.string;

import ln.base_data.Data;

/**
 * A key string holds a character that keys may not hold.
 */
public class WrongCharacterException extends Exception {

	private static final long serialVersionUID = 1L;

	public WrongCharacterException(Data message) {
		super(String.valueOf(message));
	}

	public WrongCharacterException(String message) {
		super(message);
	}
}
