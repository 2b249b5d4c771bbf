/*
 * Invokes a method of an actor API on a local proxy for the addressed actor, running the call
 * under the calling session's avatar. The path names zero-argument accessors, which are followed
 * from the proxy before the named method is called. A Promise result is awaited for at most the
 * timeout. Actor failures become ServerAccessExceptions that carry the failure's kind. The result
 * must be serializable to go back to the client.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.Avatar;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.api.LocalActorApiProxy;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.Result;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ActorCallServlet;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the client's actor calls on the actors of this server (through their local proxies) and hands back the results.
 */
public class ActorCallServletImpl extends AbstractIMDBServlet implements ActorCallServlet {

	private static final long TIMEOUT_SECONDS = 120;

	@Nullable
	@Override
	public Serializable callActor(int actorId, @NotNull String apiClassName, @NotNull String[] path, @NotNull String methodName,
			@Nullable Object[] arguments) throws ServerAccessException {
		// A null argument array counts as no arguments, so only a zero-parameter method matches.
		Object[] args = arguments == null ? new Object[0] : arguments;
		Object result;
		try {
			// Loading with initialize false looks up the class without running its static
			// initializers; ActorApi's loader is used to resolve the name.
			Class<?> api = Class.forName(apiClassName, false, ActorApi.class.getClassLoader());
			if (!api.isInterface() || !ActorApi.class.isAssignableFrom(api)) {
				// Thrown inside the try, this is rethrown unchanged by the ServerAccessException
				// catch rather than wrapped by the generic one.
				throw new ServerAccessException(Text.safeValueOf(apiClassName + " ist keine Actor-API."));
			}
			// the actors take the calling session's id as the avatar's
			result = Actor.callAs(Avatar.of(getSession().getSessionID()), () -> {
				Object target = LocalActorApiProxy.of(api.asSubclass(ActorApi.class), ActorAddress.of(actorId));
				Class<?> type = api;
				// With path a, b the call is proxy.a().b(). Each next lookup uses the declared
				// return type of the previous accessor.
				for (String step : path) {
					Method accessor = method(type, step, 0);
					target = accessor.invoke(target);
					type = accessor.getReturnType();
				}
				// The method is chosen by name and argument count only; argument types are not
				// compared.
				return method(type, methodName, args.length).invoke(target, args);
			});
			if (result instanceof Promise<?> promise) {
				result = valueOf(promise);
			}
		} catch (InvocationTargetException e) {
			// Reflection wraps whatever the target throws, so an actor failure is unwrapped here
			// to keep its kind; any other cause is wrapped as it is.
			throw e.getCause() instanceof ActorRuntimeException actorFailure ? failed(actorFailure.getFailure())
					: new ServerAccessException(e.getCause());
		} catch (ActorRuntimeException e) {
			throw failed(e.getFailure());
		} catch (ServerAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new ServerAccessException(e);
		}
		// A null result passes; a non-serializable one is refused with its class name.
		if (result != null && !(result instanceof Serializable)) {
			throw new ServerAccessException(Text.safeValueOf(methodName + " liefert " + result.getClass().getName()
					+ ", das nicht zum Client übertragen werden kann."));
		}
		return (Serializable) result;
	}

	/** The API's method with the name and number of parameters. */
	@NotNull
	private static Method method(@NotNull Class<?> type, @NotNull String name, int parameterCount) throws NoSuchMethodException {
		for (Method method : type.getMethods()) {
			// Takes the first public method from getMethods, inherited ones included, that matches
			// name and exact parameter count and is neither default nor static.
			if (method.getName().equals(name) && method.getParameterCount() == parameterCount && !method.isDefault()
					&& !java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		// This exception reaches the client through the generic catch in callActor.
		throw new NoSuchMethodException(type.getName() + "." + name + " with " + parameterCount + " parameters");
	}

	/** Waits for the promise; its failure becomes the exception. */
	@Nullable
	private static Object valueOf(@NotNull Promise<?> promise) throws ReflectiveOperationException {
		CompletableFuture<Result<?>> done = new CompletableFuture<>();
		// Bridges the promise's completion callback to a blocking wait on this thread.
		promise.onComplete(done::complete);
		Result<?> result;
		try {
			result = done.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// A missing answer is reported as a timeout failure, so the client sees the same kind
			// of failure as one the actor reports.
			throw failed(Failure.timeout("no answer of the actor within " + TIMEOUT_SECONDS + " seconds"));
		} catch (InterruptedException e) {
			// The interrupt flag is set again so that callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new ServerAccessException(e);
		} catch (java.util.concurrent.ExecutionException e) {
			throw new ServerAccessException(e.getCause());
		}
		if (result.isFailed()) {
			throw failed(result.failure());
		}
		return result.value();
	}

	@NotNull
	private static ServerAccessException failed(@NotNull Failure failure) {
		// Keeps the failure's message, its kind name and the failure itself.
		return new ServerAccessException(Text.safeValueOf(failure.getMessage()), failure.getKind().name(), failure);
	}
}
