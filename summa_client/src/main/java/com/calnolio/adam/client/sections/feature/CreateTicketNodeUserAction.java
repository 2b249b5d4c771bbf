/*
 * Creates a ticket node through CreateElementAction2, handing it every TicketCategory value. The
 * base class calls createElement, which forwards the parent's object ID, the chosen category and
 * the title to ScriptProgramNodeServlet.createTicketNode.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.shared.feature.TicketCategory;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptProgramNodeServlet;

public class CreateTicketNodeUserAction extends CreateElementAction2<TicketCategory> {
    /**
     * Constructs a new {@code CreateTicketNodeUserAction} with the specified {@link NodeCreationConfig}
     *
     * @param config the configuration that describes how to create the action
     */
    public CreateTicketNodeUserAction(UIContext context, NodeCreationConfig config) {
        super(context, config, TicketCategory.values());
    }

    @Override
    protected void createElement(IdentifiableView parent, TicketCategory category, String title) {
        long parentOid = parent.getObjectID();
        try {
            ScriptProgramNodeServlet servlet = ServletAccess.get(ScriptProgramNodeServlet.class);
            // A ServerAccessException is shown in the UI context instead of propagating to the
            // caller.
            servlet.createTicketNode(parentOid, category, title);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        }
    }
}
