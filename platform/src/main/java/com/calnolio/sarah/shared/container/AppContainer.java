package com.calnolio.sarah.shared.container;

import java.io.Serializable;
import java.util.Map;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;

/**
 * What the client gets of an app: the view of its blueprint and its modules by alias.
 */
public interface AppContainer extends Serializable {

	/** The view of the app's blueprint; null for an app without blueprint. */
	IdentifiableView getBlueprint();

	/** The module IDs of the app by their aliases. */
	Map<Name, Int32> getModuleMap();
}
