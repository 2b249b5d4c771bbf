/*
 * Holds the inputs of one automated import run and names the import controller as the task to
 * build. getConstructorParameters passes only the import ID, import path and parser context. The
 * store target, data source OID and assignment table container are not passed and are only read
 * through their getters.
 */
package com.calnolio.summa.shared.autoexecute;

import com.calnolio.lisa.util.ImportException;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

public class ImportAutoExecutionContext implements AutoExecutionClassContext {

  private static final String TASK_CLASS_NAME = "com.calnolio.summa.client.sections.importconfiguration.ImportController";

  /**
   * Declared as Integer, so the ID may be null and is passed on unchanged as the first argument.
   */
  private final Integer importId;
  private final String importPath;
  private final SuSaParserAssignmentTableContext parserContext;
  private final long storeTargetOID;
  private final long dataSourceOID;
  private final AssignmentTableContainer assignmentTableContainer;

  public ImportAutoExecutionContext(Integer importId, String importPath, SuSaParserAssignmentTableContext parserContext, long storeTargetOID, long dataSourceOID, AssignmentTableContainer assignmentTableContainer) {
    this.importPath = importPath;
    this.importId = importId;
    this.parserContext = parserContext;
    this.storeTargetOID = storeTargetOID;
    this.dataSourceOID = dataSourceOID;
    this.assignmentTableContainer = assignmentTableContainer;
  }

  public long getDataSourceOID() {
    return dataSourceOID;
  }

  public AssignmentTableContainer getAssignmentTableContainer() {
    return assignmentTableContainer;
  }

  @Override
  public String getTaskInstantiationClassName() {
    return TASK_CLASS_NAME;
  }

  @Override
  public Object[] getConstructorParameters() throws ImportException, ClassNotFoundException, IllegalAccessException, InstantiationException {
    // The argument order is import ID, then import path, then parser context.
    Object[] params = new Object[3];
    params[0] = this.importId;
    params[1] = this.importPath;
    params[2] = this.parserContext;
    return params;
  }

  @Override
	public long getStoreTargetOID() {
		return storeTargetOID;
	}
}
