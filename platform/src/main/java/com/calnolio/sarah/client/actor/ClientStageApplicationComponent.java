package com.calnolio.sarah.client.actor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.Result;

import ln.application.AbstractApplicationComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The actor stage of the client: an actor of its own on which the client calls the actor APIs of
 * the server (the promises these calls return complete on the calling actor), so that code outside
 * any actor, e.g. on the event thread, can run such calls and wait for their outcome.
 */
public final class ClientStageApplicationComponent extends AbstractApplicationComponent {

	/** The address of the client's actor. */
	public static final ActorAddress CLIENT_ACTOR_ADDRESS = ActorAddress.of(4400);

	private static final ClientStageApplicationComponent INSTANCE = new ClientStageApplicationComponent();

	@Nullable
	private static volatile Actor avatar;

	@Nullable
	private volatile Actor clientActor;

	private ClientStageApplicationComponent() {
	}

	@NotNull
	public static ClientStageApplicationComponent getInstance() {
		return INSTANCE;
	}

	/** Registers the actor on whose behalf the client calls the server (e.g. for test calls). */
	public static void setAvatar(@Nullable Actor actor) {
		avatar = actor;
	}

	/** The actor registered with {@link #setAvatar(Actor)}; null if none was. */
	@Nullable
	public static Actor getAvatar() {
		return avatar;
	}

	/** The client's actor; made on first use. */
	@NotNull
	public Actor getClientActor() {
		Actor actor = clientActor;
		if (actor == null) {
			synchronized (this) {
				actor = clientActor;
				if (actor == null) {
					actor = new ClientActor();
					clientActor = actor;
				}
			}
		}
		return actor;
	}

	/**
	 * Runs the call on the client's actor and waits for the promise it returns.
	 *
	 * @param call          makes the promise, e.g. by calling an actor API
	 * @param timeoutMillis how long to wait at most
	 * @return the outcome of the promise; a timeout failure when it didn't complete in time, an
	 * error failure when the call threw
	 */
	@NotNull
	public <T> Result<T> executeAsActorAndWait(@NotNull Supplier<? extends Promise<T>> call, long timeoutMillis) {
		Actor actor = getClientActor();
		if (Actor.current() == actor) {
			// on the client's actor itself: waiting would block the actor the promise completes on
			throw new IllegalStateException("executeAsActorAndWait must not be called on the client's actor");
		}
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Result<T>> outcome = new AtomicReference<>();
		actor.postRunnable(() -> {
			try {
				Promise<T> promise = call.get();
				if (promise == null) {
					outcome.set(Result.ok(null));
					done.countDown();
					return;
				}
				promise.onComplete(result -> {
					outcome.set(result);
					done.countDown();
				});
			} catch (RuntimeException e) {
				outcome.set(Result.failed(Failure.error(actor.logBug(e))));
				done.countDown();
			}
		});
		try {
			if (!done.await(Math.max(0, timeoutMillis), TimeUnit.MILLISECONDS)) {
				return Result.failed(Failure.timeout("no answer within " + timeoutMillis + " ms"));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Result.failed(Failure.error("interrupted while waiting for the actor call"));
		}
		return outcome.get();
	}

	@Override
	protected void executeStart() {
		getClientActor();
	}

	@Override
	protected void executePrepareStop() {
	}

	@Override
	protected void executeStop() {
		avatar = null;
	}

	/** The actor of the client stage. */
	private static final class ClientActor extends Actor {
		ClientActor() {
			super(CLIENT_ACTOR_ADDRESS, "client stage");
		}
	}
}
