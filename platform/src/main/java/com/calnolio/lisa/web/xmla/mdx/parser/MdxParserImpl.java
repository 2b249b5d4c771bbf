/*
 * Turns MDX text into a tree of ParseTreeNodes in two passes. tokenize scans the text once into a
 * list of tokens, each holding offsets into the statement, and always ends the list with an END
 * token. Parser then walks that list with a single index, using one method per grammar rule and
 * one per operator precedence level. Each built node gets a ParseRegion that runs from the offset
 * where its rule began to the end of the last token consumed. A quoted formula is tokenized a
 * second time with its offsets mapped back into the statement, so its regions and error positions
 * still point into the original text.
 */
package com.calnolio.lisa.web.xmla.mdx.parser;

import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.Axis;
import com.calnolio.lisa.web.xmla.mdx.Syntax;
import com.calnolio.lisa.web.xmla.mdx.node.AxisNode;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.CreateNode;
import com.calnolio.lisa.web.xmla.mdx.node.DropNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseRegion;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.lisa.web.xmla.mdx.node.SelectNode;
import com.calnolio.lisa.web.xmla.mdx.node.WithMemberNode;
import com.calnolio.lisa.web.xmla.mdx.node.WithSetNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

import ln.base_data.num.Decimal0;
import ln.base_data.num.Float64;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;

/**
 * Parses MDX statements (SELECT with WITH, axes, subselects, WHERE and CELL PROPERTIES; CREATE and
 * DROP of members and sets) and expressions into parse trees.
 * <p>
 * A compound identifier followed by a parenthesised argument list is a method call on the
 * identifier without its last segment (a single segment is a function call); a dot after any
 * other expression is a property or method of it. Function, method, property and operator names
 * are lower case in the tree.
 */
public class MdxParserImpl {

	/**
	 * Code attached to every syntax error built by error().
	 */
	private static final String ERROR_CODE = "0xE0000007";

	/**
	 * Parses a statement.
	 */
	@NotNull
	public ParseTreeNode parse(@NotNull String statement) throws LNXMLAMDXException {
		Parser p = new Parser(statement);
		ParseTreeNode node = p.statement();
		// A single trailing ';' is allowed; a second one or any other token after it makes
		// expectEnd fail.
		p.acceptSymbol(";");
		p.expectEnd();
		return node;
	}

	/**
	 * Parses an expression such as a set or member.
	 */
	@NotNull
	public ParseTreeNode parseExpression(@NotNull String expression) throws LNXMLAMDXException {
		Parser p = new Parser(expression);
		// Unlike parse, no ';' is accepted, and the whole text must form one expression.
		ParseTreeNode node = p.expression();
		p.expectEnd();
		return node;
	}

	/**
	 * Parses a compound identifier such as "[Time].[2020]".
	 */
	@NotNull
	public IdentifierNode parseIdentifier(@NotNull String identifier) throws LNXMLAMDXException {
		Parser p = new Parser(identifier);
		// The start offset is taken before any token is read, so the region begins at the first
		// segment; identifier throws if that token is not a word or a bracketed name.
		int start = p.pos();
		IdentifierNode node = p.identifier(p.next());
		p.region(node, start);
		p.expectEnd();
		return node;
	}

	// ---- tokens

	private enum Kind {
		/**
		 * WORD covers unquoted names and keywords alike, QUOTED_ID is [..], KEY_ID is &[..], and
		 * END is the sentinel added once after the last token.
		 */
		WORD, QUOTED_ID, KEY_ID, STRING, NUMBER, SYMBOL, END
	}

	/**
	 * For quoted ids and strings, text holds the unescaped content; for the other kinds it is the
	 * raw source. start and end are offsets into the statement, with end exclusive.
	 */
	private static final class Token {
		final Kind kind;
		final String text;
		final int start;
		final int end;

		Token(Kind kind, String text, int start, int end) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
		}

		boolean isWord(String word) {
			// Keywords match regardless of case, so "Select" counts as the word select.
			return kind == Kind.WORD && text.equalsIgnoreCase(word);
		}

		boolean isSymbol(String symbol) {
			return kind == Kind.SYMBOL && text.equals(symbol);
		}

		@Override
		public String toString() {
			// This form appears in the "but found" part of error messages.
			return kind == Kind.END ? "end of statement" : "'" + text + "'";
		}
	}

	/**
	 * Candidates are tried in order and the first match wins, so each two-character symbol comes
	 * before the one-character symbol it begins with; otherwise "<=" would be read as "<" followed
	 * by "=".
	 */
	private static final String[] SYMBOLS = {"<>", "<=", ">=", "||", ",", ".", "(", ")", "{", "}", ":", "+", "-", "*", "/", "=", "<", ">", ";"};

	private static List<Token> tokenize(String s) throws LNXMLAMDXException {
		// Positions stay as offsets into s itself.
		return tokenize(s, s, IntUnaryOperator.identity());
	}

	/**
	 * Tokenizes s; token positions and error positions are mapped by at into source.
	 */
	private static List<Token> tokenize(String s, String source, IntUnaryOperator at) throws LNXMLAMDXException {
		List<Token> tokens = new ArrayList<>();
		int i = 0;
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (s.startsWith("--", i) || s.startsWith("//", i)) {
				// The newline is not consumed here; it is skipped on the next pass as whitespace.
				while (i < n && s.charAt(i) != '\n') {
					i++;
				}
			} else if (s.startsWith("/*", i)) {
				int close = s.indexOf("*/", i + 2);
				if (close < 0) {
					throw error(source, at.applyAsInt(i), "unterminated comment");
				}
				i = close + 2;
			} else if (c == '[' || (c == '&' && i + 1 < n && s.charAt(i + 1) == '[')) {
				boolean key = c == '&';
				int start = i;
				i += key ? 2 : 1;
				StringBuilder name = new StringBuilder();
				while (true) {
					if (i >= n) {
						throw error(source, at.applyAsInt(start), "unterminated identifier");
					}
					char d = s.charAt(i);
					if (d == ']') {
						// Inside brackets, "]]" is an escaped ']', so "[a]]b]" yields the name
						// "a]b".
						if (i + 1 < n && s.charAt(i + 1) == ']') {
							name.append(']');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					name.append(d);
					i++;
				}
				// The token end lies just past the closing bracket.
				tokens.add(new Token(key ? Kind.KEY_ID : Kind.QUOTED_ID, name.toString(), at.applyAsInt(start), at.applyAsInt(i)));
			} else if (c == '\'' || c == '"') {
				int start = i;
				i++;
				StringBuilder text = new StringBuilder();
				while (true) {
					if (i >= n) {
						throw error(source, at.applyAsInt(start), "unterminated string");
					}
					char d = s.charAt(i);
					// Only the opening quote character ends the string, and doubling it escapes
					// it: 'it''s' yields it's. The other quote character is plain text inside.
					if (d == c) {
						if (i + 1 < n && s.charAt(i + 1) == c) {
							text.append(c);
							i += 2;
							continue;
						}
						i++;
						break;
					}
					text.append(d);
					i++;
				}
				tokens.add(new Token(Kind.STRING, text.toString(), at.applyAsInt(start), at.applyAsInt(i)));
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				int start = i;
				while (i < n && Character.isDigit(s.charAt(i))) {
					i++;
				}
				if (i < n && s.charAt(i) == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
					i++;
					while (i < n && Character.isDigit(s.charAt(i))) {
						i++;
					}
				}
				if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
					int mark = i;
					i++;
					if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
						i++;
					}
					if (i < n && Character.isDigit(s.charAt(i))) {
						while (i < n && Character.isDigit(s.charAt(i))) {
							i++;
						}
					} else {
						// With no digits after it, the exponent is dropped and scanning resumes at
						// the 'e': "2e" yields NUMBER "2" and then WORD "e".
						i = mark;
					}
				}
				tokens.add(new Token(Kind.NUMBER, s.substring(start, i), at.applyAsInt(start), at.applyAsInt(i)));
			} else if (Character.isLetter(c) || c == '_' || c == '$' || c == '@') {
				int start = i;
				i++;
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) {
					i++;
				}
				tokens.add(new Token(Kind.WORD, s.substring(start, i), at.applyAsInt(start), at.applyAsInt(i)));
			} else {
				String symbol = null;
				for (String candidate : SYMBOLS) {
					if (s.startsWith(candidate, i)) {
						symbol = candidate;
						break;
					}
				}
				if (symbol == null) {
					throw error(source, at.applyAsInt(i), "unexpected character '" + c + "'");
				}
				tokens.add(new Token(Kind.SYMBOL, symbol, at.applyAsInt(i), at.applyAsInt(i + symbol.length())));
				i += symbol.length();
			}
		}
		// END sits at offset n, so pos() at the end of input points just past the last character.
		tokens.add(new Token(Kind.END, "", at.applyAsInt(n), at.applyAsInt(n)));
		return tokens;
	}

	private static LNXMLAMDXException error(String s, int offset, String message) {
		int line = 1;
		int column = 1;
		for (int i = 0; i < offset && i < s.length(); i++) {
			if (s.charAt(i) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
		return new LNXMLAMDXException("MDX syntax error at line " + line + ", column " + column + ": " + message,
				(byte) 4, ERROR_CODE, null);
	}

	// ---- parser

	private static final class Parser {

		/**
		 * text serves regions and error positions; index points at the next unread token.
		 */
		private final String text;
		private final List<Token> tokens;
		private int index;

		Parser(String text) throws LNXMLAMDXException {
			this.text = text;
			this.tokens = tokenize(text);
		}

		/**
		 * Used for a quoted formula, whose tokens were already mapped to offsets in text.
		 */
		Parser(String text, List<Token> tokens) {
			this.text = text;
			this.tokens = tokens;
		}

		Token peek() {
			return tokens.get(index);
		}

		Token peek(int ahead) {
			// Lookahead past the end is clamped to the END token instead of throwing.
			return tokens.get(Math.min(index + ahead, tokens.size() - 1));
		}

		Token next() {
			Token t = tokens.get(index);
			// next never moves past END, so reads at the end keep returning END and the caller's
			// expect or unexpected reports it.
			if (t.kind != Kind.END) {
				index++;
			}
			return t;
		}

		int pos() {
			return peek().start;
		}

		LNXMLAMDXException unexpected(Token t, String expected) {
			// The error position is the start of the offending token.
			return error(text, t.start, "expected " + expected + " but found " + t);
		}

		boolean acceptWord(String word) {
			if (peek().isWord(word)) {
				index++;
				return true;
			}
			return false;
		}

		boolean acceptSymbol(String symbol) {
			// Like acceptWord, this consumes the token only on a match.
			if (peek().isSymbol(symbol)) {
				index++;
				return true;
			}
			return false;
		}

		void expectWord(String word) throws LNXMLAMDXException {
			if (!acceptWord(word)) {
				// The expected keyword appears in upper case in the message.
				throw unexpected(peek(), word.toUpperCase(Locale.ROOT));
			}
		}

		void expectSymbol(String symbol) throws LNXMLAMDXException {
			if (!acceptSymbol(symbol)) {
				throw unexpected(peek(), "'" + symbol + "'");
			}
		}

		void expectEnd() throws LNXMLAMDXException {
			if (peek().kind != Kind.END) {
				throw unexpected(peek(), "end of statement");
			}
		}

		/**
		 * Sets the region of the node from the start offset to the end of the last token read.
		 */
		<T extends ParseTreeNode> T region(T node, int start) {
			// When no token has been consumed, or the last consumed token ends before start, end
			// is clamped to start and the region is empty rather than running backwards.
			int end = index > 0 ? tokens.get(index - 1).end : start;
			if (end < start) {
				end = start;
			}
			node.setRegion(regionOf(start, end));
			return node;
		}

		ParseRegion regionOf(int start, int end) {
			int line = 1;
			int column = 1;
			int startLine = 1;
			int startColumn = 1;
			int endLine = 1;
			int endColumn = 1;
			// Finds the line and column of start and of the last character, end - 1, because end
			// is exclusive while ParseRegion's end column is inclusive. For "a\nbc" with start 2
			// and end 4, this gives (2,1) to (2,2) and the text "bc". An empty region ends at
			// start itself.
			for (int i = 0; i <= end && i <= text.length(); i++) {
				if (i == start) {
					startLine = line;
					startColumn = column;
				}
				if (i == end - 1 || (end == start && i == end)) {
					endLine = line;
					endColumn = column;
				}
				if (i < text.length() && text.charAt(i) == '\n') {
					line++;
					column = 1;
				} else {
					column++;
				}
			}
			return new ParseRegion(startLine, startColumn, endLine, endColumn, text.substring(start, Math.max(start, end)));
		}

		// ---- statements

		ParseTreeNode statement() throws LNXMLAMDXException {
			int start = pos();
			// Accepts CREATE [SESSION | GLOBAL] MEMBER|SET and DROP MEMBER|SET; any other
			// statement is parsed as a SELECT. Once SESSION is accepted, GLOBAL is not tried.
			if (acceptWord("create")) {
				if (!acceptWord("session")) {
					acceptWord("global");
				}
				if (acceptWord("member")) {
					return region(new CreateNode(CreateNode.Type.MEMBER, withMember()), start);
				}
				expectWord("set");
				return region(new CreateNode(CreateNode.Type.SET, withSet()), start);
			}
			if (acceptWord("drop")) {
				DropNode.Type type;
				if (acceptWord("member")) {
					type = DropNode.Type.MEMBER;
				} else {
					expectWord("set");
					type = DropNode.Type.SET;
				}
				int idStart = pos();
				IdentifierNode id = region(identifier(next()), idStart);
				return region(new DropNode(type, id), start);
			}
			return select();
		}

		SelectNode select() throws LNXMLAMDXException {
			int start = pos();
			List<ParseTreeNode> withList = new ArrayList<>();
			if (acceptWord("with")) {
				// WITH takes any number of MEMBER and SET definitions in any order, but at least
				// one.
				while (true) {
					if (acceptWord("member")) {
						withList.add(withMember());
					} else if (acceptWord("set")) {
						withList.add(withSet());
					} else {
						break;
					}
				}
				if (withList.isEmpty()) {
					throw unexpected(peek(), "MEMBER or SET");
				}
			}
			expectWord("select");
			List<AxisNode> axes = new ArrayList<>();
			// An empty axis list is allowed, as in "SELECT FROM cube".
			if (!peek().isWord("from")) {
				do {
					// The count of axes so far is the default position for an axis with no ON
					// clause: the first is 0, the next 1.
					axes.add(axis(axes.size()));
				} while (acceptSymbol(","));
			}
			expectWord("from");
			ParseTreeNode from = cube();
			AxisNode filter = null;
			if (peek().isWord("where")) {
				int whereStart = pos();
				next();
				ParseTreeNode slicer = expression();
				// The slicer is wrapped as a FILTER axis with no properties, and its region starts
				// at the WHERE keyword.
				filter = region(new AxisNode(Axis.FILTER, false, slicer, Collections.emptyList()), whereStart);
			}
			List<IdentifierNode> cellProperties = new ArrayList<>();
			if (acceptWord("cell")) {
				expectWord("properties");
				do {
					int propStart = pos();
					cellProperties.add(region(identifier(next()), propStart));
				} while (acceptSymbol(","));
			}
			return region(new SelectNode(withList, axes, from, filter, cellProperties), start);
		}

		WithMemberNode withMember() throws LNXMLAMDXException {
			int start = pos();
			// The identifier's region is set separately from the whole definition's. Calculation
			// properties are parsed but not kept in the tree.
			IdentifierNode id = region(identifier(next()), start);
			expectWord("as");
			ParseTreeNode formula = formula();
			skipCalculationProperties();
			return region(new WithMemberNode(id, formula), start);
		}

		WithSetNode withSet() throws LNXMLAMDXException {
			int start = pos();
			IdentifierNode id = region(identifier(next()), start);
			expectWord("as");
			ParseTreeNode formula = formula();
			skipCalculationProperties();
			return region(new WithSetNode(id, formula), start);
		}

		/**
		 * A formula, either written as it is or quoted as a string; a quoted formula's region is
		 * the text inside the quotes.
		 */
		ParseTreeNode formula() throws LNXMLAMDXException {
			Token t = peek();
			if (t.kind == Kind.STRING) {
				next();
				// The outer index is already past the string. The unescaped content is tokenized
				// again, with offsets mapped back so that errors and regions point into the
				// statement; the inner parser shares text.
				Parser inner = new Parser(text, tokenize(t.text, text, offset -> formulaOffset(t, offset)));
				ParseTreeNode node = inner.expression();
				inner.expectEnd();
				int contentStart = t.start + 1;
				// This replaces the region set inside the expression with the span between the
				// quotes, excluding both quote characters.
				node.setRegion(regionOf(contentStart, Math.max(contentStart, t.end - 1)));
				return node;
			}
			return expression();
		}

		/**
		 * Maps an offset in the text of a quoted formula token to an offset in the statement.
		 */
		private int formulaOffset(Token t, int offset) {
			char quote = text.charAt(t.start);
			int pos = t.start + 1;
			// Each doubled quote in the statement is one character in the token text, so it
			// advances by 2. For 'a''b' at offset 10, content offset 2 (the 'b') maps to 14;
			// offset 3, the content length, maps to the closing quote at 15.
			for (int i = 0; i < offset; i++) {
				pos += text.charAt(pos) == quote ? 2 : 1;
			}
			return pos;
		}

		/**
		 * Skips the properties of a calculated member or set (", SOLVE_ORDER = 1, ...").
		 */
		void skipCalculationProperties() throws LNXMLAMDXException {
			// Each property is a comma, a word, '=' and an expression whose value is dropped. The
			// loop stops at the first comma not followed by WORD '=', leaving it for the caller.
			while (peek().isSymbol(",") && peek(1).kind == Kind.WORD && peek(2).isSymbol("=")) {
				index += 3;
				expression();
			}
		}

		AxisNode axis(int position) throws LNXMLAMDXException {
			int start = pos();
			boolean nonEmpty = false;
			// Both words are needed; a lone NON is parsed as the start of an expression.
			if (peek().isWord("non") && peek(1).isWord("empty")) {
				index += 2;
				nonEmpty = true;
			}
			ParseTreeNode expression;
			if (peek().isSymbol("*")) {
				Token star = next();
				// A "*" axis becomes a one-segment unquoted identifier named "*".
				expression = region(new IdentifierNode(Collections.singletonList(
						new IdentifierNode.Segment(star.text, IdentifierNode.Quoting.UNQUOTED))), start);
			} else {
				expression = expression();
			}
			List<IdentifierNode> properties = new ArrayList<>();
			// DIMENSION PROPERTIES and plain PROPERTIES fill the same list.
			if (peek().isWord("dimension") && peek(1).isWord("properties")) {
				index += 2;
				properties = identifierList();
			} else if (acceptWord("properties")) {
				properties = identifierList();
			}
			Axis axis = Axis.of(position);
			if (acceptWord("on")) {
				axis = axisName();
			}
			return region(new AxisNode(axis, nonEmpty, expression, properties), start);
		}

		List<IdentifierNode> identifierList() throws LNXMLAMDXException {
			List<IdentifierNode> list = new ArrayList<>();
			do {
				int start = pos();
				list.add(region(identifier(next()), start));
			} while (peek().isSymbol(",") && isIdentifierStart(peek(1)) && !peek(1).isWord("on"));
			return list;
		}

		boolean isIdentifierStart(Token t) {
			return t.kind == Kind.WORD || t.kind == Kind.QUOTED_ID || t.kind == Kind.KEY_ID;
		}

		Axis axisName() throws LNXMLAMDXException {
			Token t = next();
			if (t.kind == Kind.NUMBER) {
				// A numeric axis is parsed as a double and truncated, so "1.0" gives axis 1.
				// AXIS(n) is handled the same way below.
				return Axis.of((int) Double.parseDouble(t.text));
			}
			if (t.isWord("axis")) {
				expectSymbol("(");
				Token number = next();
				if (number.kind != Kind.NUMBER) {
					throw unexpected(number, "axis number");
				}
				expectSymbol(")");
				return Axis.of((int) Double.parseDouble(number.text));
			}
			if (t.kind == Kind.WORD) {
				// A name that Axis.ofName does not know returns null and ends in the "axis name"
				// error.
				Axis axis = Axis.ofName(t.text);
				if (axis != null) {
					return axis;
				}
			}
			throw unexpected(t, "axis name");
		}

		/**
		 * The FROM part: a cube or a parenthesised subselect, possibly NON VISUAL.
		 */
		ParseTreeNode cube() throws LNXMLAMDXException {
			int start = pos();
			boolean nonVisual = false;
			if (peek().isWord("non") && peek(1).isWord("visual")) {
				index += 2;
				nonVisual = true;
			}
			if (acceptSymbol("(")) {
				SelectNode subselect = select();
				expectSymbol(")");
				// The subselect is wrapped in a Parentheses CallNode named "()", or "non visual()"
				// when NON VISUAL preceded it.
				return region(new CallNode(nonVisual ? "non visual()" : "()", Syntax.Parentheses,
						Collections.singletonList(subselect)), start);
			}
			if (nonVisual) {
				// NON VISUAL is valid only before a subselect.
				throw unexpected(peek(), "'('");
			}
			return region(identifier(next()), start);
		}

		// ---- expressions

		ParseTreeNode expression() throws LNXMLAMDXException {
			// Precedence runs from loosest to tightest: OR/XOR, AND, NOT, comparisons and IS, + -
			// ||, * /, unary sign, ':' range, dot suffixes, then primaries. Binary levels loop, so
			// they group to the left: "a - b - c" gives -(-(a, b), c), with each region starting
			// at a.
			return orExpression();
		}

		ParseTreeNode orExpression() throws LNXMLAMDXException {
			int start = pos();
			ParseTreeNode left = andExpression();
			while (peek().isWord("or") || peek().isWord("xor")) {
				// OR and XOR are stored lower-cased; symbol operators at the other levels are kept
				// as written.
				String op = next().text.toLowerCase(Locale.ROOT);
				ParseTreeNode right = andExpression();
				left = region(new CallNode(op, Syntax.Infix, List.of(left, right)), start);
			}
			return left;
		}

		ParseTreeNode andExpression() throws LNXMLAMDXException {
			int start = pos();
			ParseTreeNode left = notExpression();
			while (acceptWord("and")) {
				ParseTreeNode right = notExpression();
				left = region(new CallNode("and", Syntax.Infix, List.of(left, right)), start);
			}
			return left;
		}

		ParseTreeNode notExpression() throws LNXMLAMDXException {
			int start = pos();
			if (acceptWord("not")) {
				// The recursion lets NOT NOT x nest as two calls.
				ParseTreeNode operand = notExpression();
				return region(new CallNode("not", Syntax.Prefix, List.of(operand)), start);
			}
			return comparison();
		}

		ParseTreeNode comparison() throws LNXMLAMDXException {
			int start = pos();
			ParseTreeNode left = additive();
			while (true) {
				Token t = peek();
				if (t.kind == Kind.SYMBOL && (t.text.equals("=") || t.text.equals("<>") || t.text.equals("<")
						|| t.text.equals(">") || t.text.equals("<=") || t.text.equals(">="))) {
					next();
					ParseTreeNode right = additive();
					// Comparisons also chain to the left: "a < b < c" becomes <(<(a, b), c).
					left = region(new CallNode(t.text, Syntax.Infix, List.of(left, right)), start);
				} else if (t.isWord("is")) {
					next();
					ParseTreeNode right = additive();
					left = region(new CallNode("is", Syntax.Infix, List.of(left, right)), start);
				} else {
					return left;
				}
			}
		}

		ParseTreeNode additive() throws LNXMLAMDXException {
			int start = pos();
			ParseTreeNode left = multiplicative();
			while (peek().isSymbol("+") || peek().isSymbol("-") || peek().isSymbol("||")) {
				String op = next().text;
				ParseTreeNode right = multiplicative();
				left = region(new CallNode(op, Syntax.Infix, List.of(left, right)), start);
			}
			return left;
		}

		ParseTreeNode multiplicative() throws LNXMLAMDXException {
			int start = pos();
			ParseTreeNode left = unary();
			while (peek().isSymbol("*") || peek().isSymbol("/")) {
				String op = next().text;
				ParseTreeNode right = unary();
				left = region(new CallNode(op, Syntax.Infix, List.of(left, right)), start);
			}
			return left;
		}

		ParseTreeNode unary() throws LNXMLAMDXException {
			int start = pos();
			if (peek().isSymbol("-") || peek().isSymbol("+")) {
				String op = next().text;
				ParseTreeNode operand = unary();
				return region(new CallNode(op, Syntax.Prefix, List.of(operand)), start);
			}
			return range();
		}

		ParseTreeNode range() throws LNXMLAMDXException {
			int start = pos();
			ParseTreeNode left = postfix();
			// At most one ':' is taken per range; a second one is left to the caller.
			if (acceptSymbol(":")) {
				ParseTreeNode right = postfix();
				return region(new CallNode(":", Syntax.Infix, List.of(left, right)), start);
			}
			return left;
		}

		ParseTreeNode postfix() throws LNXMLAMDXException {
			int start = pos();
			ParseTreeNode node = primary();
			while (peek().isSymbol(".")) {
				next();
				Token name = next();
				// A method or property name may be a word or a [..] name, but not &[..]. The
				// object becomes the first argument of the call.
				if (name.kind != Kind.WORD && name.kind != Kind.QUOTED_ID) {
					throw unexpected(name, "property or method name");
				}
				String lower = name.text.toLowerCase(Locale.ROOT);
				if (acceptSymbol("(")) {
					List<ParseTreeNode> args = new ArrayList<>();
					args.add(node);
					args.addAll(arguments(")"));
					node = region(new CallNode(lower, Syntax.Method, args), start);
				} else {
					node = region(new CallNode(lower, Syntax.Property, List.of(node)), start);
				}
			}
			return node;
		}

		ParseTreeNode primary() throws LNXMLAMDXException {
			int start = pos();
			Token t = peek();
			switch (t.kind) {
				case NUMBER: {
					next();
					return region(new LiteralNode(number(t.text)), start);
				}
				case STRING: {
					next();
					return region(new LiteralNode(VarChar.valueOf(t.text)), start);
				}
				case SYMBOL: {
					if (acceptSymbol("(")) {
						List<ParseTreeNode> args = arguments(")");
						// Any parenthesised list becomes a "()" call, including a single "(a)",
						// which is not unwrapped.
						return region(new CallNode("()", Syntax.Parentheses, args), start);
					}
					if (acceptSymbol("{")) {
						// Empty braces give a "{}" call with no arguments.
						List<ParseTreeNode> args = peek().isSymbol("}") ? new ArrayList<>() : null;
						if (args == null) {
							args = arguments("}");
						} else {
							next();
						}
						return region(new CallNode("{}", Syntax.Braces, args), start);
					}
					throw unexpected(t, "expression");
				}
				case WORD:
					if (t.isWord("case")) {
						return caseExpression();
					}
					if (t.isWord("null")) {
						next();
						// NULL is stored as a zero-argument function named "null".
						return region(new CallNode("null", Syntax.Function, Collections.emptyList()), start);
					}
					return identifierOrCall();
				case QUOTED_ID:
				case KEY_ID:
					return identifierOrCall();
				default:
					throw unexpected(t, "expression");
			}
		}

		/**
		 * An identifier; followed by an argument list it is a function call (one segment) or a
		 * method call on the identifier without its last segment.
		 */
		ParseTreeNode identifierOrCall() throws LNXMLAMDXException {
			int start = pos();
			Token first = next();
			List<IdentifierNode.Segment> segments = new ArrayList<>();
			segments.add(segment(first));
			int lastSegmentStart = first.start;
			// Segments are absorbed across dots only when the next name is not followed by "(", so
			// in "[A].[B].Name(x)" the method name stays outside the identifier.
			while (peek().isSymbol(".") && isIdentifierStart(peek(1)) && !peek(2).isSymbol("(")) {
				next();
				Token t = next();
				lastSegmentStart = t.start;
				segments.add(segment(t));
			}
			// The identifier is returned unchanged; postfix then turns ".Name(" into a method call
			// on it.
			if (peek().isSymbol(".") && peek(1).kind == Kind.WORD && peek(2).isSymbol("(")) {
				// method call on this identifier: handled as postfix
				return region(new IdentifierNode(segments), start);
			}
			// Only an unquoted last segment can name a function; after "[x]" a "(" is not read as
			// a call here.
			if (peek().isSymbol("(") && segments.get(segments.size() - 1).getQuoting() == IdentifierNode.Quoting.UNQUOTED) {
				next();
				List<ParseTreeNode> args = arguments(")");
				String name = segments.get(segments.size() - 1).getName().toLowerCase(Locale.ROOT);
				if (segments.size() == 1) {
					return region(new CallNode(name, Syntax.Function, args), start);
				}
				IdentifierNode object = new IdentifierNode(segments.subList(0, segments.size() - 1));
				object.setRegion(regionOf(start, Math.max(start, lastSegmentStart - 1)));
				List<ParseTreeNode> methodArgs = new ArrayList<>();
				methodArgs.add(object);
				methodArgs.addAll(args);
				return region(new CallNode(name, Syntax.Method, methodArgs), start);
			}
			return region(new IdentifierNode(segments), start);
		}

		List<ParseTreeNode> arguments(String close) throws LNXMLAMDXException {
			List<ParseTreeNode> args = new ArrayList<>();
			// A close symbol right away gives an empty list. An argument that starts with SELECT
			// is parsed as a subselect.
			if (acceptSymbol(close)) {
				return args;
			}
			do {
				if (peek().isWord("select")) {
					args.add(select());
				} else {
					args.add(expression());
				}
			} while (acceptSymbol(","));
			expectSymbol(close);
			return args;
		}

		ParseTreeNode caseExpression() throws LNXMLAMDXException {
			int start = pos();
			expectWord("case");
			List<ParseTreeNode> args = new ArrayList<>();
			// A searched CASE WHEN a THEN b ELSE c END gives _casetest(a, b, c). A simple CASE x
			// WHEN ... gives _casematch with x as its first argument. WHEN/THEN pairs follow in
			// order, and an optional ELSE value comes last.
			String name = "_casetest";
			if (!peek().isWord("when")) {
				name = "_casematch";
				args.add(expression());
			}
			// Zero WHEN clauses are accepted.
			while (acceptWord("when")) {
				args.add(expression());
				expectWord("then");
				args.add(expression());
			}
			if (acceptWord("else")) {
				args.add(expression());
			}
			expectWord("end");
			return region(new CallNode(name, Syntax.Case, args), start);
		}

		/**
		 * A compound identifier starting with the given token.
		 */
		IdentifierNode identifier(Token first) throws LNXMLAMDXException {
			if (!isIdentifierStart(first)) {
				throw unexpected(first, "identifier");
			}
			List<IdentifierNode.Segment> segments = new ArrayList<>();
			segments.add(segment(first));
			// Unlike identifierOrCall, this takes every dotted segment without checking for a
			// following "(".
			while (peek().isSymbol(".") && isIdentifierStart(peek(1))) {
				next();
				segments.add(segment(next()));
			}
			return new IdentifierNode(segments);
		}

		IdentifierNode.Segment segment(Token t) {
			switch (t.kind) {
				case QUOTED_ID:
					return new IdentifierNode.Segment(t.text, IdentifierNode.Quoting.QUOTED);
				case KEY_ID:
					return new IdentifierNode.Segment(t.text, IdentifierNode.Quoting.KEY);
				// Every token that is not bracketed becomes an unquoted segment.
				default:
					return new IdentifierNode.Segment(t.text, IdentifierNode.Quoting.UNQUOTED);
			}
		}

		static ln.base_data.Data<?> number(String text) {
			// Plain integers shorter than 18 characters become Decimal0 through a long, since 17
			// digits always fit; everything else becomes Float64. So "12" gives Decimal0 12, while
			// "1.5", "1e3" and any 18-digit integer give Float64.
			if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0 && text.length() < 18) {
				return Decimal0.valueOf(Long.parseLong(text));
			}
			return Float64.valueOf(Double.parseDouble(text));
		}
	}
}
