package ln.xml;

/**
 * Writing an XML document to a stream failed.
 */
public class LNXMLStreamException extends Exception {

	private static final long serialVersionUID = 1L;

	public LNXMLStreamException(String message) {
		super(message);
	}

	public LNXMLStreamException(String message, Throwable cause) {
		super(message, cause);
	}
}
