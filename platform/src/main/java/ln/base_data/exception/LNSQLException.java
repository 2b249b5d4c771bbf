/*
 * An SQLException that also holds its message as data, which LNException.getMessageDataFrom
 * returns in place of the plain message text.
 */
package ln.base_data.exception;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SQLException whose message is data shown to the user.
 */
public class LNSQLException extends java.sql.SQLException {

	private static final long serialVersionUID = 1L;

	private final Data messageData;

	public LNSQLException(@NotNull Data messageData) {
		super(DisplayDataFormatContextManager.toDisplayString(messageData));
		this.messageData = messageData;
	}

	public LNSQLException(@NotNull Data messageData, @Nullable Throwable cause) {
		// Formats the data into the SQLException message once at construction, and passes the
		// cause on unchanged.
		super(DisplayDataFormatContextManager.toDisplayString(messageData), cause);
		this.messageData = messageData;
	}

	@NotNull
	public Data getMessageData() {
		return messageData;
	}
}
