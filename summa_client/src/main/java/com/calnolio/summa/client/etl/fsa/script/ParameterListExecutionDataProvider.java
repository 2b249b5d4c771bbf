/*
 * Seeds a script execution data provider from a given parameter list and later reports the
 * variables changed during execution as newly built parameters. The constructor unwraps each
 * parameter and stores it as either a script table or a plain value. getParameterList merges the
 * changed variable and script table keys. For each key that still resolves to a variable, it
 * builds a DOMParameter from the current name, parameter data type and value.
 */
package com.calnolio.summa.client.etl.fsa.script;

import com.calnolio.common.dom.base.data.ParameterDataType;
import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.script.elements.properties.Variable;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.common.dom.script.util.ScriptExecutionDataProvider;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptTableContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.other.UUID;

/**
 * Eine ScriptExecutionDataProvider, das die Variablen-Daten auch nach
 * Änderungen vorhält.
 */
public class ParameterListExecutionDataProvider extends
		ScriptExecutionDataProvider {

	
	public ParameterListExecutionDataProvider(
			DOMVariableDataProvider scriptDataProvider,
			List<DOMParameter> parameterList) {
		super(scriptDataProvider);
		// Seeding runs between disableValueChangeHandler(false) and enableValueChangeHandler; if
		// unwrapping throws, the handler stays disabled.
		disableValueChangeHandler(false);
		for (DOMParameter parameter : parameterList){
			Object value = DOMParameter.unwrapParameter(getUIRootNode(), parameter);
			// Unwrapped values that are neither a ScriptTable nor Data, null included, are
			// skipped.
			if (value instanceof ScriptTable) {
				setScriptTableValue(parameter.getVariableID(), (ScriptTable) value);
			} else if (value instanceof Data) {
				setVariableValue(parameter.getVariableID(), (Data) value);
			}
		}
		
		enableValueChangeHandler();
	}

	/**
	 * Liefert eine Liste mit allen Parametern, die während der Ausführung eines Skriptes geändert wurden.
	 */
	public List<DOMParameter> getParameterList() {
		List<DOMParameter> result = new ArrayList<DOMParameter>();
		
		// The set merges both key collections so that an ID present in both yields one parameter;
		// result order follows HashSet iteration and is not fixed.
		Set<UUID> changedVariableKeys = new HashSet<UUID>();
		changedVariableKeys.addAll(getChangedVariableKeys());
		changedVariableKeys.addAll(getChangedScriptTableKeys());
		for (UUID changedVariableKey : changedVariableKeys) {
			// Keys whose variable node no longer resolves are dropped from the result.
			if (getVariable(changedVariableKey) != null) {
				String name = getName(changedVariableKey);
				ParameterDataType parameterDataType = getParameterDataType(changedVariableKey);
				Serializable value;
				// Script table values are wrapped in a new ScriptTableContainer; every other type
				// takes getValue directly.
				if (parameterDataType == ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE) {
					value = new ScriptTableContainer(getScriptTable(changedVariableKey));
				} else {
					value = getValue(changedVariableKey);
				}
				AbstractDOMNode variable = getVariable(changedVariableKey);
				DataType dataType = null;
				// The data type stays null when the node is not a Variable.
				if (variable instanceof Variable) {
					dataType = ((Variable)variable).getStaticDataType();
				}
				result.add(
						DOMParameter.createDOMParameter(
							name,
							changedVariableKey,
							dataType,
							parameterDataType.createKey(name),
							value
						)
				);
			}
		}
		return result;
	}
	
}
