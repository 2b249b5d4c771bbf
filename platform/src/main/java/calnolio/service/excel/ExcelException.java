package calnolio.service.excel;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;

/**
 * An Excel function or report could not be evaluated; the message is shown to the user.
 */
public class ExcelException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Data messageData;

	public ExcelException(Data messageData) {
		super(String.valueOf(messageData));
		this.messageData = messageData;
	}

	public ExcelException(Throwable cause) {
		super(cause);
		this.messageData = UITextBlock.GLOBAL(String.valueOf(cause.getMessage()));
	}

	public Data getMessageData() {
		return messageData;
	}
}
