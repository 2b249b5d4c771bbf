package com.calnolio.summa.client.sections.script.etlprocesses;

import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.util.ScriptExceptionUtil;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptFolderContainer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.source.api.ScriptExecutionAbortedException;
import ln.source.api.ScriptExecutionException;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * A default-implementation of a script ETL process. The scripts are executed one by one. Scripts below a folder in
 * which an error occurred are skipped.
 */
public class DefaultScriptETLProcess extends AbstractScriptETLProcess {

    /**
     * @param contextMap a map of all script containers and the corresponding context.
     * @throws ETLEngineExecutionException
     */
    public DefaultScriptETLProcess(LinkedHashMap<AbstractScriptContainer, ETLProcessContext> contextMap,
                                   SystemVariableType systemVariable)
            throws ETLEngineExecutionException {
        super(contextMap, systemVariable);
    }

    @Override
    public void execute(final ProcessLogger parentProcessLogger, final ScriptEngine engine)
            throws ETLEngineExecutionException, UserAbortedException {

        // Folder loggers are keyed by folder object ID. A folder's entry must come before any of
        // its scripts or subfolders in the context map, because they look up its logger here.
        Map<Long,ProcessLogger> folderLoggerMap = new HashMap<Long,ProcessLogger>();

        // Entries run in the insertion order of the LinkedHashMap, so the map's order is the
        // execution order.
        for (Map.Entry<AbstractScriptContainer, ETLProcessContext> entry : getContextMap().entrySet()) {
            ScriptFolderContainer scriptFolderContainer = (ScriptFolderContainer) entry.getKey().getParent();
            // Only the direct parent's error flag is checked. Entries without a parent always run;
            // entries whose parent folder was marked by a failed script are skipped.
            if (scriptFolderContainer == null || !scriptFolderContainer.hasExecutionErrorOccured()) {
                if (entry.getKey() instanceof ScriptFolderContainer) {
                    //Open a new folderLogger
                    openFolderLogger(parentProcessLogger, folderLoggerMap, (ScriptFolderContainer) entry.getKey());
                } else {
                    // Non-folder entries are treated as scripts and run with their own context.
                    runScript(parentProcessLogger, engine, folderLoggerMap, entry.getValue());
                }
            }
        }
    }

    /**
     * Initializes the given system variable on the data provider of every context.
     *
     * @param systemVariable
     */
    @Override
    protected void configureDataProvider(SystemVariableType systemVariable) throws ETLEngineExecutionException {
        // Null contexts and contexts without a data provider are skipped.
        for (ETLProcessContext context : getContextMap().values()) {
            DOMVariableDataProvider provider = context != null ? context.getDataProvider() : null;
            if (provider != null) {
                provider.initSystemVariableValue(systemVariable, true);
            }
        }
    }

    /**
     * Runs the script stored in the {@code context} on the {@code engine}. While running it logs the process on the
     * corresponding logger process. If an error occurs it logs it to the correct logger and marks the parent folder
     * as erroneous.
     */
    private void runScript(ProcessLogger parentProcessLogger, ScriptEngine engine,
            Map<Long, ProcessLogger> folderLoggerMap, ETLProcessContext context) throws UserAbortedException {

        // Only non-folder entries reach this method, so the container is a ScriptContainer.
        ScriptContainer scriptContainer = (ScriptContainer) context.getScriptContainer();
        ScriptFolderContainer scriptFolderContainer = scriptContainer.getParent();
        ProcessLogger processLogger = null;

        try {
            // Top-level scripts log straight to the parent logger instead of a nested process.
            if (scriptFolderContainer == null) {
                processLogger = parentProcessLogger;
            } else {
                processLogger = folderLoggerMap.get(scriptFolderContainer.getObjectID()).logProcess(
                        UIText.textDE("Skript '%1' (OID: %2)").param("%1", scriptContainer.getName()).param("%2",
                                scriptContainer.getObjectID()).build());
            }
            engine.executeScript(processLogger,
                    loadScriptAttributeMap(scriptContainer.getScript(), 
                            DisplayDataFormatContextManager.toDisplayString(scriptContainer.getName())),
                    context.getDataProvider());
        } catch (ScriptExecutionAbortedException e) {
            // An abort leaves the whole process, unlike script errors, which only stop the rest of
            // the folder.
            throw new UserAbortedException();
        } catch (ScriptExecutionException e) {
            if (processLogger != null) {
                ScriptExceptionUtil.logOnce(e, processLogger);
            }
            // Marking the folder makes execute skip the folder's remaining direct children.
            if (scriptFolderContainer != null) {
                scriptFolderContainer.markErrorOccured();
            }
        } catch (Exception e) {
            // Any other exception also marks the folder, but nothing is logged here.
            if (scriptFolderContainer != null) {
                scriptFolderContainer.markErrorOccured();
            }
        }

    }

    /**
     * Opens a ProcessLogger for the given scriptFolder and puts it to the folderLoggerMap. If the
     * scriptFolderContainer belongs to a folder the ProcessLogger is nested into the logger of that folder.
     */
    private void openFolderLogger(ProcessLogger parentProcessLogger, Map<Long, ProcessLogger> folderLoggerMap,
            ScriptFolderContainer scriptFolderContainer) throws UserAbortedException {
        ProcessLogger folderLogger;
        ScriptFolderContainer parent = scriptFolderContainer.getParent();
        // Nested folders log below their parent folder's logger, which must already be in the map.
        // Top-level folders log below the given parent logger.
        ProcessLogger parentLogger = parent != null ? folderLoggerMap.get(parent.getObjectID()) : parentProcessLogger;
        folderLogger =
                parentLogger.logProcess(UIText.textDE("Skripte unterhalb des Ordners '%1' (OID:  %2)")
                        .param("%1", scriptFolderContainer.getName()).param("%2", scriptFolderContainer.getObjectID())
                        .build());
        // Later scripts and subfolders find this logger through getParent().getObjectID().
        folderLoggerMap.put(scriptFolderContainer.getObjectID(), folderLogger);
    }

}
