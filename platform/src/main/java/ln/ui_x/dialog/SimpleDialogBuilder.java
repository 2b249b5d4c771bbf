package ln.ui_x.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a dialog that shows its content with a button to close it.
 */
public class SimpleDialogBuilder extends AbstractDialogBuilder<SimpleDialogBuilder, XDialog> {

	private java.util.function.Consumer<Runnable> onCancel;
	private JButton defaultButton;
	private boolean focusableWindowState = true;

	SimpleDialogBuilder(@Nullable XWindow defaultOwner) {
		super(defaultOwner);
	}

	/** Closing the window (not the close button) asks the handler, which gets a continuation that closes the dialog. */
	@NotNull
	public SimpleDialogBuilder onCancel(@NotNull java.util.function.Consumer<Runnable> onCancel) {
		this.onCancel = onCancel;
		return this;
	}

	/** The content's own closing button, which Enter presses; the dialog then adds no close button of its own. */
	@NotNull
	public SimpleDialogBuilder defaultButton(@Nullable JButton button) {
		this.defaultButton = button;
		return this;
	}

	/** The dialog never takes the focus from other windows (e.g. a helper window beside the main one). */
	@NotNull
	public SimpleDialogBuilder disableFocusableWindowState() {
		this.focusableWindowState = false;
		return this;
	}

	@NotNull
	@Override
	public XDialog create() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getContent(), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton("Schlie\u00dfen");
		buttons.add(close);
		if (defaultButton == null) {
			panel.add(buttons, BorderLayout.SOUTH);
		}
		java.util.function.Consumer<Runnable> cancelHandler = onCancel;
		XDialog dialog = cancelHandler == null ? new XDialog(getOwner(), getTitleText(), panel) : new XDialog(getOwner(), getTitleText(), panel) {
			@Override
			public void cancel() {
				cancelHandler.accept(() -> {
					setCommitted(false);
					close();
				});
			}
		};
		close.addActionListener(e -> dialog.commit());
		dialog.getDialog().getRootPane().setDefaultButton(defaultButton != null ? defaultButton : close);
		dialog.getDialog().setFocusableWindowState(focusableWindowState);
		return configure(dialog);
	}
}
