/*
 * Feeds the section-model-backed data provider from the property named by key, which must hold the
 * DOMParameter list that script reads and writes use.
 */
package com.calnolio.summa.client.etl.fsa.script;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;

import java.util.List;

/**
 * this data provider provides implementations of variables based on DPSectionModel's properties
 */
public class DPSectionModelDataProvider extends AbstractDPSectionDataProvider {

	private final String key;
	
	public DPSectionModelDataProvider(
			DOMVariableDataProvider scriptDataProvider,
			DPSectionModel dpSectionModel, String key
	) {
		super(scriptDataProvider, dpSectionModel);
		this.key = key;
	}


	@Override
	protected List<DOMParameter> getParameterList() {
		// Unchecked cast; if the property is missing or null, the loop in findParameter throws a
		// NullPointerException on every read and write.
		return (List<DOMParameter>) getDPSectionModel().get(key);
		
	}

}
