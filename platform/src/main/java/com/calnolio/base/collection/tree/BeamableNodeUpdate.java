package com.calnolio.base.collection.tree;

import com.calnolio.base.collection.Update;
import com.calnolio.base.collection.list.RList;

import org.jetbrains.annotations.NotNull;

/**
 * A node update that changes the payload by an update of the payload, keeping the children.
 *
 * @param <T> type of the payloads
 */
public final class BeamableNodeUpdate<T> implements Update<RNode<T>> {

	@NotNull
	private final Update<T> payloadUpdate;

	private BeamableNodeUpdate(@NotNull Update<T> payloadUpdate) {
		this.payloadUpdate = payloadUpdate;
	}

	@NotNull
	public static <T> BeamableNodeUpdate<T> of(@NotNull Update<T> payloadUpdate) {
		return new BeamableNodeUpdate<>(payloadUpdate);
	}

	@NotNull
	public Update<T> payloadUpdate() {
		return payloadUpdate;
	}

	@NotNull
	@Override
	public RNode<T> apply(@NotNull RNode<T> current) {
		T newPayload = payloadUpdate.apply(current.payload());
		return new RNode<T>() {
			@NotNull
			@Override
			public T payload() {
				return newPayload;
			}

			@Override
			public boolean isBranch() {
				return current.isBranch();
			}

			@NotNull
			@Override
			public RList<? extends RNode<T>> rChildren() {
				return current.rChildren();
			}
		};
	}
}
