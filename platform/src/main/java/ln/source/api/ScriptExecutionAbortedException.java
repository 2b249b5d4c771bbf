package ln.source.api;

/**
 * Thrown when a running script was stopped; carries a message and/or a cause.
 */
public class ScriptExecutionAbortedException extends ScriptExecutionException {

	private static final long serialVersionUID = 1L;

	public ScriptExecutionAbortedException(String message) {
		super(message, null);
	}

	public ScriptExecutionAbortedException(Throwable cause) {
		super(cause);
	}

	public ScriptExecutionAbortedException(String message, Throwable cause) {
		super(message, cause);
	}
}
