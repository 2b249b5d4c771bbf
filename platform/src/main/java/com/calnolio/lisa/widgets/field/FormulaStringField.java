package com.calnolio.lisa.widgets.field;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import ln.expression.formula.DecimalDigitFormulaContext;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaParseException;
import ln.expression.formula.FormulaParser;
import ln.expression.formula.OperandHandler;
import ln.expression.formula.builder.DefaultFormulaBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text field for a formula. The text is parsed with the operands of the handler; a changed
 * formula (on enter or when the field loses the focus) is reported as property "value".
 */
public class FormulaStringField extends StringField {

	/** Resolves the operands (e.g. variables) of the formula while it is parsed. */
	public interface Handler {

		@NotNull
		OperandHandler<Formula> getOperandHandler();

		/** Called before each parse. */
		void startParsing();
	}

	private final Handler handler;
	private String lastText = "";

	public FormulaStringField(@NotNull Handler handler) {
		this.handler = handler;
		addActionListener(e -> textChanged());
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				textChanged();
			}
		});
	}

	/** Shows the formula; null for none. */
	public void setValue(@Nullable Formula formula) {
		String text = formula == null ? "" : formula.toEditString(new DecimalDigitFormulaContext(2));
		setText(text);
		lastText = text;
	}

	/** A changed formula is reported on enter or when the focus leaves, not on each key. */
	@Override
	protected void valueChanged() {
	}

	/** Whether the text is a formula. */
	public boolean isValidFormula() {
		try {
			parse();
			return true;
		} catch (FormulaParseException e) {
			return false;
		}
	}

	/** The formula of the text; null for an empty text or one that is no formula. */
	@Nullable
	public Formula getFormula() {
		try {
			return parse();
		} catch (FormulaParseException e) {
			return null;
		}
	}

	@Nullable
	private Formula parse() throws FormulaParseException {
		String text = getText().trim();
		if (text.isEmpty()) {
			return null;
		}
		handler.startParsing();
		return new FormulaParser<>(handler.getOperandHandler(), new DefaultFormulaBuilder()).parse(text);
	}

	private void textChanged() {
		String text = getText();
		if (!text.equals(lastText)) {
			String old = lastText;
			lastText = text;
			firePropertyChange("value", old, text);
		}
	}
}
