package com.calnolio.document.element.component;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JComponent;

import com.calnolio.document.event.AwakeEvent;

import org.jetbrains.annotations.NotNull;

/**
 * A component of an app's user interface, shown through its Swing view.
 */
public class Component {

	private final JComponent view;
	private final List<Consumer<AwakeEvent>> awakeListeners = new CopyOnWriteArrayList<>();

	public Component(@NotNull JComponent view) {
		this.view = Objects.requireNonNull(view);
	}

	@NotNull
	public JComponent getView() {
		return view;
	}

	public void onAwake(@NotNull Consumer<AwakeEvent> listener) {
		awakeListeners.add(listener);
	}

	public void offAwake(@NotNull Consumer<AwakeEvent> listener) {
		awakeListeners.remove(listener);
	}

	/** The user starts working in the component: the awake listeners hear of it. */
	public void awake() {
		AwakeEvent event = new AwakeEvent(this);
		for (Consumer<AwakeEvent> listener : awakeListeners) {
			listener.accept(event);
		}
	}
}
