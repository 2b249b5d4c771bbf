package com.calnolio.sarah.client.misc;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.NodeServlet;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

import java.awt.event.ActionEvent;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * The client's generic action creating a node (see {@link com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo.CreationKind#DEFAULT}):
 * it asks for the name and has the server make the node of the config's type below its parent.
 */
public class CreateNodeUserAction extends AbstractCreateNodeUserAction {

	public CreateNodeUserAction(@NotNull UIContext uiContext, @NotNull NodeCreationConfig nodeCreationConfig) {
		super(uiContext, nodeCreationConfig);
	}

	@Override
	protected void doExecute(ActionEvent e) {
		Name name = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(), getCreateName());
		if (name == null || name.isNIL()) {
			return;
		}
		try {
			ServletAccess.get(NodeServlet.class).createNode(getParentNode().getObjectID(), getNodeIDToCreate(), name);
		} catch (ServerAccessException ex) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
		}
	}
}
