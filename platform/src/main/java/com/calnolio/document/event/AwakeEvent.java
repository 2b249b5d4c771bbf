package com.calnolio.document.event;

import com.calnolio.document.element.component.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Told when the user starts working in a component (e.g. begins to change something).
 */
public final class AwakeEvent {

	private final Component source;

	public AwakeEvent(@NotNull Component source) {
		this.source = source;
	}

	@NotNull
	public Component getSource() {
		return source;
	}
}
