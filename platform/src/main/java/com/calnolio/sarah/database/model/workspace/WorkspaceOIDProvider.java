package com.calnolio.sarah.database.model.workspace;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * An element that can tell which workspace it is shown in (e.g. to check the workspace's
 * permissions or to open it).
 */
public interface WorkspaceOIDProvider extends Identifiable {

	/** The object ID of the workspace the element is shown in; by default the element is its own workspace. */
	default long getWorkspaceOID() {
		return getObjectID();
	}
}
