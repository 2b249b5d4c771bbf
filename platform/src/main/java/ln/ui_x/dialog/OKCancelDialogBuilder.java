package ln.ui_x.dialog;

import com.calnolio.lisa.ui.UIContext;

import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an {@link XOKCancelDialog}. Without handlers, OK and Cancel just close the dialog.
 */
public class OKCancelDialogBuilder extends AbstractDialogBuilder<OKCancelDialogBuilder, XOKCancelDialog> {

	private Consumer<Runnable> onCommit = Runnable::run;
	private Consumer<Runnable> onCancel = Runnable::run;
	private String okText = "OK";
	private boolean okUsable = true;
	private boolean okVisible = true;
	private boolean cancelVisible = true;
	private String cancelText = "Abbrechen";
	private boolean cancelUsable = true;
	private boolean cancelOnEscape = true;
	private javax.swing.JButton defaultButton;
	private boolean defaultButtonSet;

	OKCancelDialogBuilder(@Nullable XWindow defaultOwner) {
		super(defaultOwner);
	}

	/** A builder for a dialog owned by the context's window unless set otherwise. */
	@NotNull
	public static OKCancelDialogBuilder forOKCancel(@NotNull UIContext context) {
		return new OKCancelDialogBuilder(context.getXWindow());
	}

	/** The handler gets a continuation that closes the dialog. */
	@NotNull
	public OKCancelDialogBuilder onCommit(@NotNull Consumer<Runnable> onCommit) {
		this.onCommit = onCommit;
		return this;
	}

	/** The handler gets a continuation that closes the dialog. */
	@NotNull
	public OKCancelDialogBuilder onCancel(@NotNull Consumer<Runnable> onCancel) {
		this.onCancel = onCancel;
		return this;
	}

	@NotNull
	public OKCancelDialogBuilder okayButtonText(@NotNull Data text) {
		this.okText = DisplayDataFormatContextManager.toDisplayString(text);
		return this;
	}

	/** Whether OK can be pressed at first. */
	@NotNull
	public OKCancelDialogBuilder okayButtonUsable(boolean usable) {
		this.okUsable = usable;
		return this;
	}

	@NotNull
	public OKCancelDialogBuilder okayButtonHidden() {
		this.okVisible = false;
		return this;
	}

	/** The button Enter presses; null for none. OK is the default otherwise. */
	@NotNull
	public OKCancelDialogBuilder defaultButton(@Nullable javax.swing.JButton button) {
		this.defaultButton = button;
		this.defaultButtonSet = true;
		return this;
	}

	@NotNull
	public OKCancelDialogBuilder cancelButtonText(@NotNull Data text) {
		this.cancelText = DisplayDataFormatContextManager.toDisplayString(text);
		return this;
	}

	/** Whether Cancel can be pressed. */
	@NotNull
	public OKCancelDialogBuilder cancelButtonUsable(boolean usable) {
		this.cancelUsable = usable;
		return this;
	}

	/** Escape no longer cancels the dialog. */
	@NotNull
	public OKCancelDialogBuilder disableCancelOnEscape() {
		this.cancelOnEscape = false;
		return this;
	}

	@NotNull
	public OKCancelDialogBuilder cancelButtonHidden() {
		return cancelButtonVisible(false);
	}

	@NotNull
	public OKCancelDialogBuilder cancelButtonVisible(boolean visible) {
		this.cancelVisible = visible;
		return this;
	}

	@NotNull
	@Override
	public XOKCancelDialog create() {
		XOKCancelDialog dialog = new XOKCancelDialog(getOwner(), getTitleText(), getContent(), okText, cancelText, onCommit, onCancel);
		dialog.setOKButtonUsable(okUsable);
		dialog.getCancelButton().setEnabled(cancelUsable);
		dialog.setCancelOnEscape(cancelOnEscape);
		dialog.getOkButton().setVisible(okVisible);
		dialog.getCancelButton().setVisible(cancelVisible);
		if (defaultButtonSet) {
			dialog.setDefaultButton(defaultButton);
		}
		return configure(dialog);
	}
}
