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
 * Input fields of the Excel parser configuration.
 */
final class ConfigFields {

	private ConfigFields() {
	}

	/** Input of a column by its letters (e.g. "C"); the name says which column it is in messages. */
	static class ColumnField extends FormPanel {
		private final UIName name;
		private final SEPTabbedConfigPanel owner;
		private final StringField columnField = new StringField();

		ColumnField(@NotNull SEPTabbedConfigPanel owner, @NotNull UIName name) {
			super(false);
			this.owner = owner;
			this.name = name;
			columnField.setMinimumSize(40, 0);
			// as wide empty as with a column typed, which the form doesn't lay out anew
			columnField.setColumns(4);
			add(0, 0, columnField, FormAlignment.HORIZONTAL_FILL);
		}

		/** The entered column; null while the field is empty or holds no column letters. */
		@Nullable
		SEPContext.Column getColumn() {
			return SEPContext.Column.valueOf(columnField.getStringValue());
		}

		void setColumn(@Nullable SEPContext.Column column) {
			columnField.setStringValue(column == null ? "" : column.getName());
		}

		@Override
		public void setUsable(boolean usable) {
			super.setUsable(usable);
			columnField.setUsable(usable);
		}

		/** False, with a message and the focus on the field, where no column letters are entered. */
		boolean isInputValid() {
			if (getColumn() != null) {
				return true;
			}
			owner.requestFocus(columnField);
			LNOptionPane.showErrorMessage(this, name,
					UIText.textDE("Bitte geben Sie die Spalte für '%1' an (z.B. C)!").param("%1", name).build());
			return false;
		}
	}

	/** The column the transaction currency of each row is read from. */
	static class ColumnCurrencyField extends ColumnField {
		ColumnCurrencyField(@NotNull SEPTabbedConfigPanel owner, @NotNull UIName name) {
			super(owner, name);
		}
	}
}
