/*
 * Evaluates a formula tree by recursing from the root. Each node's token type picks one of four
 * paths: a literal conversion, a variable lookup, a function or an operator; functions and
 * operators evaluate their child nodes before combining the results. Numbers pass through
 * normalize, so arithmetic and comparisons see only BigDecimal, String, Boolean or null. The class
 * keeps no state, only reads the variable map, and reports problems with values as
 * FormulaEvaluatorException.
 */
package ln.expression.parser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates a parsed formula. Values are BigDecimal numbers, Strings, Booleans or null; names
 * are looked up in the variable map (quoted names without their quotes). Functions: IF(c, a, b),
 * MIN, MAX, ABS, ROUND(x, digits).
 */
public final class FormulaEvaluator {

	private FormulaEvaluator() {
	}

	@Nullable
	public static Object evaluate(@NotNull AstNode formula, @NotNull Map<String, Object> variables)
			throws FormulaEvaluatorException {
		AstNode.Token token = formula.getToken();
		String text = token.getIdentifier();
		switch (token.getType()) {
			case NUMBER:
				try {
					return new BigDecimal(text);
				} catch (NumberFormatException e) {
					throw new FormulaEvaluatorException("no number: " + text, e);
				}
			case STRING:
				return unquote(text, '"');
			case IDENTIFIER:
			case UNQUOTED_IDENTIFIER:
				// A quoted name such as 'net price' is looked up as net price without its quotes;
				// an unquoted name is looked up by its text as it stands.
				String name = text.startsWith("'") ? unquote(text, '\'') : text;
				// containsKey is used rather than a null check, so a name mapped to null evaluates
				// to null instead of failing.
				if (!variables.containsKey(name)) {
					throw new FormulaEvaluatorException("unknown name: " + name);
				}
				return normalize(variables.get(name));
			case FUNCTION:
				return function(text, formula.getChildren(), variables);
			default:
				return operator(text, formula.getChildren(), variables);
		}
	}

	private static String unquote(String quoted, char quote) {
		// Drops the first and last character and turns each doubled quote into one, so 'it''s'
		// gives it's.
		String inner = quoted.substring(1, quoted.length() - 1);
		return inner.replace(String.valueOf(quote) + quote, String.valueOf(quote));
	}

	private static Object normalize(Object value) {
		if (value instanceof BigDecimal || value == null) {
			return value;
		}
		if (value instanceof Number) {
			// Other Number types go through their text, so an Integer 3 becomes 3 and a Double 0.1
			// becomes exactly 0.1, not its binary expansion.
			return new BigDecimal(value.toString());
		}
		return value;
	}

	private static BigDecimal number(Object value) throws FormulaEvaluatorException {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		throw new FormulaEvaluatorException("not a number: " + value);
	}

	private static boolean truth(Object value) throws FormulaEvaluatorException {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof BigDecimal) {
			// Any non-zero number counts as true; null and strings are rejected.
			return ((BigDecimal) value).signum() != 0;
		}
		throw new FormulaEvaluatorException("not a truth value: " + value);
	}

	private static Object operator(String symbol, List<AstNode> operands, Map<String, Object> variables)
			throws FormulaEvaluatorException {
		// AND and OR evaluate the right operand only when the left one doesn't decide, so an error
		// on the right is then never raised: 0 AND 1 / 0 gives false.
		if (symbol.equals("AND")) {
			return truth(evaluate(operands.get(0), variables)) && truth(evaluate(operands.get(1), variables));
		}
		if (symbol.equals("OR")) {
			return truth(evaluate(operands.get(0), variables)) || truth(evaluate(operands.get(1), variables));
		}
		if (symbol.equals("NOT")) {
			return !truth(evaluate(operands.get(0), variables));
		}
		if (symbol.equals("NEG")) {
			return number(evaluate(operands.get(0), variables)).negate();
		}
		// The remaining binary operators evaluate both operands, left first, before the symbol is
		// looked at.
		Object left = evaluate(operands.get(0), variables);
		Object right = evaluate(operands.get(1), variables);
		switch (symbol) {
			case "+":
				// A String on either side turns + into concatenation: "a" + 1 gives a1, and a null
				// side adds the text null.
				if (left instanceof String || right instanceof String) {
					return String.valueOf(left) + right;
				}
				return number(left).add(number(right));
			case "-":
				return number(left).subtract(number(right));
			case "*":
				return number(left).multiply(number(right));
			case "/":
				if (number(right).signum() == 0) {
					throw new FormulaEvaluatorException("division by zero");
				}
				// DECIMAL64 rounds the quotient to 16 significant digits, half-even, so 1 / 3
				// gives 0.3333333333333333 instead of failing on a non-terminating expansion.
				return number(left).divide(number(right), MathContext.DECIMAL64);
			case "^":
				try {
					// The power is computed in double, so 2 ^ 0.5 gives 1.4142135623730951; a NaN
					// or infinite result, as for (-8) ^ 0.5, makes BigDecimal.valueOf throw, which
					// is reported as no number.
					return BigDecimal.valueOf(Math.pow(number(left).doubleValue(), number(right).doubleValue()));
				} catch (NumberFormatException e) {
					throw new FormulaEvaluatorException("no number: " + left + " ^ " + right, e);
				}
			default:
				return compare(symbol, left, right);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean compare(String symbol, Object left, Object right) throws FormulaEvaluatorException {
		int result;
		if (left instanceof BigDecimal && right instanceof BigDecimal) {
			// BigDecimal compareTo ignores scale, so 2.0 = 2 is true.
			result = ((BigDecimal) left).compareTo((BigDecimal) right);
		} else if (left != null && right != null && left.getClass() == right.getClass() && left instanceof Comparable) {
			// Two values of the same Comparable class, such as two Strings or two Booleans, use
			// that class's natural order.
			result = ((Comparable) left).compareTo(right);
		} else if (symbol.equals("=") || symbol.equals("<>")) {
			// Mixed or null values can only be tested for equality: null = null is true and "1" =
			// 1 is false; ordering them throws.
			result = java.util.Objects.equals(left, right) ? 0 : 1;
		} else {
			throw new FormulaEvaluatorException("can't compare " + left + " and " + right);
		}
		switch (symbol) {
			case "=":
				return result == 0;
			case "<>":
				return result != 0;
			case "<":
				return result < 0;
			case "<=":
				return result <= 0;
			case ">":
				return result > 0;
			case ">=":
				return result >= 0;
			default:
				throw new FormulaEvaluatorException("unknown operator " + symbol);
		}
	}

	private static Object function(String name, List<AstNode> arguments, Map<String, Object> variables)
			throws FormulaEvaluatorException {
		switch (name) {
			case "IF":
				requireCount(name, arguments, 3);
				// Only the chosen branch is evaluated, so IF(x = 0, 0, 1 / x) never divides by
				// zero.
				return truth(evaluate(arguments.get(0), variables)) ? evaluate(arguments.get(1), variables)
						: evaluate(arguments.get(2), variables);
			case "MIN":
			case "MAX":
				if (arguments.isEmpty()) {
					throw new FormulaEvaluatorException(name + " needs arguments");
				}
				BigDecimal result = null;
				// All arguments are converted first, so a single non-number fails the call. On
				// ties the earlier value is kept; MAX(1, 3, 2) gives 3.
				for (BigDecimal value : numbers(arguments, variables)) {
					result = result == null || (name.equals("MIN") ? value.compareTo(result) < 0 : value.compareTo(result) > 0)
							? value : result;
				}
				return result;
			case "ABS":
				requireCount(name, arguments, 1);
				return number(evaluate(arguments.get(0), variables)).abs();
			case "ROUND":
				requireCount(name, arguments, 2);
				// The digit count is truncated to an int and rounding is half-up: ROUND(2.345, 2)
				// gives 2.35, and ROUND(1250, -2) gives 1.3E+3.
				return number(evaluate(arguments.get(0), variables)).setScale(number(evaluate(arguments.get(1), variables)).intValue(),
					RoundingMode.HALF_UP);
			default:
				throw new FormulaEvaluatorException("unknown function " + name);
		}
	}

	private static List<BigDecimal> numbers(List<AstNode> arguments, Map<String, Object> variables)
			throws FormulaEvaluatorException {
		List<BigDecimal> result = new ArrayList<>();
		for (AstNode argument : arguments) {
			result.add(number(evaluate(argument, variables)));
		}
		return result;
	}

	private static void requireCount(String name, List<AstNode> arguments, int count) throws FormulaEvaluatorException {
		if (arguments.size() != count) {
			throw new FormulaEvaluatorException(name + " needs " + count + " arguments, not " + arguments.size());
		}
	}
}
