/*
 * A user action for creating a video root node. It reuses the numbered-element root creation
 * action, gives it the video category, and supplies the step that creates the node on the server.
 */
package com.calnolio.adam.client.sections.video;

import com.calnolio.adam.client.sections.numberedelement.CreateNumberedElementRootNodeUserAction;
import com.calnolio.adam.shared.communication.servlet.imdb.RevisionBasedNodeServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

public class CreateVideoNodeUserAction extends CreateNumberedElementRootNodeUserAction {
    public CreateVideoNodeUserAction(UIContext context, NodeCreationConfig config) {
        super(context, config, SimpleCategories.VIDEO_CATEGORY);
    }

    /**
     * The node, procedure and parent IDs and the parent domain ID are passed unchanged to the
     * servlet's createVideoNode.
     */
    @Override
    protected void createInstance(long nodeId, long procedureId, long parentId, String parentDomainId)
            throws ServerAccessException {
        // A ServerAccessException from the servlet lookup or the call is not caught here and
        // passes up to the caller.
        RevisionBasedNodeServlet servlet = ServletAccess.get(RevisionBasedNodeServlet.class);
        servlet.createVideoNode(nodeId, procedureId, parentId, parentDomainId);
    }
}
