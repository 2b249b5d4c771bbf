package com.calnolio.sarah.client.communication.framework.servlet;

import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.ServletRequest;
import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client side of a servlet interface: a proxy that sends each method call with its
 * arguments to the server and returns the server's answer.
 */
public final class ServletAccess {

	private ServletAccess() {
	}

	@NotNull
	public static <T> T get(@NotNull Class<T> servletClass) {
		return create(servletClass, null, null, false);
	}

	/** The client side of a data model generator interface ({@code @Generator} key). */
	@NotNull
	public static <T> T getGenerator(@NotNull Class<T> generatorClass) {
		Generator generator = generatorClass.getAnnotation(Generator.class);
		if (!generatorClass.isInterface() || generator == null) {
			throw new IllegalArgumentException(generatorClass.getName() + " is no generator interface with a @Generator key");
		}
		return createProxy(generatorClass, ServletRequest.Kind.GENERATOR, generator.value(), null, null, false);
	}

	/** The servlet whose calls the given controller can abort. */
	@NotNull
	public static <T> T get(@NotNull Class<T> servletClass, @NotNull ServletRequestAbortController abortController) {
		return create(servletClass, abortController, null, false);
	}

	/**
	 * The servlet whose calls run under the given lock; with lockRequired the server refuses a
	 * call unless the lock holds the objects it changes, and a call that succeeds releases the lock.
	 */
	@NotNull
	public static <T> T get(@NotNull Class<T> servletClass, @Nullable Lock lock, boolean lockRequired) {
		return create(servletClass, null, lock, lockRequired);
	}

	/** The servlet whose calls run under the given lock and can be aborted by the controller. */
	@NotNull
	public static <T> T get(@NotNull Class<T> servletClass, @Nullable Lock lock, boolean lockRequired,
			@NotNull ServletRequestAbortController abortController) {
		return create(servletClass, abortController, lock, lockRequired);
	}

	/** A servlet call that returns something, run on a background thread. */
	@FunctionalInterface
	public interface ServletFunction<T, R> {
		R apply(T servlet) throws ServerAccessException;
	}

	/** A servlet call whose result is not needed, run on a background thread. */
	@FunctionalInterface
	public interface ServletConsumer<T> {
		void accept(T servlet) throws ServerAccessException;
	}

	/**
	 * Runs the call on a background thread; the result or the failure is handed to the
	 * consumers on the event dispatch thread.
	 */
	public static <T, R> void executeParallel(@NotNull Class<T> servletClass, @NotNull ServletFunction<T, R> call,
			@NotNull Consumer<R> onSuccess, @NotNull Consumer<ServerAccessException> onFailure) {
		T servlet = get(servletClass);
		CompletableFuture.runAsync(() -> {
			try {
				R result = call.apply(servlet);
				SwingUtilities.invokeLater(() -> onSuccess.accept(result));
			} catch (ServerAccessException e) {
				SwingUtilities.invokeLater(() -> onFailure.accept(e));
			}
		});
	}

	public static <T> void executeParallel(@NotNull Class<T> servletClass, @NotNull ServletConsumer<T> call,
			@NotNull Consumer<ServerAccessException> onFailure) {
		executeParallel(servletClass, servlet -> {
			call.accept(servlet);
			return null;
		}, result -> {
		}, onFailure);
	}

	private static <T> T create(Class<T> servletClass, @Nullable ServletRequestAbortController abortController, @Nullable Lock lock,
			boolean lockRequired) {
		Servlet servlet = servletClass.getAnnotation(Servlet.class);
		if (!servletClass.isInterface() || servlet == null) {
			throw new IllegalArgumentException(servletClass.getName() + " is no servlet interface with a @Servlet key");
		}
		return createProxy(servletClass, ServletRequest.Kind.SERVLET, servlet.value(), abortController, lock, lockRequired);
	}

	@SuppressWarnings("unchecked")
	private static <T> T createProxy(Class<T> servletClass, ServletRequest.Kind kind, int servletKey,
			@Nullable ServletRequestAbortController abortController, @Nullable Lock lock, boolean lockRequired) {
		InvocationHandler handler = (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return invokeObjectMethod(servletClass, proxy, method, args);
			}
			MethodKey methodKey = method.getAnnotation(MethodKey.class);
			if (methodKey == null) {
				throw new IllegalStateException(method + " has no @MethodKey");
			}
			String requestID = ServerConnection.newRequestID();
			if (abortController != null) {
				abortController.requestStarted(requestID);
			}
			try {
				Object result = ServerConnection.get().callServlet(kind, servletKey, methodKey.value(), args, requestID,
						lock == null ? null : lock.getLockIdentifier(), lock == null ? null : lock.getLockedObjectIDs(), lockRequired,
						abortController instanceof SchedulableServletRequestAbortController
								&& ((SchedulableServletRequestAbortController) abortController).isPlanningAllowed());
				if (lockRequired && lock != null) {
					lock.unlockAllObjects();
				}
				return result;
			} finally {
				if (abortController != null) {
					abortController.requestFinished(requestID);
				}
			}
		};
		return (T) Proxy.newProxyInstance(servletClass.getClassLoader(), new Class<?>[] {servletClass}, handler);
	}

	private static Object invokeObjectMethod(Class<?> servletClass, Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return "ServletAccess[" + servletClass.getSimpleName() + "]";
		}
	}
}
