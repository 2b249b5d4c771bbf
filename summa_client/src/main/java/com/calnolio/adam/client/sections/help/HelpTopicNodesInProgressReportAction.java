/*
 * Offers a user action that opens the in-progress help topics report for the tree node given at
 * construction. Unlike its siblings, the class is not final, and its button shows the label text.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public class HelpTopicNodesInProgressReportAction extends ClientUserAction {

	private TreeDataNode node;

	public HelpTopicNodesInProgressReportAction(final UIContext uiContext, final TreeDataNode node) {
		super(uiContext, UIText.DE("Hilfethemen in Arbeit"), Symbol.TASK_IN_PROGRESS_16);
		setDisplayTextOnButton(true);

		this.node = node;
	}

	@Override
	protected void doExecute(final ActionEvent e) {

		// This action only delegates: the dialog creator builds the dialog and fetches the report.
		HelpTopicNodesInProgressReportDialogCreator.showDialog(getUIContext(), node);
	}
}
