package com.calnolio.actor;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ln.base_data.text.TextBlock;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An actor: it handles its messages one after the other in its own thread, so its state needs no
 * locking. Other code talks to it through the proxies of its APIs; the calls to an actor of this
 * process are delivered to it directly, with the avatar (the caller's identity) of the calling actor.
 */
public class Actor {

	private static final Map<ActorAddress, Actor> ACTORS = new ConcurrentHashMap<>();
	private static final ThreadLocal<Actor> CURRENT = new ThreadLocal<>();
	private static final ThreadLocal<Avatar> CURRENT_AVATAR = new ThreadLocal<>();
	private static volatile Actor mainActor;

	@NotNull
	private final ActorAddress address;
	@NotNull
	private final String name;
	private final ExecutorService mailbox;
	private final ActorApiContext context = new ActorApiContext();
	private boolean operationsLoaded;

	protected Actor(@NotNull ActorAddress address, @NotNull String name) {
		this.address = address;
		this.name = name;
		this.mailbox = Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "actor " + name);
			thread.setDaemon(true);
			return thread;
		});
		if (ACTORS.putIfAbsent(address, this) != null) {
			throw new IllegalStateException("an actor is already at " + address);
		}
		AbstractActorApiProxy.setTransportIfAbsent(Actor::localCall);
	}

	/** The actor whose message the current thread handles; code outside any actor belongs to the main actor. */
	@NotNull
	public static Actor current() {
		Actor actor = CURRENT.get();
		return actor != null ? actor : mainActor();
	}

	private static synchronized Actor mainActor() {
		if (mainActor == null) {
			mainActor = new Actor(ActorAddress.of(0), "main");
		}
		return mainActor;
	}

	@NotNull
	public ActorAddress getAddress() {
		return address;
	}

	@NotNull
	public String getName() {
		return name;
	}

	/** Who sent the message being handled; null outside a message or for a message without avatar. */
	@Nullable
	public Avatar getCurrentAvatar() {
		return CURRENT.get() == this ? CURRENT_AVATAR.get() : null;
	}

	/**
	 * Runs the call as the main actor on behalf of the avatar, so the actors it calls get that avatar; e.g. the call a
	 * session sends to the actors of this process.
	 */
	public static <T> T callAs(@NotNull Avatar avatar, @NotNull Callable<T> call) throws Exception {
		Actor previous = CURRENT.get();
		Avatar previousAvatar = CURRENT_AVATAR.get();
		CURRENT.set(mainActor());
		CURRENT_AVATAR.set(avatar);
		try {
			return call.call();
		} finally {
			CURRENT.set(previous);
			CURRENT_AVATAR.set(previousAvatar);
		}
	}

	/** Runs the runnable as a message of this actor, with the avatar of the message that posts it. */
	public void postRunnable(@NotNull Runnable runnable) {
		Avatar avatar = CURRENT.get() != null ? CURRENT_AVATAR.get() : null;
		mailbox.execute(() -> runAs(avatar, runnable));
	}

	/** A promise this actor completes later. */
	@NotNull
	public <T> PendingPromise<T> promisePending() {
		return Promise.pending();
	}

	/** Completes when all promises completed; fails with the first failure. */
	@NotNull
	public Promise<Void> promiseOfAll(@NotNull Iterable<? extends Promise<?>> promises) {
		return Promise.ofAll(promises);
	}

	/**
	 * Logs an unexpected error and returns the message to hand to the caller, which names the log entry.
	 */
	@NotNull
	public String logBug(@NotNull Throwable throwable) {
		String id = UUID.randomUUID().toString();
		Logger.fatal(TextBlock.safeValueOf("internal error " + id + " in actor " + name), throwable);
		return "Internal error " + id + ": " + throwable;
	}

	/**
	 * Registers the operations callers can address at this actor; an actor without an API registers none.
	 */
	@NotNull
	protected Promise<?> loadOperations(@NotNull ActorApiContext context) {
		return Promise.okVoid();
	}

	private void runAs(@Nullable Avatar avatar, @NotNull Runnable runnable) {
		Actor previous = CURRENT.get();
		Avatar previousAvatar = CURRENT_AVATAR.get();
		CURRENT.set(this);
		CURRENT_AVATAR.set(avatar);
		try {
			runnable.run();
		} catch (RuntimeException e) {
			logBug(e);
		} finally {
			CURRENT.set(previous);
			CURRENT_AVATAR.set(previousAvatar);
		}
	}

	// Delivers a call to an actor of this process; the values are handed over as they are.
	private static <R> Promise<R> localCall(@NotNull ActorAddress address, @NotNull String operationId,
			@NotNull AbstractActorApiProxy.ArgsWriting args, @NotNull AbstractActorApiProxy.ReturnValueReading<R> reply) {
		Actor target = ACTORS.get(address);
		if (target == null) {
			return Promise.failed(Failure.notFound("no actor at " + address));
		}
		PendingPromise<R> promise = Promise.pending();
		ValueList argValues = new ValueList();
		try {
			args.write(argValues.argsWriter());
		} catch (Exception e) {
			return Promise.failed(Failure.badRequest("arguments of " + operationId + " can't be written: " + e));
		}
		Avatar avatar = CURRENT.get() != null ? CURRENT_AVATAR.get() : null;
		target.mailbox.execute(() -> target.runAs(avatar, () -> target.handle(operationId, argValues, reply, promise)));
		return promise;
	}

	@SuppressWarnings("unchecked")
	private <R> void handle(String operationId, ValueList argValues, AbstractActorApiProxy.ReturnValueReading<R> reply,
			PendingPromise<R> promise) {
		try {
			if (!operationsLoaded) {
				operationsLoaded = true;
				loadOperations(context);
			}
			CallResult<Object> result = (CallResult<Object>) context.dispatch(operationId, argValues.argsReader());
			result.promise().onComplete(outcome -> {
				if (outcome.isFailed()) {
					promise.fail(outcome.failure());
					return;
				}
				try {
					ValueList returned = new ValueList();
					result.writeResult(outcome.value(), returned.returnValueWriter());
					promise.ok(reply.read(returned.returnValueReader()));
				} catch (Exception e) {
					promise.fail(Failure.error(logBug(e)));
				}
			});
		} catch (ActorRuntimeException e) {
			promise.fail(e.getFailure());
		} catch (Exception e) {
			promise.fail(Failure.error(logBug(e)));
		}
	}

	/** The values of one message, written and read in the same order. */
	private static final class ValueList {

		private final Deque<Object> values = new ArrayDeque<>();
		private static final Object NULL = new Object();

		void add(@Nullable Object value) {
			values.addLast(value == null ? NULL : value);
		}

		Object next() {
			if (values.isEmpty()) {
				throw new IllegalStateException("the message has no further value");
			}
			Object value = values.removeFirst();
			return value == NULL ? null : value;
		}

		ArgsWriter argsWriter() {
			return new ArgsWriter() {
				@Override
				protected void writeValue(@Nullable Object value) {
					add(value);
				}
			};
		}

		ArgsReader argsReader() {
			return new ArgsReader() {
				@Override
				protected Object readValue() {
					return next();
				}
			};
		}

		ReturnValueWriter returnValueWriter() {
			return new ReturnValueWriter() {
				@Override
				protected void writeValue(@Nullable Object value) {
					add(value);
				}
			};
		}

		ReturnValueReader returnValueReader() {
			return new ReturnValueReader() {
				@Override
				protected Object readValue() {
					return next();
				}
			};
		}
	}

	/** Ends the actor: its address is free again and its mailbox takes no more messages. */
	public void stop() {
		ACTORS.remove(address, this);
		mailbox.shutdown();
	}

	@Override
	public String toString() {
		return "Actor " + name + " at " + address;
	}
}
