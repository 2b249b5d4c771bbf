package ln.expression.parser;

/**
 * The kinds of tokens of a formula: numbers, strings ("..."), names (quoted with ' or not),
 * operators and function calls.
 */
public enum TokenType {
	NUMBER, STRING, IDENTIFIER, UNQUOTED_IDENTIFIER, OPERATOR, FUNCTION
}
