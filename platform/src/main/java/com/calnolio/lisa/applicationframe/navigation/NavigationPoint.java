package com.calnolio.lisa.applicationframe.navigation;

import com.calnolio.lisa.ui.UIContext;

import java.io.Serializable;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A place the user can navigate to, shown under its name.
 */
public abstract class NavigationPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private final NameData name;

	protected NavigationPoint(@NotNull NameData name) {
		this.name = name;
	}

	@NotNull
	public NameData getName() {
		return name;
	}

	/** Shows this point in the given context and tells the observer the outcome. */
	protected abstract void navigate(UIContext context, NavigationObserver observer);

	/** Lets a UI context outside this package start the navigation. */
	public final void navigateIn(UIContext context, NavigationObserver observer) {
		navigate(context, observer);
	}

	/** Reports that this point cannot be reached; by default as a target not found. */
	protected void navigationExceptionOccured(NavigationObserver observer) {
		observer.navigationExceptionOccurred(NavigationException.invalidNotFound(toString()));
	}

	/** The point's name, as a link to it reads. */
	@Override
	public String toString() {
		return String.valueOf(name);
	}
}
