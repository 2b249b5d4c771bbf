package ln.ui_x;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A component that knows the window it is shown in.
 */
public interface XComponent {

	/** The window of this component, or null while it is not in one. */
	@Nullable
	XWindow getXWindowOrNull();

	/** The window of this component; fails while it is not in one. */
	@NotNull
	default XWindow getXWindow() {
		XWindow window = getXWindowOrNull();
		if (window == null) {
			throw new IllegalStateException("component is not shown in a window");
		}
		return window;
	}
}
