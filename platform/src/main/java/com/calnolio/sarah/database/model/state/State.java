package com.calnolio.sarah.database.model.state;

import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A state of the model shown in the state view (e.g. journals that need recalculation): it lists
 * the elements in that state.
 */
public interface State {

	/** The folder of the state view with the elements the user may see. */
	@NotNull
	StateFolderTreeDataNode createStateTreeDataNode(@NotNull SecurityManager securityManager);

	@NotNull
	LNElement getLNXMLElement(@NotNull String tagName);

	/** Takes the values of the element written by getLNXMLElement. */
	void initByXMLElement(@NotNull LNElement element);
}
