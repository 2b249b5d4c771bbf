package com.calnolio.actor.async.streams;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stream of items: what is published before a subscriber collects is kept and handed to it
 * first. The stream ends when the source closes it or the collecting side cancels it.
 *
 * @param <T> type of the items
 */
public class Publisher<T> {

	/** Receives the items of a publisher and its end. */
	public interface Subscriber<T> {

		void onNext(T item);

		void onComplete();
	}

	private final List<T> pending = new ArrayList<>();
	@Nullable
	private Subscriber<? super T> subscriber;
	private boolean closed;
	private boolean cancelled;
	private boolean draining;

	/** Hands the item to the subscriber, or keeps it until one collects; dropped once the stream ended. */
	public void publish(T item) {
		Subscriber<? super T> target;
		synchronized (this) {
			if (closed || cancelled) {
				return;
			}
			if (subscriber == null || draining) {
				pending.add(item);
				return;
			}
			target = subscriber;
		}
		target.onNext(item);
	}

	/** Ends the stream: the subscriber (now or when it collects) gets the kept items, then the end. */
	public void close() {
		Subscriber<? super T> target;
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			target = cancelled || draining ? null : subscriber;
		}
		if (target != null) {
			target.onComplete();
		}
	}

	/** Starts handing the items to the subscriber; a publisher has one subscriber. */
	public void collect(@NotNull Subscriber<? super T> newSubscriber) {
		List<T> kept;
		boolean ended;
		synchronized (this) {
			if (subscriber != null) {
				throw new IllegalStateException("the publisher is collected already");
			}
			subscriber = newSubscriber;
			draining = true;
		}
		while (true) {
			synchronized (this) {
				if (pending.isEmpty()) {
					draining = false;
					ended = closed;
					break;
				}
				kept = new ArrayList<>(pending);
				pending.clear();
			}
			kept.forEach(newSubscriber::onNext);
		}
		if (ended) {
			newSubscriber.onComplete();
		}
	}

	/** Stops the stream from the collecting side: no further items are handed over. */
	public synchronized void cancel() {
		cancelled = true;
		pending.clear();
	}

	public synchronized boolean isClosed() {
		return closed || cancelled;
	}
}
