/*
 * Declares the calls behind an ETL process panel, tagged @Servlet(423). The read calls take a
 * process OID and return a completeness flag, a DOM flag, two JDBCDatabaseConfig values,
 * transformations, thread configuration, program containers and script parameters. The create
 * calls add DOM or App ETL processes, data transformations and execution configurations under the
 * parent or process OIDs they are given. Every method declares ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfigType;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.util.List;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

@Servlet(423)
public interface ETLProcessPanelServlet extends PackagedResponseServlet {

    @Read
    @MethodKey(425)
    boolean readIsConfigurationComplete(long oid) throws ServerAccessException;

    @Read
    @MethodKey(426)
    JDBCDatabaseConfig readTemporaryFinancialWarehouseConfig(long oid) throws ServerAccessException;

    @Read
    @MethodKey(427)
    JDBCDatabaseConfig readFinancialWarehouseConfig(long oid) throws ServerAccessException;

    @Read
    @MethodKey(428)
    boolean readIsDOMProcess(long oid) throws ServerAccessException;

    @Read
    @MethodKey(429)
    @NotNull
    List<TransformationConfiguration> readTransformations(long oid) throws ServerAccessException;

    @Read
    @MethodKey(3306)
    @NotNull
    FinancialWarehouseThreadConfiguration readThreadConfiguration(long oid) throws ServerAccessException;

    /**
     * This call and the next take the same arguments, a Name and the OID of the parent to create
     * under; they differ only in the kind of process they create.
     */
    @Create
    @MethodKey(1558)
    void createDOMETLProcess(Name name, long parentOid) throws ServerAccessException;

    @Create
    @MethodKey(1559)
    void createAppETLProcess(Name name, long parentOid) throws ServerAccessException;

    /**
     * transType selects the TransformationConfigType of the new transformation, and oid is the
     * node it is created for.
     */
    @Create
    @MethodKey(1560)
    void createDataTransformation(Name dataTransName, long oid, TransformationConfigType transType) throws ServerAccessException;

    /**
     * Takes two separate OIDs, one for the process and one for the app, that the new execution
     * configuration joins.
     */
    @Create
    @MethodKey(1561)
    void createExecutionConfiguration(Name name, long processOid, long appOid) throws ServerAccessException;

    @Read
    @MethodKey(1837)
    List<AppContainer> readProgramContainerList(long oid) throws ServerAccessException;

    @Read
    @MethodKey(1906)
    List<ScriptParameterContainer> readScriptParameterList(long oid) throws ServerAccessException;

}
