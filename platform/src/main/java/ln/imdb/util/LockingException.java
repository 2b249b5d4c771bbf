package ln.imdb.util;

import ln.base_data.i18n.UITextBlock;

/**
 * An object could not be locked because another owner holds its lock.
 */
public class LockingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final UITextBlock messageData;

	public LockingException(UITextBlock messageData) {
		super(String.valueOf(messageData));
		this.messageData = messageData;
	}

	public LockingException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.messageData = UITextBlock.GLOBAL(String.valueOf(cause.getMessage()));
	}

	public UITextBlock getMessageData() {
		return messageData;
	}
}
