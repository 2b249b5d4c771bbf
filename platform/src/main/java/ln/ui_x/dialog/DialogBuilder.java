package ln.ui_x.dialog;

import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for building dialogs.
 */
public final class DialogBuilder {

	private DialogBuilder() {
	}

	/** A builder for an OK/Cancel dialog owned by the context's window unless set otherwise. */
	@NotNull
	public static OKCancelDialogBuilder forOKCancel(@NotNull UIContext context) {
		return new OKCancelDialogBuilder(context.getXWindow());
	}

	/** A builder for a dialog with a close button, owned by the context's window unless set otherwise. */
	@NotNull
	public static SimpleDialogBuilder forSimple(@NotNull UIContext context) {
		return new SimpleDialogBuilder(context.getXWindow());
	}
}
