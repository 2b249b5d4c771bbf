/*
 * Lets the user enter a start and end row number and a skip-zero flag, and moves them to and from
 * an SEPContext. The panel listens to value changes on both row fields and adjusts the other field
 * so the start never exceeds the end. storeSettings reads both numbers without a null check, so
 * isInputValid is the step that catches an empty field before storing.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.AbstractNumberField;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

/**
 * The panel to set the row related settings: the range of rows from which
 * account values are read, and whether rows within that range with an
 * account value of 0 are skipped as well.
 */
public class SEPRowPanel extends FormPanel implements PropertyChangeListener {
	private LNLabel fromRowLabel = new LNLabel(UIText.DE("Kontowerte einlesen von Zeile")); //$NON-NLS-1$
	private LNLabel toLabel = new LNLabel(UIText.DE("bis")); //$NON-NLS-1$
	private LNLabel noteLabel = new LNLabel(UIText.DE("Hinweis: Zeilen ohne Kontonummer werden überlesen.")); //$NON-NLS-1$
	/**
	 * The bounds 1.0 and 1048576.0 limit the row number that can be entered; toRowField uses the
	 * same bounds.
	 */
	private NaturalFormattedNumberField fromRowField = new NaturalFormattedNumberField(new NaturalFormattedNumber(0L,
			false), 1.0, 1048576.0);
	private NaturalFormattedNumberField toRowField = new NaturalFormattedNumberField(new NaturalFormattedNumber(0L,
			false), 1.0, 1048576.0);
	private LNCheckBox skipZeroCheckBox = new LNCheckBox(UIText.DE("Zusätzlich Zeilen ohne Kontowert (=0) überlesen"), true); //$NON-NLS-1$

	/**
	 * Constructor
	 */
	public SEPRowPanel() {
		super(true);
		buildLayout();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// An emptied field yields null, so clamping waits until both fields hold numbers instead
		// of failing.
		if (fromRowField.getFormattedNumber() == null || toRowField.getFormattedNumber() == null)
			return;

		// The edited field wins. For example, with from 10 and to 5, editing from moves to up to
		// 10, and with from 10, entering 3 in to moves from down to 3. The resulting change event
		// on the other field finds the two values equal and changes nothing further.
		if (event.getSource() == fromRowField) {
			if (fromRowField.getFormattedNumber().intValue() > toRowField.getFormattedNumber().intValue()) {
				toRowField.setFormattedNumber(new NaturalFormattedNumber(fromRowField.getFormattedNumber().intValue(),
						false));
			}
		} else if (event.getSource() == toRowField) {
			if (toRowField.getFormattedNumber().intValue() < fromRowField.getFormattedNumber().intValue()) {
				fromRowField.setFormattedNumber(new NaturalFormattedNumber(toRowField.getFormattedNumber().intValue(),
						false));
			}
		}
	}

	// The context holds zero-based row indices, the fields show one-based row numbers
	void storeSettings(SEPContext context) {
		// Converts the displayed row number to an index: row 1 becomes index 0.
		context.setFromRowIndex(fromRowField.getFormattedNumber().intValue() - 1);
		context.setToRowIndex(toRowField.getFormattedNumber().intValue() - 1);
		context.setSkipZeroValueRows(skipZeroCheckBox.isSelected());
	}

	/**
	 * Returns true only when both fields hold a number. Otherwise it focuses the empty field,
	 * checking from first, shows an error and returns false.
	 */
	boolean isInputValid(SEPTabbedConfigPanel wizard) {
		if (fromRowField.getFormattedNumber() != null && toRowField.getFormattedNumber() != null) {
			return true;
		}
		wizard.requestFocus(fromRowField.getFormattedNumber() == null ? fromRowField : toRowField);
		LNOptionPane.showErrorMessage(this, UIText.DE("Kontowerte einlesen von Zeile"), UIText
				.DE("Bitte geben Sie die erste und die letzte Zeile der Kontowerte an!")); //$NON-NLS-1$
		return false;
	}

	void loadSettings(SEPContext context) {
		// The inverse of storeSettings: index 0 is shown as row 1.
		fromRowField.setFormattedNumber(new NaturalFormattedNumber(context.getFromRowIndex() + 1, false));
		toRowField.setFormattedNumber(new NaturalFormattedNumber(context.getToRowIndex() + 1, false));
		skipZeroCheckBox.setSelected(context.isSkipZeroValueRows());
	}
	
	/*
	 * Private Methods
	 */
	private void buildLayout() {
		FormLayout layout = FormLayout.createDefault(this);
		layout.add(0, 0, fromRowLabel, FormAlignment.LABEL_WEST);
		layout.add(1, 0, fromRowField);
		layout.add(2, 0, toLabel, FormAlignment.LABEL_WEST);
		layout.add(3, 0, toRowField);
		
		// The note and the checkbox each span all four columns below the range row.
		layout.add(0, 1, 4, 1, noteLabel, FormAlignment.HORIZONTAL_FILL);

		layout.add(0, 2, 4, 1, skipZeroCheckBox);
		
		// These listeners on the value property are what trigger the clamping in propertyChange.
		fromRowField.addPropertyChangeListener("value", this); //$NON-NLS-1$
		fromRowField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0);
		toRowField.addPropertyChangeListener("value", this); //$NON-NLS-1$
		toRowField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0);
		
	}

}
