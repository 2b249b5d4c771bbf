package calnolio.plaf.jre.service.res.operation;

import ln.base_data.Data;

/**
 * An operation was given an argument it can't work with.
 */
public class OperationArgumentException extends OperationException {

	private static final long serialVersionUID = 1L;

	public OperationArgumentException(Data messageData) {
		super(messageData);
	}
}
