/*
 * Reads formula text by recursive descent: each parse method handles one binding level and takes
 * its operands from the next stronger one, with parentheses leading back to parseOr. One Scanner
 * holds the text and the read position for all levels, and each accept skips spaces and consumes a
 * symbol only on a match. Trees are built bottom-up through the FormulaBuilder, while plain
 * operands and function calls go to the OperandHandler. Each node also carries a Kind, so parse
 * can reject a condition where a number is wanted, or the reverse.
 */
package ln.expression.formula;

import org.jetbrains.annotations.NotNull;

/**
 * Parses formula texts into formula trees of type F. The syntax: numbers and names as operands
 * (names may be quoted with '), calls NAME(...), parentheses, the unary minus, the postfix
 * percent sign, ^, * and /, + and -, the comparisons = <> != < <= > >=, and AND (&&) and OR
 * (||), in this order of binding strength.
 */
public class FormulaParser<F> {

	private final OperandHandler<F> operandHandler;
	private final FormulaBuilder<F> formulaBuilder;

	public FormulaParser(@NotNull OperandHandler<F> operandHandler, @NotNull FormulaBuilder<F> formulaBuilder) {
		this.operandHandler = operandHandler;
		this.formulaBuilder = formulaBuilder;
	}

	public FormulaBuilder<F> getFormulaBuilder() {
		return formulaBuilder;
	}

	/** Parses a formula with a number as result. */
	@NotNull
	public F parse(@NotNull String text) throws FormulaParseException {
		return parse(text, false);
	}

	/**
	 * Parses a formula; logic says whether its result is a truth value (a condition) or a number.
	 *
	 * @throws FormulaParseException if the text is no formula or its result is of the other kind
	 */
	@NotNull
	public F parse(@NotNull String text, boolean logic) throws FormulaParseException {
		Scanner scanner = new Scanner(text);
		Node<F> node = parseOr(scanner);
		// All of the text must be used: parseOr stops at the first symbol it can't place, so
		// leftover text such as the ')' in '1)' is reported here.
		scanner.skipSpaces();
		if (!scanner.atEnd()) {
			throw new FormulaParseException("unexpected '" + scanner.rest() + "' in formula '" + text + "'");
		}
		// UNKNOWN (a bare operand or call, even in parentheses) passes either check; 'a > 1' fails
		// when logic is false, while 'a' passes both.
		if (node.kind != Kind.UNKNOWN && (node.kind == Kind.LOGIC) != logic) {
			throw new FormulaParseException((logic ? "a condition" : "a number") + " is needed: '" + text + "'");
		}
		return node.value;
	}

	private enum Kind {
		NUMERIC, LOGIC, UNKNOWN
	}

	private static final class Node<F> {
		final F value;
		final Kind kind;

		Node(F value, Kind kind) {
			this.value = value;
			this.kind = kind;
		}
	}

	private Node<F> parseOr(Scanner s) throws FormulaParseException {
		Node<F> left = parseAnd(s);
		// Left-associative: 'a OR b OR c' becomes OR(OR(a, b), c); the result is LOGIC whatever
		// the operand kinds.
		while (s.accept("||") || s.acceptWord("OR")) {
			left = new Node<>(formulaBuilder.createOrFunction(left.value, parseAnd(s).value), Kind.LOGIC);
		}
		return left;
	}

	private Node<F> parseAnd(Scanner s) throws FormulaParseException {
		Node<F> left = parseComparison(s);
		while (s.accept("&&") || s.acceptWord("AND")) {
			left = new Node<>(formulaBuilder.createAndFunction(left.value, parseComparison(s).value), Kind.LOGIC);
		}
		return left;
	}

	/**
	 * At most one comparison is taken before returning, so in 'a < b < c' the second '<' is left
	 * over and parse reports it as unexpected.
	 */
	private Node<F> parseComparison(Scanner s) throws FormulaParseException {
		Node<F> left = parseAdditive(s);
		F l = left.value;
		// Two-character symbols are tried before their one-character prefixes; otherwise '<='
		// would match '<' and leave '=' where an operand is needed.
		if (s.accept("<>") || s.accept("!=")) {
			return new Node<>(formulaBuilder.createNotEqualFunction(l, parseAdditive(s).value), Kind.LOGIC);
		}
		if (s.accept(">=")) {
			return new Node<>(formulaBuilder.createGreaterOrEqualFunction(l, parseAdditive(s).value), Kind.LOGIC);
		}
		if (s.accept("<=")) {
			return new Node<>(formulaBuilder.createSmallerOrEqualFunction(l, parseAdditive(s).value), Kind.LOGIC);
		}
		if (s.accept("=")) {
			return new Node<>(formulaBuilder.createEqualFunction(l, parseAdditive(s).value), Kind.LOGIC);
		}
		if (s.accept(">")) {
			return new Node<>(formulaBuilder.createGreaterThanFunction(l, parseAdditive(s).value), Kind.LOGIC);
		}
		if (s.accept("<")) {
			return new Node<>(formulaBuilder.createSmallerThanFunction(l, parseAdditive(s).value), Kind.LOGIC);
		}
		return left;
	}

	/**
	 * A leading '-' on an operand is taken by parseUnary, so '1 - -2' reads as 1 - (-2).
	 */
	private Node<F> parseAdditive(Scanner s) throws FormulaParseException {
		Node<F> left = parseMultiplicative(s);
		while (true) {
			if (s.accept("+")) {
				left = new Node<>(formulaBuilder.createAddFunction(left.value, parseMultiplicative(s).value), Kind.NUMERIC);
			} else if (s.accept("-")) {
				left = new Node<>(formulaBuilder.createSubFunction(left.value, parseMultiplicative(s).value), Kind.NUMERIC);
			} else {
				return left;
			}
		}
	}

	private Node<F> parseMultiplicative(Scanner s) throws FormulaParseException {
		Node<F> left = parsePower(s);
		while (true) {
			if (s.accept("*")) {
				left = new Node<>(formulaBuilder.createMulFunction(left.value, parsePower(s).value), Kind.NUMERIC);
			} else if (s.accept("/")) {
				left = new Node<>(formulaBuilder.createDivFunction(left.value, parsePower(s).value), Kind.NUMERIC);
			} else {
				return left;
			}
		}
	}

	/**
	 * The operands come from parseUnary, so '2^3^2' is (2^3)^2 = 64, '-2^2' is (-2)^2 = 4, and
	 * '2^-1' parses.
	 */
	private Node<F> parsePower(Scanner s) throws FormulaParseException {
		Node<F> left = parseUnary(s);
		while (s.accept("^")) {
			left = new Node<>(formulaBuilder.createExpFunction(left.value, parseUnary(s).value), Kind.NUMERIC);
		}
		return left;
	}

	private Node<F> parseUnary(Scanner s) throws FormulaParseException {
		// Signs nest by recursion: '--3' is Neg(Neg(3)); a '+' adds no node and keeps the
		// operand's kind.
		if (s.accept("-")) {
			return new Node<>(formulaBuilder.createNegFunction(parseUnary(s).value), Kind.NUMERIC);
		}
		if (s.accept("+")) {
			return parseUnary(s);
		}
		Node<F> node = parsePrimary(s);
		// Percent binds before the sign, so '-50%' is Neg(50%), which is -0.5 with the default
		// builder.
		while (s.accept("%")) {
			node = new Node<>(formulaBuilder.createPercentageFunction(node.value), Kind.NUMERIC);
		}
		return node;
	}

	private Node<F> parsePrimary(Scanner s) throws FormulaParseException {
		s.skipSpaces();
		// The inner node is returned with its Kind, so '(a > 1)' still counts as a condition.
		if (s.accept("(")) {
			Node<F> inner = parseOr(s);
			if (!s.accept(")")) {
				throw new FormulaParseException("')' missing in '" + s.text + "'");
			}
			return inner;
		}
		// Numbers are read here too, since digits, '.' and ',' are name characters; the
		// OperandHandler turns '1,5' or 'x' into a node.
		String operand = s.readOperand();
		if (operand.isEmpty()) {
			throw new FormulaParseException(s.atEnd() ? "operand missing at the end of '" + s.text + "'"
					: "unexpected '" + s.rest() + "' in '" + s.text + "'");
		}
		// The '(' must follow the name directly, because readOperand leaves trailing spaces
		// unread, so 'f (x)' reads f as an operand; a quoted name never becomes a call.
		if (s.peek() == '(' && !operand.startsWith("'")) {
			s.pos++;
			return new Node<>(operandHandler.getFunction(operand, s.readParameters()), Kind.UNKNOWN);
		}
		return new Node<>(operandHandler.getOperand(operand, formulaBuilder), Kind.UNKNOWN);
	}

	/** Reads the characters of a formula text. */
	private static final class Scanner {
		final String text;
		int pos;

		Scanner(String text) {
			this.text = text;
		}

		void skipSpaces() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		boolean atEnd() {
			return pos >= text.length();
		}

		char peek() {
			return atEnd() ? 0 : text.charAt(pos);
		}

		String rest() {
			return text.substring(pos);
		}

		boolean accept(String symbol) {
			skipSpaces();
			if (text.startsWith(symbol, pos)) {
				pos += symbol.length();
				return true;
			}
			return false;
		}

		/** The word, ignoring case, where it isn't followed by a name character. */
		boolean acceptWord(String word) {
			skipSpaces();
			int end = pos + word.length();
			// Case-insensitive, and the next character must not be a name character, so 'or'
			// matches but 'ORIGIN' stays a name.
			if (text.regionMatches(true, pos, word, 0, word.length())
					&& (end >= text.length() || !isNameChar(text.charAt(end)))) {
				pos = end;
				return true;
			}
			return false;
		}

		static boolean isNameChar(char c) {
			return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == ',' || c == '$' || c == '#' || c == '[' || c == ']';
		}

		/** A quoted name ('...', '' for a quote) or a run of name characters. */
		String readOperand() throws FormulaParseException {
			skipSpaces();
			int start = pos;
			// A quoted operand keeps its quotes, and a doubled quote stays doubled: 'it''s' is
			// returned as written, seven characters.
			if (peek() == '\'') {
				pos++;
				while (true) {
					if (atEnd()) {
						throw new FormulaParseException("closing ' missing in '" + text + "'");
					}
					if (text.charAt(pos) == '\'') {
						if (pos + 1 < text.length() && text.charAt(pos + 1) == '\'') {
							pos += 2;
							continue;
						}
						pos++;
						return text.substring(start, pos);
					}
					pos++;
				}
			}
			while (!atEnd() && isNameChar(text.charAt(pos))) {
				pos++;
			}
			return text.substring(start, pos);
		}

		/** The text up to the ')' closing the call (nested parentheses and quotes skipped). */
		String readParameters() throws FormulaParseException {
			// Starts just after the '(' ; depth counts nested parentheses outside quotes. For
			// 'f(a;(b))+1' it returns 'a;(b)' and leaves pos at '+'.
			int start = pos;
			int depth = 0;
			boolean quoted = false;
			for (; pos < text.length(); pos++) {
				char c = text.charAt(pos);
				if (c == '\'') {
					quoted = !quoted;
				} else if (!quoted && c == '(') {
					depth++;
				} else if (!quoted && c == ')') {
					if (depth == 0) {
						String parameters = text.substring(start, pos);
						pos++;
						return parameters;
					}
					depth--;
				}
			}
			throw new FormulaParseException("')' missing in '" + text + "'");
		}
	}
}
