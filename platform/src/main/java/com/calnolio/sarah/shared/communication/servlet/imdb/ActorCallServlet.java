package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls of the client to the actors of the server.
 */
@Servlet(4033)
public interface ActorCallServlet extends PackagedResponseServlet {

	/**
	 * Calls the method of the actor API (reached from the API through the sub-API accessors of the path) on the server's
	 * actor with the id and returns its result, the value of a returned promise once it completed. A failed call ends in
	 * a ServerAccessException whose error object is the actor's Failure.
	 */
	@Execute @MethodKey(403301) @Nullable
	Serializable callActor(int actorId, @NotNull String apiClassName, @NotNull String[] path, @NotNull String methodName,
			@Nullable Object[] arguments) throws ServerAccessException;
}
