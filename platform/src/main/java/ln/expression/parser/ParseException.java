package ln.expression.parser;

/**
 * A formula text can't be parsed.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int position;

	public ParseException(String message, int position) {
		super(message + " at position " + position);
		this.position = position;
	}

	/** Where in the text the error was found. */
	public int getPosition() {
		return position;
	}
}
