/*
 * A static factory class that cannot be instantiated; it wraps a symbol in an image visual.
 */
package ln.ui_visual.control;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Makes simple visuals.
 */
public final class ControlFactory {

	private ControlFactory() {
	}

	@NotNull
	public static ImageVisual createImage(@NotNull Symbol symbol) {
		return new ImageVisual(symbol);
	}
}
