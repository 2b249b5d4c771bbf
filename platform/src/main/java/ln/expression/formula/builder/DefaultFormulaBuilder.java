/*
 * Implements FormulaBuilder with two private node types: Binary for operators with two operands
 * and Unary for '-' and '%', each holding a symbol, its operands and a serializable double
 * operation. To evaluate, a node evaluates its operands, requires each to yield a DoubleConstant,
 * applies its operation and wraps the result in a new DoubleConstant. When printing, a node puts
 * brackets around an operand only where that operand binds more weakly than the node itself.
 * Comparisons, AND and OR yield 1 or 0 and count any non-zero operand as true.
 */
package ln.expression.formula.builder;

import java.util.function.DoubleBinaryOperator;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.component.DoubleConstant;

/**
 * Builds formulas that compute numbers. Truth values are the numbers 1 (true) and 0 (false);
 * every number but 0 counts as true.
 */
public class DefaultFormulaBuilder implements FormulaBuilder<Formula> {

	/** Precedences, from weakest to strongest binding; operands bind tightest. */
	private static final int OR = 1;
	private static final int AND = 2;
	private static final int COMPARISON = 3;
	private static final int ADDITIVE = 4;
	private static final int MULTIPLICATIVE = 5;
	private static final int POWER = 6;
	/**
	 * UNARY covers both the prefix '-' and the postfix '%'; constants, variables and the function
	 * nodes report Integer.MAX_VALUE, above all of these.
	 */
	private static final int UNARY = 7;

	/** Operations are kept in formulas, which are serializable. */
	private interface Op extends DoubleBinaryOperator, java.io.Serializable {
	}

	/**
	 * A lambda is serializable only when its target type is, so these marker interfaces let Binary
	 * and Unary keep their operations in serializable formulas.
	 */
	private interface UnaryOp extends java.util.function.DoubleUnaryOperator, java.io.Serializable {
	}

	/**
	 * Any operand result other than a DoubleConstant is an evaluation error naming the operand in
	 * its persistent form.
	 */
	private static double value(Formula formula, FormulaContext context) {
		FormulaResult result = formula.getFormulaValue(context);
		if (!(result instanceof DoubleConstant)) {
			throw new FormulaEvaluationException("not a number: " + formula.toPersistentString());
		}
		return ((DoubleConstant) result).getFormulaValue();
	}

	private static double truth(boolean value) {
		return value ? 1.0 : 0.0;
	}

	/** A binary operation. */
	private static final class Binary implements Formula {
		private static final long serialVersionUID = 1L;

		private final String symbol;
		private final int precedence;
		private final Formula operand1;
		private final Formula operand2;
		private final Op operation;

		Binary(String symbol, int precedence, Formula operand1, Formula operand2, Op operation) {
			this.symbol = symbol;
			this.precedence = precedence;
			this.operand1 = operand1;
			this.operand2 = operand2;
			this.operation = operation;
		}

		@Override
		public FormulaResult getFormulaValue(FormulaContext context) throws FormulaEvaluationException {
			// Both operands are evaluated before the operation runs, so '0 AND x' still fails when
			// x can't be evaluated.
			double result = operation.applyAsDouble(value(operand1, context), value(operand2, context));
			// 1/0 (infinity), 0/0 and (-1)^0.5 (both NaN) become an evaluation error instead of a
			// DoubleConstant.
			if (Double.isNaN(result) || Double.isInfinite(result)) {
				throw new FormulaEvaluationException("no result for " + toPersistentString());
			}
			return new DoubleConstant(result);
		}

		private String text(Formula operand, String operandText, boolean right) {
			// On the right, equal strength also gets brackets, to match left-associative reading:
			// Sub(a, Sub(b, c)) prints 'a - (b - c)', while Sub(Sub(a, b), c) prints 'a - b - c'.
			boolean brackets = operand.getPrecedence() < precedence || (right && operand.getPrecedence() == precedence);
			return brackets ? "(" + operandText + ")" : operandText;
		}

		@Override
		public String toEditString(FormulaContext context) {
			return text(operand1, operand1.toEditString(context), false) + " " + symbol + " "
					+ text(operand2, operand2.toEditString(context), true);
		}

		@Override
		public String toDisplayString(FormulaContext context) {
			return text(operand1, operand1.toDisplayString(context), false) + " " + symbol + " "
					+ text(operand2, operand2.toDisplayString(context), true);
		}

		@Override
		public String toPersistentString() {
			return text(operand1, operand1.toPersistentString(), false) + symbol
					+ text(operand2, operand2.toPersistentString(), true);
		}

		@Override
		public int getPrecedence() {
			return precedence;
		}
	}

	/** A unary operation written before (prefix) or after its operand. */
	private static final class Unary implements Formula {
		private static final long serialVersionUID = 1L;

		private final String symbol;
		private final boolean prefix;
		private final Formula operand;
		private final UnaryOp operation;

		Unary(String symbol, boolean prefix, Formula operand, UnaryOp operation) {
			this.symbol = symbol;
			this.prefix = prefix;
			this.operand = operand;
			this.operation = operation;
		}

		@Override
		public FormulaResult getFormulaValue(FormulaContext context) throws FormulaEvaluationException {
			return new DoubleConstant(operation.applyAsDouble(value(operand, context)));
		}

		private String text(String operandText) {
			// The operand is bracketed unless it is another unary node or binds tightest:
			// Neg(Pow(2, 2)) prints '-(2^2)', since '-2^2' would read as (-2)^2.
			String inner = operand.getPrecedence() < UNARY ? "(" + operandText + ")" : operandText;
			return prefix ? symbol + inner : inner + symbol;
		}

		@Override
		public String toEditString(FormulaContext context) {
			return text(operand.toEditString(context));
		}

		@Override
		public String toDisplayString(FormulaContext context) {
			return text(operand.toDisplayString(context));
		}

		@Override
		public String toPersistentString() {
			return text(operand.toPersistentString());
		}

		@Override
		public int getPrecedence() {
			return UNARY;
		}
	}

	@Override
	public Formula createDoubleConstant(double value) {
		return new DoubleConstant(value);
	}

	@Override
	public Formula createAddFunction(Formula operand1, Formula operand2) {
		return new Binary("+", ADDITIVE, operand1, operand2, (a, b) -> a + b);
	}

	@Override
	public Formula createSubFunction(Formula operand1, Formula operand2) {
		return new Binary("-", ADDITIVE, operand1, operand2, (a, b) -> a - b);
	}

	@Override
	public Formula createMulFunction(Formula operand1, Formula operand2) {
		return new Binary("*", MULTIPLICATIVE, operand1, operand2, (a, b) -> a * b);
	}

	@Override
	public Formula createDivFunction(Formula operand1, Formula operand2) {
		return new Binary("/", MULTIPLICATIVE, operand1, operand2, (a, b) -> a / b);
	}

	@Override
	public Formula createPercentageFunction(Formula operand) {
		// Printed after its operand, e.g. 'a%'; 50% evaluates to 0.5.
		return new Unary("%", false, operand, a -> a / 100.0);
	}

	@Override
	public Formula createExpFunction(Formula operand1, Formula operand2) {
		return new Binary("^", POWER, operand1, operand2, (a, b) -> Math.pow(a, b));
	}

	@Override
	public Formula createAndFunction(Formula operand1, Formula operand2) {
		// The symbol carries its own spaces, so the persistent form reads 'a AND b' rather than
		// 'aANDb', which the parser would read as one name.
		return new Binary(" AND ", AND, operand1, operand2, (a, b) -> truth(a != 0 && b != 0));
	}

	@Override
	public Formula createOrFunction(Formula operand1, Formula operand2) {
		return new Binary(" OR ", OR, operand1, operand2, (a, b) -> truth(a != 0 || b != 0));
	}

	@Override
	public Formula createNegFunction(Formula operand) {
		return new Unary("-", true, operand, a -> -a);
	}

	@Override
	public Formula createEqualFunction(Formula operand1, Formula operand2) {
		// Exact double equality: 0.1 + 0.2 = 0.3 yields 0, because the sum is 0.30000000000000004.
		return new Binary("=", COMPARISON, operand1, operand2, (a, b) -> truth(a == b));
	}

	@Override
	public Formula createGreaterThanFunction(Formula operand1, Formula operand2) {
		return new Binary(">", COMPARISON, operand1, operand2, (a, b) -> truth(a > b));
	}

	@Override
	public Formula createGreaterOrEqualFunction(Formula operand1, Formula operand2) {
		return new Binary(">=", COMPARISON, operand1, operand2, (a, b) -> truth(a >= b));
	}

	@Override
	public Formula createSmallerThanFunction(Formula operand1, Formula operand2) {
		return new Binary("<", COMPARISON, operand1, operand2, (a, b) -> truth(a < b));
	}

	@Override
	public Formula createSmallerOrEqualFunction(Formula operand1, Formula operand2) {
		return new Binary("<=", COMPARISON, operand1, operand2, (a, b) -> truth(a <= b));
	}

	@Override
	public Formula createNotEqualFunction(Formula operand1, Formula operand2) {
		return new Binary("<>", COMPARISON, operand1, operand2, (a, b) -> truth(a != b));
	}
}
