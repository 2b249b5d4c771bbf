/*
 * Builds the dialog for naming a new group: the static entry point constructs the creator and
 * hands it to the shared new-element dialog. The only value it adds to the property map is the
 * entered name, stored under the key "name".
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.group;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.base.AbstractNewElementDialogCreator;

import java.util.Map;

import ln.ui_x.dialog.result.ResultMap;

public final class CreateNewGroupDialogCreator extends AbstractNewElementDialogCreator {
	
	private CreateNewGroupDialogCreator(UIContext uiContext, Map<String, Object> configProperties) {
		// The help supplier yields null, so this dialog has no help ID.
		super(uiContext, configProperties, () -> null);
	}

	public static ResultMap<String> showDialog(UIContext uiContext, Map<String, Object> configProperties) {
		return AbstractNewElementOKCancelDialogCreator.showDialog(uiContext, new CreateNewGroupDialogCreator(uiContext, configProperties));
	}
	
	@Override
	protected void initValues() {
		// no additional values required
	}

	@Override
	protected void fillProperties() {
		getProperties().put("name", getNewElementName());
	}

}
