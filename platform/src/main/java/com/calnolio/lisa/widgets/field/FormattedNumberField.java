package com.calnolio.lisa.widgets.field;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.text.DefaultFormatterFactory;

import com.calnolio.lisa.util.FormattedNumber;

import org.jetbrains.annotations.NotNull;

/**
 * A right-aligned field for a number, shown in the number format the user chose.
 */
public class FormattedNumberField extends LNFormattedTextField {

	private FormattedNumber template = new FormattedNumber(0L, 2, true);
	private double minValue = Double.NEGATIVE_INFINITY;
	private double maxValue = Double.POSITIVE_INFINITY;

	/** A field for any number with two decimals. */
	public FormattedNumberField() {
		this(new FormattedNumber(0L, 2, true), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	public FormattedNumberField(double minValue, double maxValue) {
		this(new FormattedNumber(0L, 2, true), minValue, maxValue);
	}

	/**
	 * @param value the starting value; its decimals are those of every value entered
	 */
	public FormattedNumberField(@NotNull FormattedNumber value, double minValue, double maxValue) {
		this.template = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
		setFormatterFactory(new DefaultFormatterFactory(new NumberTextFormatter()));
		setValue(value);
	}

	/** A field for any number with two decimals, of the given width in pixels (e.g. WIDTH_SMALL_NUMBER_FIELD). */
	public FormattedNumberField(int width) {
		this();
		setPreferredWidth(width);
	}

	/** A field for any number, with the value's decimals. */
	public FormattedNumberField(@NotNull FormattedNumber value) {
		this(value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	public FormattedNumberField(int width, @NotNull FormattedNumber value, double minValue, double maxValue) {
		this(value, minValue, maxValue);
		setPreferredWidth(width);
	}

	protected FormattedNumberField(@NotNull AbstractFormatter formatter) {
		super(formatter);
	}

	@org.jetbrains.annotations.Nullable
	private com.calnolio.lisa.selection.SelectionModel selectionModel;
	private boolean syncingSelection;
	private final java.beans.PropertyChangeListener selectionListener = e -> {
		if (!syncingSelection) {
			syncingSelection = true;
			try {
				Object selection = selectionModel == null ? null : selectionModel.getSelection();
				setValue(selection instanceof FormattedNumber ? selection
						: selection instanceof Number ? template.createClone(((Number) selection).doubleValue()) : null);
			} finally {
				syncingSelection = false;
			}
		}
	};
	private final java.beans.PropertyChangeListener valueListener = e -> {
		if (!syncingSelection && selectionModel != null) {
			if (getFormattedNumber() == null && selectionModel.getSelection() != null) {
				selectionListener.propertyChange(null); // an emptied field shows its value again, as a panel's does
				return;
			}
			syncingSelection = true;
			try {
				selectionModel.setSelection(getFormattedNumber());
			} finally {
				syncingSelection = false;
			}
		}
	};

	/**
	 * Binds the field to the selection model: the field shows the model's selection (a number) and
	 * numbers entered become the model's selection; null unbinds.
	 */
	public void setSelectionModel(@org.jetbrains.annotations.Nullable com.calnolio.lisa.selection.SelectionModel model) {
		if (selectionModel != null) {
			selectionModel.removeSelectionModelListener(selectionListener);
			removePropertyChangeListener("value", valueListener);
		}
		selectionModel = model;
		if (model != null) {
			model.addSelectionModelListener(selectionListener);
			addPropertyChangeListener("value", valueListener);
			selectionListener.propertyChange(null);
		}
	}

	@org.jetbrains.annotations.Nullable
	public com.calnolio.lisa.selection.SelectionModel getSelectionModel() {
		return selectionModel;
	}

	/** The value entered; null when the field is empty. */
	public FormattedNumber getFormattedNumber() {
		Object value = getValue();
		return value instanceof FormattedNumber ? (FormattedNumber) value : value instanceof Number ? template.createClone(((Number) value).doubleValue()) : null;
	}

	public void setFormattedNumber(FormattedNumber number) {
		if (number != null) {
			template = number;
		}
		setValue(number);
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	/** The number as shown: in the user's number format with the template's decimals. */
	protected String format(Number value) {
		NumberFormat format = displayNumberFormat();
		format.setMinimumFractionDigits(template.getDecimals());
		format.setMaximumFractionDigits(template.getDecimals());
		return format.format(value.doubleValue());
	}

	/** Reads the text as a number in the user's number format; null when it is none. */
	protected Double parse(String text) {
		return parseNumber(text);
	}

	/** Reads the text as a number in the user's number format, as the fields do; null when it is none. */
	public static Double parseNumber(String text) {
		String trimmed = text.trim();
		if (trimmed.isEmpty()) {
			return null;
		}
		java.text.ParsePosition position = new java.text.ParsePosition(0);
		java.text.DecimalFormat format = displayNumberFormat();
		if (trimmed.startsWith("-")) { // a minus is read also where negatives are shown in brackets ("(5,00)")
			format.setNegativePrefix("-");
			format.setNegativeSuffix("");
		}
		Number number = format.parse(trimmed, position);
		return number == null || position.getIndex() != trimmed.length() ? null : number.doubleValue();
	}

	/** Numbers as the user reads and types them: in the number format the user chose, as data is shown (e.g. "1.234,5"). */
	@NotNull
	static java.text.DecimalFormat displayNumberFormat() {
		return ln.base_data.locale.DisplayDataFormatContextManager.getDisplayDataFormatContext().getNumberFormat();
	}

	/** Turns a number read from the text into the field's value, like the value shown (e.g. one a table's cell set). */
	protected FormattedNumber toValue(double number) {
		return (getValue() instanceof FormattedNumber ? (FormattedNumber) getValue() : template).createClone(number);
	}

	/** The value of the emptied field: none; outside a table's cell a field with bounds keeps its value, as its callers read a number (e.g. Paarweise's limit). */
	protected Object emptyValue() {
		return (minValue > Double.NEGATIVE_INFINITY || maxValue < Double.POSITIVE_INFINITY) && !(getParent() instanceof javax.swing.JTable) ? getValue() : null;
	}

	/** An emptied field that keeps its value shows it again at once (also on Enter), as Tab does. */
	@Override
	public void commitEdit() throws ParseException {
		super.commitEdit();
		if (getText().trim().isEmpty() && getValue() != null) {
			setValue(getValue());
		}
	}

	/** Reads and shows FormattedNumbers within the bounds. */
	private final class NumberTextFormatter extends AbstractFormatter {
		@Override
		public Object stringToValue(String text) throws ParseException {
			if (text == null || text.trim().isEmpty()) {
				return emptyValue();
			}
			Double number = parse(text);
			if (number == null) {
				throw new ParseException("not a number: " + text, 0);
			}
			if (number < minValue || number > maxValue) {
				throw new ParseException(number + " is out of range " + minValue + ".." + maxValue, 0);
			}
			return toValue(number);
		}

		@Override
		public String valueToString(Object value) {
			return value instanceof Number ? format((Number) value) : "";
		}
	}
}
