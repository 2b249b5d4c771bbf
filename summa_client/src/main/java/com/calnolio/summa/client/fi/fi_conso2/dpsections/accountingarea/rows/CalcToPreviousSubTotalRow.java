/*
 * Adds one full-width checkbox row bound to the model key "calcToPrevSubtotal", usable only for
 * editable rows that are not references.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.rows;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public class CalcToPreviousSubTotalRow extends AbstractGeneralPanelRow
{

	private final PanelCheckBox calcToPrevCheckBox = new PanelCheckBox(
			UIText.DE("Summe nur bis zur vorherigen Summenzeile berechnen"));



	@Override
	public void init()
	{
		calcToPrevCheckBox.setModelAndKey(getModel(), "calcToPrevSubtotal");
	}



	@Override
	public void addRow(final FormLayout formLayout, final int row)
	{
		// The checkbox starts at column 0 and spans three columns of the row.
		formLayout.add(0, row, 3, 1, calcToPrevCheckBox, FormPanel.HORIZONTAL_FILL);
	}



	@Override
	public boolean shouldSetUsable(final Usable usable, final boolean flag)
	{
		if (Util.equals(usable, calcToPrevCheckBox))
		{
			// The model value "isReference" is cast and unboxed, so it has to be a non-null
			// Boolean; a reference row never gets a usable checkbox.
			return !(Boolean) getModel().get("isReference") && isEditable();
		}

		return super.shouldSetUsable(usable, flag);
	}



	@Override
	protected void setVisible(final boolean visible)
	{
		calcToPrevCheckBox.setVisible(visible);
	}
}
