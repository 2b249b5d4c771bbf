/*
 * Backs the section-model data provider with a ScriptParameterContainer stored under key, so
 * script variables are read from and written to that container's parameter list.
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
public class DPSectionModelScriptContainerDataProvider extends AbstractDPSectionDataProvider {

	private final String key;
	
	public DPSectionModelScriptContainerDataProvider(
			DOMVariableDataProvider scriptDataProvider,
			DPSectionModel dpSectionModel, String key
	) {
		super(scriptDataProvider, dpSectionModel);
		this.key = key;
	}


	@Override
	protected List<DOMParameter> getParameterList() {
		// The property must be a ScriptParameterContainer, or the cast fails; the list returned by
		// getScriptParameterList serves both for lookups and for appending parameters created on a
		// first write.
		return ((ScriptParameterContainer) getDPSectionModel().get(key)).getScriptParameterList();
		
	}

}
