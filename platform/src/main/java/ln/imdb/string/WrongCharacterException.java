package ln.imdb.string;

import ln.base_data.Data;

/**
 * A key string holds a character that keys may not hold.
 */
public class WrongCharacterException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Data messageData;

	public WrongCharacterException(Data message) {
		super(String.valueOf(message));
		this.messageData = message;
	}

	/** The message as data, for display in the user's language. */
	public Data getMessageData() {
		return messageData != null ? messageData : ln.base_data.text.Text.safeValueOf(getMessage());
	}

	public WrongCharacterException(String message) {
		super(message);
		this.messageData = null;
	}
}
