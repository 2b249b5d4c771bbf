package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A script node with the parameters it is run with.
 */
public class ScriptParameterContainer implements Serializable {

	private final IdentifiableView scriptNode;
	private final List<DOMParameter> scriptParameters = new ArrayList<>();

	public ScriptParameterContainer(IdentifiableView scriptNode, List<DOMParameter> scriptParameters) {
		this.scriptNode = scriptNode;
		this.scriptParameters.addAll(scriptParameters);
	}

	public IdentifiableView getScriptNode() {
		return scriptNode;
	}

	/** The live list, so changes made through it alter this container. */
	public List<DOMParameter> getScriptParameterList() {
		return scriptParameters;
	}
}
