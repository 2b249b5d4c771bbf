/*
 * Turns formula text into a tree of ParseTreeNode objects. parseSelection hands the text to
 * FormulaParser, and convert walks the resulting AstNode tree depth-first, mapping each node type
 * to a ConstantNode, VariableNode, IfFunctionNode or OperatorNode. Quoted texts and names are
 * unquoted on the way, and parser errors come back as the unchecked FormulaParseException.
 */
package com.calnolio.lisa.util.formula.cup;

import com.calnolio.lisa.util.formula.cup.nodes.ConstantNode;
import com.calnolio.lisa.util.formula.cup.nodes.IfFunctionNode;
import com.calnolio.lisa.util.formula.cup.nodes.OperatorNode;
import com.calnolio.lisa.util.formula.cup.nodes.ParseTreeNode;
import com.calnolio.lisa.util.formula.cup.nodes.VariableNode;

import java.math.BigDecimal;
import java.util.List;

import ln.expression.parser.AstNode;
import ln.expression.parser.FormulaParser;
import ln.expression.parser.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses selection formulas: conditions over named variables (unquoted or in single quotes) with numbers, "texts",
 * TRUE and FALSE, the operators of FormulaParser and the function IF(condition; then; else).
 */
public final class FormulaParserProxy {

	private FormulaParserProxy() {
	}

	/**
	 * @throws FormulaParseException if the text is no such formula, or there is none (null)
	 */
	@NotNull
	public static ParseTreeNode parseSelection(@Nullable String formula) throws FormulaParseException {
		if (formula == null) {
			throw new FormulaParseException("no formula");
		}
		try {
			// The whole tree is converted before returning, so an unknown function deep inside the
			// formula still fails the call.
			return convert(FormulaParser.parse(formula, true));
		} catch (ParseException e) {
			throw new FormulaParseException(e.getMessage(), e);
		}
	}

	private static ParseTreeNode convert(AstNode node) throws FormulaParseException {
		String text = node.getToken().getIdentifier();
		List<AstNode> children = node.getChildren();
		switch (node.getType()) {
			case NUMBER:
				return new ConstantNode(new BigDecimal(text));
			case STRING:
				return new ConstantNode(unquote(text, '"'));
			case IDENTIFIER:
				// Names in single quotes lose them, e.g. 'order no' becomes order no; other names
				// stay as written.
				return new VariableNode(text.startsWith("'") ? unquote(text, '\'') : text);
			case UNQUOTED_IDENTIFIER:
				// TRUE and FALSE in any case become truth values rather than variables, and
				// Boolean.valueOf ignores case as well.
				if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE")) {
					return new ConstantNode(Boolean.valueOf(text));
				}
				return new VariableNode(text);
			case FUNCTION:
				// IF with exactly three arguments is the only function accepted.
				if (!text.equals("IF") || children.size() != 3) {
					throw new FormulaParseException("unknown function " + text + " with " + children.size() + " arguments");
				}
				return new IfFunctionNode(convert(children.get(0)), convert(children.get(1)), convert(children.get(2)));
			default:
				// Every other node type is taken as an operator named by its token text. A second
				// child, when present, becomes the right operand; otherwise the operator is unary.
				return new OperatorNode(text, convert(children.get(0)), children.size() > 1 ? convert(children.get(1)) : null);
		}
	}

	private static String unquote(String quoted, char quote) {
		// Drops the first and last character and turns each doubled quote into one, e.g. 'it''s'
		// becomes it's.
		String inner = quoted.substring(1, quoted.length() - 1);
		return inner.replace(String.valueOf(quote) + quote, String.valueOf(quote));
	}
}
