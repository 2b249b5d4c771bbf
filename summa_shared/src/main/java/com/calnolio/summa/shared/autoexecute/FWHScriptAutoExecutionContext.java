/*
 * Carries what one scriptable run needs: process name, target store, script source, execution
 * parameter, config node and execution UUID. The SourceType decides both which task class
 * getTaskInstantiationClassName names and how long the argument array from
 * getConstructorParameters is. A DOM source gets four arguments and a Program source gets five.
 */
package com.calnolio.summa.shared.autoexecute;

import com.calnolio.lisa.util.ImportException;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;

import ln.base_data.other.UUID;

/**
 * Simple AutoExecutionContext for skriptable FWH (File-WarehouseHandler)
 */
public class FWHScriptAutoExecutionContext implements AutoExecutionClassContext {

	private final String processName;
	private final long storeTargetOID;
	private final String scriptSource;
	private final ExecutionParameter executionParameter;
	private final long configNodeOID;
  private final UUID executionUUID;
	private final SourceType sourceType;

	public FWHScriptAutoExecutionContext(String processName, long storeTargetOID, String scriptSource, ExecutionParameter executionParameter, long configNodeOID, UUID executionUUID, SourceType sourceType) {
		this.processName = processName;
		this.storeTargetOID = storeTargetOID;
		this.scriptSource = scriptSource;
		this.executionParameter = executionParameter;
		this.configNodeOID = configNodeOID;
		this.executionUUID = executionUUID;
		this.sourceType = sourceType;
	}

	public String getProcessName() {
		return processName;
	}

	//==== algorithm-interface (source-dependent implementation) =========================================================

	@Override
	public String getTaskInstantiationClassName() {
		// Dispatches to the enum constant's own override; a null sourceType makes this throw
		// NullPointerException.
		return sourceType.taskClassName();
	}

	/**
	 * The argument order is fixed: index 0 store OID, 1 script source, 2 execution parameter, 3
	 * config node OID, and for Program also 4 the execution UUID.
	 */
	@Override
	public Object[] getConstructorParameters() throws ImportException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		// the execution UUID is only passed on for program sources
		Object[] params = new Object[sourceType == SourceType.Program ? 5 : 4];
		//all
		params[0] = this.storeTargetOID;
		//differentiable
		params[1] = this.scriptSource;
		params[2] = this.executionParameter;
		// The two long OIDs are autoboxed to Long when stored in the Object array.
		params[3] = this.configNodeOID;
		if(sourceType == SourceType.Program) params[4] = this.executionUUID;
		// A new array is built on every call, so changing it does not affect this context.
		return params;
	}

	@Override
	public long getStoreTargetOID() {
		return this.storeTargetOID;
	}

	public long getConfigNodeOID() {
		return configNodeOID;
	}

	//--------------------------------------------------------------------------------------

  public static enum SourceType {
    DOM {
      @Override
      String taskClassName() {
        return "com.calnolio.summa.client.sections.importwarehouse.executiontasks.FWHScriptAutoExecutionTask";
      }
    },
    Program {
      @Override
      String taskClassName() {
        return "com.calnolio.summa.client.sections.importwarehouse.executiontasks.FWHProgramAutoExecutionTask";
      }
    };
    /**
     * Package-private, so only code in this package can ask a source type for its task class name;
     * the name is a plain string and is not loaded or checked here.
     */
    abstract String taskClassName();
  }
}
