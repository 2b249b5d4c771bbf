package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.workspace.PermissionDependentWorkspace;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.io.Serializable;

import ln.base_data.i18n.UIText;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Finding model objects for the servlets of this package, checking the user's permission on them and
 * running accesses for servlet operations that open their own.
 */
final class ServletObjects {

	/** The refusal of an empty name. */
	static final UIText NO_NAME = UIText.DE("Bitte geben Sie einen Namen an.");

	private ServletObjects() {
	}

	/** The object with the ID, which must be of the type. */
	@NotNull
	static <T> T find(long objectID, @NotNull Class<T> type) throws ServerAccessException {
		Identifiable identifiable;
		try {
			identifiable = IdentifiableManager.current().getIdentifiable(objectID);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
		if (!type.isInstance(identifiable)) {
			throw new ServerAccessException(UIText.DE("Das Element ist hier nicht zulässig."));
		}
		return type.cast(identifiable);
	}

	@NotNull
	static Identifiable find(long objectID) throws ServerAccessException {
		return find(objectID, Identifiable.class);
	}

	/** The object, if the session's user may see it. */
	@NotNull
	static Identifiable findReadable(long objectID) throws ServerAccessException {
		Identifiable identifiable = find(objectID, Identifiable.class);
		checkPermission(identifiable, false);
		return identifiable;
	}

	/**
	 * Checks that the session's user may see (write: change) the object, where its tree or workspace
	 * is guarded by a permission.
	 */
	static void checkPermission(@NotNull Identifiable identifiable, boolean write) throws ServerAccessException {
		if (!isPermitted(identifiable, write)) {
			throw new ServerAccessException(write ? UIText.DE("Keine Berechtigung, dieses Element zu ändern.")
					: UIText.DE("Keine Berechtigung für dieses Element."));
		}
	}

	/** Whether the session's user may see (write: change) the object; see checkPermission. */
	static boolean isPermitted(@NotNull Identifiable identifiable, boolean write) {
		if (identifiable instanceof Node) {
			Tree tree = ((Node) identifiable).getTree();
			return tree == null || tree.hasRQLPermission(write);
		}
		if (identifiable instanceof PermissionDependentWorkspace) {
			return com.calnolio.permission.SecurityManager.current()
					.hasPermission(((PermissionDependentWorkspace) identifiable).getPermission(write));
		}
		return true;
	}

	/** The object, if the session's user may change it. */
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

	/** Whether the user may change the object: a node by its tree's permission, another object also by its own write permissions. */
	static boolean isWritable(@NotNull Identifiable identifiable) {
		Tree tree = identifiable instanceof Node ? ((Node) identifiable).getTree() : null;
		return tree != null ? tree.hasRQLPermission(true) : isPermitted(identifiable, true)
				&& (!(identifiable instanceof DefaultIdentifiable) || ((DefaultIdentifiable) identifiable).allowsWriteAccess());
	}

	/** The model's refusal as the client sees it: with its message and error code (e.g. "NameAlreadyInUse"). */
	@NotNull
	static ServerAccessException refusal(@NotNull IllegalUserActionException e) {
		Object errorObject = e.getErrorObject();
		return new ServerAccessException(e.getMessageData(), e.getErrorCode(),
				errorObject instanceof Serializable ? (Serializable) errorObject : null);
	}

	/** Runs the access in the session's model and returns its result; what the access threw reaches the client. */
	static <T> T execute(@NotNull LNFCSession session, @NotNull DatabaseAccess access) throws ServerAccessException {
		try {
			return session.execute(access);
		} catch (DatabaseAccessException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof ServerAccessException) {
				throw (ServerAccessException) cause;
			}
			throw new ServerAccessException(cause != null ? cause : e);
		} catch (DatabaseException | TimeoutException e) {
			throw new ServerAccessException(e);
		}
	}
}
