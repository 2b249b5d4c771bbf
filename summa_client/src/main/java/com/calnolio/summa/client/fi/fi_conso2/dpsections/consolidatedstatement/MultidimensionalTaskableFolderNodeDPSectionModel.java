/*
 * Model for the executable folder section that refuses to commit when the name is NIL and shows an
 * error dialog instead; otherwise it uses the default commit.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

public final class MultidimensionalTaskableFolderNodeDPSectionModel extends DefaultDPSectionModel
{
	@Override
	protected boolean doCommitChanges()
	{
		// Short-circuit evaluation means the default commit never runs when the name check fails.
		return validateName() && super.doCommitChanges();
	}

	private boolean validateName()
	{
		final UIText errorTitle = UIText.DE("Ausführbaren Ordner speichern");
		if(((NameData) get("name")).isNIL())
		{
			LNOptionPane.showErrorMessage(context.getXWindow(), errorTitle, UIText.DE("Bitte geben Sie einen Namen ein!"));
			return false;
		}
		return true;
	}
}
