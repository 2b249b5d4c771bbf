package ln.xml;

/**
 * An XML import that couldn't be parsed.
 */
public class ImportParseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ImportParseRuntimeException(String message) {
		super(message);
	}

	public ImportParseRuntimeException(Throwable cause) {
		super(cause);
	}
}
