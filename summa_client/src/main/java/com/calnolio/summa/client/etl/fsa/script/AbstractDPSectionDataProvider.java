/*
 * Stores script variable and script table values as DOMParameter entries in a list that each
 * subclass fetches from a detail panel section model. Reads look up the parameter by variable ID
 * and fall back to the superclass value from the script context when no entry exists. A write
 * creates and appends a parameter on first use, replaces its value, fires a model change carrying
 * the old value, and sets the section model's "parameterListChanged" and hasChanged flags. Every
 * lookup calls getParameterList again, so subclasses must return the list the model itself holds,
 * because new parameters are added to that list.
 */
package com.calnolio.summa.client.etl.fsa.script;

import com.calnolio.common.dom.base.data.ParameterDataType;
import com.calnolio.common.dom.script.elements.properties.Variable;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.common.dom.script.util.ScriptExecutionDataProvider;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptTableContainer;

import java.util.List;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.other.UUID;

/**
 * am "parameterListChanged" registrieren, wenn die Parameterliste geändert
 * wurde
 */
abstract class AbstractDPSectionDataProvider extends ScriptExecutionDataProvider {

	/**
	 * Holds the parameter list read by subclasses and receives the change flags after every write.
	 */
	private final DPSectionModel sectionModel;
	
	AbstractDPSectionDataProvider(DOMVariableDataProvider scriptDataProvider,
			DPSectionModel dpSectionModel) {
		super(scriptDataProvider);
		this.sectionModel = dpSectionModel;
	}

	/**
	 * ermittelt die im dpSectionModel gespeicherte Parameterliste
	 */
	protected abstract List<DOMParameter> getParameterList();

	@Override
	protected void setVariableValue(UUID variableID, Data value) {
		// A null result means no parameter has been stored for this ID yet, so one is built from
		// the script variable.
		DOMParameter parameter = findParameter(variableID);
		if (parameter == null) {
			// On a first write the node for a plain value must be a Variable; its name and static
			// data type give the parameter's name, type and the key created by the matching
			// ParameterDataType.
			Variable variable = (Variable) getVariable(variableID);
			String name = variable.toString();
			DataType dataType = variable.getStaticDataType();
			parameter = DOMParameter.createDOMParameter(name, variableID, dataType , ParameterDataType.getParameterDataTypeFor(dataType).createKey(name), null);
			getParameterList().add(parameter);
		}
		// The previous value is captured before the overwrite so listeners receive it in
		// displayable form.
		Data oldValue = (Data) parameter.getValue();
		parameter.setValue(value);
		fireModelChanged(variableID, toDisplayableObject(oldValue));
		// Both flags are set on every write, even when the new value equals the old one.
		getDPSectionModel().set("parameterListChanged", true);
		getDPSectionModel().propHasChanged().set(true);
	}

	@Override
	protected Data getVariableValue(UUID variableID) {
		DOMParameter parameter = findParameter(variableID);
		if (parameter == null) {
			// liefert den Wert, der beim script context gesetzt wurde
			return super.getVariableValue(variableID);
		} else {
			// A stored parameter that unwraps to null throws a NullPointerException here instead
			// of returning null.
			return (Data) Objects.requireNonNull(DOMParameter.unwrapParameter(getUIRootNode(), parameter));
		}
	}

	@Override
	protected ScriptTable getScriptTableValue(UUID variableID) {
		DOMParameter parameter = findParameter(variableID);
		if (parameter == null) {
			return super.getScriptTableValue(variableID);
		} else {
			ScriptTableContainer value = (ScriptTableContainer) parameter
					.getValue();
			// A parameter stored with a null value yields a new empty ScriptTable; otherwise the
			// table is built from the stored container.
			return value==null?new ScriptTable():value.createScriptTable();
		}
	}

	@Override
	protected void setScriptTableValue(UUID scriptTableID, ScriptTable value) {
		DOMParameter parameter = findParameter(scriptTableID);
		if (parameter == null) {
			String name = getVariable(scriptTableID).toString();
			// Script table parameters are created with a null data type and a key from the script
			// table parameter data type.
			parameter = DOMParameter.createDOMParameter(name, scriptTableID, null, ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE.createKey(name), null);
			getParameterList().add(parameter);
		}
		ScriptTableContainer oldValue = (ScriptTableContainer) parameter.getValue();
		parameter.setValue(new ScriptTableContainer(value));

		// The change event depends on shouldCreateEvent, but the section model flags below are set
		// in either case.
		if (shouldCreateEvent(scriptTableID)) {
			fireModelChanged(scriptTableID,
					oldValue == null ? null : oldValue.createScriptTable());
		}
		getDPSectionModel().set("parameterListChanged", true);
		getDPSectionModel().propHasChanged().set(true);
	}

	protected final DPSectionModel getDPSectionModel() {
		return sectionModel;
	}

	/**
	 * liefert einen DOMParameter zur variableID, falls dieser existiert
	 * 
	 * @return DOMParameter, falls dieser existiert, ansonsten null
	 */
	private DOMParameter findParameter(UUID variableID) {
		// Linear scan in which the first match wins, so a later parameter with the same ID is
		// never reached; each parameter needs a non-null variable ID, or equals throws.
		for (DOMParameter parameter : getParameterList()) {
			if (parameter.getVariableID().equals(variableID))
				return parameter;
		}
		return null;
	}
}
