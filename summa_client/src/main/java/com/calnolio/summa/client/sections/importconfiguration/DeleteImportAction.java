/*
 * Deletes data imports by first gathering the programs bound to them. For each selected view whose
 * delegate class is the SuSaImport model, it reads that import's data source from
 * SuSaImportPanelServlet. Only when that source is an LNAppDataSource does it also read the
 * source's program containers. The blueprints of all gathered containers are returned from the
 * getAppList override. A server failure is shown through the action's UI context and then
 * rethrown, so gathering stops at the first import that fails.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.client.sections.IDEProgramDeleteAction;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class DeleteImportAction extends IDEProgramDeleteAction
{
    DeleteImportAction(@NotNull UIContext uiContext, @NotNull List objectIDs)
    {
        super(uiContext, objectIDs);
    }

    @Override
    protected List<IdentifiableView> getAppList(@NotNull List<? extends IdentifiableView> selectedContainers) throws ServerAccessException
    {
        // Containers from several imports are concatenated without removing duplicates, and views
        // that are not imports add nothing, so a selection without imports yields an empty list.
        List<AppContainer> containers = new ArrayList<>();
        for (IdentifiableView container : selectedContainers)
        {
            if (isSuSaImport(container))
            {
                try
                {
                    IdentifiableView importView = ServletAccess.get(SuSaImportPanelServlet.class).readDataSourceAsIdentifiableView(container.getObjectID());
                    try
                    {
                        if (isLNAppDataSource(importView))
                        {
                            containers.addAll(ServletAccess.get(SuSaImportPanelServlet.class).readProgramContainerList(importView.getObjectID()));
                        }
                    }
                    catch (ServerAccessException exc)
                    {
                        throw exc;
                    }
                }
                catch (ServerAccessException exc)
                {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), exc);
                    throw exc;
                }
            }
        }

        // The raw List cast lets the mapped blueprints be returned as List<IdentifiableView>
        // without any element check at compile time.
        return (List) containers.stream().map(AppContainer::getBlueprint).collect(Collectors.toList());
    }

    private boolean isSuSaImport(IdentifiableView view)
    {
        // The match is an exact comparison on the delegate class name string, and a null view
        // counts as no import instead of failing.
        return view != null && view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.SuSaImport");
    }

    private boolean isLNAppDataSource(IdentifiableView view)
    {
        return view != null && view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.LNAppDataSource");
    }
}
