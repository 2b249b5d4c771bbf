/*
 * A checked exception that keeps the data behind its message. The public constructors format that
 * data into the message string at once, while the protected one leaves formatting to getMessage.
 */
package ln.base_data.exception;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A checked exception whose message is data shown to the user.
 */
public class LNCheckedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Data messageData;

	/** For subclasses that build their message in getMessageData. */
	protected LNCheckedException() {
		// A null here makes getMessage format getMessageData() on each call, so subclasses using
		// this constructor supply the data by overriding getMessageData.
		this.messageData = null;
	}

	public LNCheckedException(@NotNull Data messageData) {
		super(DisplayDataFormatContextManager.toDisplayString(messageData));
		this.messageData = messageData;
	}

	public LNCheckedException(@NotNull Data messageData, @Nullable Throwable cause) {
		super(DisplayDataFormatContextManager.toDisplayString(messageData), cause);
		this.messageData = messageData;
	}

	@NotNull
	public Data getMessageData() {
		return messageData;
	}

	@Override
	public String getMessage() {
		return messageData != null ? super.getMessage() : DisplayDataFormatContextManager.toDisplayString(getMessageData());
	}
}
