package com.calnolio.actor.api;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The proxy of an actor API for an actor of another stage (an address with a remote stage alias): each call is sent by
 * the installed {@link Sender} and waited for, so a returned promise is already completed. A sub-API accessor (a method
 * without arguments returning an interface of the API) returns the proxy of that sub-API.
 */
public final class RemoteActorApiProxy implements InvocationHandler {

	/** Sends a call to the actor with the address's id on the other stage and returns its result. */
	@FunctionalInterface
	public interface Sender {

		@Nullable
		Object send(@NotNull ActorAddress address, @NotNull String apiClassName, @NotNull String[] path,
				@NotNull String methodName, @Nullable Object[] arguments) throws Exception;
	}

	private static volatile Sender sender;

	@NotNull
	private final Class<?> type;
	@NotNull
	private final String apiClassName;
	@NotNull
	private final ActorAddress address;
	@NotNull
	private final String[] path;

	private RemoteActorApiProxy(@NotNull Class<?> type, @NotNull String apiClassName, @NotNull ActorAddress address,
			@NotNull String[] path) {
		this.type = type;
		this.apiClassName = apiClassName;
		this.address = address;
		this.path = path;
	}

	/** Installs how calls reach the other stage (the client's server connection does). */
	public static void setSender(@Nullable Sender newSender) {
		sender = newSender;
	}

	@NotNull
	static <A extends ActorApi> A create(@NotNull Class<A> apiClass, @NotNull ActorAddress address) {
		return apiClass.cast(proxy(apiClass, new RemoteActorApiProxy(apiClass, apiClass.getName(), address, new String[0])));
	}

	private static Object proxy(Class<?> type, RemoteActorApiProxy handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return LocalActorApiProxy.invokeObjectMethod(proxy, method, args, type.getSimpleName() + " at " + address);
		}
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		Class<?> returnType = method.getReturnType();
		if (method.getParameterCount() == 0 && returnType.isInterface() && (ActorApi.class.isAssignableFrom(returnType)
				|| ActorApi.class.isAssignableFrom(method.getDeclaringClass())
				|| returnType.getEnclosingClass() != null && ActorApi.class.isAssignableFrom(returnType.getEnclosingClass()))) {
			String[] subPath = Arrays.copyOf(path, path.length + 1);
			subPath[path.length] = method.getName();
			return proxy(returnType, new RemoteActorApiProxy(returnType, apiClassName, address, subPath));
		}
		Object value = null;
		Failure failure = null;
		Sender current = sender;
		if (current == null) {
			failure = Failure.notFound("no connection to the stage " + address.getRemoteStageAlias() + " of " + address);
		} else {
			try {
				value = current.send(address, apiClassName, path, method.getName(), args);
			} catch (ActorRuntimeException e) {
				failure = e.getFailure();
			} catch (Exception e) {
				failure = Failure.error(method.getName() + " at " + address + " failed: " + e.getMessage());
			}
		}
		if (!Promise.class.isAssignableFrom(returnType)) {
			if (failure != null) {
				throw new ActorRuntimeException(failure);
			}
			return value;
		}
		PendingPromise<Object> pending = AbortablePromise.class.isAssignableFrom(returnType)
				? AbortablePromise.abortable(null) : Promise.pending();
		if (failure != null) {
			pending.fail(failure);
		} else {
			pending.ok(value);
		}
		return ObservePromise.class.isAssignableFrom(returnType) ? ObservePromise.of(pending) : pending;
	}
}
