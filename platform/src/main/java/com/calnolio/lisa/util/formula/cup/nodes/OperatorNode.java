/*
 * Evaluates one operator over one or two operand subtrees. getResult first evaluates the left
 * operand and handles the unary and logical operators. It then evaluates the right operand and
 * dispatches to comparison, containment or arithmetic, and those helpers work only on values
 * already computed. The result type follows from the operator alone.
 */
package com.calnolio.lisa.util.formula.cup.nodes;

import com.calnolio.lisa.util.formula.FormulaResultDataType;
import com.calnolio.lisa.util.formula.cup.DefaultFormulaContext;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An operator of a formula: AND, OR, NOT, the comparisons (= <> < <= > >=), CONTAINS (a text holding another, or
 * a collection holding an element, case ignored) and the arithmetic operators (+ - * / and NEG). An operand that
 * is null makes comparisons false and arithmetic null.
 */
public class OperatorNode extends ParseTreeNode {

	@NotNull
	private final String operator;
	@NotNull
	private final ParseTreeNode left;
	@Nullable
	private final ParseTreeNode right;

	/** @param right null for the unary operators NOT and NEG */
	public OperatorNode(@NotNull String operator, @NotNull ParseTreeNode left, @Nullable ParseTreeNode right) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@NotNull
	public String getOperator() {
		return operator;
	}

	@Override
	public ParseTreeNode getLeftNode() {
		return left;
	}

	@Override
	public ParseTreeNode getRightNode() {
		return right;
	}

	@Override
	public FormulaResultDataType getDataType(DefaultFormulaContext context) {
		switch (operator) {
			case "+":
			case "-":
			case "*":
			case "/":
			case "NEG":
				return FormulaResultDataType.DECIMAL;
			default:
				// Every operator that is not arithmetic, including any unrecognised name, reports
				// BOOLEAN.
				return FormulaResultDataType.BOOLEAN;
		}
	}

	@Override
	public Object getResult(DefaultFormulaContext context) {
		Object l = left.getResult(context);
		switch (operator) {
			case "NOT":
				// A null or non-Boolean operand counts as false, so NOT of null gives true.
				return !Boolean.TRUE.equals(l);
			case "NEG":
				return l instanceof BigDecimal ? ((BigDecimal) l).negate() : null;
			case "AND":
				// AND and OR short-circuit: the right operand is evaluated only when the left one
				// does not already decide the result.
				return Boolean.TRUE.equals(l) && Boolean.TRUE.equals(right.getResult(context));
			case "OR":
				return Boolean.TRUE.equals(l) || Boolean.TRUE.equals(right.getResult(context));
			default:
				break;
		}
		Object r = right.getResult(context);
		switch (operator) {
			case "CONTAINS":
				return contains(l, r);
			case "=":
				return l != null && r != null && compare(l, r) == 0;
			case "<>":
				// Like the other comparisons, <> is false when either side is null, so null <> 5
				// is false.
				return l != null && r != null && compare(l, r) != 0;
			case "<":
				return l != null && r != null && compare(l, r) < 0;
			case "<=":
				return l != null && r != null && compare(l, r) <= 0;
			case ">":
				return l != null && r != null && compare(l, r) > 0;
			case ">=":
				return l != null && r != null && compare(l, r) >= 0;
			default:
				return arithmetic(l, r);
		}
	}

	private Object arithmetic(Object l, Object r) {
		if (!(l instanceof BigDecimal) || !(r instanceof BigDecimal)) {
			return null;
		}
		BigDecimal a = (BigDecimal) l;
		BigDecimal b = (BigDecimal) r;
		switch (operator) {
			case "+":
				return a.add(b);
			case "-":
				return a.subtract(b);
			case "*":
				return a.multiply(b);
			case "/":
				// Division by zero gives null. Otherwise the quotient is rounded to 16 significant
				// digits (DECIMAL64), e.g. 1 / 3 gives 0.3333333333333333.
				return b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL64);
			default:
				throw new IllegalStateException("unknown operator " + operator);
		}
	}

	/** Numbers by value, texts ignoring case, other comparable values (e.g. dates) by their order. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object l, Object r) {
		if (l instanceof BigDecimal && r instanceof BigDecimal) {
			// compareTo ignores scale, so 2.0 and 2.00 compare as equal.
			return ((BigDecimal) l).compareTo((BigDecimal) r);
		}
		// Comparable values of the same class, such as dates, use their natural order; strings are
		// left to the case-insensitive rule below.
		if (l instanceof Comparable && l.getClass().isInstance(r) && !(l instanceof String)) {
			return ((Comparable) l).compareTo(r);
		}
		// Mixed types compare by their text, e.g. the number 10 against the text "9" compares "10"
		// with "9" and comes out smaller.
		return String.valueOf(l).compareToIgnoreCase(String.valueOf(r));
	}

	private static boolean contains(Object l, Object r) {
		if (l == null || r == null) {
			return false;
		}
		String wanted = String.valueOf(r).toLowerCase(Locale.ROOT);
		if (l instanceof Collection) {
			for (Object element : (Collection<?>) l) {
				// A collection matches only a whole element, e.g. [Red, Blue] contains "blue" but
				// not "lu".
				if (element != null && String.valueOf(element).toLowerCase(Locale.ROOT).equals(wanted)) {
					return true;
				}
			}
			return false;
		}
		// A text matches any substring, e.g. "Redwood" contains "WOOD".
		return String.valueOf(l).toLowerCase(Locale.ROOT).contains(wanted);
	}

	@Override
	public String toString() {
		return right == null ? operator + " " + left : "(" + left + " " + operator + " " + right + ")";
	}
}
