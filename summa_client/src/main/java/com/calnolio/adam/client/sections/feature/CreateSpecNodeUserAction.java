/*
 * Creates a spec node through the inherited CreateElementAction2 flow, handing it every
 * SpecCategory value. The base class calls createElement with the parent, a category and a title.
 * createElement forwards the parent's object ID, the category and the title to
 * ScriptProgramNodeServlet.createSpecNode.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.shared.feature.SpecCategory;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptProgramNodeServlet;

public class CreateSpecNodeUserAction extends CreateElementAction2<SpecCategory> {
    /**
     * Constructs a new {@code CreateSpecNodeUserAction} with the specified {@link NodeCreationConfig}
     *
     * @param config the configuration that describes how to create the action
     */
    public CreateSpecNodeUserAction(UIContext context, NodeCreationConfig config) {
        super(context, config, SpecCategory.values());
    }

    @Override
    protected void createElement(IdentifiableView parent, SpecCategory category, String title) {
        long parentOid = parent.getObjectID();
        try {
            ScriptProgramNodeServlet servlet = ServletAccess.get(ScriptProgramNodeServlet.class);
            // A ServerAccessException is shown in the UI context rather than thrown, so the caller
            // never sees the failure.
            servlet.createSpecNode(parentOid, category, title);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        }
    }
}
