/*
 * Evaluates a small user-written arithmetic formula against a report value. The text is parsed
 * once in the constructor with an operand handler that accepts only numbers and the variable x,
 * and that rejects every function call. Each calculate call sets x to the given value, evaluates
 * the formula, and divides percentage values by 100.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatException;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaParseException;
import ln.expression.formula.FormulaParser;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.FunctionParseException;
import ln.expression.formula.OperandHandler;
import ln.expression.formula.OperandParseException;
import ln.expression.formula.builder.DefaultFormulaBuilder;
import ln.expression.formula.component.Constant;
import ln.expression.formula.component.DoubleConstant;

import calnolio.service.excel.ExcelException;

public class ExcelReportingCalculater {
	private static final String VARIABLE_NAME = "x";

	private String formulaText;
	private Formula formula;
	/**
	 * One shared node for every occurrence of x, created lazily during parsing; it stays null when
	 * the formula doesn't use x.
	 */
	private VariableFormula variableFormula;

	public ExcelReportingCalculater(String formulaText) throws ExcelException {
		super();
		// formulaText is stored only after a successful parse; a FormulaParseException becomes an
		// ExcelException quoting the rejected text.
		try {
			parseFormula(formulaText);

			this.formulaText = formulaText;
		} catch (FormulaParseException e) {
			throw new ExcelException(UITextBlock.textDE(
					"Die Zeichenkette '%1' enthält keine gültige Formel (Beispiel: Wert(...) -> \"1/x\")!").param("%1",
					Text.safeValueOf(formulaText)).build());
		}
	}

	/**
	 * Example: with formula 1/x and value 4 the result is 0.25. With formula x and a percentage
	 * value of 50 (a PercentageNumber, or a UnitNumber whose unit contains %), the result is 0.5.
	 * Evaluation and number errors become ExcelReportingFormatException.
	 */
	public double calculate(FormattedNumber value) throws ExcelReportingFormatException {
		try {
			if (variableFormula != null) {
				variableFormula.setValue(value.doubleValue());
			}
			// Because the variable node is shared, the setValue above has already updated every x
			// in the parsed formula before this evaluation.
			double d = extractDoubleValue(formula.getFormulaValue(null));

			if ((value instanceof PercentageNumber)
					|| ((value instanceof UnitNumber) && (((UnitNumber) value).getUnitName().contains("%")))) {
				return d / 100;
			}
			return d;
		} catch (FormulaEvaluationException | NumberFormatException e) {
			throw new ExcelReportingFormatException(e);
		}
	}

	private void parseFormula(String formulaText) throws FormulaParseException {
		FormulaBuilder<Formula> formulaBuilder = new DefaultFormulaBuilder();
		FormulaParser<Formula> parser = new FormulaParser<Formula>(new MyOperandHandler(), formulaBuilder);
		formula = parser.parse(formulaText);
	}

	/**
	 * Returning the same instance on every call is what lets one setValue reach all occurrences of
	 * x.
	 */
	private Formula getVariableFormula() {
		if (this.variableFormula == null) {
			this.variableFormula = new VariableFormula();
		}
		return this.variableFormula;
	}

	/**
	 * Any result other than a DoubleConstant is reported as an unevaluable formula, naming the
	 * original text.
	 */
	private double extractDoubleValue(FormulaResult result) throws ExcelReportingFormatException {
		if (result instanceof DoubleConstant) {
			return ((DoubleConstant) result).getFormulaValue();
		}
		throw new ExcelReportingFormatException(UIText.textDE("Die Formel '%1' kann nicht ausgewertet werden!").param(
				"%1", Text.safeValueOf(formulaText)).build());
	}

	private class MyOperandHandler implements OperandHandler<Formula> {

		@Override
		public Formula getOperand(String s, FormulaBuilder<Formula> formulaBuilder) throws OperandParseException {
			// The match is case-insensitive, so X and x both refer to the variable.
			if (s.toLowerCase().equals(VARIABLE_NAME)) {
				return getVariableFormula();
			}

			try {
				// Anything else must parse as a numeric constant; a NumberFormatException is
				// rewrapped with the offending text.
				return (Formula) formulaBuilder.tryToCreateConstantFromStringAndThrowException(s).get();

			} catch (NumberFormatException e) {
				Text text = Text.safeValueOf(s);
				throw new OperandParseException(UITextBlock.textDE(
						"Die Zeichenkette '%1' kann nicht in eine Zahl umgewandelt werden.").param("%1", text).build(),
						text);
			}
		}

		@Override
		public Formula getFunction(String s, String s1) throws FunctionParseException {
			throw new FunctionParseException(Text.valueOf("No Functions allowed!"));
		}
	}

	/**
	 * Holds the current value of x as a constant. Before the first setValue it evaluates to null
	 * and renders as empty display and persistent strings.
	 */
	private static class VariableFormula implements Formula {
		private Constant constant;

		@Override
		public FormulaResult getFormulaValue(FormulaContext formulaContext) throws FormulaEvaluationException {
			return constant;
		}

		public String toEditString(FormulaContext formulaContext) {
			return constant == null ? null : constant.toEditString(formulaContext);
		}

		public String toDisplayString(FormulaContext formulaContext) {
			return constant == null ? "" : constant.toDisplayString(formulaContext);
		}

		@Override
		public String toPersistentString() {
			return constant == null ? "" : constant.toPersistentString();
		}

		/**
		 * Highest possible precedence, so the variable acts as a single operand in any expression.
		 */
		public int getPrecedence() {
			return Integer.MAX_VALUE;
		}

		private void setValue(double d) {
			constant = new DoubleConstant(d);
		}
	}

}
