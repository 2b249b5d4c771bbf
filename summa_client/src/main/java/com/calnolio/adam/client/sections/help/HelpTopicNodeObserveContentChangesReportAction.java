/*
 * Offers a user action that opens the content-changes report dialog for the tree node given at
 * construction. The action's label is shown on its button, and the node is handed on unchanged
 * when the action runs.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public final class HelpTopicNodeObserveContentChangesReportAction extends ClientUserAction {
	private TreeDataNode node;

	public HelpTopicNodeObserveContentChangesReportAction(final UIContext uiContext, final TreeDataNode node) {
		super(uiContext, UIText.DE("Inhaltliche Änderungen verfolgen"), Symbol.TASK_IN_PROGRESS_16);
		// The button shows the label text, not only the task-in-progress symbol.
		setDisplayTextOnButton(true);
		this.node = node;
	}

	@Override
	protected void doExecute(final ActionEvent e) {
		// Opens the dialog with this action's UI context, so it belongs to the same window
		// context.
		ContentChangesReportDialog.showDialog(getUIContext(), node);
	}
}
