/*
 * Creates a spec revision node through CreateElementAction2, handing it every SpecCategory value
 * plus a title and category read from the parent node. createElement sends the parent's object ID,
 * the category and the title to ScriptProgramNodeServlet.createSpecRevisionNode.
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

public class CreateSpecRevisionNodeUserAction extends CreateElementAction2<SpecCategory> {
    /**
     * Constructs a new {@code CreateSpecRevisionNodeUserAction} with the specified {@link NodeCreationConfig}
     *
     * @param config the configuration that describes how to create the action
     */
    public CreateSpecRevisionNodeUserAction(UIContext context, NodeCreationConfig config) {
        // config.getParentNode() must be non-null, since it is dereferenced twice here. The user
        // objects under "rfcTitle" and "rfcCategory" are cast to String and SpecCategory, and a
        // value of another type throws ClassCastException.
        super(context, config, SpecCategory.values(),
                (String) config.getParentNode().getUserObject("rfcTitle"),
                (SpecCategory) config.getParentNode().getUserObject("rfcCategory"));
    }

    @Override
    protected void createElement(IdentifiableView parent, SpecCategory category, String title) {
        long parentOid = parent.getObjectID();
        try {
            ScriptProgramNodeServlet servlet = ServletAccess.get(ScriptProgramNodeServlet.class);
            // Server failures are reported in the UI context and not rethrown.
            servlet.createSpecRevisionNode(parentOid, category, title);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        }
    }
}
