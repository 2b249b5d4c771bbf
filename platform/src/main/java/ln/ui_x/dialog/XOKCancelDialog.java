package ln.ui_x.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog with OK and Cancel. The commit and cancel handlers get a continuation that closes the
 * dialog; a handler that does not run it keeps the dialog open.
 */
public class XOKCancelDialog extends XDialog {

	private final Consumer<Runnable> onCommit;
	private final Consumer<Runnable> onCancel;
	private final com.calnolio.lisa.widgets.LNButton okButton;
	private final com.calnolio.lisa.widgets.LNButton cancelButton;

	protected XOKCancelDialog(@Nullable XWindow owner, @NotNull String title, @NotNull JComponent content,
			@NotNull String okText, @NotNull String cancelText,
			@NotNull Consumer<Runnable> onCommit, @NotNull Consumer<Runnable> onCancel) {
		super(owner, title, wrap(content));
		this.onCommit = onCommit;
		this.onCancel = onCancel;
		com.calnolio.lisa.widgets.LNButton ok = new com.calnolio.lisa.widgets.LNButton(ln.base_data.text.Text.valueOf(okText));
		com.calnolio.lisa.widgets.LNButton cancel = new com.calnolio.lisa.widgets.LNButton(ln.base_data.text.Text.valueOf(cancelText));
		this.okButton = ok;
		this.cancelButton = cancel;
		ok.addActionListener(e -> commit());
		cancel.addActionListener(e -> cancel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getDialog().getContentPane().add(buttons, BorderLayout.SOUTH);
		getDialog().getRootPane().setDefaultButton(ok);
		setCancelOnEscape(true);
	}

	/** Whether pressing Escape cancels the dialog (it does unless switched off). */
	public void setCancelOnEscape(boolean cancelOnEscape) {
		javax.swing.KeyStroke escape = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
		if (cancelOnEscape) {
			getDialog().getRootPane().registerKeyboardAction(e -> cancel(), escape, javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
		} else {
			getDialog().getRootPane().unregisterKeyboardAction(escape);
		}
	}

	@NotNull
	public com.calnolio.lisa.widgets.LNButton getOkButton() {
		return okButton;
	}

	@NotNull
	public com.calnolio.lisa.widgets.LNButton getCancelButton() {
		return cancelButton;
	}

	/** The button Enter presses; null for none. */
	public void setDefaultButton(@Nullable JButton button) {
		getDialog().getRootPane().setDefaultButton(button);
	}

	/** Whether OK can be pressed. */
	public void setOKButtonUsable(boolean usable) {
		okButton.setEnabled(usable);
	}

	private static JComponent wrap(JComponent content) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(content, BorderLayout.CENTER);
		return panel;
	}

	/** OK: the focused field's edit is ended, then the commit handler decides whether the dialog closes (by running its continuation). */
	@Override
	public void commit() {
		if (stopEditing()) {
			onCommit.accept(() -> {
				setCommitted(true);
				close();
			});
		}
	}

	/** Cancel: the cancel handler decides whether the dialog closes (by running its continuation). */
	@Override
	public void cancel() {
		onCancel.accept(() -> {
			setCommitted(false);
			close();
		});
	}
}
