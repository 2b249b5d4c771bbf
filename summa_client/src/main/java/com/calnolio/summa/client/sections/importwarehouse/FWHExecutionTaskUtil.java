package com.calnolio.summa.client.sections.importwarehouse;

import com.calnolio.common.ide.dashboard.AbstractIDEDashboardDataProvider;
import com.calnolio.common.ide.dashboard.IDEDashboardDataProvider;
import com.calnolio.common.ide.nodes.NodeResolver;
import com.calnolio.common.ide.nodes.structure.ProjectNode;
import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.client.sections.project.SummaClientSystemVariableInformation;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.etl.fsa.ETLProcessCreator;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;

import java.util.Map;

import ln.base_data.connection.JDBCConnectionConfig;
import ln.base_data.num.Int32;
import ln.base_data.other.UUID;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Name;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URIPath;

import calnolio.api.dashboard.systemvariable.ConfigurableSystemVariables;

import org.jetbrains.annotations.NotNull;

/**
 * Collection of utility methods specific to handling FWHExecutionTasks.
 */
public final class FWHExecutionTaskUtil {

  /**
   * The class only holds static methods, and the constructor throws even when it is reached
   * through reflection.
   */
  private FWHExecutionTaskUtil() {
    super();
    throw new AssertionError();
  }

  /**
   * Retrieves the configurable variables using methods
   * {@link FWHExecutionTaskUtil#fillConfigurationVariables(ConfigurableSystemVariables, ExecutionParameter, JDBCDatabaseConfig, JDBCDatabaseConfig)}
   *
   * @param configurableSystemVariables object which fills will be configured
   * @param creator an ETLProcessCreator on this machine to retrieve the FWH configurations
   * @param currTaskOid the OID of the execution task
   * @throws ETLEngineExecutionException if it fails to access the ETLEngine to obtain the Fin. Warehouses
   */
  public static void fillConfigurationVariables(@NotNull ConfigurableSystemVariables configurableSystemVariables,
                                         @NotNull ExecutionParameter parameterSettings,
                                         ETLProcessCreator creator, long currTaskOid)
          throws ETLEngineExecutionException {
    // Both configs are looked up by the same task OID. The overload takes the temporary warehouse
    // before the persistent one, so swapping these two arguments would swap the connections.
    FWHExecutionTaskUtil.fillConfigurationVariables(configurableSystemVariables, parameterSettings,
            creator.getTemporaryFinancialWarehouseConfig(currTaskOid), creator.getFinancialWarehouseConfig(currTaskOid));
  }

  /**
   * Writes the parameter settings into the variables first, then sets the temporary and persistent
   * FWH connection configs. Because they are set afterwards, these two configs take precedence
   * over anything writeData may have written to the same fields.
   */
  public static void fillConfigurationVariables(@NotNull ConfigurableSystemVariables configurableSystemVariables,
                                          @NotNull ExecutionParameter parameterSettings, JDBCDatabaseConfig tempFWH, JDBCDatabaseConfig persFWH)
                                          throws ETLEngineExecutionException {
    parameterSettings.writeData(configurableSystemVariables);
    // Each JDBCDatabaseConfig is converted to the JDBCConnectionConfig user-defined type, and the
    // result is cast to that class.
    configurableSystemVariables.setTemporaryFWHConnectionConfig((JDBCConnectionConfig) DataUtil.convertValue(
            UserDefinedDataType.valueOf(JDBCConnectionConfig.TYPE), tempFWH)
    );
    configurableSystemVariables.setPersistentFWHConnectionConfig((JDBCConnectionConfig) DataUtil.convertValue(
            UserDefinedDataType.valueOf(JDBCConnectionConfig.TYPE), persFWH)
    );
  }

  /**
   * Creates a {@link AbstractIDEDashboardDataProvider} with necessary system variables for the execution of ETL
   * processes connected to a FWH Task.
   *
   * @param scriptName name of the current ETL process in its current language version
   * @param masterDataTL URIPath path to time level of master data
   * @param treeViewTimeAFPaths Map containing the paths of group, time level and accounting area tree view items
   * @param executionInstanceUUID the UUID of the execution instance
   * @param moduleMap module names mapped to their numbers
   * @param configurationVariables the configurable system variables to pass on
   * @param node the {@link ProjectNode} node for which Dashboard start configurations are retrieved from
   * @param resolver the {@link NodeResolver} from which the Dashboard start configuration shall be retrieved
   */
  public static AbstractIDEDashboardDataProvider createDashboardDataProvider(String scriptName,
                                                                             URIPath masterDataTL,
                                                                             Map<TreeDimension, URIPath> treeViewTimeAFPaths,
                                                                             UUID executionInstanceUUID,
                                                                             Map<Name, Int32> moduleMap,
                                                                             ConfigurableSystemVariables configurationVariables,
                                                                             ProjectNode node,
                                                                             NodeResolver resolver) {

    // Each path is read from the map by its dimension. When GROUP, ACCOUNTING_AREA or TIME_LEVEL
    // has no entry, Map.get yields null for that path.
    SummaClientSystemVariableInformation systemVariableInformation = new SummaClientSystemVariableInformation.SummaClientSystemVariableInformationBuilder()
            .setScriptName(VarChar.valueOf(scriptName))
            .setMasterPath(masterDataTL)
            .setGroupPath(treeViewTimeAFPaths.get(TreeDimension.GROUP))
            .setAccountingAreaPath(treeViewTimeAFPaths.get(TreeDimension.ACCOUNTING_AREA))
            .setTimeLevelPath(treeViewTimeAFPaths.get(TreeDimension.TIME_LEVEL))
            .setExecutionInstanceUUID(executionInstanceUUID)
            .setModuleMap(moduleMap)
            .setConfigurableVariables(configurationVariables)
            .build();

    // The concrete IDEDashboardDataProvider is returned through its abstract type.
    return new IDEDashboardDataProvider(node, resolver, systemVariableInformation);
  }
}
