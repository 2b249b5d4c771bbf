package com.calnolio.summa.client.sections.smartaccounting;

import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

/**
 * DPSectionModel for smart accounting financial statement
 *
 */
public final class SmartAccountingFinancialStatementNodeDPSectionModel extends DefaultDPSectionModel {

	@Override
	protected boolean doCommitChanges() {
		// Short-circuits, so nothing is committed unless the name is valid.
		return validateName() && super.doCommitChanges();
	}

	/**
	 * Only timeLevel is set here; the other values are left to the base class.
	 */
	@Override
	protected void setPropertiesFirst(final Map<String, Object> newValues) {
		set("timeLevel", newValues.get("timeLevel"));
	}

	/**
	 * Verifies that the name of the financial statement is not empty
	 *
	 * @return true if the name is not empty, else false
	 */
	private boolean validateName() {
    UIText dialogTitle = UIText.DE("Einzelabschluss speichern");
		NameData financialStatementName = (NameData) get("name");
		// A null name throws here; only a NIL name shows the error and blocks the commit.
		if (financialStatementName.isNIL()) {
			LNOptionPane.showErrorMessage(context.getXWindow(),
			    dialogTitle,
					UIText.DE("Bitte geben Sie einen Namen ein!"));
			return false;
		}
		return true;
	}
}
