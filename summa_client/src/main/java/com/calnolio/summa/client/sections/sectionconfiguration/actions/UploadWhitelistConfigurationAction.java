/*
 * A client user action that, when executed, opens the upload whitelist dialog and passes it the UI
 * context and the action's own name.
 */
package com.calnolio.summa.client.sections.sectionconfiguration.actions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.sections.sectionconfiguration.dialog.builder.UploadWhitelistDialogBuilder;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class UploadWhitelistConfigurationAction extends ClientUserAction {

	public UploadWhitelistConfigurationAction(final UIContext uiContext, @NotNull final UIText name) {
		super(uiContext, name);
	}

	@Override
	protected void doExecute(final ActionEvent actionEvent) {
		UploadWhitelistDialogBuilder.showDialog(this.getUIContext(), this.getName());

	}

}
