package com.calnolio.actor.api;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.lisa.actor.StageApplicationComponent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * The proxy of an actor API for an actor of this process: each call is handed to the actor on
 * stage at the proxy's address (the actors of the registered ActorProviderServices are started on
 * first use) and runs there as one of its messages. A call returning a promise returns at once; any
 * other call waits for the actor, and for the messages the call queued there. For an actor of
 * another stage (an address with a remote stage alias) the proxy is a {@link RemoteActorApiProxy}.
 */
public final class LocalActorApiProxy implements InvocationHandler {

	@NotNull
	private final Class<? extends ActorApi> apiClass;
	@NotNull
	private final ActorAddress address;

	private LocalActorApiProxy(@NotNull Class<? extends ActorApi> apiClass, @NotNull ActorAddress address) {
		this.apiClass = apiClass;
		this.address = address;
	}

	/** The proxy of the API at the address (one per address and API). */
	@NotNull
	public static <A extends ActorApi> A of(@NotNull Class<A> apiClass, @NotNull ActorAddress address) {
		return apiClass.cast(ActorApi.getOrCreateApi(address, apiClass, a -> a.getRemoteStageAlias() != null
				? RemoteActorApiProxy.create(apiClass, a) : apiClass.cast(Proxy.newProxyInstance(
				apiClass.getClassLoader(), new Class<?>[] {apiClass}, new LocalActorApiProxy(apiClass, a)))));
	}

	/** equals, hashCode and toString of a proxy: by identity, and the description. */
	static Object invokeObjectMethod(Object proxy, Method method, Object[] args, String description) {
		switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return description;
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return LocalActorApiProxy.invokeObjectMethod(proxy, method, args, apiClass.getSimpleName() + " at " + address);
		}
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		boolean promised = Promise.class.isAssignableFrom(method.getReturnType());
		Actor target = findActor();
		if (target == null) {
			Failure failure = Failure.notFound("no actor implementing " + apiClass.getName() + " at " + address);
			if (promised) {
				PendingPromise<Object> pending = newPending(method.getReturnType(), null);
				pending.fail(failure);
				return typed(method.getReturnType(), pending);
			}
			throw new ActorRuntimeException(failure);
		}
		if (Actor.current() == target) {
			return call(target, method, args);
		}
		return promised ? callLater(target, method, args) : callAndWait(target, method, args);
	}

	private Actor findActor() {
		if (address.getRemoteStageAlias() != null) {
			return null;
		}
		StageApplicationComponent stage = StageApplicationComponent.getInstance();
		Actor actor = stage.getActor(address);
		if (actor == null) {
			stage.startRegisteredActors();
			actor = stage.getActor(address);
		}
		return apiClass.isInstance(actor) ? actor : null;
	}

	private static Object call(Actor target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@SuppressWarnings("unchecked")
	private static Promise<Object> callLater(Actor target, Method method, Object[] args) {
		AtomicReference<Promise<Object>> started = new AtomicReference<>();
		PendingPromise<Object> pending = newPending(method.getReturnType(), started);
		target.postRunnable(() -> {
			try {
				Promise<Object> promise = (Promise<Object>) call(target, method, args);
				started.set(promise);
				if (promise == null) {
					settle(pending, () -> pending.ok(null));
				} else {
					promise.onComplete(result -> settle(pending, () -> {
						if (result.isFailed()) {
							pending.fail(result.failure());
						} else {
							pending.ok(result.value());
						}
					}));
				}
			} catch (ActorRuntimeException e) {
				settle(pending, () -> pending.fail(e.getFailure()));
			} catch (Throwable e) {
				settle(pending, () -> pending.fail(Failure.error(target.logBug(e))));
			}
		});
		return typed(method.getReturnType(), pending);
	}

	/** Completes the promise unless the caller aborted it meanwhile. */
	private static void settle(PendingPromise<Object> pending, Runnable completion) {
		if (pending.isDone()) {
			return;
		}
		try {
			completion.run();
		} catch (IllegalStateException abortedMeanwhile) {
			// the caller aborted between the check and the completion: the outcome is not wanted
		}
	}

	/** A pending promise fitting the return type; aborting an abortable one aborts the actor's promise. */
	private static PendingPromise<Object> newPending(Class<?> returnType, AtomicReference<Promise<Object>> started) {
		if (!AbortablePromise.class.isAssignableFrom(returnType)) {
			return Promise.pending();
		}
		return AbortablePromise.abortable(() -> {
			Promise<Object> promise = started == null ? null : started.get();
			if (promise instanceof AbortablePromise) {
				((AbortablePromise<Object>) promise).abort();
			}
		});
	}

	private static Promise<Object> typed(Class<?> returnType, PendingPromise<Object> pending) {
		return ObservePromise.class.isAssignableFrom(returnType) ? ObservePromise.of(pending) : pending;
	}

	private static Object callAndWait(Actor target, Method method, Object[] args) throws Throwable {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Object> value = new AtomicReference<>();
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		target.postRunnable(() -> {
			try {
				value.set(call(target, method, args));
			} catch (Throwable e) {
				thrown.set(e);
			} finally {
				// the caller goes on once the messages the call queued in the actor have run too, e.g. a tree set there
				target.postRunnable(done::countDown);
			}
		});
		done.await();
		if (thrown.get() != null) {
			throw thrown.get();
		}
		return value.get();
	}

}
