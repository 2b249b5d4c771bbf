package ln.expression.formula;

import ln.base_data.Data;

/**
 * A function call of a formula can't be read.
 */
public class FunctionParseException extends FormulaParseException {

	private static final long serialVersionUID = 1L;

	private final Data messageData;

	public FunctionParseException(Data messageData) {
		super(String.valueOf(messageData));
		this.messageData = messageData;
	}

	public Data getMessageData() {
		return messageData;
	}
}
