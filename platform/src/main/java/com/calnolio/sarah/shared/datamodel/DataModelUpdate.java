package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.io.Serializable;

/**
 * A change of one client data model, sent from the server and applied on the client.
 */
public interface DataModelUpdate extends Serializable {

	/**
	 * The parameter identifying the data model this update belongs to.
	 */
	DataModelGeneratorParameter getDataModelKey();

	/**
	 * Applies the change and returns the event describing it, or null if nothing changed.
	 */
	DataModelEvent applyTo(DataModel dataModel);
}
