package jvm.ui_svg.resources;

import javax.swing.Icon;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.Nullable;

/**
 * An icon of the user interface. The icons of symbols are drawn by the icon service; a symbol without an image is
 * drawn as an empty square of its size.
 */
public abstract class SwingIcon implements Icon {

	public static final ResourceSwingIcon16 OK_16 = new ResourceSwingIcon16(Symbol.OK_16);
	public static final ResourceSwingIcon16 Warning_16 = new ResourceSwingIcon16(Symbol.WARNING_16);
	public static final ResourceSwingIcon16 Stop_16 = new ResourceSwingIcon16(Symbol.STOP_16);
	public static final ResourceSwingIcon16 Currency_16 = new ResourceSwingIcon16(Symbol.CURRENCY_16);
	public static final ResourceSwingIcon16 Task_In_Progress_16 = new ResourceSwingIcon16(Symbol.TASK_IN_PROGRESS_16);

	/** The 16 pixel variant of the icon; null when there is none. */
	@Nullable
	public ResourceSwingIcon16 getResourceSwingIcon16() {
		return null;
	}
}
