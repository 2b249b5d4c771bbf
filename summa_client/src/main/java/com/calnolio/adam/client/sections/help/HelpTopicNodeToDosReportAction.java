package com.calnolio.adam.client.sections.help;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public final class HelpTopicNodeToDosReportAction extends ClientUserAction {
	private final TreeDataNode node;

	public HelpTopicNodeToDosReportAction(final UIContext uiContext,
										  final TreeDataNode node) {
		super(uiContext, UIText.DE("ToDos filtern"), Symbol.TODO_OPEN_16);
		setDisplayTextOnButton(true);

		this.node = node;
	}

	@Override
	protected void doExecute(final ActionEvent e) {
		// Each execution opens a new dialog for the same stored node.
		ToDoFilterReportDialog.showDialog(getUIContext(), node);
	}
}
