package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.util.SoftwareVersion;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.misc.ModelSessionKey;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.Set;

import ln.base_data.Data;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the client asks about its own session: who is logged in, with which licence, on which
 * model, and the session wide services (navigation, deleting views, ending sessions).
 */
@Servlet(4002)
public interface SessionServlet extends PackagedResponseServlet {

	/** The error code of a failure because the object does not exist (any more). */
	String ERROR_IDENTIFIABLE_NOT_FOUND = "IDENTIFIABLE_NOT_FOUND";

	@Read @MethodKey(40020) @NotNull
	UserTreeDataNode readUser() throws ServerAccessException;

	/** The session's user with the permissions and roles the server decides by. */
	@Read @MethodKey(40176) @NotNull
	com.calnolio.user.shared.misc.SessionUser readSessionUser() throws ServerAccessException;

	@Read @MethodKey(40021) @NotNull
	License readLicense() throws ServerAccessException;

	@Read @MethodKey(40022) @NotNull
	ModelKey readModelKey() throws ServerAccessException;

	@Read @MethodKey(40023) @NotNull
	SoftwareVersion readSoftwareVersion() throws ServerAccessException;

	@Read @MethodKey(40024)
	boolean readIsReadOnlyDatabase() throws ServerAccessException;

	/** The navigation point for an internal URL or other reference, or null if it names nothing. */
	@Read @MethodKey(40025) @Nullable
	NavigationPoint readNavigationPoint(@NotNull String reference) throws ServerAccessException;

	/** Why the object cannot be deleted, or null if it can. */
	@Read @MethodKey(40026) @Nullable
	Data<?> readKillRefusal(long objectID) throws ServerAccessException;

	/** Deletes the objects where possible and returns the IDs of those that could not be deleted. */
	@Delete @MethodKey(40027) @NotNull
	Set<Long> deleteObjectsReturningNotDeletable(@NotNull Set<Long> objectIDs) throws ServerAccessException;

	/** The salt of a user's password, as text. */
	@Read @MethodKey(40028) @NotNull
	String readSalt(@NotNull String loginName) throws ServerAccessException;

	/** Ends another session of this model, e.g. one a script opened. */
	@Delete @MethodKey(40029)
	void deleteModelSession(@NotNull ModelSessionKey modelSessionKey) throws ServerAccessException;

	/** Sends the bytes back unchanged; used to measure the connection. */
	@Read @MethodKey(40170)
	byte[] readEcho(@NotNull byte[] payload) throws ServerAccessException;
}
