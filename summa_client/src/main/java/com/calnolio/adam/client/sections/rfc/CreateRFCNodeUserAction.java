/*
 * Creates an RFC root node: the constructor fixes the superclass's category to
 * SimpleCategories.RFC_CATEGORY, and createInstance forwards container ID, rubric, language and
 * name unchanged to RevisionBasedNodeServlet.createRFCNode.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.adam.client.sections.numberedelement.CreateNumberedElementRootNodeUserAction;
import com.calnolio.adam.shared.communication.servlet.imdb.RevisionBasedNodeServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

/**
 * Action for creating a RFC node
 */
public class CreateRFCNodeUserAction extends CreateNumberedElementRootNodeUserAction {

	public CreateRFCNodeUserAction(UIContext context, NodeCreationConfig config) {
		super(context, config, SimpleCategories.RFC_CATEGORY);
	}

	@Override
	protected void createInstance(long containerId, long rubric, long language, String name)
			throws ServerAccessException {
		// A ServerAccessException from the servlet is declared rather than caught, so the caller
		// decides how the failure is reported.
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(containerId, rubric, language, name);
	}

}
