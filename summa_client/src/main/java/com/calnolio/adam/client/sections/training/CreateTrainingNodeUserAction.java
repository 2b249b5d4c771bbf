/*
 * Creates a training root node. The constructor passes the training category to the
 * numbered-element superclass, and createInstance sends the node, category and type ids plus the
 * root name to the server in a single servlet call.
 */
package com.calnolio.adam.client.sections.training;

import com.calnolio.adam.client.sections.numberedelement.CreateNumberedElementRootNodeUserAction;
import com.calnolio.adam.shared.communication.servlet.imdb.RevisionBasedNodeServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

public class CreateTrainingNodeUserAction extends CreateNumberedElementRootNodeUserAction {

    public CreateTrainingNodeUserAction( final UIContext context, final NodeCreationConfig config )
    {
        super( context, config, SimpleCategories.TRAINING_CATEGORY );
    }

    @Override
    protected void createInstance( final long nodeId, final long categoryId, final long typeId, final String rootName )
        throws ServerAccessException
    {
        // ServletAccess.get returns a client handle for RevisionBasedNodeServlet. A
        // ServerAccessException from the remote call reaches the caller unchanged.
        final RevisionBasedNodeServlet serlvet = ServletAccess.get( RevisionBasedNodeServlet.class );
        serlvet.createTrainingNode( nodeId, categoryId, typeId, rootName );

    }
}
