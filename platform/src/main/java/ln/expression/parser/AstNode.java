package ln.expression.parser;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a parsed formula: a token and its operands (for operators and function calls).
 */
public final class AstNode {

	/** A token of the formula text: its kind and its text. */
	public static final class Token {

		private final TokenType type;
		private final String identifier;

		public Token(@NotNull TokenType type, @NotNull String identifier) {
			this.type = type;
			this.identifier = identifier;
		}

		@NotNull
		public TokenType getType() {
			return type;
		}

		/** The text of the token (a quoted name with its quotes). */
		@NotNull
		public String getIdentifier() {
			return identifier;
		}

		@Override
		public String toString() {
			return identifier;
		}
	}

	private final Token token;
	private final List<AstNode> children;

	public AstNode(@NotNull Token token, @NotNull List<AstNode> children) {
		this.token = token;
		this.children = List.copyOf(children);
	}

	public AstNode(@NotNull Token token) {
		this(token, Collections.emptyList());
	}

	@NotNull
	public Token getToken() {
		return token;
	}

	@NotNull
	public TokenType getType() {
		return token.getType();
	}

	@NotNull
	public List<AstNode> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		return children.isEmpty() ? token.toString() : token + children.toString();
	}
}
