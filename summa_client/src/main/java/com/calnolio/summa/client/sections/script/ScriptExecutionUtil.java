package com.calnolio.summa.client.sections.script;

import com.calnolio.common.dom.script.api.FileStarter;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.config.SarahClientConfig;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.tree.FileNodeDownloadAndStarter;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.client.sections.script.etlprocesses.LNScriptETLProcess;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.symbol.SymbolInformationUtil;
import ln.imdb.string.ModelKey;
import ln.source.api.ScriptExecutionException;

import org.jetbrains.annotations.Nullable;

/**
 * Helper methods for loading scripts and preparing their execution.
 */
public class ScriptExecutionUtil
{
    /**
     * Works over a list of data providers and checks if a showByExecution panel is set in a script.
     *
     * @param processContextList   a list of data providers
     *
     * @return                     true if there is at least one providers script which has an execution panel set
     */
    public static boolean hasVisibleExecutionParameters(List<LNFWHJDBCParserETLProcessContext> processContextList)
    {
        // Returns at the first script that has an execution panel. An empty list or empty provider
        // maps yield false. Every provider map value must be a DOMVariableDataProvider whose root
        // node is a Script, otherwise the cast throws ClassCastException.
        for (LNFWHJDBCParserETLProcessContext processContext : processContextList)
        {
            Map<?, ?> providerMap = processContext.getDataProviderMap();
            for (Map.Entry<?, ?> scriptContainerEntry : providerMap.entrySet())
            {
                Script script = getScriptFromProvider((DOMVariableDataProvider) scriptContainerEntry.getValue());

                if (hasExecutionPanel(script))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets the script from a given data provider.
     *
     * @param provider  dom  variable provider of a script
     *
     * @return          script which is represented in the given provider
     */
    private static Script getScriptFromProvider(DOMVariableDataProvider provider)
    {
        return (Script) provider.getUIRootNode();
    }

    /**
     * Checks whether the script's root element has a showByExecution panel.
     *
     * @param   script  script which is relevant for the structure
     *
     * @return  true  if marked as such
     */
    private static boolean hasExecutionPanel(Script script)
    {
        // Requires the script's root element UI to be non-null.
        return script.getRootElementUI().getShowByExecutionPanel() != null;
    }

    /**
     * Reads the script of each script file container inside the given container and sets it there.
     *
     * @param abstractScriptContainer   script file reference
     * @param uiContext                 context
     */
    public static void enhanceScriptNodeTreeForFile(AbstractScriptContainer abstractScriptContainer, @Nullable UIContext uiContext)
    {
        // Each file container is handled on its own. With a UI context, a failure is shown and the
        // loop continues with the next container. Without one, the first failure is thrown as
        // IllegalStateException and the remaining containers are left without a script.
        Iterator<ScriptContainer> fileContainerIterator = LNScriptETLProcess.getScriptFileContainerIterator(abstractScriptContainer);

        while (fileContainerIterator.hasNext())
        {
            ScriptContainer scriptContainer = fileContainerIterator.next();

            try
            {
                setScriptFromContainer(uiContext, scriptContainer);
            }
            catch (ServerAccessException | IOException | LicenseException e)
            {
                showEnhanceError(uiContext, e);
            }
        }
    }

    /**
     * If an exception occurs during enhance, it is shown as error with an UIContext available
     * and rethrown as IllegalStateException if there is none specified.
     *
     * @param uiContext   ui context
     * @param e           exception which has happened
     */
    private static void showEnhanceError(UIContext uiContext, Exception e)
    {
        if (uiContext != null)
        {
            LNOptionPane.showErrorMessage(uiContext.getXWindow(), (Data) UIText.DE("Ausführen"), LNException.getMessageDataFrom(e));
        }
        else
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the script node of the script container's view and sets it into the container.
     *
     * @param uiContext       uicontext if available
     * @param scriptContainer script container to write to
     *
     * @throws ServerAccessException   in case of server side exception
     * @throws IOException             in case of io exceptions
     * @throws LicenseException        in case of license violation
     */
    private static void setScriptFromContainer(UIContext uiContext, ScriptContainer scriptContainer)
            throws ServerAccessException, IOException, LicenseException
    {
        Script scriptNode = getScript(scriptContainer.getIdentifiableView(), uiContext);
        // The script read from the server replaces whatever the container held before.
        scriptContainer.setScript(scriptNode);
    }

    /**
     * Reads a script node from the server (identifiable view) and returns it.
     * Expects to return a script node.
     *
     * @param scriptView identifiable view reference of the script
     * @param uiContext  ui context enabled
     * @return the script node identifiable as scriptView
     *
     * @throws ServerAccessException in case of server side exception
     * @throws IOException           in case of io exceptions
     * @throws com.calnolio.lisa.license.legacy.LicenseException in case of license violation
     */
    public static Script getScript(IdentifiableView scriptView, UIContext uiContext)
            throws ServerAccessException, IOException, LicenseException
    {
        // The cast assumes the script resource creator always yields a Script.
        return (Script) ResourceManager.getInstance()
                .readResource(uiContext, scriptView, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
    }

    /**
     * Collects a map with properties for the dashboard execution parameter map when the dashboard is rendered.
     *
     * @return execution parameter map
     */
    public static Map<String, Object> getExecutionPropertiesMap()
    {
        // Builds a new mutable map on every call, holding values current at call time. The key
        // names are what the dashboard sees, so renaming one changes its view.
        Map<String, Object> executionPropertiesMap = new HashMap<>();

        executionPropertiesMap.put("sessionID", getSarahAccessBridge().getVirtualSocket().getSessionID());
        ModelKey modelKey = getSarahAccessBridge().getModelKey();
        // The assertion only runs with assertions enabled. Otherwise a null model key fails with
        // NullPointerException on toString below.
        assert modelKey != null : "snh: modelKey is null";
        executionPropertiesMap.put("databaseName", modelKey.toString());
        executionPropertiesMap.put("httpHostWithPort", SarahClientConfig.getSarahClientConfigInstance().getHttpHost().getURL());
        executionPropertiesMap.put("userName", getSarahAccessBridge().getUserName());
        executionPropertiesMap.put("serialID", getSarahAccessBridge().getLicense().getSerialID().stringValue());
        executionPropertiesMap.put("release", getSarahAccessBridge().getSoftwareVersion().getLegacyTechnicalName());
        // This entry holds a starter object rather than text, which is why the map's value type is
        // Object.
        executionPropertiesMap.put("FILE_STARTER_KEY", new ExecutionFileStarter());

        return executionPropertiesMap;
    }

    /**
     * Get the sarah access bridge.
     *
     * @return sarah access bridge
     */
    private static SarahAccessBridge getSarahAccessBridge()
    {
        // doPrivileged performs the lookup with this class's own permissions, so less privileged
        // callers further up the stack do not restrict it.
        return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>()
        {
            public SarahAccessBridge run()
            {
                return SarahAccessBridge.getInstance();
            }
        });
    }

    /**
     * File starter implementation for the executions environment.
     */
    private static final class ExecutionFileStarter implements FileStarter
    {
        /**
         * Only ServerAccessException from reading the file is wrapped as ScriptExecutionException.
         * Unchecked failures from the download propagate unchanged.
         */
        @Override
        public void startFile(long fileId) throws ScriptExecutionException
        {
            try
            {
                IdentifiableView fileView = ServletAccess.get(MiscServlet.class).readDownloadableFile(fileId);
                new FileNodeDownloadAndStarter(null,
                                               fileView,
                                               SymbolInformationUtil.getFileExtension(fileView.getSymbol())).
                        execute(false);
            }
            catch (ServerAccessException e)
            {
                throw new ScriptExecutionException(e);
            }
        }
   }
}
