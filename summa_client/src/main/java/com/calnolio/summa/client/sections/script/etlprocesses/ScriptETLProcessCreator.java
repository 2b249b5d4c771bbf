/*
 * Builds an LNScriptETLProcess from the script nodes of one ETL process node. It first asks the
 * server whether the node's configuration is complete, then reads the script node list and loads
 * each script as a ScriptContainer. For FWH usage it also reads the database configs, last posting
 * codes, transformations, thread configuration and version, writes both configs into each data
 * provider's named variables, and wraps each script in a FileBasedETLProcessContext. Any other
 * usage gets a DefaultETLProcessContext per script. A LinkedHashMap keeps the server's script
 * order, and server access failures become ETLEngineExecutionException.
 */
package com.calnolio.summa.client.sections.script.etlprocesses;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.common.dom.script.util.ScriptExecutionDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.JDBCConnectionNodeServletAccessUtil;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.client.etl.fsa.ETLProcessCreator;
import com.calnolio.summa.client.etl.fsa.ETLProcessProvider;
import com.calnolio.summa.client.etl.fsa.FileBasedETLProcessContext;
import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FileBasedETLProcessServlet;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseDatabaseBridge;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.connection.JDBCConnectionConfig;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UUID;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Text;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * An {@link ETLProcessCreator} for Scripts. It creates an {@link LNScriptETLProcess}.
 */
public class ScriptETLProcessCreator implements ETLProcessCreator {

    @Override
    public LNScriptETLProcess createETLProcess(ETLProcessProvider etlProcessProvider,
            ExecutionParameter executionParameter, SystemVariableType systemVariable) throws ETLEngineExecutionException,
            FinancialWarehouseVerificationException, UserAbortedException, ImportValidationException {

        // The cast to LNFWHJDBCParserETLProcessContext further down depends on this type; with
        // assertions disabled, any other provider fails at that cast instead.
        assert etlProcessProvider instanceof LNFWHJDBCParserETLProcessContext;
        long etlProcessNodeOID = etlProcessProvider.getEtlProcessNodeOID();
        // Runs before anything else is read, so an incomplete configuration stops creation at this
        // point.
        checkConfigurationComplete(etlProcessNodeOID);

        try {
            List<? extends IdentifiableView> scriptNodeList =
                    ((FileBasedETLProcessServlet) ServletAccess.get(FileBasedETLProcessServlet.class))
                            .readScriptNodeList(etlProcessNodeOID);
            // An empty list is treated as a configuration error, so a process is never built with
            // zero scripts.
            if (scriptNodeList.isEmpty()) {
                throw new ETLEngineExecutionException(
                        UIText.DE("Es konnte kein Skript zum Ausführen gefunden werden. Bitte überprüfen Sie die Konfiguration!"));
            }
            // A missing map is replaced by an empty one; lookups on it then return null, and that
            // null is what each ScriptExecutionDataProvider receives.
            Map<IdentifiableView, DataProvider> dataProviderMap =
                    ((LNFWHJDBCParserETLProcessContext) etlProcessProvider).getDataProviderMap();
            if (dataProviderMap == null) {
                dataProviderMap = new HashMap<IdentifiableView, DataProvider>();
            }

            // Only FWH usage reads the warehouse connection and the related server data; every
            // other usage takes the shorter branch below.
            if (executionParameter.getUsage() == ExecutionParameter.Usage.FWH) {
                JDBCDatabaseConfig fwhDatabaseConfig =
                        getFinancialWarehouseConfig(etlProcessProvider.getEtlProcessNodeOID());

                // ProcessLogger.EMPTY keeps this query out of the visible process log; the
                // resulting raw Map is shared by every context built in this branch.
                Map lastFinancialPostingCodesMap =
                        FinancialWarehouseDatabaseBridge.getLastFinancialPostingCodes(ProcessLogger.EMPTY, 
                                JDBCConnectionNodeServletAccessUtil.checkAndReadConnectionNodeJDBCDatabaseConfig(fwhDatabaseConfig));

                List<TransformationConfiguration> transformations =
                        ((ETLProcessPanelServlet) ServletAccess.get(ETLProcessPanelServlet.class))
                                .readTransformations(etlProcessNodeOID);
                FinancialWarehouseThreadConfiguration threadConfiguration =
                        ((ETLProcessPanelServlet) ServletAccess.get(ETLProcessPanelServlet.class))
                                .readThreadConfiguration(etlProcessNodeOID);

                // The main and temporary configs are each read once and reused for every data
                // provider in the loop below.
                JDBCDatabaseConfig fwhConfig = ((FileBasedETLProcessServlet) ServletAccess.get(FileBasedETLProcessServlet.class))
                        .readFWHDatabaseConfig(etlProcessNodeOID);

                JDBCDatabaseConfig fwhTempConfig = ((FileBasedETLProcessServlet) ServletAccess.get(FileBasedETLProcessServlet.class))
                        .readTemporaryFWHDatabaseConfig(etlProcessNodeOID);

                LinkedHashMap<AbstractScriptContainer, ETLProcessContext> contextMap =
                        new LinkedHashMap<AbstractScriptContainer, ETLProcessContext>();

                // A provider receives a config only if it declares the matching named variable; a
                // provider declaring neither is left unchanged.
                for (DataProvider dataProvider : dataProviderMap.values()) {
                    DOMVariableDataProvider domVariableDataProvider = (DOMVariableDataProvider) dataProvider;
                    // Change handling stays off while the values are written. The finally block
                    // turns it back on even if conversion or setValue throws, so no provider is
                    // left with it disabled.
                    domVariableDataProvider.disableValueChangeHandler(false);
                    try {
                        UUID fwhValueProviderUUID = dataProvider.getLNVariableUUIDfor("LN_FWH");
                        if (fwhValueProviderUUID != null) {
                            // The config is converted to the JDBC connection user-defined data
                            // type before being stored as the variable's value.
                            Data fwhConfigData = DataUtil.convertValue(UserDefinedDataType.valueOf(JDBCConnectionConfig.TYPE), fwhConfig);//NOSONAR
                            domVariableDataProvider.setValue(fwhValueProviderUUID, fwhConfigData);
                        }
                        UUID fwhTempProviderUUID = dataProvider.getLNVariableUUIDfor("LN_FWHTemp");
                        if (fwhTempProviderUUID != null) {
                            Data fwhTempConfigData = DataUtil.convertValue(UserDefinedDataType.valueOf(JDBCConnectionConfig.TYPE), fwhTempConfig); //NOSONAR
                            domVariableDataProvider.setValue(fwhTempProviderUUID, fwhTempConfigData);
                        }
                    } finally {
                        domVariableDataProvider.enableValueChangeHandler();
                    }
                }

                // Read once and handed to every context created below.
                LNFWHVersion lnfwhVersion = ((FileBasedETLProcessServlet) ServletAccess.get(FileBasedETLProcessServlet.class))
                        .readScriptVersion(etlProcessNodeOID);
                // loadScriptContainers keeps the order of scriptNodeList, and the LinkedHashMap
                // keeps insertion order, so iteration follows the server's script order.
                for (ScriptContainer scriptContainer : loadScriptContainers(scriptNodeList)) {
                    // Each script's data provider is looked up by the script's IdentifiableView; a
                    // view with no entry in the map yields null.
                    contextMap.put(scriptContainer,
                            new FileBasedETLProcessContext(etlProcessProvider.getName(), scriptContainer,
                                    new ScriptExecutionDataProvider((DOMVariableDataProvider) dataProviderMap
                                            .get(scriptContainer.getIdentifiableView())), executionParameter,
                                    lastFinancialPostingCodesMap, transformations, threadConfiguration, lnfwhVersion));
                }

                return new LNScriptETLProcess(contextMap, systemVariable);
            } else {
                // Non-FWH path: apart from the scripts themselves, no further configuration is
                // read from the server.
                List<ScriptContainer> scriptContainerList = loadScriptContainers(scriptNodeList);
                LinkedHashMap<AbstractScriptContainer, ETLProcessContext> contextMap =
                        new LinkedHashMap<AbstractScriptContainer, ETLProcessContext>();

                for (ScriptContainer scriptContainer : scriptContainerList) {
                    // This context takes only the name, script, execution parameter and data
                    // provider, unlike the FWH context above.
                    contextMap.put(scriptContainer,
                            new DefaultETLProcessContext(etlProcessProvider.getName(), scriptContainer, executionParameter,
                                    new ScriptExecutionDataProvider((DOMVariableDataProvider) dataProviderMap
                                            .get(scriptContainer.getIdentifiableView()))));
                }

                return new LNScriptETLProcess(contextMap, systemVariable);
            }
        } catch (final ServerAccessException e) {
            // Covers every servlet read in both branches and keeps the original exception as the
            // cause.
            throw new ETLEngineExecutionException(e);
        }
    }

    /**
     * Reads each node's Script resource through ResourceManager and pairs it with its node, in
     * list order. The first node that fails to load aborts the whole call with
     * ETLEngineExecutionException, so no partial list is ever returned.
     */
    private static List<ScriptContainer> loadScriptContainers(List<? extends IdentifiableView> scriptNodeList) //NOSONAR
            throws ETLEngineExecutionException {//NOSONAR
        List<ScriptContainer> scriptContainerList = new ArrayList<ScriptContainer>();
        for (IdentifiableView scriptNode : scriptNodeList) {
            Script script;
            try {
                // A container is added only after its resource was read and cast to Script
                // successfully.
                script = (Script) ResourceManager.getInstance().readResource(null, scriptNode, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
                scriptContainerList.add(new ScriptContainer(scriptNode, script));
            } catch (ServerAccessException | IOException | LicenseException e) {
                throw new ETLEngineExecutionException(e);
            }
        }
        return scriptContainerList;
    }

    /**
     * Asks the server whether the node is fully configured and throws ImportValidationException if
     * it is not. A ServerAccessException is not rethrown: it is shown through
     * ServerAccessUIUtil.showErrorMessage and the method returns normally, so createETLProcess
     * goes on.
     */
    private void checkConfigurationComplete(long etlProcessNodeOID) throws ImportValidationException {
        try {
            Boolean configurationComplete =
                    ((ETLProcessPanelServlet) ServletAccess.get(ETLProcessPanelServlet.class))
                            .readIsConfigurationComplete(etlProcessNodeOID);
            if (!configurationComplete) {
                throw new ImportValidationException(Text.valueOf("Die Datenquelle ist nicht vollständig konfiguriert!"));
            }
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(null, e);
        }
    }
}
