/*
 * Answers a session's questions about its user, license, model key, software version and
 * navigation references, deletes objects and ends sessions of the same model. readUser,
 * readIsReadOnlyDatabase and the role check in deleteModelSession take the user from the model as
 * it is now, through sessionUser, while readSessionUser returns the session's own copy. The
 * private find turns a missing object into a ServerAccessException carrying
 * ERROR_IDENTIFIABLE_NOT_FOUND, and readSalt does the same for an unknown login name.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.security.PasswordCredential;
import com.calnolio.lisa.spi.VersionService;
import com.calnolio.lisa.util.SoftwareVersion;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.misc.ModelSessionKey;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The session's questions about itself, answered from the session and the model.
 */
public class SessionServletImpl extends AbstractIMDBServlet implements SessionServlet {

	@NotNull
	@Override
	public UserTreeDataNode readUser() throws ServerAccessException {
		return sessionUser().createIdentifiableView();
	}

	@NotNull
	@Override
	public com.calnolio.user.shared.misc.SessionUser readSessionUser() {
		return getSession().getSessionUser();
	}

	@NotNull
	@Override
	public License readLicense() {
		return LicenseController.getInstance().getLicense();
	}

	@NotNull
	@Override
	public ModelKey readModelKey() {
		return getSession().getModelKey();
	}

	@NotNull
	@Override
	public SoftwareVersion readSoftwareVersion() {
		return VersionService.getSoftwareVersion();
	}

	/** Read only for a user who may only look at the model. */
	@Override
	public boolean readIsReadOnlyDatabase() throws ServerAccessException {
		// Any role other than EDITOR counts as read only.
		return sessionUser().getDatabaseAccessRole() != DatabaseAccessRole.EDITOR;
	}

	@Nullable
	@Override
	public NavigationPoint readNavigationPoint(@NotNull String reference) throws ServerAccessException {
		InternalURL url;
		try {
			// A reference that is not internal gives null here and so null to the client; only a
			// malformed one is reported as an error.
			url = InternalURL.tryParseInternalReference(reference);
		} catch (MalformedURLException e) {
			throw new ServerAccessException(e);
		}
		if (url == null) {
			return null;
		}
		try {
			return ModelRoot.current().getInternalNavigationPointFactory().toInternalNavigationPoint(url);
		} catch (NavigationException e) {
			// the reference names nothing that can be navigated to
			return null;
		}
	}

	@Nullable
	@Override
	public Data<?> readKillRefusal(long objectID) throws ServerAccessException {
		// An unknown ID fails with the not-found error code; null means the model gives no reason
		// to refuse the kill.
		Identifiable identifiable = find(objectID);
		// the same message the model gives where it refuses to kill the object: its reasons
		return identifiable.getKillRejectingReasons().map(reasons -> MediaDocument.createMediaDocument(reasons).getTextBlock()).orElse(null);
	}

	@NotNull
	@Override
	public Set<Long> deleteObjectsReturningNotDeletable(@NotNull Set<Long> objectIDs) {
		// Keeps the refused IDs in the order the input set yields them. Each ID is handled on its
		// own, so a refusal never stops the others: for input {5, 9, 12} where 9 is unknown, 5 and
		// 12 are killed if allowed and {9} is returned.
		Set<Long> notDeleted = new LinkedHashSet<>();
		for (long objectID : objectIDs) {
			Identifiable identifiable;
			try {
				identifiable = IdentifiableManager.current().getIdentifiable(objectID);
			} catch (IdentifiableNotFoundException e) {
				notDeleted.add(objectID);
				continue;
			}
			// An object is killed only if the user may change it and the model gives no reason
			// against killing it; otherwise its ID is reported back instead of an error being
			// raised.
			if (!ServletObjects.isWritable(identifiable) || identifiable.getKillRejectingReasons().isPresent()) {
				notDeleted.add(objectID);
			} else {
				identifiable.kill(new HashSet<>());
			}
		}
		return notDeleted;
	}

	/**
	 * The salt of the user's stored password (the login name as at login, case ignored): the client
	 * hashes the password with it (PasswordHashing, PasswordCoder) to sign or to prove the current one.
	 */
	@NotNull
	@Override
	public String readSalt(@NotNull String loginName) throws ServerAccessException {
		// Scans every user in turn; the first whose name matches the login name, ignoring case,
		// wins.
		for (Iterator<User> users = ModelRoot.current().getUserModel().getUserIterator(); users.hasNext(); ) {
			User user = users.next();
			if (user.getNameAsString().equalsIgnoreCase(loginName)) {
				PasswordCredential credential = user.getAuthenticationDelegate().getPasswordCredential();
				String salt = credential == null ? null : credential.getSalt();
				// A user without a password credential and one whose credential has no salt get
				// the same refusal.
				if (salt == null) {
					throw new ServerAccessException(UIText.DE(
						"Der Benutzer hat kein Kennwort in der Datenbank, mit dem unterschrieben werden kann; es muss neu gesetzt werden."));
				}
				return salt;
			}
		}
		// Reached only when no user matches; the error code lets the client tell an unknown login
		// name from other failures.
		throw new ServerAccessException(Text.safeValueOf("no user with login name " + loginName), ERROR_IDENTIFIABLE_NOT_FOUND);
	}

	/** Ends a session of this model: one of the same user, or any with the master user administration role. */
	@Override
	public void deleteModelSession(@NotNull ModelSessionKey modelSessionKey) throws ServerAccessException {
		// The model key is checked before the session is looked up, so a session of another model
		// is refused even if its ID exists.
		if (!modelSessionKey.getModelKey().equals(getSession().getModelKey())) {
			throw new ServerAccessException(UIText.DE("Die Sitzung gehört zu einem anderen Modell."));
		}
		Session other = SessionManager.instance().getSession(modelSessionKey.getSessionID());
		// An unknown or already ended session is no error: the call just returns.
		if (other == null) {
			return;
		}
		// Users are compared by object ID, not by name.
		boolean sameUser = other.getSessionUser().getObjectID() == getSession().getSessionUser().getObjectID();
		// The administration role is read from the user as the model holds it now, not from the
		// session's copy.
		if (!sameUser && !sessionUser().getUserAdministrationRole().isWriteAccess()) {
			throw new ServerAccessException(UIText.DE("Sie dürfen die Sitzung eines anderen Benutzers nicht beenden."));
		}
		SessionManager.instance().removeSession(modelSessionKey.getSessionID());
	}

	@Override
	public byte[] readEcho(@NotNull byte[] payload) {
		// Returns the very array it was given, unchanged.
		return payload;
	}

	/** The session's user as the model knows it now. */
	@NotNull
	private User sessionUser() throws ServerAccessException {
		// The ID comes from the session and the object from the model, so changes made to the user
		// since login are seen here.
		return (User) find(getSession().getSessionUser().getObjectID());
	}

	@NotNull
	private static Identifiable find(long objectID) throws ServerAccessException {
		try {
			return IdentifiableManager.current().getIdentifiable(objectID);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(Text.safeValueOf("no object with id " + objectID), ERROR_IDENTIFIABLE_NOT_FOUND);
		}
	}
}
