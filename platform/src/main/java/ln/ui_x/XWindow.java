package ln.ui_x;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A top level window of the application.
 */
public interface XWindow {

	@NotNull
	Window getWindow();

	default void pack() {
		getWindow().pack();
	}

	default boolean isVisible() {
		return getWindow().isVisible();
	}

	/** The window that holds the component, or null while it is in none. */
	@Nullable
	static XWindow ancestorOf(@NotNull Component component) {
		Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
		return window == null ? null : of(window);
	}

	/** The window as an XWindow: the one registered for it, or a plain wrapper. */
	@NotNull
	static XWindow of(@NotNull Window window) {
		if (window instanceof XWindow) {
			return (XWindow) window;
		}
		if (window instanceof javax.swing.RootPaneContainer) {
			Object registered = ((javax.swing.RootPaneContainer) window).getRootPane().getClientProperty(XWindow.class);
			if (registered instanceof XWindow) {
				return (XWindow) registered;
			}
		}
		return () -> window;
	}
}
