/*
 * Supplies the script-specific parts of a node-creation user action. These are the dialog shown to
 * the user, the server call that creates a script hierarchy element under a given parent id with
 * the given name, and a script designer section config. Server errors are reported to the user
 * instead of being thrown.
 */
package com.calnolio.summa.client.sections.script;

import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.client.sections.AbstractCreateEmptyOrFileBasedNodeUserAction;
import com.calnolio.summa.client.sections.script.dialogs.CreateScriptDialogCreator;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;

import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * User action for creating scripts. See superclass for documentation.
 */
public class CreateScriptHierarchyElementUserAction extends AbstractCreateEmptyOrFileBasedNodeUserAction
{
    /**
     * Constructor.
     *
     * @param uiContext              ui context
     * @param nodeCreationConfig     node creation config
     */
    public CreateScriptHierarchyElementUserAction(UIContext uiContext,
                                                  NodeCreationConfig nodeCreationConfig)
    {
        super(uiContext, nodeCreationConfig);
    }

    @NotNull
    @Override
    protected ResultMap<String> getDialog()
    {
        return CreateScriptDialogCreator.showDialog(getUIContext());
    }

    @Nullable
    @Override
    protected IdentifiableView createNode(long parentId, Name name)
    {
        // Stays null when the server call fails, so callers receive null (as the @Nullable
        // annotation allows) and must handle it.
        IdentifiableView node = null;

        try
        {
             node = ServletAccess.get(ScriptNodeServlet.class).createScriptHierarchyElement(parentId, name);
        }
        catch (ServerAccessException e)
        {
            // The error is shown in this action's UI context and swallowed, and the method then
            // returns null.
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        }
        return node;
    }

    @Override
    protected ScriptDesignerSectionConfig getSectionConfig()
    {
        // A new config instance is created on each call rather than shared.
        return new ScriptDesignerSectionConfig();
    }
}
