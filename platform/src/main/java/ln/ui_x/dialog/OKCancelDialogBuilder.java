package ln.ui_x.dialog;

import java.util.function.Consumer;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an {@link XOKCancelDialog}. Without handlers, OK and Cancel just close the dialog.
 */
public class OKCancelDialogBuilder {

	private XWindow owner;
	private JComponent content;
	private String title = "";
	private Consumer<Runnable> onCommit = Runnable::run;
	private Consumer<Runnable> onCancel = Runnable::run;

	OKCancelDialogBuilder(@Nullable XWindow defaultOwner) {
		this.owner = defaultOwner;
	}

	@NotNull
	public OKCancelDialogBuilder owner(@Nullable XWindow owner) {
		this.owner = owner;
		return this;
	}

	@NotNull
	public OKCancelDialogBuilder content(@NotNull JComponent content) {
		this.content = content;
		return this;
	}

	@NotNull
	public OKCancelDialogBuilder title(@NotNull Data title) {
		this.title = DisplayDataFormatContextManager.toDisplayString(title);
		return this;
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
	public XOKCancelDialog create() {
		if (content == null) {
			throw new IllegalStateException("the dialog has no content");
		}
		return new XOKCancelDialog(owner, title, content, "OK", "Abbrechen", onCommit, onCancel);
	}
}
