package ln.base_data.exception;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An unchecked exception whose message is data shown to the user.
 */
public class LNException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Data messageData;

	public LNException(@NotNull Data messageData) {
		super(DisplayDataFormatContextManager.toDisplayString(messageData));
		this.messageData = messageData;
	}

	public LNException(@NotNull Data messageData, @Nullable Throwable cause) {
		super(DisplayDataFormatContextManager.toDisplayString(messageData), cause);
		this.messageData = messageData;
	}

	@NotNull
	public Data getMessageData() {
		return messageData;
	}

	/**
	 * The message data of an LN exception, else the throwable's message (or its class name where
	 * it has none) as text.
	 */
	@NotNull
	public static Data getMessageDataFrom(@Nullable Throwable throwable) {
		if (throwable instanceof LNException) {
			return ((LNException) throwable).getMessageData();
		}
		if (throwable instanceof LNCheckedException) {
			return ((LNCheckedException) throwable).getMessageData();
		}
		if (throwable instanceof LNIOException) {
			return ((LNIOException) throwable).getMessageData();
		}
		if (throwable instanceof LNSQLException) {
			return ((LNSQLException) throwable).getMessageData();
		}
		if (throwable == null) {
			return TextBlock.NIL;
		}
		String message = throwable.getLocalizedMessage();
		return TextBlock.safeValueOf(message == null || message.isEmpty() ? throwable.getClass().getName() : message);
	}
}
