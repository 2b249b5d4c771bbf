package calnolio.api.dashboard.fidataaccess.engines.valueimport;

import com.calnolio.lisa.datawrapper.data.InputDataRow;

import ln.source.api.ScriptExecutionException;

/**
 * An engine that runs an import script: the script's transformers hand it the value rows and the
 * element attribute rows they produce.
 */
public interface LNScriptParserEngine extends calnolio.api.dashboard.fidataaccess.engines.ExecutionEngine
{
	void handleValueRow(InputDataRow row) throws ScriptExecutionException;


	void handleAttributeRow(InputDataRow row) throws ScriptExecutionException;


	/** Called once after the script ran, to write what was collected. */
	void finishExecution();
}
