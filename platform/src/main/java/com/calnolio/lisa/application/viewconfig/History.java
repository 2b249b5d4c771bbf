package com.calnolio.lisa.application.viewconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A back/forward history of states, like a browser's. Adding a state drops the states after the
 * current one.
 */
public class History {

	public interface Listener {
		void historyChanged();
	}

	private final List<Object> states = new ArrayList<>();
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private int current = -1;

	/** Adds a state after the current one and makes it current; the same state again is ignored. */
	public void add(Object state) {
		if (current >= 0 && states.get(current).equals(state)) {
			return;
		}
		while (states.size() > current + 1) {
			states.remove(states.size() - 1);
		}
		states.add(state);
		current = states.size() - 1;
		fireChanged();
	}

	/** The current state; null when the history is empty. */
	public Object getCurrent() {
		return current < 0 ? null : states.get(current);
	}

	public boolean isBackwardPossible() {
		return current > 0;
	}

	public boolean isForwardPossible() {
		return current < states.size() - 1;
	}

	/** Steps back; does nothing at the start. */
	public void backward() {
		if (isBackwardPossible()) {
			current--;
			fireChanged();
		}
	}

	/** Steps forward; does nothing at the end. */
	public void forward() {
		if (isForwardPossible()) {
			current++;
			fireChanged();
		}
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	private void fireChanged() {
		for (Listener listener : listeners) {
			listener.historyChanged();
		}
	}
}
