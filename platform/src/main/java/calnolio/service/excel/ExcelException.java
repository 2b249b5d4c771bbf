package calnolio.service.excel;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;

import org.jetbrains.annotations.Nullable;

/**
 * An Excel function or report could not be evaluated; the message is shown to the user.
 */
public class ExcelException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Data messageData;
	@Nullable
	private final ExcelCell cell;

	public ExcelException(Data messageData) {
		this(messageData, (ExcelCell) null);
	}

	/** An error at the cell. */
	public ExcelException(Data messageData, @Nullable ExcelCell cell) {
		super(String.valueOf(messageData));
		this.messageData = messageData;
		this.cell = cell;
	}

	/** A failure caused by the other exception, with a message of its own. */
	public ExcelException(Data messageData, @Nullable Throwable cause) {
		super(String.valueOf(messageData), cause);
		this.messageData = messageData;
		this.cell = null;
	}

	public ExcelException(Throwable cause) {
		super(cause);
		this.messageData = UITextBlock.GLOBAL(String.valueOf(cause.getMessage()));
		this.cell = null;
	}

	/** The exception the evaluation failed with; null where this exception is the first one. */
	@Nullable
	public Throwable getTargetException() {
		return getCause();
	}

	public Data getMessageData() {
		return messageData;
	}

	/** The cell the error happened at, null where it isn't tied to a cell. */
	@Nullable
	public ExcelCell getCell() {
		return cell;
	}
}
