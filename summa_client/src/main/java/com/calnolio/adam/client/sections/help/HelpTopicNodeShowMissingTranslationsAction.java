/*
 * Offers a user action that opens the missing-translations report dialog for the tree node given
 * at construction. The node is stored once and passed unchanged to the dialog each time the action
 * runs.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public final class HelpTopicNodeShowMissingTranslationsAction extends ClientUserAction {

	private final TreeDataNode node;

	public HelpTopicNodeShowMissingTranslationsAction(final UIContext uiContext, final TreeDataNode node) {
		super(uiContext, UIText.DE("Fehlende Übersetzungen anzeigen"));
		// The symbol is set after the super call rather than passed to it, and unlike the sibling
		// actions this one never calls setDisplayTextOnButton(true).
		setSymbol(Symbol.TASK_IN_PROGRESS_16);
		this.node = node;
	}

	@Override
	protected void doExecute(final ActionEvent e) {
		MissingTranslationsReportDialog.showDialog(getUIContext(), node);
	}

}
