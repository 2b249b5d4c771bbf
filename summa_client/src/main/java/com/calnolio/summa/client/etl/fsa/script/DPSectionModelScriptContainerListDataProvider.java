/*
 * Backs the section-model data provider with one container picked from a list of
 * ScriptParameterContainers stored under key: the container whose script node has the object ID
 * given at construction. All variable reads and writes then go through that container's parameter
 * list.
 */
package com.calnolio.summa.client.etl.fsa.script;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;

import java.util.List;

/**
 * this data provider provides implementations of variables based on DPSectionModel's properties
 */
public class DPSectionModelScriptContainerListDataProvider extends AbstractDPSectionDataProvider {

	private final String key;
	/**
	 * Object ID of the script node whose container supplies the parameters.
	 */
	private final long objectId;
	
	public DPSectionModelScriptContainerListDataProvider(
			DOMVariableDataProvider scriptDataProvider,
			DPSectionModel dpSectionModel, String key, long objectId
	) {
		super(scriptDataProvider, dpSectionModel);
		this.key = key;
		this.objectId = objectId;
	}

	@Override
	protected List<DOMParameter> getParameterList() {
		// The search runs again on every lookup and returns the first container with a matching
		// object ID.
		for (ScriptParameterContainer c : (List<ScriptParameterContainer>) getDPSectionModel().get(key)) {
			if (c.getScriptNode().getObjectID() == objectId) {
				return c.getScriptParameterList();
			}
		}
		// With no matching container, every read and write through this provider throws, naming
		// the object ID.
		throw new RuntimeException(
				String.format("No Container found for OID %s", objectId)
		);
	}

}
