package com.calnolio.sarah.database.model.tree.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URI;
import ln.base_data.uri.URIAuthority;
import ln.base_data.text.URIScheme;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

/**
 * A resource that is an element of a directory tree.
 */
public interface RQLDirectoryElement extends RQLHierarchyElement {

	/** The URI naming the element: its resource path in the "ln" scheme. */
	default URI getIdentifier() {
		return URI.valueOf(URIScheme.LN, URIAuthority.NIL, getPath(), VarChar.NIL, VarChar.NIL);
	}

	/**
	 * Checks that the element may be removed from its directory; implementations remove the element
	 * behind the resource after calling this.
	 *
	 * @throws IllegalUserActionException if the user may not change the directory
	 */
	default void delete() {
		if (!hasStructureWriteAccess()) {
			throw new IllegalUserActionException((Data) UIText.DE("Sie haben keine Berechtigung, dieses Element zu löschen!"));
		}
	}
}
