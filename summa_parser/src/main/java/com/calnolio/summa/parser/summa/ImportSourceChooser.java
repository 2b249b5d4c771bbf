package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Input of the cell (e.g. "B3") a setting is read from; the name says which setting it is in
 * messages.
 */
class ImportSourceChooser extends FormPanel {

	private final UIName name;
	private final SEPTabbedConfigPanel owner;
	private final StringField cellField = new StringField();

	ImportSourceChooser(@NotNull UIName name, @NotNull SEPTabbedConfigPanel owner) {
		super(false);
		this.name = name;
		this.owner = owner;
		cellField.setMinimumSize(60, 0);
		// as wide empty as with a cell typed, which the form doesn't lay out anew
		cellField.setColumns(6);
		add(0, 0, cellField, FormAlignment.HORIZONTAL_FILL);
	}

	/** The entered cell; null while the field is empty or holds no cell name. */
	@Nullable
	SEPContext.CellAddress getCell() {
		return SEPContext.CellAddress.valueOf(cellField.getStringValue());
	}

	void setCell(@Nullable SEPContext.CellAddress cell) {
		cellField.setStringValue(cell == null ? "" : cell.getCellName());
	}

	@Nullable
	SEPContext.CellAddress getSelection() {
		return getCell();
	}

	void setSelection(@Nullable SEPContext.CellAddress cell) {
		setCell(cell);
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		cellField.setUsable(usable);
	}

	/**
	 * False, with a message and the focus on the field, where the text is no cell name, or where
	 * it is empty and emptyAllowed isn't set.
	 */
	boolean isInputValid(boolean emptyAllowed) {
		String text = cellField.getStringValue();
		if (text == null || text.trim().isEmpty()) {
			if (emptyAllowed) {
				return true;
			}
			owner.requestFocus(cellField);
			LNOptionPane.showErrorMessage(this, name,
					UIText.textDE("Bitte geben Sie die Zelle für '%1' an!").param("%1", name).build());
			return false;
		}
		if (getCell() == null) {
			owner.requestFocus(cellField);
			LNOptionPane.showErrorMessage(this, name,
					UIText.textDE("'%1' ist keine gültige Zelle (z.B. B3)!").param("%1", UIText.GLOBAL(text.trim())).build());
			return false;
		}
		return true;
	}
}
