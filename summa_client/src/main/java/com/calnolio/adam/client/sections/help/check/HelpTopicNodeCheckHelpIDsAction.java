/*
 * User action that opens HelpIdCheckDialog for the help topic node given at construction. Its text
 * is shown on buttons next to the help icon.
 */
package com.calnolio.adam.client.sections.help.check;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

/**
 * Opens a HelpIdCheckDialog for a chosen help topic node.
 */
public final class HelpTopicNodeCheckHelpIDsAction extends ClientUserAction {
    private final TreeDataNode node;
	
	public HelpTopicNodeCheckHelpIDsAction(UIContext context, final TreeDataNode node) {
		super(context, UIText.DE("Hilfe-IDs mit Quellcode abgleichen"), Symbol.HELP_16);
		setDisplayTextOnButton(true);
		this.node = node;
	}

	@Override
	protected void doExecute(ActionEvent e) {
		HelpIdCheckDialog.showDialog(getUIContext(), node);
	}

}
