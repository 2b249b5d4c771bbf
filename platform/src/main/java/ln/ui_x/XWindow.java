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

	/** What the window is built on (the Swing window); the same as getWindow(). */
	@NotNull
	default Object getDelegate() {
		return getWindow();
	}

	default void pack() {
		getWindow().pack();
	}

	/** Packs the window, but makes it no larger than the given size. */
	default void pack(@NotNull ln.ui_data.geom.Size maximumSize) {
		getWindow().pack();
		java.awt.Dimension size = getWindow().getSize();
		if (size.width > maximumSize.width || size.height > maximumSize.height) {
			getWindow().setSize(Math.min(size.width, maximumSize.width), Math.min(size.height, maximumSize.height));
		}
	}

	default boolean isVisible() {
		return getWindow().isVisible();
	}

	default int getWidth() {
		return getWindow().getWidth();
	}

	default java.awt.Point getLocation() {
		return getWindow().getLocation();
	}

	/** The bounds of the screen the window is on. */
	default java.awt.Rectangle getScreenBounds() {
		java.awt.GraphicsConfiguration configuration = getWindow().getGraphicsConfiguration();
		return configuration != null ? configuration.getBounds()
				: new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
	}

	default void centerToScreen() {
		getWindow().setLocationRelativeTo(null);
	}

	/** Moves (and if need be shrinks) the window so it lies within its screen. */
	default void ensureVisibility() {
		java.awt.Rectangle screen = getScreenBounds();
		java.awt.Rectangle bounds = getWindow().getBounds();
		int width = Math.min(bounds.width, screen.width);
		int height = Math.min(bounds.height, screen.height);
		int x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - width));
		int y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - height));
		getWindow().setBounds(x, y, width, height);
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
