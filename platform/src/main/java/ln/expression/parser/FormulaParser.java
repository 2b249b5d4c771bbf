/*
 * Turns formula text into an AstNode tree by recursive descent. There is one method per precedence
 * level, and each calls the next stronger level for its operands, down to parsePrimary for
 * literals, names, calls and parentheses. All methods share the cursor pos; each moves it past
 * what it reads and skips white space before a token. Tokens keep their source text, quotes
 * included; the evaluator strips them. The static parse method creates a fresh parser for each
 * call and requires the whole text to be consumed.
 */
package ln.expression.parser;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Parses a formula into a tree of AstNodes. Operands: numbers, "strings", 'quoted names' and,
 * where allowed, unquoted names; calls NAME(a, b); parentheses. Operators from weakest to
 * strongest: OR, AND, NOT, comparisons (= <> != < <= > >= CONTAINS), + and -, * and /, ^, unary minus.
 */
public final class FormulaParser {

	private final String text;
	/**
	 * Index of the next unread character; it only moves forward.
	 */
	private int pos;
	private final boolean allowUnquotedIdentifiers;

	private FormulaParser(String text, boolean allowUnquotedIdentifiers) {
		this.text = text;
		this.allowUnquotedIdentifiers = allowUnquotedIdentifiers;
	}

	/**
	 * @param allowUnquotedIdentifiers whether names may be written without quotes
	 * @throws ParseException if the text is no formula
	 */
	@NotNull
	public static AstNode parse(@NotNull String formula, boolean allowUnquotedIdentifiers) throws ParseException {
		FormulaParser parser = new FormulaParser(formula, allowUnquotedIdentifiers);
		AstNode node = parser.parseOr();
		parser.skipSpaces();
		// Text left over after a complete formula is an error, so 1 2 fails with unexpected '2' at
		// position 2.
		if (parser.pos < formula.length()) {
			throw new ParseException("unexpected '" + formula.substring(parser.pos) + "'", parser.pos);
		}
		return node;
	}

	private static AstNode operator(String symbol, AstNode... operands) {
		return new AstNode(new AstNode.Token(TokenType.OPERATOR, symbol), List.of(operands));
	}

	private AstNode parseOr() throws ParseException {
		AstNode left = parseAnd();
		// The loop builds left-nested nodes, so a OR b OR c becomes OR[OR[a, b], c]. The boundary
		// check in acceptWord keeps a name like ORDER from being read as OR.
		while (acceptWord("OR") || accept("||")) {
			left = operator("OR", left, parseAnd());
		}
		return left;
	}

	private AstNode parseAnd() throws ParseException {
		AstNode left = parseNot();
		while (acceptWord("AND") || accept("&&")) {
			left = operator("AND", left, parseNot());
		}
		return left;
	}

	private AstNode parseNot() throws ParseException {
		// NOT recurses into itself, so NOT NOT x parses. It also binds weaker than comparisons, so
		// NOT a = b negates the whole comparison.
		if (acceptWord("NOT") || accept("!") ) {
			return operator("NOT", parseNot());
		}
		return parseComparison();
	}

	private AstNode parseComparison() throws ParseException {
		AstNode left = parseAdditive();
		if (acceptWord("CONTAINS")) {
			return operator("CONTAINS", left, parseAdditive());
		}
		// Two-character symbols are tried before their one-character prefixes, so <= is not read
		// as < followed by =; != is stored as <>.
		for (String symbol : new String[] { "<>", "!=", "<=", ">=", "=", "<", ">" }) {
			if (accept(symbol)) {
				// Only one comparison is read, so in 1 < 2 < 3 the text < 3 is left over and parse
				// throws.
				return operator(symbol.equals("!=") ? "<>" : symbol, left, parseAdditive());
			}
		}
		return left;
	}

	private AstNode parseAdditive() throws ParseException {
		AstNode left = parseMultiplicative();
		while (true) {
			if (accept("+")) {
				// The loop keeps + and - left-associative: 8 - 3 - 2 becomes -[-[8, 3], 2], which
				// is 3.
				left = operator("+", left, parseMultiplicative());
			} else if (accept("-")) {
				left = operator("-", left, parseMultiplicative());
			} else {
				return left;
			}
		}
	}

	private AstNode parseMultiplicative() throws ParseException {
		AstNode left = parsePower();
		while (true) {
			if (accept("*")) {
				left = operator("*", left, parsePower());
			} else if (accept("/")) {
				left = operator("/", left, parsePower());
			} else {
				return left;
			}
		}
	}

	private AstNode parsePower() throws ParseException {
		AstNode left = parseUnary();
		if (accept("^")) {
			// Recursing on the right makes ^ right-associative, so 2 ^ 3 ^ 2 is 2 ^ 9 = 512. The
			// left operand comes from parseUnary, so -2 ^ 2 is (-2) ^ 2 = 4.
			return operator("^", left, parsePower());
		}
		return left;
	}

	private AstNode parseUnary() throws ParseException {
		if (accept("-")) {
			return operator("NEG", parseUnary());
		}
		if (accept("+")) {
			// A leading plus is dropped and builds no node.
			return parseUnary();
		}
		return parsePrimary();
	}

	private AstNode parsePrimary() throws ParseException {
		skipSpaces();
		if (pos >= text.length()) {
			throw new ParseException("operand missing", pos);
		}
		char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			// Parentheses get no node of their own; the inner tree is returned as it is.
			AstNode inner = parseOr();
			expect(')');
			return inner;
		}
		if (c == '"') {
			return new AstNode(new AstNode.Token(TokenType.STRING, readQuoted('"')));
		}
		if (c == '\'') {
			return new AstNode(new AstNode.Token(TokenType.IDENTIFIER, readQuoted('\'')));
		}
		// A number is any run of digits and dots, with no sign or exponent. Text such as 1.2.3
		// passes here and fails only when evaluated.
		if (Character.isDigit(c) || c == '.') {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			return new AstNode(new AstNode.Token(TokenType.NUMBER, text.substring(start, pos)));
		}
		if (Character.isLetter(c) || c == '_') {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
				pos++;
			}
			String name = text.substring(start, pos);
			skipSpaces();
			// A name followed, after optional spaces, by ( is a call. Its name is upper-cased, so
			// min(1, 2) and MIN(1, 2) reach the same evaluator function.
			if (pos < text.length() && text.charAt(pos) == '(') {
				pos++;
				List<AstNode> arguments = new ArrayList<>();
				skipSpaces();
				if (pos < text.length() && text.charAt(pos) == ')') {
					pos++;
				} else {
					do {
						arguments.add(parseOr());
					} while (accept(",") || accept(";"));
					expect(')');
				}
				return new AstNode(new AstNode.Token(TokenType.FUNCTION, name.toUpperCase()), arguments);
			}
			// A bare name that is not a call is accepted only when the parser was created to allow
			// unquoted names.
			if (!allowUnquotedIdentifiers) {
				throw new ParseException("name '" + name + "' must be quoted", start);
			}
			return new AstNode(new AstNode.Token(TokenType.UNQUOTED_IDENTIFIER, name));
		}
		throw new ParseException("unexpected '" + c + "'", pos);
	}

	/** The quoted text with its quotes; a doubled quote stands for one. */
	private String readQuoted(char quote) throws ParseException {
		int start = pos;
		pos++;
		while (pos < text.length()) {
			if (text.charAt(pos) == quote) {
				// A doubled quote is skipped as part of the text, so 'it''s' is read as one token
				// ending at its last quote.
				if (pos + 1 < text.length() && text.charAt(pos + 1) == quote) {
					pos += 2;
					continue;
				}
				pos++;
				return text.substring(start, pos);
			}
			pos++;
		}
		// The error is reported at the opening quote.
		throw new ParseException("closing " + quote + " missing", start);
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean accept(String symbol) {
		skipSpaces();
		// Matches by prefix alone, with no word boundary.
		if (text.startsWith(symbol, pos)) {
			pos += symbol.length();
			return true;
		}
		return false;
	}

	private boolean acceptWord(String word) {
		skipSpaces();
		int end = pos + word.length();
		// The match ignores case, and the word must not run on into a letter, digit or underscore:
		// or matches OR, ORDER does not.
		if (text.regionMatches(true, pos, word, 0, word.length())
				&& (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
			pos = end;
			return true;
		}
		return false;
	}

	private void expect(char c) throws ParseException {
		skipSpaces();
		if (pos >= text.length() || text.charAt(pos) != c) {
			throw new ParseException("'" + c + "' missing", pos);
		}
		pos++;
	}
}
