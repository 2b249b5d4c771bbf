/*
 * Builds an IDE program task for an assistant node from its app container. Instances come only
 * from two factories: one takes a container the caller already holds, the other reads it from the
 * apps servlet. createTask loads the IDE program from the container's blueprint and builds a data
 * provider with the dialog creator. It wraps that provider for the task and then loads the
 * execution panel.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task;

import com.calnolio.common.ide.dashboard.AbstractIDEDashboardDataProvider;
import com.calnolio.common.ide.dashboard.IDEMapDelegatingDataProvider;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.AssistantExecutionDialogCreator;
import com.calnolio.summa.client.program.AssistantTask;
import com.calnolio.summa.client.program.IDEProgramTask;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class IDEProgramTaskHandler
    extends AbstractAssistantTaskHandler
{

    /**
     * Source of the blueprint from which each createTask call reads the IDE program.
     */
    private final AppContainer appContainer;

    /**
     * Private, so instances are made only through createWithAppContainer or createAndLoad.
     */
    private IDEProgramTaskHandler(IdentifiableView assistantNode, AppContainer appContainer)
    {
        super(assistantNode);
        this.appContainer = appContainer;
    }


    /**
     * Makes no server call; the caller guarantees the container belongs to the node.
     */
    public static AssistantTaskHandler createWithAppContainer(@NotNull IdentifiableView assistantNode, @NotNull AppContainer container)
    {
        return new IDEProgramTaskHandler(assistantNode, container);
    }

    /**
     * Reads the container by the node's object ID, so each call costs one server request, and a
     * ServerAccessException reaches the caller.
     */
    public static AssistantTaskHandler createAndLoad(@NotNull IdentifiableView assistantNode)
            throws ServerAccessException
    {
        AppsServlet servlet = ServletAccess.get(AppsServlet.class);
        AppContainer appContainer = servlet.readAppContainer(assistantNode.getObjectID());
        return new IDEProgramTaskHandler(assistantNode, appContainer);
    }

    /**
     * The program resource is read again on every call. The data provider receives the project
     * node of that program and the given lock.
     */
    @Override
    public AssistantTask createTask(@NotNull AssistantExecutionDialogCreator executionDialogCreator, @NotNull Lock lock)
            throws ServerAccessException, IOException, LicenseException
    {
        // create IDE program
        IDEProgram ideProgram = (IDEProgram)ResourceManager.getInstance().readResource(
                        executionDialogCreator.getUIContext(),
                        appContainer.getBlueprint(),
                        ResourceManager.IDE_SERIALIZED_TREE_PROGRAM_RESOURCE_CREATOR);

        //create task
        AbstractIDEDashboardDataProvider dataProvider = executionDialogCreator.createDataProvider(appContainer, assistantNode, ideProgram.getProjectNode(), executionDialogCreator.getExternalAccessManager(), lock);
        // The task gets the wrapped provider, while the execution panel below is loaded with the
        // unwrapped one.
        IDEMapDelegatingDataProvider finalDataProvider = new IDEMapDelegatingDataProvider(dataProvider);
        // createRuntimeEnvironment is passed as a method reference, so the task can request an
        // environment from the creator instead of being handed a ready one.
        IDEProgramTask assistantTask = new IDEProgramTask(assistantNode, ideProgram, finalDataProvider, executionDialogCreator::createRuntimeEnvironment);

        // Runs after the task is built, so a failure while reading the resource or creating the
        // provider leaves the panel unloaded.
        executionDialogCreator.loadExecutionPanel(assistantNode, ideProgram, dataProvider);

        return assistantTask;
    }
}
