package ln.expression.formula;

import ln.base_data.Data;

/**
 * An operand of a formula can't be read.
 */
public class OperandParseException extends FormulaParseException {

	private static final long serialVersionUID = 1L;

	private final Data messageData;
	private final Data operand;

	public OperandParseException(Data messageData, Data operand) {
		super(String.valueOf(messageData));
		this.messageData = messageData;
		this.operand = operand;
	}

	public Data getMessageData() {
		return messageData;
	}

	/** The text of the operand. */
	public Data getOperand() {
		return operand;
	}
}
