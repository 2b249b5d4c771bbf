package ln.ui_data;

import java.awt.Color;

/**
 * Named colors of the user interface.
 */
public final class ColorStore {

	public static final Color ALICE_BLUE = new Color(0xF0, 0xF8, 0xFF);
	public static final Color WHITE = Color.WHITE;

	private ColorStore() {
	}
}
