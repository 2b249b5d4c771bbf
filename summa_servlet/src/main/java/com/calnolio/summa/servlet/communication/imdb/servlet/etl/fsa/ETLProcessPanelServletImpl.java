/*
 * Serves the ETL process panel by looking up an object by its oid through
 * IdentifiableManager.current() and then either reading a setting off it or building a new node
 * under a folder. The read methods use getIdentifiableThrowRuntimeException and catch nothing. The
 * create and list methods use getIdentifiable and wrap IdentifiableNotFoundException in
 * ServerAccessException. Most casts are not guarded by instanceof, so an oid that names an object
 * of another type ends in ClassCastException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.etl.fsa;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.database.etl.fsa.AppETLProcessNode;
import com.calnolio.summa.database.etl.fsa.DOMETLProcessNode;
import com.calnolio.summa.database.etl.fsa.ETLProcessNode;
import com.calnolio.summa.database.etl.fsa.legacy.ScriptNodeHolder;
import com.calnolio.summa.database.model.importwarehouse.DataTransformation;
import com.calnolio.summa.database.model.importwarehouse.ExecutionConfiguration;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfigType;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class ETLProcessPanelServletImpl extends AbstractIMDBServlet implements ETLProcessPanelServlet {
 
  public boolean readIsConfigurationComplete(long etlProcessNodeOid) throws ServerAccessException {
    // The cast to DefaultIdentifiable comes before the instanceof test, so an object of any other
    // class throws ClassCastException instead of reading as complete; any other non-ETL object,
    // such as a folder, returns true.
    Identifiable node = 
      (DefaultIdentifiable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessNodeOid); 
    // only ETL process nodes can be incomplete
    return !(node instanceof ETLProcessNode) || ((ETLProcessNode) node).configurationComplete();
  }
  
  @NotNull
  public JDBCDatabaseConfig readTemporaryFinancialWarehouseConfig(long etlProcessNodeOid) throws ServerAccessException {
    // No type check precedes the cast: an oid naming anything but an ETLProcessNode throws
    // ClassCastException, and that exception is not turned into ServerAccessException.
    ETLProcessNode appETLProcessNode =  (ETLProcessNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessNodeOid);
    return appETLProcessNode.getTemporaryFinancialWarehouseDatabaseConfig();
  }

  @NotNull
  public JDBCDatabaseConfig readFinancialWarehouseConfig(long etlProcessNodeOid) throws ServerAccessException {
    ETLProcessNode appETLProcessNode =  (ETLProcessNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessNodeOid);
    return appETLProcessNode.getFinancialWarehouseDatabaseConfig();
  }

  /**
   * Every object that is not an AppETLProcessNode counts as a DOM process, so the result is true
   * for a DOMETLProcessNode and also for any non-ETL object, for example a folder.
   */
  public boolean readIsDOMProcess(long etlProcessNodeOid) throws ServerAccessException {
    Identifiable node = IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessNodeOid);
    return !(node instanceof AppETLProcessNode);
  }


  @NotNull
  public List<TransformationConfiguration> readTransformations(long etlProcessNodeOid) throws ServerAccessException {
    ETLProcessNode appETLProcessNode =  (ETLProcessNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessNodeOid);
    return appETLProcessNode.getTransformations();
  }

  /**
   * Unlike its neighbours this method declares no ServerAccessException, so a lookup or cast
   * failure leaves it as an unchecked exception.
   */
  @NotNull
  public FinancialWarehouseThreadConfiguration readThreadConfiguration(long etlProcessNodeOid) {
    ETLProcessNode appETLProcessNode =  (ETLProcessNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessNodeOid);
    return appETLProcessNode.getThreadConfiguration();
  }

  /**
   * Builds a DOM ETL process, names it and sets the folder given by parentOid as its parent; the
   * new node is not returned.
   */
  public void createDOMETLProcess(Name name, long parentOid) throws ServerAccessException {
    try {
      // A parentOid naming no object becomes ServerAccessException, while one naming a non-folder
      // throws ClassCastException before any node is created.
      AbstractFolder folder = (AbstractFolder) IdentifiableManager.current().getIdentifiable(parentOid);
      DOMETLProcessNode domProcess = new DOMETLProcessNode();
      // The Name is cast to NameData, so another Name implementation throws ClassCastException
      // after the node object has already been constructed.
      domProcess.setName((NameData) name);
      domProcess.setParent(folder);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /**
   * Same steps as createDOMETLProcess, but builds an AppETLProcessNode.
   */
  public void createAppETLProcess(Name name, long parentOid) throws ServerAccessException {
    try {
      AbstractFolder folder = (AbstractFolder) IdentifiableManager.current().getIdentifiable(parentOid);
      AppETLProcessNode appProcess = new AppETLProcessNode();
      appProcess.setName((NameData) name);
      appProcess.setParent(folder);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  public void createDataTransformation(Name name, long parentOid, TransformationConfigType transformationConfigType)
          throws ServerAccessException {
    try {
      AbstractFolder folder = (AbstractFolder) IdentifiableManager.current().getIdentifiable(parentOid);
      DataTransformation dataTransformation = new DataTransformation();
      dataTransformation.setName((NameData) name);
      dataTransformation.setParent(folder);
      // Initialisation with the chosen configuration type runs only after the name and the parent
      // have been set.
      dataTransformation.initDataTransformation(transformationConfigType);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /**
   * The parent folder is looked up first and then the process node, and a missing object for
   * either oid is reported as the same ServerAccessException. The configuration is linked to the
   * process node before it gets its parent folder.
   */
  public void createExecutionConfiguration(Name name, long etlProcessNodeOid, long parentOid)
          throws ServerAccessException {
    try {
      AbstractFolder folder = (AbstractFolder) IdentifiableManager.current().getIdentifiable(parentOid);
      ETLProcessNode etlProcessNode = (ETLProcessNode) IdentifiableManager.current().getIdentifiable(etlProcessNodeOid);
      ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
      executionConfiguration.setName((NameData) name);
      executionConfiguration.setETLProcessNode(etlProcessNode);
      executionConfiguration.setParent(folder);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /**
   * Only application processes have a program container list, so for a DOM process the cast throws
   * ClassCastException, which is not caught here.
   */
  public List<AppContainer> readProgramContainerList(long etlProcessNodeOid) throws ServerAccessException {
    try {
      AppETLProcessNode appETLProcessNode = (AppETLProcessNode) IdentifiableManager.current().getIdentifiable(etlProcessNodeOid);
      return appETLProcessNode.getProgramContainerList();
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /**
   * The oid must name a ScriptNodeHolder, and the parameter list comes straight from that holder.
   */
  public List<ScriptParameterContainer> readScriptParameterList(long etlScriptHolderOid) throws ServerAccessException {
    try {
      ScriptNodeHolder scriptNodeHolder = (ScriptNodeHolder) IdentifiableManager.current().getIdentifiable(etlScriptHolderOid);
      return scriptNodeHolder.readScriptParameterList();
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }

  }
}
