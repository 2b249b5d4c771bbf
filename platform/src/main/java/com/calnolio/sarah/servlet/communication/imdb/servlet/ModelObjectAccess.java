package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.io.Serializable;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the model objects the platform servlets work on by their object ID and checks that the
 * session's user may read or change them: a node by the permissions of its tree, any other
 * object by its own write access permissions.
 */
final class ModelObjectAccess {

	private ModelObjectAccess() {
	}

	@NotNull
	static Identifiable find(long objectID) throws ServerAccessException {
		try {
			return IdentifiableManager.current().getIdentifiable(objectID);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/** The object, if the user may see it. */
	@NotNull
	static Identifiable findReadable(long objectID) throws ServerAccessException {
		Identifiable identifiable = find(objectID);
		Tree tree = identifiable instanceof Node ? ((Node) identifiable).getTree() : null;
		if (tree != null && !tree.hasRQLPermission(false)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung für diese Verzeichnisstruktur."));
		}
		return identifiable;
	}

	/** The object, if the user may change it. */
	@NotNull
	static Identifiable findWritable(long objectID) throws ServerAccessException {
		Identifiable identifiable = find(objectID);
		checkWritable(identifiable);
		return identifiable;
	}

	static void checkWritable(@NotNull Identifiable identifiable) throws ServerAccessException {
		if (!isWritable(identifiable)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, das Element '" + identifiable.getNameAsString() + "' zu ändern."));
		}
	}

	static boolean isWritable(@NotNull Identifiable identifiable) {
		Tree tree = identifiable instanceof Node ? ((Node) identifiable).getTree() : null;
		return tree != null ? tree.hasRQLPermission(true)
				: !(identifiable instanceof DefaultIdentifiable) || ((DefaultIdentifiable) identifiable).allowsWriteAccess();
	}

	/** The model's refusal as the client sees it: with its message and error code (e.g. "NameAlreadyInUse"). */
	@NotNull
	static ServerAccessException refusal(@NotNull IllegalUserActionException e) {
		Object errorObject = e.getErrorObject();
		return new ServerAccessException(e.getMessageData(), e.getErrorCode(),
				errorObject instanceof Serializable ? (Serializable) errorObject : null);
	}
}
