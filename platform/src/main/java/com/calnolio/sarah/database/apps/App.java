package com.calnolio.sarah.database.apps;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.container.AppContainer;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instance of a blueprint, owned by a module owner.
 */
public interface App extends Identifiable, Navigatable {

	/** The blueprint the app was made from; null for apps of old files whose program is unknown. */
	@Nullable
	Blueprint getBlueprint();

	ModuleOwner getOwner();

	/** What the client needs to show and edit the app. */
	@NotNull
	AppContainer createContainer();

	/**
	 * The tree node of the app for the client's trees.
	 *
	 * @param withChildren whether the node gets the nodes of the app's modules
	 */
	@NotNull
	TreeDataNode createTreeDataNode(boolean withChildren);

	@NotNull
	LNElement getLNXMLElement(@NotNull String tagName, boolean withDomainID);
}
