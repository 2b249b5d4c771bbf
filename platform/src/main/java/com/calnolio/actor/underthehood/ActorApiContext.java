package com.calnolio.actor.underthehood;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passed to an actor when it loads its operations: the actor registers each operation of its
 * APIs under its operation id ("vendorId,classId/number"). Calls arriving for the actor are
 * dispatched to the registered operations by id.
 */
public final class ActorApiContext {

	/**
	 * An operation answering a call: reads the arguments from the {@code in} (an
	 * {@link com.calnolio.actor.underthehood.reader.ArgsReader}) and returns the result.
	 */
	@FunctionalInterface
	public interface Operation {

		@NotNull
		CallResult<?> call(@NotNull Object in) throws Exception;
	}

	/**
	 * Opens an observable collection for a call.
	 */
	@FunctionalInterface
	public interface ObserveSource<C> {

		@NotNull
		ObservePromise<? extends C> observe(@NotNull Object in) throws Exception;
	}

	/**
	 * Writes one element of an observed collection.
	 */
	@FunctionalInterface
	public interface ElementWriter<E> {

		void write(@NotNull ValueWriter out, E element) throws Exception;
	}

	/**
	 * A registered operation: either a plain call or the observation of a tree, list or map.
	 */
	public record Registration(@NotNull String id, @NotNull Kind kind, @Nullable Operation operation,
			@Nullable ObserveSource<?> source, @Nullable ElementWriter<?> elementWriter,
			@Nullable ElementWriter<?> valueWriter) {

		public enum Kind {
			CALL, OBSERVE_TREE, OBSERVE_LIST, OBSERVE_MAP
		}
	}

	private final Map<String, Registration> registrations = new ConcurrentHashMap<>();

	@NotNull
	public Promise<?> injectOperation(@NotNull String id, @NotNull Operation operation) {
		return register(new Registration(id, Registration.Kind.CALL, operation, null, null, null));
	}

	@NotNull
	public <T> Promise<?> injectObserveTreeOperation(@NotNull String id, @NotNull ObserveSource<RTree<T>> source,
			@NotNull ElementWriter<T> nodeWriter) {
		return register(new Registration(id, Registration.Kind.OBSERVE_TREE, null, source, nodeWriter, null));
	}

	@NotNull
	public <T> Promise<?> injectObserveListOperation(@NotNull String id, @NotNull ObserveSource<RList<T>> source,
			@NotNull ElementWriter<T> elementWriter) {
		return register(new Registration(id, Registration.Kind.OBSERVE_LIST, null, source, elementWriter, null));
	}

	@NotNull
	public <K, V> Promise<?> injectObserveMapOperation(@NotNull String id, @NotNull ObserveSource<? extends RMap<K, ?>> source,
			@NotNull ElementWriter<K> keyWriter, @NotNull ElementWriter<V> valueWriter) {
		return register(new Registration(id, Registration.Kind.OBSERVE_MAP, null, source, keyWriter, valueWriter));
	}

	@NotNull
	private Promise<?> register(@NotNull Registration registration) {
		if (registrations.putIfAbsent(registration.id(), registration) != null) {
			throw new IllegalStateException("operation id registered twice: " + registration.id());
		}
		return Promise.okVoid();
	}

	/**
	 * The operation registered under the id, or null.
	 */
	@Nullable
	public Registration registration(@NotNull String id) {
		return registrations.get(id);
	}

	/**
	 * Answers a plain call: runs the operation registered under the id.
	 */
	@NotNull
	public CallResult<?> dispatch(@NotNull String id, @NotNull Object argsReader) throws Exception {
		Registration registration = registrations.get(id);
		if (registration == null || registration.operation() == null) {
			throw new IllegalArgumentException("no operation registered under " + id);
		}
		return registration.operation().call(argsReader);
	}
}
